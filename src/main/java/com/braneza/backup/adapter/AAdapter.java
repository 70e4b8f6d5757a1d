/*
 * Adapts a list of ImageBean into list rows, one row per image, showing a thumbnail loaded from
 * its path plus its name and size text. A toast with the total count appears once, when the
 * adapter is built. Views are reused through a ViewHolder stored in each row's tag.
 */
package com.braneza.backup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.BeeFramework.view.WebImageView;
import com.braneza.backup.R;
import com.braneza.backup.protocol.ImageBean;

import java.util.List;
import java.util.Map;

public class AAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	public List<ImageBean> list;
	public static Map<Integer, Boolean> isSelected;

	public AAdapter(Context context, List<ImageBean> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);

		// The toast counts the list at construction only; later changes to the list are not
		// reported.
		Toast.makeText(context, "总共" + list.size() + "张照片", Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the position itself, not the ImageBean at it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.a_item, null);
			holder.image = (WebImageView) convertView
					.findViewById(R.id.a_item_image);
			holder.name = (TextView) convertView.findViewById(R.id.a_item_name);
			holder.size = (TextView) convertView.findViewById(R.id.a_item_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Runs on every call, since a reused row still holds the previous item's image and text.
		holder.image.setImageWithSDCard(context,
				list.get(position).imagePath, R.drawable.default_image, 150);
		holder.name.setText(list.get(position).imageName);
		holder.size.setText(list.get(position).imageSize);
		return convertView;
	}

	class ViewHolder {
		WebImageView image;
		TextView name;
		TextView size;
	}

}
