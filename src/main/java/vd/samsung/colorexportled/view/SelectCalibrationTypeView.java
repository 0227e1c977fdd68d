/*
 * Shows a choice between two calibration types and stores the choice in the shared DataManager as
 * 0 for the module option or 1 for the cabinet option. Construction registers the view with
 * DataManager, inflates a layout for the current orientation and sends clicks on both radio
 * buttons and both labels to checkedType. It then counts the active cabinets in the SBOX grid to
 * decide whether the cabinet option can be used. Finally it sets the radios from the type already
 * stored. checkedType writes each later choice back to DataManager.
 */
package vd.samsung.colorexportled.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import vd.samsung.colorexportled.R;
import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.ViewFliperInterface;

public class SelectCalibrationTypeView extends ConstraintLayout implements ViewFliperInterface {
    /**
     * The context passed to the constructor, used to read the screen orientation.
     */
    private Context thisContext;
    private TextView tv_module, tv_cabinet;
    private RadioButton radio_module, radio_cabinet;
    private String ClassName = "SelectCalibrationTypeView";
    private DataManager dManager;

    public SelectCalibrationTypeView(Context context) {
        super(context);
        thisContext = context;
        initView();
    }

    public SelectCalibrationTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        initView();
    }

    public SelectCalibrationTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thisContext = context;
        initView();
    }

    /**
     * Each of the three constructors calls this. The inflated layout must be added before the
     * findViewById lookups below, because the radios and labels exist only inside it.
     */
    private void initView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dManager = DataManager.getInstance();
        dManager.setSelectCalibrationTypeViewInterface(this);
        // The layout is chosen only here, so it matches the orientation at the time the view was
        // built.
        int currentOri = thisContext.getResources().getConfiguration().orientation;
        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            View v = li.inflate(R.layout.view_port_selectcalibrationtype, this, false);
            addView(v);
        } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
            View v = li.inflate(R.layout.view_land_selectcalibrationtype, this, false);
            addView(v);
        }

        radio_module = findViewById(R.id.selectcalibrationtype_rb_module);
        radio_cabinet = findViewById(R.id.selectcalibrationtype_rb_cabinet);
        tv_module = findViewById(R.id.selectcalibrationtype_tv_module);
        tv_cabinet = findViewById(R.id.selectcalibrationtype_tv_cabinet);

        radio_module.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedType(v);
            }
        });
        radio_cabinet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedType(v);
            }
        });
        tv_module.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedType(v);
            }
        });
        tv_cabinet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedType(v);
            }
        });

        // With only one active cabinet, cabinet calibration can't be selected
        int active = 0;
        // The grid is a list of rows of Cabinet, and every active entry in any row is counted. For
        // example, a 2x3 grid with one active cabinet gives active = 1 and takes the
        // single-cabinet branch below.
        for (int i = 0; i < dManager.getSBOX().getMasterCabinetArray().size(); i++) {
            for (int j = 0; j < dManager.getSBOX().getMasterCabinetArray().get(i).size(); j++) {
                if (dManager.getSBOX().getMasterCabinetArray().get(i).get(j).isActiveCabinet()) {
                    active = active + 1;
                }
            }
        }
        // With exactly one active cabinet, module is pre-checked and stored, and the cabinet option
        // and its label are disabled. With zero, or two or more, the cabinet option stays available.
        if (active == 1) {
            dManager.setCalibrationType(0);
            radio_module.setChecked(true);
            radio_cabinet.setEnabled(false);
            tv_cabinet.setEnabled(false);
        } else {
            radio_cabinet.setEnabled(true);
            tv_cabinet.setEnabled(true);
        }
        // Runs after the enable logic so the radios show the stored type. With two or more active
        // cabinets, a type of 1 stored earlier leaves the cabinet radio checked.
        setTypeCheck();
    }

    /**
     * Each radio shares a branch with its label, so tapping the text acts like tapping the button.
     * Both radios are set in every branch so that exactly one is checked. An id that matches no
     * case changes nothing.
     */
    public void checkedType(View v) {
        switch (v.getId()) {
            case R.id.selectcalibrationtype_rb_cabinet:
            case R.id.selectcalibrationtype_tv_cabinet:
                radio_module.setChecked(false);
                radio_cabinet.setChecked(true);
                dManager.setCalibrationType(1);
                break;
            case R.id.selectcalibrationtype_rb_module:
            case R.id.selectcalibrationtype_tv_module:
                radio_module.setChecked(true);
                radio_cabinet.setChecked(false);
                dManager.setCalibrationType(0);
                break;
        }
    }

    /**
     * Any stored value other than 0 is shown as the cabinet option.
     */
    private void setTypeCheck() {
        if (dManager.getCalibrationType() == 0) {
            radio_module.setChecked(true);
            radio_cabinet.setChecked(false);
        } else {
            radio_module.setChecked(false);
            radio_cabinet.setChecked(true);
        }
    }

    /**
     * Required by ViewFliperInterface; this view does no work on resume or pause.
     */
    @Override
    public void viewResume() {

    }

    @Override
    public void viewPause() {

    }

}
