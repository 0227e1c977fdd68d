/*
 * Shows the splash layout with the version from Constants, then after 2 seconds opens
 * ManualInputActivity with a fade. The switch runs on the Timer's own thread. onDestroy cancels
 * the timer, so a splash that closes early opens nothing.
 */
package vd.samsung.colorexportled;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import vd.samsung.colorexportled.util.Logger;

/**
 * SplashActivity.java
 * Describe the splash screen activity.
 *
 */

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    private Timer mTimer;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");

        setContentView(R.layout.activity_splash);
        mTimer = new Timer();

        // Splash Screen
        TimerTask myTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The task cancels its own timer, so the timer thread ends after this single run.
                mTimer.cancel();

                gotoManualInputActivity();
            }
        };
        mTimer.schedule(myTask, 2000);

        TextView tvVersion = findViewById(R.id.calibration_version);
        tvVersion.setText(Constants.VERSION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void gotoManualInputActivity(){
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out);
        Intent i = new Intent(this, ManualInputActivity.class);
        // CLEAR_TASK together with NEW_TASK starts a fresh task, so the splash is removed and Back
        // from the next screen does not return here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK );
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity(i,options.toBundle());
    }
}
