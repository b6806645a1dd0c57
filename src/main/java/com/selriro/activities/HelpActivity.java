/*
 * Shows the general help screen; all of its content comes from the activity_help layout.
 */
package com.selriro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selriro.R;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
