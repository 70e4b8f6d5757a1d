/*
 * Scans one directory for PNG and JPG images, turns each one into an ImageBean and appends it to
 * the public imageList. Each bean gets its path, name, an hour-level time label, a size text and
 * the raw modification time. The list is then sorted newest first. It is also padded with blank
 * beans so that, read in rows of three, no row mixes two hour labels and the size is a multiple of
 * three.
 */
package com.braneza.backup.model;

import android.content.Context;

import com.braneza.backup.protocol.ImageBean;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PhotoModel {
	public List<ImageBean> imageList = new ArrayList<ImageBean>();
	
	private Context context;
	
	public PhotoModel(Context context) {
		this.context = context;
	}
	
	/**
	 * Appends to imageList without clearing it. When the path is missing or is not a directory,
	 * listFiles returns null, and only the sorting and padding run.
	 */
	public void getImageList(String path) {
		File file = new File(path);
		File[] files = file.listFiles();
		
		if (files != null) {
			for (File tempFile : files) {
				// The suffix test is case-sensitive, so a name ending in .JPG is skipped.
				if (tempFile.getName().endsWith(".png") || tempFile.getName().endsWith(".jpg")) {
					// The test is strict, so a file of exactly 10240 bytes is left out.
					if (tempFile.length() > 10*1024) {// 10K
						ImageBean mImageBean = new ImageBean();
						mImageBean.imagePath = tempFile.getPath();
						mImageBean.imageName = tempFile.getName();
						System.out.println("tempFile.path:" + tempFile.getPath());
						
						Date date = new Date(tempFile.lastModified());
						String time = (new SimpleDateFormat("yyyy-MM-dd HH时")).format(date);
						// Divided as a float, so 15000 bytes gives the text "14.65k".
						float sizeKb = tempFile.length()/1024f;
						DecimalFormat df = new DecimalFormat("#.##");
						String sizeText = new StringBuilder().append(df.format(sizeKb)).append("k").toString();
						mImageBean.imageLastTime = time;
						mImageBean.imageSize = sizeText;
						mImageBean.time = tempFile.lastModified();

						imageList.add(mImageBean);
					}
				}
			}
		}
		
		// newest first
		Collections.sort(imageList, new Comparator<ImageBean>() {
            @Override
            public int compare(ImageBean bean1, ImageBean bean2) {
                long a = bean1.time;
                long b = bean2.time;
                // The comparison is written out instead of subtracting, because a difference of
                // two long times cast to int could overflow and flip the sign.
                return a<b ? 1 : (a>b ? -1 : 0);
            }
        });
		
		// pad rows of three so that each row holds images of one hour only
		for (int j=0; j<imageList.size(); j+=3) {
			ImageBean print1 = imageList.get(j);
			if(j+1 < imageList.size()){
				ImageBean print2 = imageList.get(j+1);
				if (print1.imageLastTime.compareTo(print2.imageLastTime) != 0) {
					imageList.add(j+1, new ImageBean());
					imageList.add(j+2, new ImageBean());
				} else if (j+2 < imageList.size() && print2.imageLastTime.compareTo(imageList.get(j+2).imageLastTime) != 0) {
					imageList.add(j+2, new ImageBean());
				}
			}
		}
		int remainder = imageList.size()%3;
		ImageBean empty = new ImageBean();
		if (remainder == 1) {
			// The same blank instance fills both tail slots.
			imageList.add(empty);
			imageList.add(empty);
		} else if (remainder == 2) {
			imageList.add(empty);
		}
	}

}
