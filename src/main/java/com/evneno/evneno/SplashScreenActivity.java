package com.evneno.evneno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreenActivity extends Activity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_splash_screen);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Thread timer per entrare nell'activity main
        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    //preparo l'activity da chiamare
                    Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                    //chiamo l'activity main
                    SplashScreenActivity.this.startActivity(intent);
                }
            }

        };

        splashTread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause drops the splash once MainActivity covers it, so Back does not return
        // here.
        finish();
    }

}
