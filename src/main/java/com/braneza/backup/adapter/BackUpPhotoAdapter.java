/*
 * Lays out photos three per row for the export screen, with a date header above a row whose first
 * photo has a different imageLastTime than the previous row's first photo. Photos whose path
 * appears in pic_list show an upload label. Each click either opens PhotoDetailActivity or toggles
 * selection, depending on ExportPhotoActivity.flag: 0 means view, 1 means select. Selection is
 * kept in two places that clicks update together: the static isSelected map keyed by flat list
 * index, which getView reads to redraw check marks, and imageList, which holds name and path
 * copies of the chosen photos.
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
import com.braneza.backup.activity.ExportPhotoActivity;
import com.braneza.backup.activity.PhotoDetailActivity;
import com.braneza.backup.protocol.ImageBean;
import com.braneza.backup.protocol.PICTURE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackUpPhotoAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	private Context context;
	public List<ImageBean> list;
	public List<PICTURE> pic_list;
	/**
	 * Static, so it is shared by every instance of this adapter; each constructor resets keys 0 to
	 * list.size() - 1 to false but leaves higher keys from an earlier, longer list.
	 */
	public static Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	/**
	 * Selected photos in click order, as new ImageBean objects carrying only name and path.
	 */
	public ArrayList<ImageBean> imageList = new ArrayList<ImageBean>();

	public BackUpPhotoAdapter(Context context, List<ImageBean> list,
			List<PICTURE> pic_list) {
		this.context = context;
		this.list = list;
		this.pic_list = pic_list;
		inflater = LayoutInflater.from(context);
		initSelection();
	}

	private void setSelected(int position, boolean flag) {
		isSelected.put(position, flag);
	}

	/**
	 * Gives every flat index a false entry so the unboxing reads at the end of getView find a key.
	 */
	private void initSelection() {
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}
	}

	/**
	 * Rows of three, rounding up: 7 photos give 7 / 3 = 2 plus 1 for the remainder, so 3 rows; 6
	 * photos give exactly 2.
	 */
	@Override
	public int getCount() {
		if (list.size() % 3 > 0) {
			return (list.size() / 3 + 1);
		} else {
			return (list.size() / 3);
		}
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
    
	/**
	 * Each row is its own view type, so a recycled view is only handed back for the same row and
	 * never shows another row's photos; the position stays below getViewTypeCount because the row
	 * count never exceeds list.size().
	 */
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
			convertView = inflater.inflate(R.layout.backup_photo_item, null);
			holder.time_view = (LinearLayout) convertView
					.findViewById(R.id.time_view);
			holder.time = (TextView) convertView.findViewById(R.id.time_time);
			holder.image1 = (WebImageView) convertView
					.findViewById(R.id.image_item_image1);
			holder.image2 = (WebImageView) convertView
					.findViewById(R.id.image_item_image2);
			holder.image3 = (WebImageView) convertView
					.findViewById(R.id.image_item_image3);
			holder.select1 = (ImageView) convertView
					.findViewById(R.id.image_item_select1);
			holder.select2 = (ImageView) convertView
					.findViewById(R.id.image_item_select2);
			holder.select3 = (ImageView) convertView
					.findViewById(R.id.image_item_select3);
			holder.isUpload1 = (TextView) convertView
					.findViewById(R.id.image_item_isUpload1);
			holder.isUpload2 = (TextView) convertView
					.findViewById(R.id.image_item_isUpload2);
			holder.isUpload3 = (TextView) convertView
					.findViewById(R.id.image_item_isUpload3);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A reused row may have had these cells hidden earlier, so they are shown again before the
		// null-path checks below decide.
		holder.image2.setVisibility(View.VISIBLE);
		holder.image3.setVisibility(View.VISIBLE);
		// Row r covers flat indices 3r, 3r + 1 and 3r + 2; row 2 shows items 6, 7 and 8.
		final ImageBean image1 = list.get(position * 3);
		final ImageBean image2 = list.get(position * 3 + 1);
		final ImageBean image3 = list.get(position * 3 + 2);
		holder.image1.setImageWithSDCard(context, image1.imagePath,
				R.drawable.default_image, 150);
		// A path found in pic_list shows the upload label, and the photo stays clickable only in
		// view mode (flag 0). A non-matching entry resets the cell, and the loop stops at the
		// first match, so the final state reflects whether any entry matched.
		for (int i = 0; i < pic_list.size(); i++) {
			if (image1.imagePath.equals(pic_list.get(i).path)) {
				if(ExportPhotoActivity.flag == 0){
					holder.image1.setEnabled(true);
				}else{
					holder.image1.setEnabled(false);
				}
				holder.isUpload1.setVisibility(View.VISIBLE);
				break;
			} else {
				holder.image1.setEnabled(true);
				holder.isUpload1.setVisibility(View.GONE);				
			}
		}
		// Compares against the first photo of the previous row (index 3r - 3), so the header
		// appears only where the date changes between rows; row 0 always shows it.
		if (position > 0) {
			ImageBean printPre = list.get(position * 3 - 3);
			if (printPre.imageLastTime.compareTo(image1.imageLastTime) == 0) {
				holder.time_view.setVisibility(View.GONE);
			} else {
				holder.time_view.setVisibility(View.VISIBLE);
			}
		} else {
			holder.time_view.setVisibility(View.VISIBLE);
		}
		holder.time.setText(image1.imageLastTime);

		// A bean without a path leaves an empty cell that keeps its space (INVISIBLE, not GONE),
		// so the row stays three columns wide.
		if (image2.imagePath != null) {
			holder.image2.setImageWithSDCard(context, image2.imagePath,
					R.drawable.default_image, 150);
			for (int i = 0; i < pic_list.size(); i++) {
				if (image2.imagePath.equals(pic_list.get(i).path)) {
					if(ExportPhotoActivity.flag == 0){
						holder.image2.setEnabled(true);
					}else{
						holder.image2.setEnabled(false);
					}					
					holder.isUpload2.setVisibility(View.VISIBLE);
					break;
				} else {
					holder.image2.setEnabled(true);
					holder.isUpload2.setVisibility(View.GONE);
				}
			}

		} else {
			holder.image2.setVisibility(View.INVISIBLE);
			holder.isUpload2.setVisibility(View.GONE);
		}
		if (image3.imagePath != null) {
			holder.image3.setImageWithSDCard(context, image3.imagePath,
					R.drawable.default_image, 150);
			for (int i = 0; i < pic_list.size(); i++) {
				if (image3.imagePath.equals(pic_list.get(i).path)) {
					if(ExportPhotoActivity.flag == 0){
						holder.image3.setEnabled(true);
					}else{						
						holder.image3.setEnabled(false);
					}					
					holder.isUpload3.setVisibility(View.VISIBLE);
					break;
				} else {
					holder.image3.setEnabled(true);
					holder.isUpload3.setVisibility(View.GONE);
				}
			}

		}else {
			holder.image3.setVisibility(View.INVISIBLE);
			holder.isUpload3.setVisibility(View.GONE);
		}
		// The check mark's visibility is the selected state here: hidden means a tap opens the
		// detail screen in mode 0 or selects in mode 1, shown means a tap deselects, but only in
		// mode 1.
		holder.image1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (holder.select1.getVisibility() == View.GONE) {
					if (ExportPhotoActivity.flag == 0) {
						Intent intent = new Intent(context,
								PhotoDetailActivity.class);
						intent.putExtra("path", image1.imagePath);
						intent.putExtra("from", "export");
						context.startActivity(intent);
					} else if (ExportPhotoActivity.flag == 1) {
						holder.select1.setVisibility(View.VISIBLE);
						setSelected(position * 3, true);
						ImageBean image = new ImageBean();
						image.imageName = list.get(position * 3).imageName;
						image.imagePath = list.get(position * 3).imagePath;
						imageList.add(image);
					}
				} else {
					if (ExportPhotoActivity.flag == 1) {
						holder.select1.setVisibility(View.GONE);
						setSelected(position * 3, false);
						// The entry to drop is found by imageName, the first match in imageList,
						// not by path or position.
						int index = -1;
						for (int i = 0; i < imageList.size(); i++) {
							if (imageList.get(i).imageName.equals(list.get(
									position * 3).imageName)) {
								index = i;
								break;
							}
						}
						imageList.remove(index);
					}
				}
			}
		});
		// Same as the first cell, for flat index 3r + 1.
		holder.image2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (holder.select2.getVisibility() == View.GONE) {
					if (ExportPhotoActivity.flag == 0) {
						Intent intent = new Intent(context,
								PhotoDetailActivity.class);
						intent.putExtra("path", image2.imagePath);
						intent.putExtra("from", "export");
						context.startActivity(intent);
					} else if (ExportPhotoActivity.flag == 1) {
						holder.select2.setVisibility(View.VISIBLE);
						setSelected(position * 3 + 1, true);
						ImageBean image = new ImageBean();
						image.imageName = list.get(position * 3 + 1).imageName;
						image.imagePath = list.get(position * 3 + 1).imagePath;
						imageList.add(image);
					}
				} else {
					if (ExportPhotoActivity.flag == 1) {
						holder.select2.setVisibility(View.GONE);
						setSelected(position * 3 + 1, false);
						int index = -1;
						for (int i = 0; i < imageList.size(); i++) {
							if (imageList.get(i).imageName.equals(list.get(
									position * 3 + 1).imageName)) {
								index = i;
								break;
							}
						}
						imageList.remove(index);
					}
				}
			}
		});
		// Same as the first cell, for flat index 3r + 2.
		holder.image3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (holder.select3.getVisibility() == View.GONE) {
					if (ExportPhotoActivity.flag == 0) {
						Intent intent = new Intent(context,
								PhotoDetailActivity.class);
						intent.putExtra("path", image3.imagePath);
						intent.putExtra("from", "export");
						context.startActivity(intent);
					} else if (ExportPhotoActivity.flag == 1) {
						holder.select3.setVisibility(View.VISIBLE);
						setSelected(position * 3 + 2, true);
						ImageBean image = new ImageBean();
						image.imageName = list.get(position * 3 + 2).imageName;
						image.imagePath = list.get(position * 3 + 2).imagePath;
						imageList.add(image);
					}
				} else {
					if (ExportPhotoActivity.flag == 1) {
						holder.select3.setVisibility(View.GONE);
						setSelected(position * 3 + 2, false);
						int index = -1;
						for (int i = 0; i < imageList.size(); i++) {
							if (imageList.get(i).imageName.equals(list.get(
									position * 3 + 2).imageName)) {
								index = i;
								break;
							}
						}
						imageList.remove(index);
					}
				}
			}
		});

		// Check marks are restored from isSelected, since the listeners above change them only on
		// click. Unboxing needs a key for each of the three indices, which initSelection provides for
		// every index below list.size().
		if (isSelected.get(position * 3)) {
			holder.select1.setVisibility(View.VISIBLE);
		} else {
			holder.select1.setVisibility(View.GONE);
		}
		if (isSelected.get(position * 3 + 1)) {
			holder.select2.setVisibility(View.VISIBLE);
		} else {
			holder.select2.setVisibility(View.GONE);
		}
		if (isSelected.get(position * 3 + 2)) {
			holder.select3.setVisibility(View.VISIBLE);
		} else {
			holder.select3.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		LinearLayout time_view;
		TextView time; // 照片拍摄时间
		WebImageView image1;
		WebImageView image2;
		WebImageView image3;
		ImageView select1;
		ImageView select2;
		ImageView select3;
		TextView isUpload1;
		TextView isUpload2;
		TextView isUpload3;
	}
}
