/*
 * Static screen that shows the license layout, titled with the license string, with an Up arrow to
 * go back.
 */
package com.youdao.note.activity2;

import android.os.Bundle;

import com.youdao.corp.R;

public class LicenseActivity extends LockableActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_license);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.license_text);
    }
}
