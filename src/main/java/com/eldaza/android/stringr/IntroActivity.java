package com.eldaza.android.stringr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

/**
 * First-run introduction. MainActivity starts it while the "intro" preference is false; its button
 * sets the preference and opens MainActivity, which then shows the first screen.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.btnIntroStart).setOnClickListener(this::onStartClick);
    }

    private void onStartClick(View view) {
        AppUtils.getAppPreferences(this).edit().putBoolean("intro", true).apply();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
