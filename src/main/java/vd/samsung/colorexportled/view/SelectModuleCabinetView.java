/*
 * Lets the user pick reference and target cabinets or modules for calibration, and sends gain and
 * module on/off commands. Construction inflates a layout for the current orientation and registers
 * the view and its setTableParentVisible handler with DataManager. It also keeps the SBOX cabinet
 * grid and the calibration type current at that moment. changeText walks the active cabinets and
 * writes summary labels. Tapping reference or target opens SelectTargetCabinetDialog with the
 * reloadView handler; that handler re-reads the grid, then rebuilds the labels and the
 * bottom-button state. When setTableParentVisible gets a message it calls changeSection, which
 * clears every mark if the calibration type changed, and then relabels.
 */
package vd.samsung.colorexportled.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import vd.samsung.colorexportled.R;
import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.ViewFliperInterface;
import vd.samsung.colorexportled.dialog.SelectTargetCabinetDialog;
import vd.samsung.colorexportled.util.Logger;

public class SelectModuleCabinetView extends ConstraintLayout implements ViewFliperInterface, android.view.View.OnClickListener {
    private DataManager dManager;
    private SelectTargetCabinetDialog selectTargetCabinetDialog;
    private Context thisContext;
    private TextView btReference, btTarget, btInitRGB, btCCOn, btCCOFF, btCCStatue;
    private String ClassName = "SelectModuleCabinetView";

    /**
     * Stays -1 until initView. It chooses the layout and, in changeText, the portrait or landscape
     * prompt strings.
     */
    private int currentOri = -1;
    /**
     * The calibration type the current marks were made under. changeSection compares it with the
     * live type.
     */
    private int saveCalibrationType = -1;
    /**
     * Filled in initView and re-read from the SBOX in reloadView, so a change to the SBOX array is
     * picked up after a dialog reports back.
     */
    private ArrayList<ArrayList<Cabinet>> masterCabinetList = null;

    public SelectModuleCabinetView(Context context) {
        super(context);
        thisContext = context;
        initView();
    }

