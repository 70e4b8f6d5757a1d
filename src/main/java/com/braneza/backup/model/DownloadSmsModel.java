/*
 * Fetches the note list through DownloadListModel, using the NOTE_LIST and NOTE_DOWNLOAD paths.
 */
package com.braneza.backup.model;

import android.content.Context;

public class DownloadSmsModel extends DownloadListModel {

	public DownloadSmsModel(Context context) {
		super(context, ApiInterface.NOTE_LIST, ApiInterface.NOTE_DOWNLOAD);
	}

	public void getSmsList() {
		getList();
	}
}
