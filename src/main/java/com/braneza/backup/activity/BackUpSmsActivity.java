/*
 * Shows the SMS backup menu and keeps the last backup time and count between visits to the export
 * screen. It reads both from its own intent and passes them to BackUpSmsActivity2 with request
 * code 1. It then replaces them from the returned data, so the next export screen opens with
 * current values. The import row starts DownloadSmsActivity without expecting a result.
 */
package com.braneza.backup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.braneza.backup.R;

public class BackUpSmsActivity extends BaseActivity {

    private LinearLayout export_sms;
    private ImageView back;
    private TextView title;
    private LinearLayout sms_view;
    private LinearLayout import_sms;
    
    /**
     * Last backup time in epoch milliseconds, 0 when the intent carries none. BackUpSmsActivity2
     * treats 0 as never backed up.
     */
    private Long time;
    /**
     * Message count from the last backup, 0 by default and refreshed in onActivityResult.
     */
    private int num;
    
    private float oldX;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_sms_view);
        
        Intent intent = getIntent();
        time=intent.getLongExtra("sms_backup_time", 0);
		num=intent.getIntExtra("sms_backup_num", 0);
        
        

        back = (ImageView) findViewById(R.id.top_view_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BackUpSmsActivity.this.finish();
            }
        });
        title = (TextView) findViewById(R.id.top_view_title);
        title.setText("短信备份");
        
        sms_view = (LinearLayout)findViewById(R.id.sms_view);
        export_sms = (LinearLayout) findViewById(R.id.sms_export);
        import_sms =(LinearLayout) findViewById(R.id.sms_import);

        export_sms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackUpSmsActivity.this,BackUpSmsActivity2.class);
                intent.putExtra("sms_backup_time", time);
				intent.putExtra("sms_backup_num", num);
				// Request code 1 is the only one onActivityResult accepts, so changing it here
				// needs the same change there.
				BackUpSmsActivity.this.startActivityForResult(intent,1);
            }
        });

        import_sms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackUpSmsActivity.this,DownloadSmsActivity.class);
                BackUpSmsActivity.this.startActivity(intent);
            }
        });
        
        // A rightward swipe of more than 150px closes the screen
        sms_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case  MotionEvent.ACTION_DOWN: 
					// Start point of the swipe, stored in a field because ACTION_DOWN and
					// ACTION_UP arrive in separate calls.
					oldX=event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					if(event.getRawX()-oldX>150){
						BackUpSmsActivity.this.finish();
					}
					break;
				}
				// Consuming ACTION_DOWN is what makes the ACTION_UP of the same gesture reach this
				// listener.
				return true;
			}
		});
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// BackUpSmsActivity2 sets result data after an upload and on its back key. Exits without
		// setResult deliver null data, so the stored values stay as they were.
		if(requestCode == 1 && data != null){
			time=data.getLongExtra("sms_backup_time",0);
	    	num=data.getIntExtra("sms_backup_num", 0);
		}
	}

}
