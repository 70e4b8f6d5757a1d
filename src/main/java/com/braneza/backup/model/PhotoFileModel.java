/*
 * Lists the folders that hold images. It asks MediaStore for every image on external storage and
 * takes each image's parent folder. Duplicate folders are dropped, then each folder's files are
 * scanned for .png or .jpg files over 10240 bytes. Each folder with at least one such file is
 * appended to imagePath_list with its count and one sample file. Each call appends to the list.
 */
package com.braneza.backup.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.braneza.backup.protocol.FILEPATH;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoFileModel
{

	public List<FILEPATH> imagePath_list = new ArrayList<FILEPATH>();
	private List<String> list;
	private Context context;
	private ContentResolver conResolver;

	public PhotoFileModel(Context context)
	{
		super();
		this.context = context;
		conResolver = context.getContentResolver();
	}

	public void getPhotoFile()
	{

		// A null projection returns all columns; only DATA, the file path, is read.
		Cursor cursor = conResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		list = new ArrayList<String>();
		if (cursor.moveToFirst())
		{
			do
			{
				// 获取图片的路径
				int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				String path = cursor.getString(pathColumn);
				// strip the file name literally to get the parent folder
				String filepath = path.replace(path.substring(path.lastIndexOf("/")), "");
				list.add(filepath);
			} while (cursor.moveToNext());

		}
		cursor.close();
		// The HashSet drops duplicate folders and loses the cursor's order.
		Set<String> set = new HashSet<String>();

		set.addAll(list);
		List<String> newlist = new ArrayList<String>();

		newlist.addAll(set);

		for (int i = 0; i < newlist.size(); i++)
		{
			int filecount = 0;
			File newfile = new File(newlist.get(i).toString());
			// listFiles returns null for a path that isn't a readable directory, and such folders
			// are skipped.
			File[] tempFile = newfile.listFiles();
			if (tempFile != null)
			{
				FILEPATH filepath = new FILEPATH();
				for (File f : tempFile)
				{
					// The suffix match is case-sensitive, and a file must be strictly larger than
					// 10240 bytes.
					if ((f.getName().endsWith(".png") || f.getName().endsWith(".jpg")) && f.length() > 10240)
					{
						filepath.filepath = newlist.get(i).toString();
						// Each match overwrites these fields, so they end up naming the last
						// matching file in listFiles order.
						filepath.first_image_name = f.getName();
						filepath.first_image_path = f.getPath();
						filecount++;
					}

				}
				if (filecount > 0)
				{
					filepath.file_num = filecount;
					imagePath_list.add(filepath);
				}
			}
		}
	}
}
