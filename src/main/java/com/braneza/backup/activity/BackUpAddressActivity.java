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
 * Contacts backup menu. It keeps the last backup time and count in memory, passes them to
 * BackUpAddressActivity2, and refreshes them from that screen's result.
 */
public class BackUpAddressActivity extends BaseActivity {

    private LinearLayout export_address;
    private ImageView back;
    private TextView title;
    private LinearLayout address_view;
    private LinearLayout import_address;
    
    private Long time;
    private int num;
    
    private float oldX;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_address_view);
        
        Intent intent = getIntent();
        // 0 is the default when the extra is absent. BackUpAddressActivity2 shows 0 as never backed
        // up.
        time=intent.getLongExtra("address_backup_time", 0);
		num=intent.getIntExtra("address_backup_num", 0);
        
        

        back = (ImageView) findViewById(R.id.top_view_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BackUpAddressActivity.this.finish();
            }
        });
        title = (TextView) findViewById(R.id.top_view_title);
        title.setText("通讯录备份");
        
        address_view = (LinearLayout)findViewById(R.id.address_view);
        export_address = (LinearLayout) findViewById(R.id.address_export);
        import_address =(LinearLayout) findViewById(R.id.address_import);

        export_address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackUpAddressActivity.this,BackUpAddressActivity2.class);
                intent.putExtra("address_backup_time", time);
				intent.putExtra("address_backup_num", num);
				// Request code 1 must match the check in onActivityResult, or the returned time
				// and count are ignored.
				BackUpAddressActivity.this.startActivityForResult(intent,1);
            }
        });

        import_address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackUpAddressActivity.this,DownloadAddressActivity.class);
                BackUpAddressActivity.this.startActivity(intent);
            }
        });
        
        // A rightward swipe of more than 150px closes the screen
        address_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case  MotionEvent.ACTION_DOWN: 
					oldX=event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					if(event.getRawX()-oldX>150){
						BackUpAddressActivity.this.finish();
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
		// Only BackUpAddressActivity2's back key sets result data. Exits without setResult deliver
		// null data, so the stored values stay as they were.
		if(requestCode == 1 && data != null){
			time=data.getLongExtra("address_backup_time",0);
	    	num=data.getIntExtra("address_backup_num", 0);
		}
	}

}
