/*
 * Tapping the backup row disables it, runs SmsModel.createFile on a new thread and shows a
 * progress dialog. The thread reports through handler with what=0 when the file has messages, 1
 * when there are none, and 2 on an exception. On 0 the handler starts SmsUploadModel.uploadFile
 * with the inline progress bar. The model's NOTE_UPLOAD reply then lands in OnMessageResponse,
 * which updates time, backup_num and the labels and sets the activity result. The back icon and
 * the back key both delete sms.txt under ApiInterface.FILEPATH before finishing.
 */
package com.braneza.backup.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.ToastView;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.R;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.SmsModel;
import com.braneza.backup.model.SmsUploadModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that writes the SMS file on a worker thread, uploads it through SmsUploadModel, then shows
 * the new backup time and count. It reads and returns the "sms_backup_time" and "sms_backup_num"
 * extras.
 */
public class BackUpSmsActivity2 extends BaseActivity implements BusinessResponse{
	
    private ImageView back;
    private TextView title;
    private ImageView close;
    private TextView num, last_time;
    private LinearLayout backUp;
    private SmsModel smsModel;
    private LinearLayout pro_view;
    /**
     * Export dialog, created anew on each tap and dismissed by handler for whichever message it
     * gets.
     */
    private ProgressDialog p = null;
    private ProgressBar pro;
    private SmsUploadModel smsUploadModel;
    
    private LinearLayout backup_sms_view;
    
    /**
     * Last backup time in epoch milliseconds. A value of 0 selects the label that carries no
     * count.
     */
    private Long time;
	private int backup_num;
	
