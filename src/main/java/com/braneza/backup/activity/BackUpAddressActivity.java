/*
 * Supplies BackUpMenuActivity with the contacts layout and view ids, the title, the "address"
 * extra prefix and the two target screens.
 */
package com.braneza.backup.activity;

import com.braneza.backup.R;

/**
 * Contacts backup menu: export opens BackUpAddressActivity2, import DownloadAddressActivity.
 */
public class BackUpAddressActivity extends BackUpMenuActivity {

    public BackUpAddressActivity() {
        super(R.layout.backup_address_view, R.id.address_view, R.id.address_export, R.id.address_import,
                "通讯录备份", "address", BackUpAddressActivity2.class, DownloadAddressActivity.class);
    }
}