    public SelectModuleCabinetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        initView();
    }

    public SelectModuleCabinetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thisContext = context;
        initView();
    }

    private void initView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentOri = thisContext.getResources().getConfiguration().orientation;
        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            View v = li.inflate(R.layout.view_port_selectmodulecabinet, this, false);
            addView(v);
        } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
            View v = li.inflate(R.layout.view_land_selectmodulecabinet, this, false);
            addView(v);
        }
        dManager = DataManager.getInstance();
        dManager.setSelectModuleCabinetViewInterface(this);
        // Lets other code that holds this handler trigger changeSection and changeText.
        dManager.setSelectMCVChangeVisibleHandler(setTableParentVisible);
        masterCabinetList = dManager.getSBOX().getMasterCabinetArray();
        saveCalibrationType = dManager.getCalibrationType();
        btReference = findViewById(R.id.selectmc_tv_reference);
        btReference.setOnClickListener(this);
        btTarget = findViewById(R.id.selectMC_tv_target);
        btTarget.setOnClickListener(this);
        btInitRGB = findViewById(R.id.selectMC_tv_initRGB);
        btInitRGB.setOnClickListener(this);
        btCCOn = findViewById(R.id.selectMC_tv_RGBCCOn);
        btCCOn.setOnClickListener(this);
        btCCOFF = findViewById(R.id.selectMC_tv_RGBCCOFF);
        btCCOFF.setOnClickListener(this);
        // A status display only; it gets no click listener.
        btCCStatue = findViewById(R.id.selectMC_tv_RGBCC_STATUE);

        // Runs last because it needs masterCabinetList and the button views assigned above.
        changeText();
    }

    /**
     * Only active cabinets count. With type 0, each module's isTarget is read: 2 feeds the
     * reference counters and 1 feeds the target counters. A cabinet is counted once for a side if
     * any of its modules matches. With any other type, the cabinet's own isTarget is used instead.
     * The raw strings keep the first matching ID in row-then-column order.
     */
    private void changeText() {
        String rawCabinetReference = "";
        String rawCabinetTarget = "";
        String rawModuleReference = "";
        String rawModuleTarget = "";

        int countCabinetReference = 0;
        int countCabinetTarget = 0;
        int countModuleReference = 0;
        int countModuleTarget = 0;

        for (int x = 0; x < masterCabinetList.size(); x++) {
            for (int y = 0; y < masterCabinetList.get(x).size(); y++) {
                if (masterCabinetList.get(x).get(y).isActiveCabinet()) {
                    if (dManager.getCalibrationType() == 0) {        //Module
                        boolean checkReference = false;
                        boolean checkTarget = false;
                        for (int z = 0; z < masterCabinetList.get(x).get(y).getModuleArr().size(); z++) {
                            if (masterCabinetList.get(x).get(y).getModuleArr().get(z).isTarget() == 2) {
                                // Keeps only the first matching cabinet ID. Later matches only
                                // raise the counts.
                                if (rawCabinetReference.equals("")) {
                                    rawCabinetReference = String.valueOf(masterCabinetList.get(x).get(y).getID());
                                }
                                if (rawModuleReference.equals("")) {
                                    rawModuleReference = String.valueOf(masterCabinetList.get(x).get(y).getModuleArr().get(z).getID());
                                }
                                countModuleReference = countModuleReference + 1;
                                checkReference = true;
                            }
                            if (masterCabinetList.get(x).get(y).getModuleArr().get(z).isTarget() == 1) {
                                if (rawCabinetTarget.equals("")) {
                                    rawCabinetTarget = String.valueOf(masterCabinetList.get(x).get(y).getID());
                                }
                                if (rawModuleTarget.equals("")) {
                                    rawModuleTarget = String.valueOf(masterCabinetList.get(x).get(y).getModuleArr().get(z).getID());
                                }
                                countModuleTarget = countModuleTarget + 1;
                                checkTarget = true;
                            }
                        }
                        // A cabinet with three reference modules adds 3 to countModuleReference
                        // but only 1 to countCabinetReference.
                        if (checkReference == true) {
                            countCabinetReference = countCabinetReference + 1;
                        }
                        if (checkTarget == true) {
                            countCabinetTarget = countCabinetTarget + 1;
                        }
                    } else {                    //Cabinet
                        if (masterCabinetList.get(x).get(y).isTarget() == 2) {
                            if (rawCabinetReference.equals("")) {
                                rawCabinetReference = String.valueOf(masterCabinetList.get(x).get(y).getID());
                            }
                            countCabinetReference = countCabinetReference + 1;
                        }
                        if (masterCabinetList.get(x).get(y).isTarget() == 1) {
                            if (rawCabinetTarget.equals("")) {
                                rawCabinetTarget = String.valueOf(masterCabinetList.get(x).get(y).getID());
                            }
                            countCabinetTarget = countCabinetTarget + 1;
                        }
                    }
                }
            }
        }

        // set up text depend on calibration type and orientation
        String resultCabinetReference = "";
        String resultCabinetTarget = "";
        String resultModuleReference = "";
        String resultModuleTarget = "";

        // Reference cabinets met in the order 4, 7, 9 produce "Cabinet ID 4 and 2 others". With
        // none, a prompt string for the current type is used.
        if (countCabinetReference == 1) {
            resultCabinetReference = "Cabinet ID " + rawCabinetReference;
        } else if (countCabinetReference > 1) {
            resultCabinetReference = "Cabinet ID " + rawCabinetReference + " and " + String
                    .valueOf(countCabinetReference - 1) + " others";
        } else {
            if (dManager.getCalibrationType() == 0) {
                resultCabinetReference = thisContext.getResources().getString(R.string.selectMC_reference_select_reference_module);
            } else {
                resultCabinetReference = thisContext.getResources().getString(R.string.selectMC_reference_select_reference_cabinet);
            }
        }

        if (countCabinetTarget == 1) {
            resultCabinetTarget = "Cabinet ID " + rawCabinetTarget;
        } else if (countCabinetTarget > 1) {
            resultCabinetTarget = "Cabinet ID " + rawCabinetTarget + " and " + String.valueOf(countCabinetTarget - 1) + " others";
        } else {
            // With no target, the prompt depends on both the type and the orientation. If the
            // orientation is neither portrait nor landscape, the text stays empty.
            if (dManager.getCalibrationType() == 0) {
                if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
                    resultCabinetTarget = thisContext.getResources().getString(R.string.selectMC_port_target_select_module);
                } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
                    resultCabinetTarget = thisContext.getResources().getString(R.string.selectMC_land_target_select_module);
                }
            } else {
                if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
                    resultCabinetTarget = thisContext.getResources().getString(R.string.selectMC_port_target_select_cabinet);
                } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
                    resultCabinetTarget = thisContext.getResources().getString(R.string.selectMC_land_target_select_cabinet);
                }
            }
        }

        // These summaries can only be filled with type 0, because the module counters rise only in
        // that branch.
        if (countModuleReference == 1) {
            resultModuleReference = "Module " + rawModuleReference;
        } else if (countModuleReference > 1) {
            resultModuleReference = "Module " + rawModuleReference + " and " + String
                    .valueOf(countModuleReference - 1) + " others";
        }

        if (countModuleTarget == 1) {
            resultModuleTarget = "Module " + rawModuleTarget;
        } else if (countModuleTarget > 1) {
            resultModuleTarget = "Module " + rawModuleTarget + " and " + String
                    .valueOf(countModuleTarget - 1) + " others";
        }

        // With type 0 the module part is appended only if a module matched, for example "Cabinet
        // ID 3 | Module 5 and 1 others".
        if (dManager.getCalibrationType() == 0) {
            if (countModuleReference == 0) {
                btReference.setText(resultCabinetReference);
            } else {
                btReference.setText(resultCabinetReference + " | " + resultModuleReference);
            }
            if (countModuleTarget == 0) {
                btTarget.setText(resultCabinetTarget);
            } else {
                btTarget.setText(resultCabinetTarget + " | " + resultModuleTarget);
            }
        } else {
            btReference.setText(resultCabinetReference);
            btTarget.setText(resultCabinetTarget);
        }
    }

    @Override
    public void onClick(View v) {
        Logger.d(ClassName, String.valueOf(v.getId()));
        switch (v.getId()) {
            case R.id.selectmc_tv_reference:
                selectTargetCabinetDialogShow("reference");
                break;
            case R.id.selectMC_tv_target:
                selectTargetCabinetDialogShow("target");
                break;
            case R.id.selectMC_tv_initRGB:
                initRGB();
                break;
            case R.id.selectMC_tv_RGBCCOn:
                RGBCCOn();
                break;
            case R.id.selectMC_tv_RGBCCOFF:
                RGBCCOFF();
                break;
        }
    }

    /**
     * A new dialog is built only when none exists or the last one is no longer showing, so
     * repeated taps don't open a second one. The section string tells the dialog which side is
     * being edited, and it receives dManager.cloneArray of the SBOX rather than the SBOX itself.
     */
    private void selectTargetCabinetDialogShow(String section) {
        if (selectTargetCabinetDialog == null || (selectTargetCabinetDialog != null
                && !selectTargetCabinetDialog.isShowing())) {
            selectTargetCabinetDialog = new SelectTargetCabinetDialog(thisContext, section,
                    reloadView, dManager.cloneArray(dManager.getSBOX()));
            selectTargetCabinetDialog.show();
        }
    }

    private void initRGB() {
        // initializing gain
        if(!dManager.isUIMode()) dManager.getSBOX().setInitGain();
    }

    /**
     * Acts only on the first cabinet of the first row. The status text is read back from that
     * cabinet after the call, so in UI mode it shows the unchanged state.
     */
    private void RGBCCOn() {
        Logger.d(ClassName, "RGBCCOn");
        ArrayList<Cabinet> cabinets = dManager.getSBOX().getMasterCabinetArray().get(0);
        if(!dManager.isUIMode()) cabinets.get(0).setModuleCCON();
        btCCStatue.setText(cabinets.get(0).isModuleCCON() ? "ON" : "OFF");
    }

    private void RGBCCOFF() {
        Logger.d(ClassName, "RGBCCOFF");
        ArrayList<Cabinet> cabinets = dManager.getSBOX().getMasterCabinetArray().get(0);
        if(!dManager.isUIMode()) cabinets.get(0).setModuleCCOFF();
        btCCStatue.setText(cabinets.get(0).isModuleCCON() ? "ON" : "OFF");
    }

    /**
     * Recomputes the bottom-button state, then re-lays out any dialog held in DataManager and
     * points it at this view's reloadView handler.
     */
    @Override
    public void viewResume() {
        changeBottomBtn();
        if (dManager.getCabinetDialog() != null) {
            dManager.getCabinetDialog().changeLayout();
            dManager.getCabinetDialog().changeHandler(reloadView);

        }
        if (dManager.getModuleDialog() != null) {
            dManager.getModuleDialog().changeLayout();
            dManager.getModuleDialog().changeHandler(reloadView);
        }
    }

    /**
     * Dismisses the dialogs and clears them from DataManager, so viewResume finds none to rebind
     * until new ones are stored.
     */
    @Override
    public void viewPause() {
        if (dManager.getCabinetDialog() != null) {
            dManager.getCabinetDialog().dismiss();
            dManager.setCabinetDialog(null);
        }
        if (dManager.getModuleDialog() != null) {
            dManager.getModuleDialog().dismiss();
            dManager.setModuleDialog(null);
        }
    }

    /**
     * Sends what = 1 if any active cabinet is marked 2, or, with type 0, any of its modules is
     * marked 2. Otherwise it sends what = 0. Marks of 1 have no effect, and a type other than 0 or
     * 1 always sends 0. handleMessage is called directly, so it runs at once on the caller's
     * thread instead of being queued.
     */
    private void changeBottomBtn() {
        int sendMsg = 0;
        boolean isReference = false;
        for (int b = 0; b < masterCabinetList.size(); b++) {
            for (int c = 0; c < masterCabinetList.get(b).size(); c++) {
                if (masterCabinetList.get(b).get(c).isActiveCabinet()) {
                    if (dManager.getCalibrationType() == 0) {    //Module
                        for (int d = 0; d < masterCabinetList.get(b).get(c).getModuleArr().size(); d++) {
                            if (masterCabinetList.get(b).get(c).getModuleArr().get(d).isTarget() == 2) {
                                isReference = true;
                            }
                        }
                    } else if (dManager.getCalibrationType() == 1) {  //Cabinet
                        if (masterCabinetList.get(b).get(c).isTarget() == 2) {
                            isReference = true;
                        }
                    }
                }
            }
        }
        if (isReference) {
            sendMsg = 1;
        }
        Message msg = new Message();
        msg.what = sendMsg;
        dManager.mCalibrationActivityHandler.handleMessage(msg);
    }

    /**
     * Passed to the selection dialogs; a message refreshes the cached grid, the labels and the
     * bottom-button state.
     */
    private final Handler reloadView = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(ClassName, "reloadView");
            masterCabinetList = dManager.getSBOX().getMasterCabinetArray();
            changeText();
            changeBottomBtn();
        }
    };

    /**
     * Example: if the saved type is 0 and the live type is 1, every mark is cleared and the saved
     * type becomes 1. If the type is unchanged, the marks are kept.
     */
    public void changeSection() {
        Logger.d(ClassName, "changeSection");
        if (dManager.getCalibrationType() != saveCalibrationType) {
            resetCabinet();
            saveCalibrationType = dManager.getCalibrationType();
        }
    }

    /**
     * Sets both the cabinet-level and the module-level marks to 0, but only on active cabinets;
     * inactive cabinets keep theirs. It works on the cached masterCabinetList.
     */
    public void resetCabinet() {
        Logger.d(ClassName, "resetCabinet");
        for (int y = 0; y < masterCabinetList.size(); y++) {
            for (int z = 0; z < masterCabinetList.get(y).size(); z++) {
                if (masterCabinetList.get(y).get(z).isActiveCabinet()) {
                    masterCabinetList.get(y).get(z).setTarget(0);
                    for (int i = 0; i < masterCabinetList.get(y).get(z).getModuleArr().size(); i++) {
                        masterCabinetList.get(y).get(z).getModuleArr().get(i).setTarget(0);
                    }
                }
            }
        }
    }

    // registered with dManager in initView
    private final Handler setTableParentVisible = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(ClassName, "setTableParentVisible");
            // The reset must come before changeText so that the labels show the cleared marks.
            changeSection();
            changeText();
        }
    };

}
