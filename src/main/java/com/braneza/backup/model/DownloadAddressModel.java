/*
 * Binds DownloadListModel to the ADDRESS_LIST and ADDRESS_DOWNLOAD endpoints; getAddressList only
 * calls getList.
 */
package com.braneza.backup.model;

import android.content.Context;

public class DownloadAddressModel extends DownloadListModel {

	public DownloadAddressModel(Context context) {
		super(context, ApiInterface.ADDRESS_LIST, ApiInterface.ADDRESS_DOWNLOAD);
	}

	public void getAddressList() {
		getList();
	}
}
