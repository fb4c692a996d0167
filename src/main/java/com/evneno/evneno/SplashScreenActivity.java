package com.evneno.evneno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreenActivity extends Activity {

    private Thread splashThread;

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
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    //preparo l'activity da chiamare
                    Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                    //chiamo l'activity main, se l'utente non ha lasciato lo splash
                    if (!SplashScreenActivity.this.isFinishing())
                        SplashScreenActivity.this.startActivity(intent);
                }
            }

        };

        splashThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause drops the splash once MainActivity covers it, so Back does not return
        // here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left before its delay (onPause finishes it), the splash stops its timer, which then opens
        // no main screen.
        splashThread.interrupt();
    }

}