	private float oldX;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_sms);
		
		Intent intent	= this.getIntent();
		time=intent.getLongExtra("sms_backup_time", 0);
		backup_num=intent.getIntExtra("sms_backup_num", 0);
		

		smsUploadModel = new SmsUploadModel(this);
		// Registering before any upload starts lets the NOTE_UPLOAD reply reach OnMessageResponse.
		smsUploadModel.addResponseListener(this);
		
		back = (ImageView)findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Deletes the exported file before leaving. This path does not call setResult
			    // itself, so the caller gets data only if an upload already set a result.
			    File file = new File(ApiInterface.FILEPATH + "sms.txt");
			    if (file.exists()) {
			        file.delete();
			    }
				BackUpSmsActivity2.this.finish();
			}
		});
		title = (TextView)findViewById(R.id.top_view_title);
		title.setText("短信备份");
		backup_sms_view = (LinearLayout)findViewById(R.id.backup_sms_view);
		pro_view = (LinearLayout)findViewById(R.id.backup_sms_pro_view);
		pro = (ProgressBar)findViewById(R.id.backup_sms_progress);
		close = (ImageView)findViewById(R.id.backup_sms_close);
		num = (TextView)findViewById(R.id.backup_sms_num);
		last_time = (TextView)findViewById(R.id.backup_sms_lastTime);
		backUp = (LinearLayout)findViewById(R.id.backup_sms_backup);
		
		if(time==0){
			last_time.setText("未备份");
		}
		else{
			num.setText("上次备份"+backup_num+"条短信");
			Date date = new Date(time);
			// The pattern keeps only the hour, so a backup at 14:35 shows its date followed by
			// 14时.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
			last_time.setText("上次备份时间  "+format.format(date));
		}
		
		
		backUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // This is re-enabled when the NOTE_UPLOAD response arrives or the export ends with
			    // nothing to upload, so repeated taps cannot start overlapping exports.
			    backUp.setEnabled(false);
			    // A fresh SmsModel is made per tap, and the worker thread reads it through this
			    // field.
			    smsModel = new SmsModel(BackUpSmsActivity2.this);
		    	new Thread(){
		    		
		    		@Override
		    		public void run(){
		    			super.run();
		    			
		    			try{
		    			
		    			// createFile runs off the main thread. Its result picks message 0 when
		    			// messages were written and 1 when there were none.
		    			boolean isContainSms = smsModel.createFile();
		    			if (isContainSms) {
		    			    Message msg = new Message();
		    			    msg.what = 0;
		    			    handler.sendMessage(msg);
		                }else{
		                    Message msg = new Message();
		                    msg.what = 1;
		                    handler.sendMessage(msg);
		                }
		    			}
		    			catch(Exception e)
		    			{
		    				// Any exception becomes message 2, so the handler still dismisses the
		    				// dialog and re-enables the button.
		    				e.printStackTrace();
		    				Message msg = new Message();
		    				msg.what = 2;
		    				handler.sendMessage(msg);
		    			}
		
		    		}
		    	}.start();
		    	
		    	// The handler runs on the main thread only after this click handler returns, so p
		    	// is already set when a message dismisses it.
		    	p = new ProgressDialog(BackUpSmsActivity2.this);
		    	p.setMessage("正在导出数据...");
		    	p.setCanceledOnTouchOutside(false);
		    	p.show();
		    	
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only hides the panel and does not call into smsUploadModel.
				pro_view.setVisibility(View.GONE);
			}
		});
		
		// A rightward swipe of more than 150px closes the screen
		backup_sms_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case  MotionEvent.ACTION_DOWN: 
					oldX=event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					if(event.getRawX()-oldX>150){
						BackUpSmsActivity2.this.finish();
					}
					break;
				}
				return true;
			}
		});
	}

    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
    		throws JSONException {
        // Only NOTE_UPLOAD responses are handled. They re-enable the button and update the fields
        // returned as the result, however the screen is left.
        if(url.endsWith(ApiInterface.NOTE_UPLOAD)){
        	ToastView toast = new ToastView(getApplicationContext(), "上传成功");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			pro_view.setVisibility(View.GONE);
			backUp.setEnabled(true);
			
			time=smsUploadModel.upload.backup_time;
			// Both values come from the upload model's upload object. num is converted with
			// Integer.valueOf before it goes into the label and the result.
			backup_num=Integer.valueOf(smsUploadModel.upload.num);
			Date date = new Date(time);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
			last_time.setText("上次备份时间  "+format.format(date));
			num.setText("上次备份"+backup_num+"条短信");
			// Setting the result here means a later exit by swipe or the back icon still returns
			// the new values.
			setBackupResult();
        }}
    
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so handleMessage runs there and may touch views for messages sent from the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (p != null) {
	    		p.dismiss();
	    	}
            switch(msg.what) {
                case 0:
                	ToastView toast = new ToastView(getApplicationContext(), "导出成功");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
                    pro_view.setVisibility(View.VISIBLE);
                    
                    // The upload starts only for message 0. Its completion comes back through
                    // OnMessageResponse, which re-enables backUp.
                    smsUploadModel.uploadFile(pro);
                    
                    break;
                case 1:
                	ToastView toast2 = new ToastView(getApplicationContext(), "手机中没有任何短信！");
					toast2.setGravity(Gravity.CENTER, 0, 0);
					toast2.show();
					backUp.setEnabled(true);
                	break;
                case 2:
                	ToastView toast3 = new ToastView(getApplicationContext(), "生成文件出错");
					toast3.setGravity(Gravity.CENTER, 0, 0);
					toast3.show();
					backUp.setEnabled(true);
                    break;
            }
        }
    };
    
	/**
	 * Hands the latest backup time and count back to the caller with RESULT_OK.
	 */
	private void setBackupResult() {
		// Both extras are always set, so the caller overwrites its values even when no upload
		// happened, with the ones this screen received.
		Intent intent = new Intent();
		intent.putExtra("sms_backup_time", time);
		intent.putExtra("sms_backup_num", backup_num);
		setResult(RESULT_OK, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// Back returns the latest time and count with RESULT_OK and deletes the exported
        	// sms.txt. BackUpSmsActivity reads these in onActivityResult.
        	setBackupResult();
			
		    File file = new File(ApiInterface.FILEPATH + "sms.txt");
		    if (file.exists()) {
		        file.delete();
		    }
		    
        	BackUpSmsActivity2.this.finish();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
        
	}
	
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	}
}
