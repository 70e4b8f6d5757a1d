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
import com.BeeFramework.model.BaseModel;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.ToastView;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.R;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.protocol.UPLOAD;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup screen of one kind (contacts, call log): exports the phone's entries to <kind>.txt on a
 * worker thread, uploads the file, then shows the new backup time and count. It reads and returns
 * the "<kind>_backup_time" and "<kind>_backup_num" extras.
 */
public abstract class BackUpExportActivity extends BaseActivity implements BusinessResponse{

    private final int layout;
    private final int viewId, proViewId, progressId, closeId, numId, lastTimeId, backupId;
    /** Prefix of the extras and name of the exported file. */
    private final String kind;
    private final String titleText;
    /** What the count counts, after the number ("次通话记录"). */
    private final String unit;
    private final String emptyText;
    private final String uploadUrl;

    private LinearLayout backUp;
    private ImageView back;
    private TextView title;
    private TextView num, last_time;
	private Long time;
	private int backup_num;
	private LinearLayout pro_view;
	private LinearLayout backup_view;
	private ImageView close;
	private ProgressDialog p = null;
	private ProgressBar pro;
	
	private float oldX;

    protected BackUpExportActivity(int layout, int viewId, int proViewId, int progressId, int closeId,
            int numId, int lastTimeId, int backupId, String kind, String titleText, String unit,
            String emptyText, String uploadUrl) {
        this.layout = layout;
        this.viewId = viewId;
        this.proViewId = proViewId;
        this.progressId = progressId;
        this.closeId = closeId;
        this.numId = numId;
        this.lastTimeId = lastTimeId;
        this.backupId = backupId;
        this.kind = kind;
        this.titleText = titleText;
        this.unit = unit;
        this.emptyText = emptyText;
        this.uploadUrl = uploadUrl;
    }

    /** Exports the phone's entries to <kind>.txt; false when there are none. Runs off the main thread. */
    protected abstract boolean export();

    /** Makes the model that uploads <kind>.txt. */
    protected abstract BaseModel uploadModel();

    /** Uploads <kind>.txt through that model, with pro showing the progress. */
    protected abstract void uploadFile(ProgressBar pro);

    /** The model's reply to the upload. */
    protected abstract UPLOAD uploaded();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);

		Intent intent	= this.getIntent();
		// A missing extra gives 0, which the check below treats as never backed up.
		time=intent.getLongExtra(kind + "_backup_time", 0);
		backup_num=intent.getIntExtra(kind + "_backup_num", 0);
		
		uploadModel().addResponseListener(this);

		back = (ImageView)findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    File file = new File(ApiInterface.FILEPATH + kind + ".txt");
			    if (file.exists()) {
			        file.delete();
			    }
				BackUpExportActivity.this.finish();
			}
		});
		title = (TextView)findViewById(R.id.top_view_title);
		title.setText(titleText);

		backup_view = (LinearLayout)findViewById(viewId);
		pro_view = (LinearLayout)findViewById(proViewId);
		pro = (ProgressBar)findViewById(progressId);
		close = (ImageView)findViewById(closeId);
		num = (TextView)findViewById(numId);
		last_time = (TextView)findViewById(lastTimeId);
		backUp = (LinearLayout)findViewById(backupId);
		
		// At 0 only the time label changes; the count label keeps its layout text.
		if(time==0){
			last_time.setText("未备份");
		}
		else{
			num.setText("上次备份"+backup_num+unit);
			Date date = new Date(time);
			// The pattern stops at the hour, so two backups in the same hour show the same label.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
			last_time.setText("上次备份时间  "+format.format(date));
		}
		
		
		backUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is re-enabled in OnMessageResponse after an upload response, or when the
				// export finds nothing, so repeated taps cannot start overlapping exports.
				backUp.setEnabled(false);
		    	new Thread(){
		    		
		    		@Override
		    		public void run(){
		    			super.run();
		    			
		    			// The export runs off the main thread. Its outcome goes to the handler
		    			// because views may only be touched on the UI thread: 0 means there are
		    			// entries to upload, 1 means there are none.
		    			if (export()) {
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
		    	p = new ProgressDialog(BackUpExportActivity.this);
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
		backup_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case  MotionEvent.ACTION_DOWN: 
					oldX=event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					if(event.getRawX()-oldX>150){
						BackUpExportActivity.this.finish();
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
     * The upload model calls this for its responses. Only the upload's is acted on.
     */
    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
    		throws JSONException {
    	if (url.endsWith(uploadUrl)) {
    		ToastView toast = new ToastView(getApplicationContext(), "上传成功！");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
    		
			pro_view.setVisibility(View.GONE);
			backUp.setEnabled(true);
			
			// These fields are handed back however the screen is left, so the caller sees the
			// new backup.
			time=uploaded().backup_time;
			backup_num=Integer.valueOf(uploaded().num);
			Date date = new Date(time);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
			last_time.setText("上次备份时间  "+format.format(date));
			num.setText("上次备份"+backup_num+unit);
			setBackupResult();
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

                	// The upload starts only after the export reports entries. pro receives the
                	// progress, and pro_view makes it visible.
                	uploadFile(pro);
					pro_view.setVisibility(View.VISIBLE);
				
					break;
                    
                case 1:
                	ToastView toast2 = new ToastView(getApplicationContext(), emptyText);
					toast2.setGravity(Gravity.CENTER, 0, 0);
					toast2.show();
					backUp.setEnabled(true);
                	break;
            }
        }
    };
    
	/**
	 * Hands the latest backup time and count back to the caller with RESULT_OK.
	 */
	private void setBackupResult() {
		Intent intent = new Intent();
		intent.putExtra(kind + "_backup_time", time);
		intent.putExtra(kind + "_backup_num", backup_num);
		setResult(RESULT_OK, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back returns the latest time and count with RESULT_OK and deletes the exported
        // <kind>.txt. setResult must come before finish for the caller to receive the data.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	setBackupResult();
			
		    File file = new File(ApiInterface.FILEPATH + kind + ".txt");
		    if (file.exists()) {
		        file.delete();
		    }
		    
        	BackUpExportActivity.this.finish();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
        
	}
	
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	}
}
