package com.braneza.backup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.braneza.backup.R;

/**
 * Backup menu of one kind (contacts, call log). It keeps the last backup time and count in memory,
 * passes them to the export screen, and refreshes them from that screen's result; import opens the
 * restore screen.
 */
public class BackUpMenuActivity extends BaseActivity {

    private final int layout;
    private final int viewId;
    private final int exportId;
    private final int importId;
    private final String titleText;
    /** Prefix of the "_backup_time" and "_backup_num" extras. */
    private final String kind;
    private final Class<?> exportScreen;
    private final Class<?> importScreen;

    private Long time;
    private int num;

    private float oldX;

    protected BackUpMenuActivity(int layout, int viewId, int exportId, int importId, String titleText,
            String kind, Class<?> exportScreen, Class<?> importScreen) {
        this.layout = layout;
        this.viewId = viewId;
        this.exportId = exportId;
        this.importId = importId;
        this.titleText = titleText;
        this.kind = kind;
        this.exportScreen = exportScreen;
        this.importScreen = importScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

        Intent intent = getIntent();
        // 0 is the default when the extra is absent. The export screen shows 0 as never backed up.
        time = intent.getLongExtra(kind + "_backup_time", 0);
        num = intent.getIntExtra(kind + "_backup_num", 0);

        ImageView back = (ImageView) findViewById(R.id.top_view_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BackUpMenuActivity.this.finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.top_view_title);
        title.setText(titleText);

        findViewById(exportId).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackUpMenuActivity.this, exportScreen);
                intent.putExtra(kind + "_backup_time", time);
                intent.putExtra(kind + "_backup_num", num);
                // Request code 1 must match the check in onActivityResult, or the returned time
                // and count are ignored.
                BackUpMenuActivity.this.startActivityForResult(intent, 1);
            }
        });

        findViewById(importId).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BackUpMenuActivity.this.startActivity(new Intent(BackUpMenuActivity.this, importScreen));
            }
        });

        // A rightward swipe of more than 150px closes the screen
        findViewById(viewId).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    oldX = event.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    if (event.getRawX() - oldX > 150) {
                        BackUpMenuActivity.this.finish();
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
        // The export screen sets result data after an upload and on its back key. Exits without
        // setResult deliver null data, so the stored values stay as they were.
        if (requestCode == 1 && data != null) {
            time = data.getLongExtra(kind + "_backup_time", 0);
            num = data.getIntExtra(kind + "_backup_num", 0);
        }
    }
}
