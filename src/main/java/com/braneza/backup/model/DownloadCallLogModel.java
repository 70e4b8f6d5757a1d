/*
 * Binds DownloadListModel to the RECORD_LIST and RECORD_DOWNLOAD endpoints; getCallLogList only
 * calls getList.
 */
package com.braneza.backup.model;

import android.content.Context;

public class DownloadCallLogModel extends DownloadListModel {

	public DownloadCallLogModel(Context context) {
		super(context, ApiInterface.RECORD_LIST, ApiInterface.RECORD_DOWNLOAD);
	}

	public void getCallLogList() {
		getList();
	}
}
