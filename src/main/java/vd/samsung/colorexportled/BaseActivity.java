/*
 * Common base for the app's screens. onCreate hands the shared DataManager singleton the
 * application context and keeps the screen on. It also provides the shared navigation: jumps that
 * clear the task and set DataManager's current step, an error popup leading back to manual input,
 * and the shutdown path. Back asks for confirmation before appFinish runs. When DataManager is not
 * in UI mode, appFinish first sets the pattern on the SBOX to -1, then posts to a main-looper
 * Handler that calls finished, which closes the dialog, schedules an orientation unlock, destroys
 * the socket and exits the process.
 */
package vd.samsung.colorexportled;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Result;
import vd.samsung.colorexportled.util.Logger;

public class BaseActivity extends AppCompatActivity {
    private String TAG = "BaseActivity";
    /**
     * Public so subclasses and their listeners can reach the singleton directly.
     */
    public DataManager dManager = null;
    private Context mContext = null;
    private ProgressDialog asyncDialog;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The singleton receives the application context, which lives longer than any single
        // Activity.
        mContext = getApplicationContext();
        dManager = DataManager.getInstance();
        dManager.setContext(mContext);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shows the Result's own error text. OK always sends the user back to manual input, with the
     * socket torn down.
     */
    public void showErrorPopup(Result r) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.progressSpinerTheme);
        builder.setMessage(r.errorToString())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        networkErrorBackFirstActivity(getApplicationContext());
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void retryCalibrationIntent(Context context) {
        Intent i = new Intent(context, CalibrationActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sets step 2 before starting CalibrationActivity, so the new screen reads the updated
        // step.
        dManager.setCurrentStep(2);
        startActivity(i);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void networkErrorBackFirstActivity(Context context) {
        // Closes the socket before going back to step 0, so manual input starts without the old
        // connection.
        dManager.destroySocket();
        Intent i = new Intent(context, ManualInputActivity.class);
        dManager.setCurrentStep(0);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void resetCalibrationIntent(Context context) {
        // Unlike the network-error path, this one leaves the socket open while it returns to
        // ConnectionActivity.
        Intent i = new Intent(context, ConnectionActivity.class);
        dManager.setCurrentStep(0);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Answers volume-key presses from onKeyDown. This version only logs and returns false, leaving
     * the key unhandled unless a subclass overrides it.
     */
    public boolean startCalibration() {
        Logger.d(TAG, "startCalibration");
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dismisses only a dialog that is showing. When the dialog's base context is an Activity, it
     * also requires that Activity to be neither finishing nor destroyed, so the window of a
     * closing Activity is left alone.
     */
    public void closeDialog(){
        if(asyncDialog!=null && asyncDialog.isShowing()){
            ContextWrapper contextWrapper = (ContextWrapper) asyncDialog.getContext();
            Context context = contextWrapper.getBaseContext();

            if(context instanceof Activity){
                if(!((Activity)context).isFinishing() && !((Activity)context).isDestroyed()){
                    asyncDialog.dismiss();
                }
            }

            else {
                asyncDialog.dismiss();
            }
        }
    }

    /**
     * Order matters: dialog and socket are released while the Activity still exists, then
     * finishAffinity closes every Activity in the task and System.exit ends the process.
     */
    private void finished(){
        closeDialog();
        orientationUnlock();
        dManager.destroySocket();
        finishAffinity();
        System.exit(0);
    }

    /**
     * A one-shot Timer sets sensor orientation after 500 ms. The task cancels its own Timer first,
     * so the Timer thread ends after one run.
     */
    public void orientationUnlock() {
        final Timer mTimer = new Timer();
        TimerTask myTask = new TimerTask() {
            public void run() {
                mTimer.cancel();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        };
        mTimer.schedule(myTask, 500);
    }

    /**
     * In UI mode the app shuts down directly. Otherwise the SBOX, if present, gets pattern -1, and
     * shutdown goes through the Handler so that finished runs on the main thread after this call
     * returns.
     */
    public void appFinish() {
        if (dManager.isUIMode()) {
            finished();
        } else {
            if(dManager.getSBOX() != null){
                dManager.getSBOX().setPattern(-1);
            }
            pattenrOffCallback.sendMessage(new Message());
        }
    }

    /**
     * Every rotation other than ROTATION_0 is reported as ROTATION_90. ROTATION_180 and
     * ROTATION_270 both return ROTATION_90, so callers only ever see these two values.
     */
    public int getOrientation() {
        int result = getWindowManager().getDefaultDisplay().getRotation();
        if (result == Surface.ROTATION_0)
            return Surface.ROTATION_0;
        return Surface.ROTATION_90;
    }

    /**
     * Bound to the main looper, so finished runs on the UI thread whatever thread sent the
     * message. Any message triggers it.
     */
    private Handler pattenrOffCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finished();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.progressSpinerTheme);
                builder.setMessage("Are you sure you want finish?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                appFinish();
                            }
                        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return startCalibration();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
