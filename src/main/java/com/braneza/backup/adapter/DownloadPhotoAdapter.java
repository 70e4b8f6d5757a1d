/*
 * Lays out a flat list of PICTURE items as rows of three thumbnails, with a time header that
 * appears only when a row's first picture has a different time from the previous row's first
 * picture. Tapping a thumbnail behaves according to ImportPhotoActivity.flag. With 0 it opens
 * PhotoDetailActivity on the picture's middle_url. With 1 it toggles a selection overlay, records
 * the state in the static isSelected map under the picture's flat index, and adds or removes a
 * pic_name and url copy in imageList. getView reads isSelected for all three indices of a row, so
 * the constructor's initSelection must run first.
 */
package com.braneza.backup.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BeeFramework.view.WebImageView;
import com.braneza.backup.R;
import com.braneza.backup.activity.ImportPhotoActivity;
import com.braneza.backup.activity.PhotoDetailActivity;
import com.braneza.backup.protocol.PICTURE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadPhotoAdapter extends BaseAdapter {

	private Context context;
	public List<PICTURE> list;
	/**
	 * Created once when the class loads and shared by every instance; keys are flat picture
	 * indices, not row positions.
	 */
	public static Map<Integer,Boolean> isSelected = new HashMap<Integer,Boolean>();
	
	private LayoutInflater inflater;
	/**
	 * Pictures picked in selection mode, each a new PICTURE holding only pic_name and url; items
	 * are removed by matching pic_name.
	 */
	public ArrayList<PICTURE> imageList = new ArrayList<PICTURE>();

	public DownloadPhotoAdapter(Context context, List<PICTURE> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		initSelection();
	}

	private void setSelected(int i, boolean f) {
		isSelected.put(i, f);
	}

	/**
	 * Adds a false entry for each picture index without clearing existing entries, so keys left
	 * from an earlier, longer list stay in the shared map.
	 */
	private void initSelection() {
		for (int j = 0; j < list.size(); j++) {
			isSelected.put(j, false);
		}
	}
	
	@Override
	public int getCount() {
		// Number of rows is the picture count divided by three, rounded up. Example: 7 pictures
		// gives 7/3 + 1 = 3 rows, and row 2 covers indices 6, 7 and 8.
		return list.size() % 3 > 0 ? list.size() / 3 + 1 : list.size() / 3;
	}

	@Override
	public Object getItem(int position) {
		// Indexes the flat picture list directly with the position it is given.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(1, list.size());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) { 
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.download_photo_item, null);
			
			holder.time_view = (LinearLayout)convertView.findViewById(R.id.download_time_view);
			holder.time = (TextView)convertView.findViewById(R.id.download_time_time);
			holder.image1 = (WebImageView)convertView.findViewById(R.id.download_image_item_image1);
			holder.image2 = (WebImageView)convertView.findViewById(R.id.download_image_item_image2);
			holder.image3 = (WebImageView)convertView.findViewById(R.id.download_image_item_image3);
			holder.select1 = (ImageView)convertView.findViewById(R.id.download_image_item_select1);
			holder.select2 = (ImageView)convertView.findViewById(R.id.download_image_item_select2);
			holder.select3 = (ImageView)convertView.findViewById(R.id.download_image_item_select3);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Visibility is reset first because a reused holder may have hidden these views while
		// showing another row.
		holder.image2.setVisibility(View.VISIBLE);
		holder.image3.setVisibility(View.VISIBLE);
		
		// Row position p covers pictures 3p, 3p+1 and 3p+2.
		final PICTURE image1 = list.get(3*position);
		final PICTURE image2 = list.get(3*position+1);
		final PICTURE image3 = list.get(3*position+2);
		
		holder.image1.setImageWithURL(context, image1.lit_url, R.drawable.default_image);
		// The header is compared with the first picture of the previous row (index 3p-3); row 0
		// always shows its header.
		if (position > 0){
			final PICTURE image = list.get(3*position-3);
			if (image.time.compareTo(image1.time)==0){
				holder.time_view.setVisibility(View.GONE);
			}else{
				holder.time_view.setVisibility(View.VISIBLE);
			}
		} else{
			holder.time_view.setVisibility(View.VISIBLE);
		}
		holder.time.setText(image1.time);
		
		// A null url hides the slot with INVISIBLE, which keeps its space so the other two
		// thumbnails stay in place.
		if (image2.url == null) {
			holder.image2.setVisibility(View.INVISIBLE);
		} else {
			holder.image2.setImageWithURL(context, image2.lit_url, R.drawable.default_image);
		}
		if (image3.url == null) {
			holder.image3.setVisibility(View.INVISIBLE);
		} else {
			holder.image3.setImageWithURL(context, image3.lit_url, R.drawable.default_image);
		}
		
		holder.image1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The overlay's visibility is the toggle state: when hidden, the tap either opens
				// the detail screen (flag 0) or selects the picture (flag 1).
				if (holder.select1.getVisibility() == View.GONE) {
					if (ImportPhotoActivity.flag == 0){
						Intent intent = new Intent(context, PhotoDetailActivity.class);
						intent.putExtra("path", image1.middle_url);
						intent.putExtra("from","import");
						context.startActivity(intent);
					}else if (ImportPhotoActivity.flag == 1){
						holder.select1.setVisibility(View.VISIBLE);
						setSelected(3*position, true);
						PICTURE image = new PICTURE();
						image.pic_name = list.get(3*position).pic_name;
						image.url =  list.get(3*position).url;
						imageList.add(image);
					}
				} else {
					// Deselecting works only in selection mode: hide the overlay, clear the map
					// entry, then drop the first imageList entry whose pic_name equals this
					// picture's.
					if (ImportPhotoActivity.flag == 1){
						holder.select1.setVisibility(View.GONE);
						setSelected(3*position, false);
						int index = -1;
						for (int i=0;i<imageList.size();i++){
							if (imageList.get(i).pic_name.equals(list.get(3*position).pic_name)){
								index = i;
								break;
							}
						}
						imageList.remove(index);
					}
				}
			}
		});
		
		// Same flow as the first slot, using index 3p+1.
		holder.image2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (holder.select2.getVisibility() == View.GONE) {
					if (ImportPhotoActivity.flag == 0){
						Intent intent = new Intent(context, PhotoDetailActivity.class);
						intent.putExtra("path", image2.middle_url);
						intent.putExtra("from","import");
						context.startActivity(intent);
					}else if (ImportPhotoActivity.flag == 1){
						holder.select2.setVisibility(View.VISIBLE);
						setSelected(3*position+1, true);
						PICTURE image = new PICTURE();
						image.pic_name = list.get(3*position+1).pic_name;
						image.url =  list.get(3*position+1).url;
						imageList.add(image);
					}
				} else {
					if (ImportPhotoActivity.flag == 1){
						holder.select2.setVisibility(View.GONE);
						setSelected(3*position+1, false);
						int index = -1;
						for (int i=0;i<imageList.size();i++){
							if (imageList.get(i).pic_name.equals(list.get(3*position+1).pic_name)){
								index = i;
								break;
							}
						}
						imageList.remove(index);
					}
				}
			}
		});
		
		// Same flow as the first slot, using index 3p+2.
		holder.image3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (holder.select3.getVisibility() == View.GONE) {
					if (ImportPhotoActivity.flag == 0){
						Intent intent = new Intent(context, PhotoDetailActivity.class);
						intent.putExtra("path", image3.middle_url);
						intent.putExtra("from","import");
						context.startActivity(intent);
					}else if (ImportPhotoActivity.flag == 1){
						holder.select3.setVisibility(View.VISIBLE);
						setSelected(3*position+2, true);
						PICTURE image  = new PICTURE();
						image.pic_name = list.get(3*position+2).pic_name;
						image.url = list.get(3*position+2).url;
						imageList.add(image);
					}
				} else {
					if (ImportPhotoActivity.flag == 1){
						holder.select3.setVisibility(View.GONE);
						setSelected(3*position+2, false);
						int index = -1;
						for (int i=0;i<imageList.size();i++){
							if (imageList.get(i).pic_name.equals(list.get(3*position+2).pic_name)){
								index = i;
								break;
							}
						}
						imageList.remove(index);
					}
				}
			}
		});
		
		// The overlays are redrawn from isSelected on every bind, so the selection is kept even
		// when the row is rebuilt.
		if (isSelected.get(3*position)) {
			holder.select1.setVisibility(View.VISIBLE);
		} else {
			holder.select1.setVisibility(View.GONE);
		}
		if (isSelected.get(3*position+1)) {
			holder.select2.setVisibility(View.VISIBLE);
		} else {
			holder.select2.setVisibility(View.GONE);
		}
		if (isSelected.get(3*position+2)) {
			holder.select3.setVisibility(View.VISIBLE);
		} else {
			holder.select3.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder { 
		public WebImageView image1, image2, image3;
		public ImageView select1, select2, select3;
		public LinearLayout time_view;
		public TextView time;
	}
	
}
