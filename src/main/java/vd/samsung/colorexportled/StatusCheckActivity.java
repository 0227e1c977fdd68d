/*
 * Two-stage status screen: status 0 asks for a check, and status 1 shows it as complete with
 * Recheck and Done. Check opens a confirm dialog whose OK sets status 1 and redraws through
 * checkComplete; Recheck sets status back to 0 and restores the buttons. Done and Skip both open
 * SearchDeviceActivity. On rotation the layout is swapped and initView runs again, so
 * checkComplete redraws from the kept status.
 */
package vd.samsung.colorexportled;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import vd.samsung.colorexportled.util.Logger;

/**
 * StatusCheckActivity.java
 * Describe the status message activity
 *
 */

public class StatusCheckActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "StatusCheckActivity";

    private Context context;

    private ConstraintLayout mainTitle;
    private TextView tvTitle;       //Step L Title
    private TextView tvGuideMsg;    //Step L Guide Message
    private TextView completeMsg;

    private Button btCheck;
    private Button btRecheck;
    private Button btDone;
    private Button btSkip;

    /**
     * Kept across rotations, because onConfigurationChanged rebinds the views without recreating
     * the activity; checkComplete reads it on every bind.
     */
    private int status = 0;         //0. check 1. done

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");

        context = this;

        // The layout is chosen from the current orientation; onConfigurationChanged swaps between
        // the same two layouts.
        int currentOri = getApplicationContext().getResources().getConfiguration().orientation;

        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_port_status_check);
        }else if(currentOri == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_land_status_check);
        }

        initView();
    }
    /**
     * Control screen activity
     */
    private void initView() {
        mainTitle = findViewById(R.id.layout_mainTitle);
        tvTitle = findViewById(R.id.tv_title);
        tvGuideMsg = findViewById(R.id.tv_guide_msg);
        completeMsg = findViewById(R.id.status_complete_msg);

        btCheck = findViewById(R.id.statuscheck_bt_check);
        btCheck.setOnClickListener(this);

        btRecheck = findViewById(R.id.statuscheck_bt_recheck);
        btRecheck.setOnClickListener(this);

        btDone = findViewById(R.id.statuscheck_bt_done);
        btDone.setOnClickListener(this);

        btSkip = findViewById(R.id.statuscheck_bt_skip);
        btSkip.setOnClickListener(this);

        // Called last, so the titles and buttons match status on every rebind, including after a
        // rotation.
        checkComplete();
    }

    /**
     * Control screen element
     * Status guide message , title message, buttons
     */
    private void checkComplete(){
        Logger.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>checkComplete status - " + status);
        // Status 0 sets only the title and guide; the buttons keep their layout defaults or
        // whatever Recheck set.
        if (status == 0) {
            tvTitle.setText(R.string.status_check);
            tvGuideMsg.setText(R.string.status_des);

        }else{
            // The portrait guide view is looked up only in portrait, and only in the complete
            // stage.
            int currentOri = getApplicationContext().getResources().getConfiguration().orientation;
            if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
                TextView port_guide_msg = findViewById(R.id.status_port_guide_msg);
                port_guide_msg.setText(R.string.status_complete_des);
            }
            if(status == 1) {
                tvTitle.setText(R.string.status_check_complete);
                tvGuideMsg.setText(R.string.status_complete_des);

                completeMsg.setVisibility(View.VISIBLE);
                btCheck.setVisibility(View.GONE);
                btRecheck.setVisibility(View.VISIBLE);
                btDone.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     *  Define button click actions
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.statuscheck_bt_check:

                // A click already runs on the UI thread, so runOnUiThread runs this block at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(StatusCheckActivity.this);
                        builder.setMessage("Check status!!!!!!!!!!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK marks the check as done and redraws into the complete
                                        // stage; CANCEL only closes the dialog and leaves status
                                        // at 0.
                                        dialog.cancel();
                                        status = 1;
                                        checkComplete();
                                    }
                                })
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
                break;
            case R.id.statuscheck_bt_recheck:
                // Back to the check stage: status 0, so a rotation redraws this stage, and its title.
                status = 0;
                checkComplete();
                completeMsg.setVisibility(View.GONE);
                btCheck.setVisibility(View.VISIBLE);
                btRecheck.setVisibility(View.GONE);
                btDone.setVisibility(View.INVISIBLE);
                break;
            // Done, shown once the check is complete, goes on as Skip does.
            case R.id.statuscheck_bt_done:
            case R.id.statuscheck_bt_skip:
                Intent intent = new Intent(context, SearchDeviceActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Change screen orientation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Android calls this instead of recreating the activity, so status is kept and initView
        // redraws the new layout from it.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            setContentView(R.layout.activity_port_status_check);
            initView();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            setContentView(R.layout.activity_land_status_check);
            initView();
        }
    }
}
