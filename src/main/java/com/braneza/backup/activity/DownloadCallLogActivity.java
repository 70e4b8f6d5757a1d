/*
 * Lists the server's call-log backups, downloads the chosen one into call_log.txt under
 * ApiInterface.FILEPATH, then imports it on a background thread. onCreate requests the list, and
 * OnMessageResponse fills the list view when it arrives. Once the download request answers,
 * OnMessageResponse shows the progress bar and calls download_file. The worker streams the file
 * and signals handler: 0 redraws the bar, 1 starts the import thread kept in the static th, and 2
 * reports failure. importCall writes the records through CallLogModel, closes the dialog and
 * clears th, and onDestroy deletes the downloaded file.
 */
package com.braneza.backup.activity;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.ToastView;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.R;
import com.braneza.backup.adapter.DownloadCallLogAdapter;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.CallLogModel;
import com.braneza.backup.model.DownloadCallLogModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCallLogActivity extends BaseActivity implements
		BusinessResponse {
	private ImageView back;
	private TextView title;
	private ListView listView;
	private LinearLayout download;
	private DownloadCallLogAdapter downloadCallLogAdapter;
	private DownloadCallLogModel downloadCallLogModel;
	private CallLogModel callLogModel;
	/**
	 * Import dialog, shown when the import thread starts and dismissed by importCall; it is null
	 * before the first import.
	 */
	private ProgressDialog p = null;
	/**
	 * Written by the download thread before each message 0 and read by the handler to set the bar.
	 */
	private int progress;
	private LinearLayout pro_view;
	private ProgressBar pro;
	private ImageView pro_close;
	/**
	 * Condition of the download loop; it is never cleared here, so the loop stops only at end of
	 * stream or on an exception.
	 */
	private boolean flag = true;
	/**
	 * Static, so all instances of this activity share one import-thread slot; null means no import
	 * is pending or the last one is showing its toast.
	 */
	public static Thread th = null;

	/**
	 * Built on the main thread, so all messages are handled there. 0 redraws the bar from
	 * progress; 1 means the download loop has ended; 2 means the download failed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				pro.setProgress(progress);
				break;
			case 1:
				pro_view.setVisibility(View.GONE);
				// A fresh thread is created only after importCall has reset th to null.
				if (th == null) {
					th = new Thread() {
						@Override
						public void run() {
							super.run();
							importCall();
						}
					};
				}

				// A running import is not restarted; a toast reports that one is already in
				// progress.
				if (!th.isAlive()) {
					th.start();

					p = new ProgressDialog(DownloadCallLogActivity.this);
					p.setMessage("正在导入数据...");
					p.setCanceledOnTouchOutside(false);
					p.show();
				} else {
					ToastView toast = new ToastView(getApplicationContext(),
							"数据正在导入");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case 2:
				pro_view.setVisibility(View.GONE);
				ToastView failed = new ToastView(getApplicationContext(), "下载失败");
				failed.setGravity(Gravity.CENTER, 0, 0);
				failed.show();
				break;
			}
		}
	};

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_call_log_list);

		downloadCallLogModel = new DownloadCallLogModel(this);
		downloadCallLogModel.addResponseListener(this);
		// Asks for the list immediately; until its answer arrives the adapter is null and nothing
		// can be selected.
		downloadCallLogModel.getCallLogList();

		back = (ImageView) this.findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		title = (TextView) this.findViewById(R.id.top_view_title);
		title.setText("通话记录备份");
		pro_view = (LinearLayout) findViewById(R.id.download_call_log_pro_view);
		pro = (ProgressBar) findViewById(R.id.download_call_log_progress);
		pro_close = (ImageView) findViewById(R.id.download_call_log_close);

		download = (LinearLayout) findViewById(R.id.download_call_log_backup);
		listView = (ListView) findViewById(R.id.download_call_log_list);
		download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter is null before the list loads, and id is null until the user picks a
				// backup.
				if (downloadCallLogAdapter == null || downloadCallLogAdapter.id == null) {
					ToastView toast = new ToastView(getApplicationContext(),
							"请选择您要备份的数据");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					downloadCallLogModel.download(downloadCallLogAdapter.id);
				}
			}
		});
		pro_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pro_view.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		// The reply is matched by the request URL's suffix; replies to other URLs are ignored.
		if (url.endsWith(ApiInterface.RECORD_LIST)) {
			downloadCallLogAdapter = new DownloadCallLogAdapter(this,
					downloadCallLogModel.download_list);
			listView.setAdapter(downloadCallLogAdapter);
		} else if (url.endsWith(ApiInterface.RECORD_DOWNLOAD)) {
			pro_view.setVisibility(View.VISIBLE);

			// Called only after the download request answers, since the worker reads file_url from
			// the model.
			download_file();
		}
	}

	public void download_file() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {

					File file = new File(ApiInterface.FILEPATH);
					// Makes the backup directory and its parents if they are absent.
					if (!file.exists()) {
						file.mkdirs();
					}

					URL url = new URL(downloadCallLogModel.file_url);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();

					conn.connect();
					// Server-reported size in bytes, used to turn count into a percentage.
					int length = conn.getContentLength();

					InputStream is = conn.getInputStream();
					File backupFile = new File(file, "call_log.txt");
					FileOutputStream fos = new FileOutputStream(backupFile);

					int count = 0;
					byte buf[] = new byte[1024];

					do {
						int numread = is.read(buf);
						count += numread;
						// Example: with length 3072, after one full read count is 1024 and
						// progress is (1024 / 3072) * 100 = 33.
						progress = (int) (((float) count / length) * 100);

						handler.sendEmptyMessage(0);
						// At end of stream read returns -1, and message 1 makes the handler hide
						// the bar and start the import.
						if (numread <= 0) {
							handler.sendEmptyMessage(1);
							break;
						}
						fos.write(buf, 0, numread);
					} while (flag);

					fos.close();
					is.close();

				} catch (MalformedURLException e) {
					e.printStackTrace();
					// Either failure sends message 2, which hides the bar and shows a failure
					// toast on the main thread.
					handler.sendEmptyMessage(2);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}.start();

	}

	/**
	 * Body of th. It adds the downloaded call records through CallLogModel, then closes the dialog
	 * and clears th so a later download can start a new thread.
	 */
	private void importCall() {
		callLogModel = new CallLogModel(this);
		callLogModel.addCall();
		// runs on a worker thread, so a looper is needed to show the toast
		Looper.prepare();
		if (p != null) {
			p.dismiss();
		}
		th = null;

		ToastView toast = new ToastView(getApplicationContext(), "导入成功！");
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		// Quits once the toast has had its time on screen, so this thread ends.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Looper.myLooper().quit();
			}
		}, 3500);
		// Returns only when the delayed quit fires, about 3.5 seconds later, which ends the
		// thread.
		Looper.loop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the downloaded call-log file when the screen is destroyed.
		File file = new File(ApiInterface.FILEPATH + "call_log.txt");
		file.delete();
	}
}
