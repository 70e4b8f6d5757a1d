/*
 * Shows DOWNLOAD_LIST backup records as rows with an item count, a backup time and a select icon,
 * and lets one row be chosen at a time. Tapping a row's view stores that record's id in the public
 * id field. It then rebuilds the static isSelected map with only that position true and calls
 * notifyDataSetChanged, so getView repaints every icon from the map. The constructor runs init(-1)
 * before any getView call, because getView reads isSelected for every position it draws.
 */
package com.braneza.backup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braneza.backup.R;
import com.braneza.backup.protocol.DOWNLOAD_LIST;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadAddressAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	public String id = null;
	
	private List<DOWNLOAD_LIST> list;
	/**
	 * Static, so every instance of this class shares one map and the last init call from any
	 * instance decides its contents; it holds one entry per list position.
	 */
	public static Map<Integer, Boolean> isSelected;
	
	public DownloadAddressAdapter(Context context, List<DOWNLOAD_LIST> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		init(-1);
	}

	/**
	 * Builds a new map with an entry for each list index, true only at i. Passing -1, or any index
	 * outside 0..size-1, leaves every row unselected. Example: size 3 and i=1 gives {0:false,
	 * 1:true, 2:false}.
	 */
	private void init(int i) {
		isSelected = new HashMap<Integer, Boolean>();
		for (int j = 0; j < list.size(); j++) {
			if (j == i) {
				isSelected.put(j, true);
			} else {
				isSelected.put(j, false);
			}
		}
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type and getViewTypeCount reports the list size (at least
		// 1), so the list only hands a recycled row view back to the same position.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return list != null && list.size() > 0 ? list.size() : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) { 
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.download_address_item, null);

			holder.view = (LinearLayout)convertView.findViewById(R.id.download_address_item_view);
			holder.num = (TextView)convertView.findViewById(R.id.download_address_item_num);
			holder.time = (TextView)convertView.findViewById(R.id.download_address_item_lastTime);
			holder.select = (ImageView)convertView.findViewById(R.id.download_address_item_select);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(list.get(position).num != null){
			holder.num.setText(new StringBuilder().append(list.get(position).num).append("位联系人").toString());
		}
		// Date reads creation_time as epoch milliseconds; a value of 0 skips this block, so the
		// time text stays as it was.
		if(list.get(position).creation_time != 0){
			Date date = new Date(list.get(position).creation_time); 
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH时");
			String sDate = dateFormat.format(date);
			holder.time.setText("上次备份时间："+sDate);
		}
		
		// The listener is re-attached on every bind so it captures the current position.
		holder.view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				id = list.get(position).id;
				init(position);
				notifyDataSetChanged();
			}
		});
		
		// Unboxes the entry that init stored for this position, so the icon always reflects the
		// map rather than the view's previous state.
		if (isSelected.get(position)) {
			holder.select.setImageResource(R.drawable.contacts_restore_select_active_icon);
		} else {
			holder.select.setImageResource(R.drawable.contacts_restore_select_icon);
		}

		return convertView;
	}

	class ViewHolder { 
		public LinearLayout view;
		TextView num;
		TextView time;
		ImageView select;
	}
	
}
