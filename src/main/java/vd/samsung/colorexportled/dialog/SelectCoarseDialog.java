/*
 * Lets the user choose between coarse and fine adjustment, and for fine, between horizontal and
 * vertical. selectorView and selectorChildView keep the radio buttons, check boxes and labels in
 * step. The dialog opens with coarse selected. Next stores the choice in CoreDataManager through
 * setFineAdjust, then sends an empty message to the parent's Handler and closes, so the parent can
 * read the stored choice when the message arrives.
 */
package vd.samsung.colorexportled.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import vd.samsung.colorexportled.R;
import vd.samsung.colorexportled.control.CoreDataManager;
import vd.samsung.colorexportled.control.DataManager;

public class SelectCoarseDialog  extends Dialog implements View.OnClickListener {

    private String ClassName = "SelectCoarseDialog";
    private Context thisContext;
    private DataManager dManager;
    /**
     * Receives one empty Message (what 0) after the choice is saved. It carries no data, so the
     * parent reads the result from CoreDataManager.
     */
    private Handler parentHandler;

    private TextView btnNext;

    private RadioButton rbCoarse;
    private RadioButton rbFine;

    private CheckBox cbFineHorizontal;
    private CheckBox cbFineVertical;

    private LinearLayout llCoarse;
    private LinearLayout llFine;

    private TextView tvCoarse;
    private TextView tvFine;

    private TextView tvFineHorizontal;
    private TextView tvFineVertical;

    public SelectCoarseDialog(Context context, Handler handler) {
        super(context);
        thisContext = context;
        parentHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the portrait or landscape layout. Both must define the same view ids, because the
        // lookups below use one set of ids.
        int currentOri = thisContext.getResources().getConfiguration().orientation;
        if (currentOri == Configuration.ORIENTATION_PORTRAIT) { // 세로인 경우
            setContentView(R.layout.dialog_port_selectcoarse);
        } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) { // 가로인 경우
            setContentView(R.layout.dialog_land_selectcoarse);
        }

        dManager = DataManager.getInstance();

        llCoarse = (LinearLayout)findViewById(R.id.select_coarse_ll_coarse);
        // The row containers are clickable too, so tapping anywhere in a row selects that mode.
        llCoarse.setOnClickListener(this);

        llFine = (LinearLayout)findViewById(R.id.select_coarse_ll_fine);
        llFine.setOnClickListener(this);


        rbCoarse = (RadioButton)findViewById(R.id.select_coarse_rb_coarse);
        rbFine = (RadioButton)findViewById(R.id.select_coarse_rb_fine);

        cbFineHorizontal = (CheckBox)findViewById(R.id.select_coarse_cb_fine_horizontal);
        cbFineVertical = (CheckBox)findViewById(R.id.select_coarse_cb_fine_vertical);

        tvCoarse = (TextView)findViewById(R.id.select_coarse_tv_coarse);
        tvFine = (TextView)findViewById(R.id.select_coarse_tv_fine);

        tvFineHorizontal = (TextView)findViewById(R.id.select_coarse_tv_fine_horizontal);
        tvFineVertical = (TextView)findViewById(R.id.select_coarse_tv_fine_vertical);

        rbCoarse.setOnClickListener(this);
        rbFine.setOnClickListener(this);

        cbFineHorizontal.setOnClickListener(this);
        cbFineVertical.setOnClickListener(this);

        tvFineHorizontal.setOnClickListener(this);
        tvFineVertical.setOnClickListener(this);

        btnNext = (TextView)findViewById(R.id.select_coarse_bottom_btn_next);
        btnNext.setOnClickListener(this);

        // Starts in coarse mode with every fine control unchecked and disabled.
        selectorView(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A CheckBox toggles itself before onClick runs, so tapping the checked one would
            // uncheck it. selectorChildView re-checks it, which makes the pair act like radio
            // buttons.
            case R.id.select_coarse_cb_fine_horizontal:
            case R.id.select_coarse_tv_fine_horizontal:
                selectorChildView(false);
                break;
            case R.id.select_coarse_cb_fine_vertical:
            case R.id.select_coarse_tv_fine_vertical:
                selectorChildView(true);
                break;
            case R.id.select_coarse_ll_coarse:
            case R.id.select_coarse_rb_coarse:
            case R.id.select_coarse_tv_coarse:
                selectorView(false);
                break;
            case R.id.select_coarse_ll_fine:
            case R.id.select_coarse_rb_fine:
            case R.id.select_coarse_tv_fine:
                selectorView(true);
                break;
            case R.id.select_coarse_bottom_btn_next:
                // The check order decides the result. Coarse gives (false, false), fine with
                // horizontal checked gives (true, false), and any other fine state gives (true,
                // true). For example, fine with vertical checked fails the first two tests and
                // stores (true, true).
                if (rbCoarse.isChecked()) {
                    CoreDataManager.getInstance().setFineAdjust(false, false);
                } else if (cbFineHorizontal.isChecked()) {
                    CoreDataManager.getInstance().setFineAdjust(true, false);
                } else {
                    CoreDataManager.getInstance().setFineAdjust(true, true);
                }
                // The choice is stored before the message is queued, so the parent's handler sees
                // the new values. sendMessage queues the message rather than running the handler
                // inside this click.
                parentHandler.sendMessage(new Message());
                dismiss();
                break;
        }
    }

    /**
     * Sets the whole selection for one mode. Coarse checks rbCoarse and clears and disables every
     * fine control. Fine clears coarse, enables both direction options and defaults to horizontal.
     * Disabled views do not report clicks, so the direction options can change only in fine mode.
     */
    private void selectorView(boolean isFine) {
        if (!isFine) {
            rbCoarse.setChecked(true);
            tvCoarse.setEnabled(true);
            rbFine.setChecked(false);
            tvFine.setEnabled(false);
            cbFineHorizontal.setChecked(false);
            cbFineHorizontal.setEnabled(false);
            tvFineHorizontal.setEnabled(false);
            cbFineVertical.setChecked(false);
            cbFineVertical.setEnabled(false);
            tvFineVertical.setEnabled(false);
        } else {
            rbCoarse.setChecked(false);
            tvCoarse.setEnabled(false);
            rbFine.setChecked(true);
            tvFine.setEnabled(true);
            cbFineHorizontal.setChecked(true);
            cbFineHorizontal.setEnabled(true);
            tvFineHorizontal.setEnabled(true);
            cbFineVertical.setChecked(false);
            cbFineVertical.setEnabled(true);
            tvFineVertical.setEnabled(true);
        }
    }

    /**
     * Sets exactly one direction: horizontal when IsVertical is false, vertical when it is true.
     * This keeps the Next logic from seeing both or neither checked while fine is active.
     */
    private void selectorChildView(boolean IsVertical) {
        if (!IsVertical) {
            cbFineHorizontal.setChecked(true);
            cbFineVertical.setChecked(false);
        } else {
            cbFineHorizontal.setChecked(false);
            cbFineVertical.setChecked(true);
        }
    }
}
