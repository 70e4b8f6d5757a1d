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

/**
 * Call log backup menu. It keeps the last backup time and count in memory, passes them to
 * BackUpCallLogActivity2, and refreshes them from that screen's result.
 */
public class BackUpCallLogActivity extends BaseActivity {

    private LinearLayout export_call_log;
    private ImageView back;
    private TextView title;
    private LinearLayout call_log_view;
    private LinearLayout import_call_log;
    
    private Long time;
    private int num;
    
    private float oldX;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_call_log_view);
        
        Intent intent = getIntent();
        // 0 is the default when the extra is absent. BackUpCallLogActivity2 shows 0 as never backed
        // up.
        time=intent.getLongExtra("call_log_backup_time", 0);
		num=intent.getIntExtra("call_log_backup_num", 0);
        
        

        back = (ImageView) findViewById(R.id.top_view_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BackUpCallLogActivity.this.finish();
            }
        });
        title = (TextView) findViewById(R.id.top_view_title);
        title.setText("通话记录备份");
        
        call_log_view = (LinearLayout)findViewById(R.id.call_log_view);
        export_call_log = (LinearLayout) findViewById(R.id.call_log_export);
        import_call_log =(LinearLayout) findViewById(R.id.call_log_import);

        export_call_log.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackUpCallLogActivity.this,BackUpCallLogActivity2.class);
                intent.putExtra("call_log_backup_time", time);
				intent.putExtra("call_log_backup_num", num);
				// Request code 1 must match the check in onActivityResult, or the returned time
				// and count are ignored.
				BackUpCallLogActivity.this.startActivityForResult(intent,1);
            }
        });

        import_call_log.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackUpCallLogActivity.this,DownloadCallLogActivity.class);
                BackUpCallLogActivity.this.startActivity(intent);
            }
        });
        
        // A rightward swipe of more than 150px closes the screen
        call_log_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case  MotionEvent.ACTION_DOWN: 
					oldX=event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					if(event.getRawX()-oldX>150){
						BackUpCallLogActivity.this.finish();
					}
					break;
				}
				// Returning true keeps the gesture here so that ACTION_UP arrives.
				return true;
			}
		});
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only BackUpCallLogActivity2's back key sets result data. Exits without setResult deliver
		// null data, so the stored values stay as they were.
		if(requestCode == 1 && data != null){
			time=data.getLongExtra("call_log_backup_time",0);
	    	num=data.getIntExtra("call_log_backup_num", 0);
		}
	}

}
