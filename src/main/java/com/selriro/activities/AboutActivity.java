/*
 * Shows the about screen. Its version line is formatted from the app name and the installed
 * version code, which ProStatus gives as 0 when the package lookup fails.
 */
package com.selriro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.selriro.R;
import com.selriro.util.ProStatus;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version, getString(R.string.app_name), ProStatus.getVersionCode(this)));
    }
}
