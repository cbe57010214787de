package com.pelrenor.iptv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SplashTVActivity extends AppCompatActivity{

    private final Handler handler = new Handler();

    @Override
    protected void onStart() {
        super.onStart();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // After 1500 ms MainActivity opens and the splash finishes. Leaving the screen before
        // then cancels it in onStop, and coming back posts it again here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                    startActivity(new Intent(SplashTVActivity.this, MainActivity.class));
                    finish();
            }
        }, 1500);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
    }
}
