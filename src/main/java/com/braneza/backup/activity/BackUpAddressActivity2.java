package com.braneza.backup.activity;

import android.widget.ProgressBar;

import com.BeeFramework.model.BaseModel;
import com.braneza.backup.R;
import com.braneza.backup.model.AddressModel;
import com.braneza.backup.model.AddressUploadModel;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.protocol.UPLOAD;

/**
 * Screen that exports the contacts on a worker thread, uploads the file through
 * AddressUploadModel, then shows the new backup time and count. It reads and returns the
 * "address_backup_time" and "address_backup_num" extras.
 */
public class BackUpAddressActivity2 extends BackUpExportActivity {

	private AddressUploadModel addressUploadModel;

	public BackUpAddressActivity2() {
		super(R.layout.backup_address, R.id.backup_address_view, R.id.backup_address_pro_view,
				R.id.backup_address_progress, R.id.backup_address_close, R.id.backup_address_num,
				R.id.backup_address_lastTime, R.id.backup_address_backup, "address", "通讯录备份",
				"个联系人", "手机中没有任何联系人！", ApiInterface.ADDRESS_UPLOAD);
	}

	@Override
	protected boolean export() {
		return new AddressModel(this).getContact();
	}

	@Override
	protected BaseModel uploadModel() {
		return addressUploadModel = new AddressUploadModel(this);
	}

	@Override
	protected void uploadFile(ProgressBar pro) {
		addressUploadModel.uploadFile(pro);
	}

	@Override
	protected UPLOAD uploaded() {
		return addressUploadModel.upload;
	}
}
