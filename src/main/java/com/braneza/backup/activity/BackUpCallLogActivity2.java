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
import com.braneza.backup.model.CallLogModel;
import com.braneza.backup.model.CallLogModel2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that exports the call log on a worker thread, uploads the file through CallLogModel2,
 * then shows the new backup time and count. It reads and returns the "call_log_backup_time" and
 * "call_log_backup_num" extras.
 */
public class BackUpCallLogActivity2 extends BaseActivity implements BusinessResponse{

    private LinearLayout backUp;
    private CallLogModel callLogModel;
    private ImageView back;
    private TextView title;
    private TextView num, last_time;
	private Long time;
	private int backup_num;
	private CallLogModel2 callLogModel2;
	private LinearLayout pro_view;
	private LinearLayout backup_call_log_view;
	private ImageView close;
	private ProgressDialog p = null;
	private ProgressBar pro;
	
	private float oldX;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_call_log);

		Intent intent	= this.getIntent();
		// A missing extra gives 0, which the check below treats as never backed up.
		time=intent.getLongExtra("call_log_backup_time", 0);
		backup_num=intent.getIntExtra("call_log_backup_num", 0);
		
		callLogModel2=new CallLogModel2(BackUpCallLogActivity2.this);
		callLogModel2.addResponseListener(this);

		back = (ImageView)findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    File file = new File(ApiInterface.FILEPATH + "call_log.txt");
			    if (file.exists()) {
			        file.delete();
			    }
				BackUpCallLogActivity2.this.finish();
			}
		});
		title = (TextView)findViewById(R.id.top_view_title);
		title.setText("通话记录备份");

		backup_call_log_view = (LinearLayout)findViewById(R.id.backup_call_log_view);
		pro_view = (LinearLayout)findViewById(R.id.backup_call_log_pro_view);
		pro = (ProgressBar)findViewById(R.id.backup_call_log_progress);
		close = (ImageView)findViewById(R.id.backup_call_log_close);
		num = (TextView)findViewById(R.id.backup_call_log_num);
		last_time = (TextView)findViewById(R.id.backup_call_log_lastTime);
		backUp = (LinearLayout)findViewById(R.id.backup_call_log_backup);
		
		// At 0 only the time label changes; the count label keeps its layout text.
		if(time==0){
			last_time.setText("未备份");
		}
		else{
			num.setText("上次备份"+backup_num+"次通话记录");
			Date date = new Date(time);
			// The pattern stops at the hour, so two backups in the same hour show the same label.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
			String time_=format.format(date);
			last_time.setText("上次备份时间  "+time_);
		}
		
		
		backUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is re-enabled only in OnMessageResponse after an upload response, so
				// repeated taps cannot start overlapping exports.
				backUp.setEnabled(false);
				callLogModel = new CallLogModel(BackUpCallLogActivity2.this);
		    	new Thread(){
		    		
		    		@Override
		    		public void run(){
		    			super.run();
		    			
		    			// getCall runs off the main thread. Its outcome goes to the handler
		    			// because views may only be touched on the UI thread: 0 means there are
		    			// calls to upload, 1 means the log is empty.
		    			boolean isContainCallLog = callLogModel.getCall();
		    			if (isContainCallLog) {
		    			    Message msg = new Message();
		    			    msg.what=0;
		    			    handler.sendMessage(msg);
		                }else{
		                    Message msg = new Message();
		                    msg.what = 1;
		                    handler.sendMessage(msg);
		                }
		    		}
		    	}.start();
		    	
		    	// The handler runs on the main thread, so no message is handled before this click
		    	// handler returns. The dialog is therefore always shown before it is dismissed.
		    	p = new ProgressDialog(BackUpCallLogActivity2.this);
		    	p.setMessage("正在导出数据...");
		    	p.setCanceledOnTouchOutside(false);
		    	p.show();
		    	
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pro_view.setVisibility(View.GONE);
			}
		});
		
		// A rightward swipe of more than 150px closes the screen
		backup_call_log_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case  MotionEvent.ACTION_DOWN: 
					oldX=event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					if(event.getRawX()-oldX>150){
						BackUpCallLogActivity2.this.finish();
					}
					break;
				}
				// Returning true claims the gesture. Without it the view would not receive the
				// ACTION_UP that follows ACTION_DOWN.
				return true;
			}
		});

	}

    /**
     * CallLogModel2 calls this for its responses. Only RECORD_UPLOAD is acted on.
     */
    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
    		throws JSONException {
    	if (url.endsWith(ApiInterface.RECORD_UPLOAD)) {
    		ToastView toast = new ToastView(getApplicationContext(), "上传成功！");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
    		
			pro_view.setVisibility(View.GONE);
			backUp.setEnabled(true);
			
			// The back key hands these fields back, so the caller sees the new backup.
			time=callLogModel2.upload.backup_time;
			backup_num=Integer.valueOf(callLogModel2.upload.num);
			Date date = new Date(time);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
			String time_=format.format(date);
			last_time.setText("上次备份时间  "+time_);
			num.setText("上次备份"+backup_num+"次通话记录");
		}
    }
    
    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This dismisses the dialog on every outcome. p stays null only if no export was
            // started.
            if (p != null) {
	    		p.dismiss();
	    	}
            switch(msg.what) {
                case 0:
                	ToastView toast = new ToastView(getApplicationContext(), "导出成功");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

                	// The upload starts only after the export reports records. pro receives the
                	// progress, and pro_view makes it visible.
                	callLogModel2.uploadFile(pro);
					pro_view.setVisibility(View.VISIBLE);
				
					break;
                    
                case 1:
                	ToastView toast2 = new ToastView(getApplicationContext(), "手机中没有任何通话记录！");
					toast2.setGravity(Gravity.CENTER, 0, 0);
					toast2.show();
                	break;
            }
        }
    };
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back returns the latest time and count with RESULT_OK (-1) and deletes the exported
        // call_log.txt. setResult must come before finish for the caller to receive the data.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	Intent intent = new Intent();
			intent.putExtra("call_log_backup_time", time);
			intent.putExtra("call_log_backup_num", backup_num);
			setResult(-1, intent);
			
		    File file = new File(ApiInterface.FILEPATH + "call_log.txt");
		    if (file.exists()) {
		        file.delete();
		    }
		    
        	BackUpCallLogActivity2.this.finish();
        	return false;
        }
        return true;
        
	}
	
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	}
}
