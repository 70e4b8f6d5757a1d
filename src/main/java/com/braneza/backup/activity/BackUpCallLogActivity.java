package com.braneza.backup.activity;

import com.braneza.backup.R;

/**
 * Call log backup menu: export opens BackUpCallLogActivity2, import DownloadCallLogActivity.
 */
public class BackUpCallLogActivity extends BackUpMenuActivity {

    public BackUpCallLogActivity() {
        super(R.layout.backup_call_log_view, R.id.call_log_view, R.id.call_log_export, R.id.call_log_import,
                "通话记录备份", "call_log", BackUpCallLogActivity2.class, DownloadCallLogActivity.class);
    }
}
