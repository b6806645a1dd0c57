/*
 * Shows the introduction layout until finishIntro runs. finishIntro reports RESULT_OK to whichever
 * activity started this one, then closes the screen.
 */
package com.selriro.activities.intro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selriro.R;

/**
 * The first-start introduction. Its button finishes it with RESULT_OK.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
    }

    public void finishIntro(View view) {
        setResult(RESULT_OK);
        finish();
    }
}
