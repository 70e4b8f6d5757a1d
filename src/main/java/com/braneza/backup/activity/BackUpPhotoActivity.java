/*
 * Shows the photo backup menu. Tapping the export row starts PhotoFilePathActivity, tapping the
 * import row starts ImportPhotoActivity, and the back icon or a swipe closes the screen. Neither
 * child screen is started for a result, so nothing comes back here.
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

public class BackUpPhotoActivity extends BaseActivity {
	 
	 private LinearLayout photo_export;
	 private ImageView back;
	 private TextView title;
	 private LinearLayout photo_view;
	 private LinearLayout photo_import;
	 
	 /**
	  * Raw screen X of the last ACTION_DOWN on photo_view, kept between touch events so the
	  * matching ACTION_UP can measure how far the finger moved.
	  */
	 private float oldX;
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.backup_photo_view);
		 
		 
		 back = (ImageView)findViewById(R.id.top_view_back);
		 back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BackUpPhotoActivity.this.finish();
			}
		});

		title = (TextView)findViewById(R.id.top_view_title);
		title.setText("照片备份");
		photo_view = (LinearLayout)findViewById(R.id.photo_view);

		photo_export = (LinearLayout)findViewById(R.id.photo_export);
		photo_import = (LinearLayout)findViewById(R.id.photo_import);
		
		photo_export.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BackUpPhotoActivity.this, PhotoFilePathActivity.class);
				BackUpPhotoActivity.this.startActivity(intent);
			}
		});
		
		photo_import.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BackUpPhotoActivity.this, ImportPhotoActivity.class);
				BackUpPhotoActivity.this.startActivity(intent);
			}
		});
		
		// A rightward swipe of more than 150px closes the screen
		photo_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case  MotionEvent.ACTION_DOWN: 
					oldX=event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					// Raw coordinates are screen-based, so a press at x=100 released at x=260
					// gives 160 and closes the screen. A leftward move gives a negative value and
					// is ignored.
					if(event.getRawX()-oldX>150){
						BackUpPhotoActivity.this.finish();
					}
					break;
				}
				// Returning true for every event, ACTION_DOWN included, keeps the rest of the
				// gesture coming to this listener, so ACTION_UP arrives here.
				return true;
			}
		});
	}
}
