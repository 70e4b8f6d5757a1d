package com.braneza.backup.activity;

import android.widget.ProgressBar;

import com.BeeFramework.model.BaseModel;
import com.braneza.backup.R;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.CallLogModel;
import com.braneza.backup.model.CallLogUploadModel;
import com.braneza.backup.protocol.UPLOAD;

/**
 * Screen that exports the call log on a worker thread, uploads the file through
 * CallLogUploadModel, then shows the new backup time and count. It reads and returns the
 * "call_log_backup_time" and "call_log_backup_num" extras.
 */
public class BackUpCallLogActivity2 extends BackUpExportActivity {

	private CallLogUploadModel callLogUploadModel;

	public BackUpCallLogActivity2() {
		super(R.layout.backup_call_log, R.id.backup_call_log_view, R.id.backup_call_log_pro_view,
				R.id.backup_call_log_progress, R.id.backup_call_log_close, R.id.backup_call_log_num,
				R.id.backup_call_log_lastTime, R.id.backup_call_log_backup, "call_log", "通话记录备份",
				"次通话记录", "手机中没有任何通话记录！", ApiInterface.RECORD_UPLOAD);
	}

	@Override
	protected boolean export() {
		return new CallLogModel(this).getCall();
	}

	@Override
	protected BaseModel uploadModel() {
		return callLogUploadModel = new CallLogUploadModel(this);
	}

	@Override
	protected void uploadFile(ProgressBar pro) {
		callLogUploadModel.uploadFile(pro);
	}

	@Override
	protected UPLOAD uploaded() {
		return callLogUploadModel.upload;
	}
}
