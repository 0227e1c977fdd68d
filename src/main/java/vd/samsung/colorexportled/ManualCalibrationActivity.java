/*
 * Lets the user adjust red, green and blue gain values by hand, either per module (calibration
 * type 0) or for a whole cabinet (type 1), on a working Sbox obtained from
 * dManager.cloneArray(dManager.getSBOX()). The user picks a cell in a cabinet grid built from the
 * master-cabinet groups and, in module mode, a cell in a module grid. The three gain fields then
 * show that target's values, and typing, plus/minus taps or long presses write them back through
 * changeRGBGain, which normally also raises change flags. Test, apply, reset all and cancel start
 * one worker thread per master-cabinet group and post results to completResetProtocol, whose
 * success branch runs once every slot of completArr is set; reset runs on its own thread and
 * restores values from dManager.getSBOX(). Selection lives in selCabinetId, selIdentifiId and
 * selModuleId, and the view ids built for grid cells are parsed back into positions, so the id
 * formats and their parsers must stay in step.
 */
package vd.samsung.colorexportled;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.Module;
import vd.samsung.colorexportled.control.Result;
import vd.samsung.colorexportled.control.Sbox;
import vd.samsung.colorexportled.util.Logger;

/**
 * Acts as the shared click listener for the five action buttons and the six plus/minus layouts,
 * and as the long-click and touch listener of those layouts to drive the auto-repeat of gain
 * steps.
 */
public class ManualCalibrationActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    private static final String TAG = "ManualCalibrationActivity";

    private Context context;
    /**
     * Spinner shown while protocol work runs; its isShowing() state is also the busy lock that the
     * touch, click and focus handlers check before doing anything.
     */
    private ProgressDialog asyncDialog;

    // UI
    private EditText etRGain, etGGain, etBGain;

    private CheckBox cb_combineRGB;

    private Button btn_test, btn_apply, btn_reset, btn_resetAll, btn_cancel;

    private RelativeLayout btn_minus_r, btn_plus_r, btn_minus_g,btn_plus_g, btn_minus_b, btn_plus_b;

    /**
     * Fixed orders: edList is R, G, B and layoutList pairs minus and plus per colour;
     * setEventListener wires listeners by walking these arrays, and the combine logic copies
     * between edList entries.
     */
    private EditText[] edList;
    private Button[] btnList;
    private RelativeLayout[] layoutList;

    /**
     * Working copy that all edits go to; reset and reset all read their reference values from
     * dManager.getSBOX() instead.
     */
    private Sbox manualSbox = null;
    /**
     * Outer list is one entry per master-cabinet group, inner list the cabinets of that group; the
     * outer index is the groupId carried in protocol messages.
     */
    private ArrayList<ArrayList<Cabinet>> masterCabinetList = null;
    /**
     * Set by setCabinetGainValue and setModuleGainValue from the selected ids; both point into
     * masterCabinetList, so they must be re-bound whenever that list is replaced.
     */
    private Cabinet currCabinet = null;
    private Module currModule = null;

    /**
     * Placeholder modules used to draw the module grid while no cabinet is selected.
     */
    private ArrayList<Module> emptyModuleList = null;

    /**
     * Tag of the selected cabinet cell in the form "cabinet_<row>_<col>", holding real cabinet
     * positions, or empty until a cabinet is chosen; tokens 1 and 2 are parsed back into positions
     * in several places.
     */
    private String selCabinetId = "";
    /**
     * View id of the selected cabinet cell in the 1rrcc form from createCabinetTable; it is also
     * the prefix of every module cell id in the module grid.
     */
    private int selIdentifiId = 0;
    private String preCabinetId = "";
    private int preIdentifiId = 0;
    /**
     * View id of the selected module cell, or 0 when no module is selected; its digits after the
     * fifth are parsed into module row and column.
     */
    private int selModuleId = 0;
    private int preModuleId = 0;
    /**
     * Raised only by setButtonEnable(true) and cleared by test, reset all, or a reset that leaves
     * nothing changed; it decides whether Test comes back on after a reset and whether the
     * selected cell counts as changed when a table is drawn.
     */
    private boolean testable = false;
    /**
     * Set by the delayed refocus after rotation; it keeps the module selection in
     * setCabinetGainValue and makes createModuleTable refocus the selected module, which then
     * clears it.
     */
    private boolean changeOrient = false;
    /**
     * While true the long-press handler keeps repeating the plus/minus step; onTouch clears it on
     * release or cancel.
     */
    private boolean gainBtnFlag = false;
    /**
     * Set while a reset or reset all is under way so that the next changeRGBGain copies field
     * values into the model without raising change flags; that call, the callbacks or a failure
     * clear it again.
     */
    private boolean clickReset = false;
    /**
     * Module grid dimensions from getTotalModuleSize; they are only set in module mode, where
     * createModuleTable uses them.
     */
    private int moduleTotRow = 0;
    private int moduleTotCol = 0;

    /**
     * One slot per master-cabinet group, indexed by groupId; initView replaces it with eight slots
     * when the model version int is 1, so groupIds must stay below its length.
     */
    private boolean[] completArr = new boolean[4];

    /**
     * Runs on the main looper and receives the messages posted by the worker threads: what 0 is
     * success, what 1 is failure with the Result under the key "Result"; arg1 is the action (0
     * test, 1 apply, 2 reset all, 3 cancel) and obj the groupId.
     */
    private final Handler completResetProtocol = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 0) {

                // Marks this group done; the action below runs only when the last group reports
                // success, e.g. with four slots the first three messages return false and the
                // fourth returns true.
                if(checkAllCompletProtocol((int) msg.obj)) {

                    if(asyncDialog != null && asyncDialog.isShowing()) {
                        asyncDialog.dismiss();
                    }

                    // Result - SUCCESS
                    if(msg.arg1 != 0) {

                        // APPLY
                        if(msg.arg1 == 1) {
                            // Clears the change flags on the working copy, stores a clone of it as
                            // dManager's SBOX, then leaves for the completion screen.
                            dManager.setSBOX(dManager.cloneArray(resetChangeValueFlag()));
                            movePage();
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }

                        // RESET ALL
                        else if(msg.arg1 == 2) {
                            // runOnUiThread on the UI thread runs the action at once, so the local
                            // rollback follows the remote reset all directly.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    callbackResetAll();
                                }
                            });
                        }

                        // CANCEL
                        else if(msg.arg1 == 3) {
                            // Cancel leaves only after the stored values were re-sent for every
                            // group.
                            movePage();
                            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }
                }
            }

            else {
                // Result - FAIL
                if(asyncDialog != null && asyncDialog.isShowing()) {
                    // A failure acts at once, without waiting for the other groups; its slot stays
                    // unset, so later successes in the same round can no longer complete it.
                    asyncDialog.dismiss();
                }
                // A failed reset all must not keep the next edit from being flagged.
                clickReset = false;

                // The worker threads store the failing Result under this key before sending.
                Result r = (Result) msg.getData().getSerializable("Result");
                showErrorPopup(r);
            }
        }
    };

    /**
     * Order matters: the working copy and its lists must exist before the module grid size and
     * placeholders are made, and those before initView, because createCabinetTable draws the
     * placeholder module grid when nothing is selected.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        if(getOrientation() == Constants.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_port_manual);
        }
        else {
            setContentView(R.layout.activity_land_manual);
        }

        manualSbox = dManager.cloneArray(dManager.getSBOX());

        masterCabinetList = manualSbox.getMasterCabinetArray();

        // Module mode only; cabinet mode hides the module grid and never reads these values.
        if(dManager.getCalibrationType() == 0) {
            Size moduleSize = getTotalModuleSize();
            moduleTotRow = moduleSize.getHeight();
            moduleTotCol = moduleSize.getWidth();

            makeEmptyModules();
        }

        initView();

        // Not cancelable by back or outside touch, so the dialog stays up until a result handler
        // dismisses it.
        asyncDialog = new ProgressDialog(this, R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);

        // Runs after initView, so it also turns off Apply and Reset All even if createCabinetTable
        // enabled them for already flagged cells.
        setButtonEnable(false);
    }

    /**
     * Called from onCreate and again after rotation, right after setContentView, so every view
     * field and listener is rebound to the newly inflated layout.
     */
    private void initView() {

        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_guideMsg = findViewById(R.id.tv_guide_msg);

        // Cabinet mode hides the module grid; in portrait the guide message area gets weight 1 and
        // a bottom spacer is shown to fill the freed space.
        if(dManager.getCalibrationType() == 1) {
            LinearLayout moduleLayout = findViewById(R.id.moduleLayout);
            moduleLayout.setVisibility(View.GONE);
            tv_title.setText(R.string.title_manual_cabinet);

            if(getOrientation() == Constants.ORIENTATION_PORTRAIT) {
                LinearLayout manual_guide_msg = findViewById(R.id.manual_guide_msg);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) manual_guide_msg.getLayoutParams();
                params.weight = 1.0f;
                manual_guide_msg.setLayoutParams(params);

                LinearLayout emptyBtmLayout = findViewById(R.id.emptyBottom);
                emptyBtmLayout.setVisibility(View.VISIBLE);

                final TextView tv_manual_guide_msg = findViewById(R.id.tv_manual_guide_msg);
                tv_manual_guide_msg.setText(R.string.manual_cabinet_guid_msg);
            }
            else {
                tv_guideMsg.setText(R.string.manual_cabinet_guid_msg);
            }

        } else {
            tv_title.setText(R.string.title_manual_module);

            if(getOrientation() == Constants.ORIENTATION_PORTRAIT) {
                final TextView tv_manual_guide_msg = findViewById(R.id.tv_manual_guide_msg);
                tv_manual_guide_msg.setText(R.string.manual_module_guid_msg);
            } else {
                tv_guideMsg.setText(R.string.manual_module_guid_msg);
            }

        }

        etRGain = findViewById(R.id.etRGain);
        etGGain = findViewById(R.id.etGGain);
        etBGain = findViewById(R.id.etBGain);

        cb_combineRGB = findViewById(R.id.cb_combineRGB);

        btn_minus_r = findViewById(R.id.btn_minus_r);
        btn_minus_g = findViewById(R.id.btn_minus_g);
        btn_minus_b = findViewById(R.id.btn_minus_b);
        btn_plus_r = findViewById(R.id.btn_plus_r);
        btn_plus_g = findViewById(R.id.btn_plus_g);
        btn_plus_b = findViewById(R.id.btn_plus_b);

        btn_test = findViewById(R.id.btn_test);
        btn_apply = findViewById(R.id.btn_apply);
        btn_reset = findViewById(R.id.btn_reset);
        btn_resetAll = findViewById(R.id.btn_resetAll);
        btn_cancel = findViewById(R.id.btn_cancel);

        // Built after findViewById so the arrays hold the views of the current layout.
        edList = new EditText[] {etRGain, etGGain, etBGain};
        btnList = new Button[] {btn_test, btn_apply, btn_reset, btn_resetAll, btn_cancel};
        layoutList = new RelativeLayout[] {btn_minus_r, btn_plus_r, btn_minus_g, btn_plus_g, btn_minus_b, btn_plus_b};

        setEventListener();

        // The cell listeners read asyncDialog only when they fire, so in onCreate creating the
        // dialog after initView is enough.
        createCabinetTable();

        // Because initView also runs after rotation, this gives a fresh eight-slot array each
        // time.
        if(dManager.getSBOX().getModelVersionInt() == 1) {
            completArr = new boolean[8];
        }
    }

    private void setEventListener() {

        // Only the combine flag is stored here, on the selected module in module mode or on the
        // cabinet and all its modules in cabinet mode; gains and change flags are not touched.
        cb_combineRGB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(asyncDialog.isShowing()) {
                    return;
                }

                if(dManager.getCalibrationType() == 0) {
                    currModule.setModuleCombineRGB(cb_combineRGB.isChecked());
                } else {
                    currCabinet.setCombineRGB(cb_combineRGB.isChecked());

                    for(int i=0; i<currCabinet.getModuleArr().size(); i++) {
                        Module module = currCabinet.getModuleArr().get(i);
                        module.setModuleCombineRGB(cb_combineRGB.isChecked());
                    }
                }
            }
        });

        for(Button button : btnList) {
            button.setOnClickListener(this);
        }

        for(RelativeLayout layout : layoutList) {
            layout.setOnClickListener(this);
            layout.setOnLongClickListener(this);
            layout.setOnTouchListener(this);
        }

        for(final EditText editText : edList) {

            // Touching a gain field can move focus off the selected grid cell, whose focus-lost
            // listener repaints it as changed or default.
            editText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if(asyncDialog.isShowing()) {
                        return true;
                    }

                    // Zero-delay posts run after the current touch has been handled, so they
                    // restore the select colour after the focus listeners have repainted; the
                    // module cell is repainted in a nested post, after the cabinet cell.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            TextView resTv = getIdentifierID(selIdentifiId);
                            setMatrixColor(resTv, "select");

                            if(dManager.getCalibrationType() == 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView resTv = getIdentifierID(selModuleId);
                                        setMatrixColor(resTv, "select");
                                    }
                                }, 0);
                            }
                        }
                    }, 0);

                    // Returning false lets the EditText handle the touch itself, placing the
                    // cursor and showing the keyboard.
                    return false;
                }
            });
        }

        for(final EditText editText : edList) {

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    // Ignores text changes until a target exists, which lets setEditGainEnable
                    // blank the fields while no module is selected without the blank being turned
                    // into "0".
                    if(selCabinetId == "" || (dManager.getCalibrationType() == 0 &&  selModuleId == 0)) {
                        return;
                    }

                    // An empty field becomes "0"; setText re-enters this watcher with "0", which
                    // passes both checks.
                    if(editText.getText().toString().trim().equals("")) {
                        editText.setText("0");
                    }

                    // Clamps to the upper gain bound, e.g. typing 20000 leaves the field at 16383.
                    if(Integer.parseInt(editText.getText().toString()) > 16383) {
                        editText.setText("16383");
                    }

                    // Only the field the user is typing in propagates; programmatic fills of
                    // unfocused fields by setModuleGainValue, setCabinetGainValue or the combine
                    // copy below change nothing in the model.
                    if(editText.isFocused()) {

                        // With combine checked, typing 500 into R copies 500 into G and B; their
                        // watchers see unfocused fields, so changeRGBGain runs once here after all
                        // three hold the value.
                        if(cb_combineRGB.isChecked()) {
                            for(int k=0; k<edList.length; k++) {

                                if(editText.getId() != edList[k].getId()) {
                                    edList[k].setText(editText.getText());
                                }
                            }
                        }

                        // Turns on the action buttons and raises testable before the values are
                        // written.
                        setButtonEnable(true);
                        changeRGBGain();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) { }
            });
        }
    }

    // complet protocol - return true or false
    private boolean checkAllCompletProtocol(int groupId) {

        completArr[groupId] = true;

        int completCnt = 0;
        for(int z=0; z<completArr.length; z++) {
            if(completArr[z]) {
                completCnt++;
            }
        }

        if(completCnt == completArr.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called before a round of group messages starts so that results from an earlier round do not
     * count.
     */
    private void resetCompletArr() {

        for(int z=0; z<completArr.length; z++) {
            completArr[z] = false;
        }
    }

    // TEST MANUAL CALIBRATION
    private void testButtonAction() {

        testable = false;
        btn_test.setEnabled(false);

        asyncDialog.setMessage(getString(R.string.progressing_calbration));
        asyncDialog.show();

        resetCompletArr();

        // In UI mode nothing is sent.
        if(dManager.isUIMode()) {
            // Test stays disabled and testable false in this mode as well.
            asyncDialog.dismiss();
            return;
        }

        // One thread per master-cabinet group; groupId is copied into a final local so each thread
        // reports its own slot.
        for(int i=0; i<manualSbox.getMasterCabinetArray().size(); i++) {
            final ArrayList<Cabinet> cabinetArr = manualSbox.getMasterCabinetArray().get(i);
            final int groupId = i;

            final Thread protocolThread = new Thread() {

                @Override
                public void run() {
                    super.run();

                    // A Result type of 1 counts as success here; any other type is reported as a
                    // failure with the Result attached.
                    Result result = dManager.changeManualGain(cabinetArr, true);
                    Message msg = new Message();

                    if(result.getType() != 1) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Result", result);
                        msg.setData(bundle);
                        msg.what = 1;

                    } else {
                        msg.what = 0;
                    }

                    msg.arg1 = 0;
                    msg.obj = groupId;
                    completResetProtocol.sendMessage(msg);
                }
            };

            protocolThread.start();
        }
    }

    /**
     * Same round as testButtonAction with arg1 1, so success stores the working copy and leaves
     * the screen; the Test button state is left as is.
     */
    private void applyButtonAction() {

        asyncDialog.setMessage(getString(R.string.progressing_calbration));
        asyncDialog.show();

        resetCompletArr();

        // In UI mode nothing is sent; the edits are stored as on success.
        if(dManager.isUIMode()) {
            asyncDialog.dismiss();
            // Does locally what the handler does on a successful apply, without waiting for any
            // group.
            dManager.setSBOX(dManager.cloneArray(resetChangeValueFlag()));
            movePage();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            return;
        }

        for(int i=0; i<manualSbox.getMasterCabinetArray().size(); i++) {
            final ArrayList<Cabinet> cabinetArr = manualSbox.getMasterCabinetArray().get(i);
            final int groupId = i;

            Thread protocolThread = new Thread() {

                @Override
                public void run() {
                    super.run();

                    Result result = dManager.changeManualGain(cabinetArr, true);
                    Message msg = new Message();

                    if(result.getType() != 1) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Result", result);
                        msg.setData(bundle);
                        msg.what = 1;

                    } else {
                        msg.what = 0;
                    }

                    msg.arg1 = 1;
                    msg.obj = groupId;
                    completResetProtocol.sendMessage(msg);
                }
            };

            protocolThread.start();
        }
    }

    /**
     * Runs on the UI thread after a successful reset of the selected target.
     */
    private void callbackReset() {

        // If another cabinet still holds changes, Apply stays on and Test returns only when
        // testable; otherwise every action button goes off and testable is cleared. Reset goes off
        // either way, since the target now matches the stored values.
        if(hasChangedCabinet()) {
            if(testable) {
                btn_test.setEnabled(true);
            }
            btn_apply.setEnabled(true);
        } else {
            testable = false;
            setButtonEnable(testable);
        }
        btn_reset.setEnabled(false);

        // Reloads the fields from the restored model; if a gain field still has focus, its watcher
        // calls changeRGBGain, which sees clickReset and writes without flagging.
        if(dManager.getCalibrationType() == 0) {
            setModuleGainValue();
        } else {
            setCabinetGainValue("none");
        }

        // Clears the flag in case no changeRGBGain consumed it during the reload.
        if(clickReset) {
            clickReset = false;
        }

    }

    /**
     * Restores the selected module, or every module of the selected cabinet, from
     * dManager.getSBOX() on a background thread, then refreshes the screen on the UI thread.
     */
    private void resetButtonAction() {

        asyncDialog.setMessage(getString(R.string.progressing_calbration));
        asyncDialog.show();

        final Thread settingThread = new Thread() {

            @Override
            public void run() {
                boolean success = false;

                // Set before any field update so the reload in callbackReset does not mark the
                // target as changed again.
                clickReset = true;

                Logger.d(TAG, "selCabinetId  " + selCabinetId);
                // Tag "cabinet_2_3" splits into "cabinet", "2", "3", giving row 2 and column 3.
                int rowPos = Integer.parseInt(selCabinetId.split("_")[1]);
                int colPos = Integer.parseInt(selCabinetId.split("_")[2]);

                // Looks the cabinet up in dManager's stored Sbox, not in the working copy;
                // findCabinet falls back to the last cabinet visited when no position matches.
                Cabinet orgCabinet = findCabinet(rowPos, colPos, dManager.getSBOX().getMasterCabinetArray());

                if(dManager.getCalibrationType() == 0) {
                    // Module cell ids are the five-digit cabinet id followed by the module row and
                    // column, e.g. 1010203 gives row 0 from index 5 and column 3 from index 6 on,
                    // so this parse expects a single-digit module row.
                    int rowModPos = Integer.parseInt(String.valueOf(selModuleId).substring(5, 6));
                    int colModPos = Integer.parseInt(String.valueOf(selModuleId).substring(6));

                    int returnVal = 0;
                    Module orgModule = findModule(rowModPos, colModPos, orgCabinet.getModuleArr());

                    // Sends the stored module through orgCabinet.setModuleGain; resultCallback
                    // turns a Result of type 0 into -1 and shows the error.
                    if(!dManager.isUIMode()) {
                        Result result = orgCabinet.setModuleGain(orgModule);
                        returnVal = resultCallback(result);
                        asyncDialog.dismiss();
                    } else {
                        asyncDialog.dismiss();
                    }

                    // Copies the stored values back into the working module and clears its flag;
                    // the cabinet flag is cleared only once none of its modules remains flagged,
                    // keeping the rule that a flagged module implies a flagged cabinet.
                    if(returnVal == 0) {
                        success = true;

                        currModule.setRedGain(orgModule.getRedGain());
                        currModule.setGreenGain(orgModule.getGreenGain());
                        currModule.setBlueGain(orgModule.getBlueGain());
                        currModule.setModuleCombineRGB(orgModule.isModuleCombineRGB());
                        currModule.setModuleChangeGainValus(false);

                        int changedModuleCnt = 0;
                        for(int i=0; i<currCabinet.getModuleArr().size(); i++) {
                            if(currCabinet.getModuleArr().get(i).isModuleChangeGainValus()) {
                                changedModuleCnt++;
                            }
                        }

                        if(changedModuleCnt == 0) {
                            currCabinet.setChangeGainValus(false);
                        }
                    } else {
                        success = false;
                    }
                }

                else if(dManager.getCalibrationType() == 1) {

                    // Index i pairs the stored and working module lists by position, so both lists
                    // must keep the same order; the loop stops at the first failure, leaving the
                    // modules before it already restored.
                    if(!dManager.isUIMode()) {
                        for(int i=0; i<orgCabinet.getModuleArr().size(); i++) {
                            Module orgModule = orgCabinet.getModuleArr().get(i);
                            Result result = orgCabinet.setModuleGain(orgModule);

                            if(resultCallback(result) != 0) {
                                success = false;
                                break;
                            } else {
                                success = true;
                                currCabinet.getModuleArr().get(i).setRedGain(orgModule.getRedGain());
                                currCabinet.getModuleArr().get(i).setGreenGain(orgModule.getGreenGain());
                                currCabinet.getModuleArr().get(i).setBlueGain(orgModule.getBlueGain());
                                currCabinet.getModuleArr().get(i).setModuleCombineRGB(orgModule.isModuleCombineRGB());
                                currCabinet.getModuleArr().get(i).setModuleChangeGainValus(false);
                            }
                        }

                        asyncDialog.dismiss();
                    } else {

                        for(int i=0; i<orgCabinet.getModuleArr().size(); i++) {
                            Module orgModule = orgCabinet.getModuleArr().get(i);

                            success = true;
                            currCabinet.getModuleArr().get(i).setRedGain(orgModule.getRedGain());
                            currCabinet.getModuleArr().get(i).setGreenGain(orgModule.getGreenGain());
                            currCabinet.getModuleArr().get(i).setBlueGain(orgModule.getBlueGain());
                            currCabinet.getModuleArr().get(i).setModuleCombineRGB(orgModule.isModuleCombineRGB());
                            currCabinet.getModuleArr().get(i).setModuleChangeGainValus(false);
                        }

                        asyncDialog.dismiss();
                    }

                    // The cabinet flag is cleared only when the loop finished without a failure.
                    if(success) {
                        currCabinet.setChangeGainValus(false);
                    }
                }

                if(success) {

                    // callbackReset touches views, so it is posted to the UI thread; on failure
                    // nothing is refreshed.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            callbackReset();
                        }
                    });
                } else {
                    // A failed restore must not keep the next edit from being flagged.
                    clickReset = false;
                }
            }
        };

        settingThread.start();
    }

    /**
     * Drops every local edit by replacing the working copy with a new clone of dManager's stored
     * Sbox, then redraws from it.
     */
    private void callbackResetAll() {

        testable = false;

        // currCabinet and currModule still point into the old list at this point; the calls below
        // re-bind them before they are used.
        manualSbox = dManager.cloneArray(dManager.getSBOX());
        masterCabinetList = manualSbox.getMasterCabinetArray();

        // "resetAll" keeps selModuleId while currCabinet is re-bound, and the call expects a
        // cabinet to be selected because it parses selCabinetId.
        setCabinetGainValue("resetAll");
        createCabinetTable();

        // In module mode with a module selected, re-binds currModule and redraws its grid from the
        // new working copy.
        if(dManager.getCalibrationType() == 0 && selModuleId > 0) {
            setModuleGainValue();
            createModuleTable(currCabinet.getModuleArr());
        }

        // All action buttons go off; testable was already cleared above.
        setButtonEnable(false);

        if(clickReset) {
            clickReset = false;
        }
    }

    /**
     * Sends the stored Sbox groups with false and, once every group succeeds, the handler rolls
     * back the local edits through callbackResetAll.
     */
    private void resetAllButtonAction() {

        // Set first so any field reload during the rollback is not flagged as a new change.
        clickReset = true;

        asyncDialog.setMessage(getString(R.string.progressing_calbration));
        asyncDialog.show();

        if(!dManager.isUIMode()) {

            resetCompletArr();

            // Uses dManager's stored groups, not the working copy, so the values sent are the ones
            // from before editing.
            for(int i=0; i<dManager.getSBOX().getMasterCabinetArray().size(); i++) {
                final ArrayList<Cabinet> cabinetArr = dManager.getSBOX().getMasterCabinetArray().get(i);
                final int groupId = i;

                Thread protocolThread = new Thread() {

                    @Override
                    public void run() {
                        super.run();

                        Result result = dManager.changeManualGain(cabinetArr, false);
                        Message msg = new Message();

                        if(result.getType() != 1) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("Result", result);
                            msg.setData(bundle);
                            msg.what = 1;

                        } else {
                            msg.what = 0;
                        }

                        msg.arg1 = 2;
                        msg.obj = groupId;
                        completResetProtocol.sendMessage(msg);
                    }
                };

                protocolThread.start();
            }

        } else {
            asyncDialog.dismiss();
            // UI mode sends nothing, so the local edits are dropped here at once.
            callbackResetAll();
        }
    }

    /**
     * Leaves the screen, first re-sending the stored values of every group when edits may exist.
     */
    private void cancelButtonAction() {

        asyncDialog.setMessage(getString(R.string.progressing_calbration));
        asyncDialog.show();

        resetCompletArr();

        // RESET ALL PROTOCOL SEND
        if(!dManager.isUIMode()) {

            // An enabled Reset All button is taken as the sign that edited values exist; the
            // stored groups are re-sent with false and the handler leaves after all succeed,
            // otherwise the screen is left at once.
            if(btn_resetAll.isEnabled()) {
                for(int i=0; i<dManager.getSBOX().getMasterCabinetArray().size(); i++) {
                    final ArrayList<Cabinet> cabinetArr = dManager.getSBOX().getMasterCabinetArray().get(i);
                    final int groupId = i;

                    Thread protocolThread = new Thread() {

                        @Override
                        public void run() {
                            super.run();

                            Result result = dManager.changeManualGain(cabinetArr, false);
                            Message msg = new Message();

                            if(result.getType() != 1) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("Result", result);
                                msg.setData(bundle);
                                msg.what = 1;

                            } else {
                                msg.what = 0;
                            }

                            msg.arg1 = 3;
                            msg.obj = groupId;
                            completResetProtocol.sendMessage(msg);
                        }
                    };

                    protocolThread.start();
                }

            } else {
                asyncDialog.dismiss();
                movePage();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }


        } else {
            asyncDialog.dismiss();
            movePage();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    /**
     * Clears the module and cabinet change flags in the working copy and returns that same object;
     * modules are only visited inside flagged cabinets, which relies on the
     * flagged-module-implies-flagged-cabinet rule.
     */
    private Sbox resetChangeValueFlag() {

        for(int i=0; i< manualSbox.getMasterCabinetArray().size(); i++) {
            ArrayList<Cabinet> cabinets = manualSbox.getMasterCabinetArray().get(i);

            for(int j=0; j<cabinets.size(); j++) {
                Cabinet cabinet = cabinets.get(j);

                if(cabinet.isChangeGainValus()) {
                    ArrayList<Module> modules = cabinet.getModuleArr();

                    for(int k=0; k<modules.size(); k++) {
                        Module module = modules.get(k);

                        if(module.isModuleChangeGainValus()) {
                            module.setModuleChangeGainValus(false);
                        }

                    }

                    cabinet.setChangeGainValus(false);
                }
            }
        }

        return manualSbox;
    }

    // true if any cabinet has changed gain values
    private boolean hasChangedCabinet() {

        for(int i=0; i< masterCabinetList.size(); i++) {
            ArrayList<Cabinet> cabinets = masterCabinetList.get(i);

            for(int j=0; j<cabinets.size(); j++) {
                if(cabinets.get(j).isChangeGainValus()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With combine checked, each field above 0 is lowered by one, e.g. R 0, G 5, B 5 becomes R 0,
     * G 4, B 4; otherwise only the colour of the pressed button changes.
     */
    private void onClickBtnMinus(final View view) {

        if(cb_combineRGB.isChecked()) {
            for(EditText editText : edList) {

                if(Integer.valueOf(editText.getText().toString()) > 0) {
                    setButtonEnable(true);

                    // setText runs the watcher, which clamps the text but writes the model only
                    // for a focused field; changeRGBGain at the end writes all three values in any
                    // case.
                    editText.setText(String.format("%d", Integer.valueOf(editText.getText().toString())-1));
                }
            }

        } else {
            switch(view.getId()) {
                case R.id.btn_minus_r : {

                    if(Integer.valueOf(etRGain.getText().toString()) > 0) {

                        setButtonEnable(true);
                        etRGain.setText(String.format("%d", Integer.valueOf(etRGain.getText().toString())-1));
                    }

                    break;
                }
                case R.id.btn_minus_g : {

                    if(Integer.valueOf(etGGain.getText().toString()) > 0) {
                        setButtonEnable(true);
                        etGGain.setText(String.format("%d", Integer.valueOf(etGGain.getText().toString())-1));
                    }

                    break;
                }
                case R.id.btn_minus_b : {

                    if(Integer.valueOf(etBGain.getText().toString()) > 0) {
                        setButtonEnable(true);
                        etBGain.setText(String.format("%d", Integer.valueOf(etBGain.getText().toString())-1));
                    }

                    break;
                }
            }
        }

        // Runs even when no field could change, e.g. all at 0, so the target is still written and
        // flagged.
        changeRGBGain();
    }

    /**
     * Mirror of onClickBtnMinus: each step adds one, stopping at the upper bound 16383.
     */
    private void onClickBtnPlus(final View view) {

        if(cb_combineRGB.isChecked()) {
            for(EditText editText : edList) {

                if(Integer.valueOf(editText.getText().toString()) < 16383) {
                    setButtonEnable(true);

                    editText.setText(String.format("%d", Integer.valueOf(editText.getText().toString())+1));
                }
            }

        } else {
            switch(view.getId()) {
                case R.id.btn_plus_r : {

                    if(Integer.valueOf(etRGain.getText().toString()) < 16383) {
                        setButtonEnable(true);
                        etRGain.setText(String.format("%d", Integer.valueOf(etRGain.getText().toString())+1));
                    }

                    break;
                }
                case R.id.btn_plus_g : {

                    if(Integer.valueOf(etGGain.getText().toString()) < 16383) {
                        setButtonEnable(true);
                        etGGain.setText(String.format("%d", Integer.valueOf(etGGain.getText().toString())+1));
                    }

                    break;
                }
                case R.id.btn_plus_b : {

                    if(Integer.valueOf(etBGain.getText().toString()) < 16383) {
                        setButtonEnable(true);
                        etBGain.setText(String.format("%d", Integer.valueOf(etBGain.getText().toString())+1));
                    }

                    break;
                }
            }
        }

        changeRGBGain();
    }

    /**
     * Parses the three fields, so they must hold digits; flags are raised unless clickReset is
     * set, and the cabinet flag is raised together with the module flag.
     */
    private void changeRGBGain() {

        if(!clickReset) {
            // A cabinet is flagged whenever any of its modules is. resetChangeValueFlag and
            // hasChangedCabinet only look at or inside flagged cabinets.
            currCabinet.setChangeGainValus(true);
            currCabinet.setChangeGain(true);
        }

        if(dManager.getCalibrationType() == 0) {
            if(!clickReset) {
                currModule.setModuleChangeGainValus(true);
                currModule.setChangeGain(true);
            }
            currModule.setRedGain(Integer.parseInt(etRGain.getText().toString()));
            currModule.setGreenGain(Integer.parseInt(etGGain.getText().toString()));
            currModule.setBlueGain(Integer.parseInt(etBGain.getText().toString()));

        } else {

            // Cabinet mode writes the same R, G and B into every module of the cabinet, which is
            // why setCabinetGainValue can show module 0's values for the whole cabinet.
            for(int i=0; i<currCabinet.getModuleArr().size(); i++) {
                Module module = currCabinet.getModuleArr().get(i);

                if(!clickReset) {
                    module.setModuleChangeGainValus(true);
                    module.setChangeGain(true);
                }
                module.setRedGain(Integer.parseInt(etRGain.getText().toString()));
                module.setGreenGain(Integer.parseInt(etGGain.getText().toString()));
                module.setBlueGain(Integer.parseInt(etBGain.getText().toString()));
            }
        }

        // clickReset covers just one write; the next edit is flagged again.
        if(clickReset) {
            clickReset = false;
        }
    }

    /**
     * Re-binds currCabinet from selCabinetId against the working list and, in cabinet mode, fills
     * the fields; the type "resetAll" keeps the module selection in module mode.
     */
    private void setCabinetGainValue(String type) {

        int rowPos = Integer.parseInt(selCabinetId.split("_")[1]);
        int colPos = Integer.parseInt(selCabinetId.split("_")[2]);

        currCabinet = findCabinet(rowPos, colPos, masterCabinetList);

        // CABINET MODE
        if(dManager.getCalibrationType() == 1) {
            setEditGainEnable(true);

            // SETTING CABINET INFO
            etRGain.setText(String.valueOf(currCabinet.getModuleArr().get(0).getRedGain()));
            etGGain.setText(String.valueOf(currCabinet.getModuleArr().get(0).getGreenGain()));
            etBGain.setText(String.valueOf(currCabinet.getModuleArr().get(0).getBlueGain()));
            cb_combineRGB.setChecked(currCabinet.isCombineRGB());

            // A flagged cabinet turns on Reset and Reset All; an unflagged one turns off only
            // Reset, leaving Reset All as it was.
            if(currCabinet.isChangeGainValus()) {
                btn_reset.setEnabled(true);
                btn_resetAll.setEnabled(true);
            } else {
                btn_reset.setEnabled(false);
            }
        }
        // MODULE MODE
        else {
            // clear the module selection when another cabinet is selected
            if(selCabinetId != preCabinetId && !changeOrient && !type.equals("resetAll")) {
                // selModuleId is cleared before setEditGainEnable(false) so the watcher returns
                // early on the blanked fields instead of writing "0".
                selModuleId = 0;
                setEditGainEnable(false);
                btn_reset.setEnabled(false);
            }
        }
    }

    /**
     * Parses the module position from selModuleId, so a module must be selected; the grid cell
     * holds focus while the fields are filled, so the watchers do not flag the module.
     */
    private void setModuleGainValue() {

        int rowPos = Integer.parseInt(String.valueOf(selModuleId).substring(5, 6));
        int colPos = Integer.parseInt(String.valueOf(selModuleId).substring(6));

        currModule = findModule(rowPos, colPos, currCabinet.getModuleArr());

        setEditGainEnable(true);

        // SETTING Module GAIN VALUE
        etRGain.setText(String.valueOf(currModule.getRedGain()));
        etGGain.setText(String.valueOf(currModule.getGreenGain()));
        etBGain.setText(String.valueOf(currModule.getBlueGain()));
        cb_combineRGB.setChecked(currModule.isModuleCombineRGB());

        // Same button rule as for cabinets: a flagged module turns on Reset and Reset All, an
        // unflagged one turns off only Reset.
        if(currModule.isModuleChangeGainValus()) {
            btn_reset.setEnabled(true);
            btn_resetAll.setEnabled(true);
        } else {
            btn_reset.setEnabled(false);
        }
    }

    /**
     * Collects the row positions of groups whose first cabinet is active, skipping inactive groups
     * whole, and removes duplicates in first-seen order, e.g. rows 3, 3, 4, 4 give [3, 4]; callers
     * sort the result. Each group must hold at least one cabinet.
     */
    private ArrayList<Integer> getCabinetRealRow(ArrayList<ArrayList<Cabinet>> cabinetList) {

        ArrayList<Integer> rowPositions = new ArrayList<>();

        for(int cabinetIdx=0; cabinetIdx<cabinetList.size(); cabinetIdx++) {
            ArrayList<Cabinet> cabinets = cabinetList.get(cabinetIdx);

            if(!cabinets.get(0).isActiveCabinet()) {
                continue;
            }

            for(int j=0; j<cabinets.size(); j++) {
                Cabinet cabinet = cabinets.get(j);
                rowPositions.add(cabinet.getRowPosition());
            }
        }

        ArrayList<Integer> distinctRows = new ArrayList<>();

        for(int i=0; i<rowPositions.size(); i++) {
            if(!distinctRows.contains(rowPositions.get(i))) {
                distinctRows.add(rowPositions.get(i));
            }
        }

        return distinctRows;
    }

    /**
     * Same as getCabinetRealRow, for column positions.
     */
    private ArrayList<Integer> getCabinetRealCol(ArrayList<ArrayList<Cabinet>> cabinetList) {

        ArrayList<Integer> colPositions = new ArrayList<>();

        for(int cabinetIdx=0; cabinetIdx<cabinetList.size(); cabinetIdx++) {
            ArrayList<Cabinet> cabinets = cabinetList.get(cabinetIdx);

            if(!cabinets.get(0).isActiveCabinet()) {
                continue;
            }

            for(int j=0; j<cabinets.size(); j++) {
                Cabinet cabinet = cabinets.get(j);
                colPositions.add(cabinet.getColumnPosition());
            }
        }

        ArrayList<Integer> distinctCols = new ArrayList<>();

        for(int i=0; i<colPositions.size(); i++) {
            if(!distinctCols.contains(colPositions.get(i))) {
                distinctCols.add(colPositions.get(i));
            }
        }

        return distinctCols;
    }

    /**
     * Redraws the cabinet grid: one cell per distinct active row and column, with ids, tags,
     * colours, margins and selection listeners.
     */
    private void createCabinetTable() {

        TableLayout cabinetTableLayout = findViewById(R.id.tl_manualCabinet);
        // Cleared first because the table is rebuilt after reset all and after rotation.
        cabinetTableLayout.removeAllViews();

        int changeValCnt = 0;

        // total Cabinet size
        final Size cabinetGridSize = getTotalCabinetSize();
        final int totalRow = cabinetGridSize.getHeight();
        final int totalCol = cabinetGridSize.getWidth();

        TableRow[] tableRow = new TableRow[totalRow];
        TextView[][] tv = new TextView[totalRow][totalCol];

        // The sorted distinct positions map grid indices to real positions, e.g. rows [3, 4] make
        // tr 1 stand for row 4.
        ArrayList<Integer> cabinetRealRow = getCabinetRealRow(masterCabinetList);
        ArrayList<Integer> cabinetRealCol = getCabinetRealCol(masterCabinetList);

        Collections.sort(cabinetRealRow);
        Collections.sort(cabinetRealCol);

        for(int tr=0; tr<totalRow; tr++) {
            tableRow[tr] = new TableRow(context);

            for(int td=0; td<totalCol; td++) {
                // Grid indices are passed as positions here; the result sizes the group whose
                // cabinet sits at those positions, and it is (0, 0) when none does.
                final Size masterMaxPos = getCurrMstCabinetSize(tr, td); // [ y, x ]

                final int masterCabinetRow = masterMaxPos.getHeight() + 1; // [ 마스터 카비넷의 ROW 갯수 ]
                final int masterCabinetCol = masterMaxPos.getWidth() + 1; // [ 마스터 카비넷의 COLUMN 갯수 ]

                // get wanted Cabinet
                final Cabinet cabinet = findCabinet(cabinetRealRow.get(tr), cabinetRealCol.get(td), masterCabinetList);

                // LayoutParams
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1f;

                tv[tr][td] = new TextView(context);

                // ID CABINET ( 1rrcc )
                int cabinetID = Integer.parseInt("1" + String.format("%02d", tr) + String.format("%02d", td));

                tv[tr][td].setId(cabinetID);
                tv[tr][td].setText("ID " + cabinet.getID());
                // The tag holds the real positions, which setCabinetGainValue and the reset code
                // parse back.
                tv[tr][td].setTag("cabinet_" + cabinet.getRowPosition() + "_" + cabinet.getColumnPosition());
                tv[tr][td].setGravity(Gravity.CENTER);
                setMatrixColor(tv[tr][td], "default");

                tv[tr][td].setLayoutParams(layoutParams);

                // selected cabinet
                if(selCabinetId.equals(tv[tr][td].getTag())) {

                    // The selected cell counts toward changeValCnt only when testable; other cells
                    // count when their cabinet is flagged.
                    if(testable) {
                        changeValCnt++;
                    }

                    setMatrixColor(tv[tr][td], "select");
                }

                // 해당 cabinet의 gain이 변경되어 있음
                else if(!selCabinetId.equals(tv[tr][td].getTag()) && cabinet.isChangeGainValus()) {

                    changeValCnt++;
                    setMatrixColor(tv[tr][td], "changeVal");
                }

                // default
                else {
                    setMatrixColor(tv[tr][td], "default");
                }

                // LayoutParams
                if (td != totalCol - 1) {

                    if((td+1) % masterCabinetCol == 0) {
                        layoutParams.rightMargin = dpToPx(4);

                    } else {
                        layoutParams.rightMargin = dpToPx(1);
                    }
                }

                if (tr != totalRow - 1) {

                    if((tr+1) % masterCabinetRow == 0) {
                        layoutParams.bottomMargin = dpToPx(4);
                    } else {
                        layoutParams.bottomMargin = dpToPx(1);
                    }
                }

                tv[tr][td].setLayoutParams(layoutParams);

                // A touch makes the cell focusable and requests focus, so selection is handled in
                // the focus listener; returning false leaves the rest of the touch to the view,
                // and returning true while busy swallows it.
                tv[tr][td].setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        Logger.d(TAG, "setOnTouchListener cabinet   ");

                        if(asyncDialog.isShowing()) {
                            return true;
                        }

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                            Logger.d(TAG, " textView에 강제로 focus 적용 cabinet   ");
                            view.setFocusableInTouchMode(true);
                            view.requestFocus();
                        }

                        return false;
                    }
                });

                tv[tr][td].setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        Logger.d(TAG, "setOnFocusChangeListener cabinet   ");

                        if(asyncDialog.isShowing()) {
                            return;
                        }

                        if(hasFocus) {

                            // The previous selection is kept before being overwritten so its cell
                            // can be repainted below.
                            preCabinetId = selCabinetId;
                            preIdentifiId = selIdentifiId;

                            selCabinetId = (String) view.getTag();
                            selIdentifiId = view.getId();

                            // Re-binds currCabinet before the old cell is repainted and before the
                            // module grid is rebuilt from it.
                            setCabinetGainValue("none");

                            // The old cell is repainted by its own flag, looked up in the working
                            // list.
                            if(preCabinetId != "" && !preCabinetId.equals(selCabinetId)) {
                                TextView resTv = getIdentifierID(preIdentifiId);
                                int rowPos = Integer.parseInt(preCabinetId.split("_")[1]);
                                int colPos = Integer.parseInt(preCabinetId.split("_")[2]);

                                Cabinet cabinet = findCabinet(rowPos, colPos, masterCabinetList);

                                if(cabinet.isChangeGainValus()) {
                                    setMatrixColor(resTv, "changeVal");
                                } else {
                                    setMatrixColor(resTv, "default");
                                }
                            }

                            TextView resTv = getIdentifierID(selIdentifiId);
                            setMatrixColor(resTv, "select");

                            // Module mode redraws the module grid for the new cabinet;
                            // setCabinetGainValue has cleared selModuleId unless this follows a
                            // rotation.
                            if (dManager.getCalibrationType() == 0) {
                                createModuleTable(currCabinet.getModuleArr());
                            }
                        }

                        else {

                            // Losing focus in cabinet mode repaints the cell by currCabinet's
                            // flag.
                            if(dManager.getCalibrationType() == 1 && selCabinetId != "") {

                                if(currCabinet.isChangeGainValus()) {
                                    setMatrixColor((TextView) view, "changeVal");
                                } else {
                                    setMatrixColor((TextView) view, "default");
                                }
                            }
                        }
                    }
                });

                tableRow[tr].addView(tv[tr][td]);
            }

            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1f;

            tableRow[tr].setLayoutParams(layoutParams);
            cabinetTableLayout.addView(tableRow[tr]);
        }

        // The tables only switch these buttons on; turning them off is left to setButtonEnable.
        if(changeValCnt > 0) {
            btn_resetAll.setEnabled(true);
            btn_apply.setEnabled(true);
        }

        // Module mode without a cabinet draws the placeholder grid.
        if(dManager.getCalibrationType() == 0 &&  selCabinetId == "") {
            createModuleTable(emptyModuleList);
        }
    }

    /**
     * Redraws the module grid of moduleTotRow by moduleTotCol cells, either for currCabinet or,
     * with no cabinet selected, from the placeholder list.
     */
    private void createModuleTable(final ArrayList<Module> moduleList) {

        TableLayout moduleTableLayout = findViewById(R.id.tl_manualModule);
        moduleTableLayout.removeAllViews();

        int changeValCnt = 0;

        TableRow[] tableRow = new TableRow[moduleTotRow];
        TextView[][] tv = new TextView[moduleTotRow][moduleTotCol];

        for(int tr=0; tr<moduleTotRow; tr++) {
            tableRow[tr] = new TableRow(context);

            for(int td=0; td<moduleTotCol; td++) {
                // Row-major index into the placeholder list, e.g. with 4 columns tr 1 and td 2
                // give 6.
                final int moduleIdx = tr * moduleTotCol + td;

                Module module = null;

                if(selCabinetId != "") {
                    // With a cabinet selected, the module is found by grid position in
                    // currCabinet, and findModule falls back to the last module when no position
                    // matches.
                    module = findModule(tr, td, currCabinet.getModuleArr());
                } else {
                    module = emptyModuleList.get(moduleIdx);
                }

                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1f;

                tv[tr][td] = new TextView(context);

                int moduleID = 0;
                if(selCabinetId == "") {
                    moduleID = moduleList.get(moduleIdx).getID();
                } else {
                    // E.g. cabinet id 10102 with tr 0 and td 3 gives 1010203; the parsers read
                    // index 5 as the module row, so a module row must be a single digit.
                    moduleID = Integer.parseInt(String.valueOf(selIdentifiId) + String.valueOf(tr) + String.valueOf(td));
                }

                tv[tr][td].setId(moduleID);
                if(selCabinetId == "") {
                    tv[tr][td].setText("");
                } else {
                    tv[tr][td].setText(String.valueOf(module.getID()));
                }

                tv[tr][td].setGravity(Gravity.CENTER);

                // selected module
                if(selModuleId == moduleID) {

                    if(testable) {
                        changeValCnt++;
                    }

                    setMatrixColor(tv[tr][td], "select");
                }

                // 해당 Module 의 gain이 변경되어 있음
                else if(selModuleId != moduleID && module.isModuleChangeGainValus()) {
                    changeValCnt++;
                    setMatrixColor(tv[tr][td], "changeVal");
                }

                // default
                else {
                    setMatrixColor(tv[tr][td], "default");
                }

                // Raw pixels, not converted through dpToPx.
                layoutParams.rightMargin = 4;
                layoutParams.bottomMargin = 4;

                tv[tr][td].setLayoutParams(layoutParams);

                tv[tr][td].setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        if(asyncDialog.isShowing()) {
                            return true;
                        }

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            // Placeholder cells swallow the press, so they never gain focus or
                            // become selected.
                            if(selCabinetId == "") {
                                return true;
                            }

                            view.setFocusableInTouchMode(true);
                            view.requestFocus();
                        }

                        return false;
                    }
                });

                tv[tr][td].setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        if(asyncDialog.isShowing()) {
                            return;
                        }

                        if(hasFocus) {
                            preModuleId = selModuleId;
                            selModuleId = view.getId();

                            // Re-binds currModule and fills the fields before the old cell is
                            // repainted.
                            setModuleGainValue();

                            // The old module is found in currCabinet by the position parsed from
                            // its id and repainted by its own flag.
                            if(preModuleId != 0 && preModuleId != selModuleId) {
                                TextView resTv = getIdentifierID(preModuleId);
                                int rowPos = Integer.parseInt(String.valueOf(preModuleId).substring(5, 6));
                                int colPos = Integer.parseInt(String.valueOf(preModuleId).substring(6));

                                Module preModule = findModule(rowPos, colPos, currCabinet.getModuleArr());

                                if(preModule.isModuleChangeGainValus()) {
                                    setMatrixColor(resTv, "changeVal");
                                } else {
                                    setMatrixColor(resTv, "default");
                                }
                            }

                            TextView resTv = getIdentifierID(selModuleId);
                            setMatrixColor(resTv, "select");

                        } else {

                            // Losing focus repaints by currModule's flag, or as default while no
                            // cabinet is selected.
                            if(selCabinetId !="" && currModule.isModuleChangeGainValus()) {
                                setMatrixColor((TextView) view, "changeVal");
                            } else {
                                setMatrixColor((TextView) view, "default");
                            }
                        }
                    }
                });

                tableRow[tr].addView(tv[tr][td]);
            }

            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1f;

            tableRow[tr].setLayoutParams(layoutParams);
            moduleTableLayout.addView(tableRow[tr]);
        }

        if(changeValCnt > 0) {
            btn_resetAll.setEnabled(true);
            btn_apply.setEnabled(true);
        }

        // After rotation the selected module is refocused once the grid exists, through its focus
        // listener; the flag is cleared so later rebuilds do not refocus.
        if(changeOrient) {
            changeOrient = false;

            if(selModuleId > 0) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // 선택되었던 Module 에 다시 포커스 적용
                        TextView resTv = getIdentifierID(selModuleId);
                        resTv.setFocusableInTouchMode(true);
                        resTv.requestFocus();
                    }
                }, 0);
            }
        }
    }

    /**
     * Returns width = number of distinct active columns and height = number of distinct active
     * rows, e.g. rows [3, 4] and columns [5, 6, 7] give 3 wide and 2 tall.
     */
    private Size getTotalCabinetSize() {

        ArrayList<Integer> cabinetRealRow = getCabinetRealRow(masterCabinetList);
        ArrayList<Integer> cabinetRealCol = getCabinetRealCol(masterCabinetList);

        Collections.sort(cabinetRealRow);
        Collections.sort(cabinetRealCol);

        ArrayList<Integer> distinctRows = new ArrayList<>();
        ArrayList<Integer> distinctCols = new ArrayList<>();

        for(int i=0; i<cabinetRealRow.size(); i++) {
            if(!distinctRows.contains(cabinetRealRow.get(i))) {
                distinctRows.add(cabinetRealRow.get(i));
            }
        }

        for(int i=0; i<cabinetRealCol.size(); i++) {
            if(!distinctCols.contains(cabinetRealCol.get(i))) {
                distinctCols.add(cabinetRealCol.get(i));
            }
        }

        return new Size(distinctCols.size(),
                distinctRows.size());
    }

    // module grid size of the first cabinet
    private Size getTotalModuleSize() {

        // Takes the largest module row and column in the first cabinet of the first group and adds
        // one, e.g. maxima 2 and 3 give 4 wide by 3 tall; every cabinet is drawn with this grid.
        int row = 0;
        int col = 0;

        ArrayList<Module> modules = dManager.getSBOX().getMasterCabinetArray().get(0).get(0).getModuleArr();

        for(Module module : modules) {
            row = Math.max(row, module.getRowPosition());
            col = Math.max(col, module.getColumnPosition());
        }

        return new Size(col+1, row+1);
    }

    // get total Cabinet min postion
    private Size getTotalCabinetMinPos() {

        // Starting at 100 caps the result at 100; the returned width is the smallest column and
        // the height the smallest row.
        int row = 100;
        int col = 100;

        for(int i=0; i<dManager.getSBOX().getMasterCabinetArray().size(); i++) {
            ArrayList<Cabinet> cabinets = dManager.getSBOX().getMasterCabinetArray().get(i);

            for(int j=0; j<cabinets.size(); j++) {
                row = Math.min(row, cabinets.get(j).getRowPosition());
                col = Math.min(col, cabinets.get(j).getColumnPosition());
            }
        }

        return new Size(col, row);
    }

    // 현재 row, col에 해당하는 마스터 카비넷의 row, col 을 구함
    private Size getCurrMstCabinetSize(int row, int col) {

        // Returns the largest row and column positions, not counts, of the group holding a cabinet
        // at (row, col); e.g. a group spanning rows 0 to 1 and columns 0 to 1 gives (1, 1), which
        // the caller turns into 2 by 2.
        int rowPos = 0;
        int colPos = 0;

        int idx = -1;
        boolean breakAll = false;

        for(int i=0; i<masterCabinetList.size(); i++) {
            if(breakAll) {
                break;
            }

            ArrayList<Cabinet> cabinets = masterCabinetList.get(i);

            for(int j=0; j<cabinets.size(); j++) {
                Cabinet cabinet = cabinets.get(j);

                if(cabinet.getRowPosition() == row && cabinet.getColumnPosition() == col) {
                    idx = i;
                    breakAll = true;
                    break;
                }
            }
        }

        // 해당되는 Cabinet list 가 존재함
        if(idx != -1) {
            ArrayList<Cabinet> cabinets = masterCabinetList.get(idx);
            int maxRow = 0;
            int maxCol = 0;

            for(int j=0; j<cabinets.size(); j++) {
                Cabinet cabinet = cabinets.get(j);
                maxRow = Math.max(maxRow, cabinet.getRowPosition());
                maxCol = Math.max(maxCol, cabinet.getColumnPosition());
            }

            rowPos = maxRow;
            colPos = maxCol;
        }

        return new Size(colPos, rowPos);
    }

    /**
     * Returns the cabinet at the given real position or, when none matches, the last cabinet
     * visited; with only empty groups it returns null.
     */
    private Cabinet findCabinet(int rowPos, int colPos, ArrayList<ArrayList<Cabinet>> cabinetList) {

        Cabinet cabinet = null;

        for(int i=0; i<cabinetList.size(); i++) {
            ArrayList<Cabinet> cabinets = cabinetList.get(i);

            for(int j=0; j<cabinets.size(); j++) {
                cabinet = cabinets.get(j);

                // cabinet을 찾았다면
                if(cabinet.getRowPosition() == rowPos && cabinet.getColumnPosition() == colPos) {
                    return cabinet;
                }
            }
        }

        return cabinet;
    }

    /**
     * Returns the module at the given position or, when none matches, the last module in the list;
     * an empty list gives null.
     */
    private Module findModule(int rowPos, int colPos, ArrayList<Module> moduleList) {

        Module module = null;

        for(int i=0; i<moduleList.size(); i++) {

            module = moduleList.get(i);

            // module 찾았다면
            if(module.getRowPosition() == rowPos && module.getColumnPosition() == colPos) {
                return module;
            }
        }

        return module;
    }

    /**
     * setChecked does not fire the checkbox OnClickListener, so unchecking here leaves the stored
     * combine flag untouched.
     */
    private void setEditGainEnable(boolean editFlag) {

        if(!editFlag) {
            // GAIN EDIT VALUE RESET
            for(EditText text : edList) {
                text.setText("");
            }

            cb_combineRGB.setChecked(false);
         }

        etRGain.setEnabled(editFlag);
        etGGain.setEnabled(editFlag);
        etBGain.setEnabled(editFlag);

        cb_combineRGB.setEnabled(editFlag);
    }

    /**
     * testable is only raised here, never cleared; callers clear it themselves when turning the
     * buttons off.
     */
    private void setButtonEnable(boolean btnFlag) {


        if(btnFlag) {
            testable = true;
        }
        btn_test.setEnabled(btnFlag);
        btn_apply.setEnabled(btnFlag);
        btn_resetAll.setEnabled(btnFlag);
        btn_reset.setEnabled(btnFlag);
    }

    @Override
    public void onClick(final View view) {

        // Clicks while the dialog is showing are dropped, which also stops long-press repeats from
        // acting.
        if(asyncDialog.isShowing()) {
            return;
        }

        switch(view.getId()) {

            // test
            case R.id.btn_test : {

                testButtonAction();
                break;
            }

            // apply
            case R.id.btn_apply : {

                applyButtonAction();
                break;
            }

            // reset
            case R.id.btn_reset : {

                resetButtonAction();
                break;
            }

            // resetall
            case R.id.btn_resetAll : {

                resetAllButtonAction();
                break;
            }

            // cancel
            case R.id.btn_cancel : {

                cancelButtonAction();
                break;
            }

            // minus r
            case R.id.btn_minus_r :
                // minus g
            case R.id.btn_minus_g :
                // minus b
            case R.id.btn_minus_b : {

                // Gain fields are disabled while no target is selected, so plus and minus do
                // nothing then.
                if(etRGain.isEnabled() == false) {
                    return;
                }

                onClickBtnMinus(view);
                break;
            }

            // plus r
            case R.id.btn_plus_r :
                // plus g
            case R.id.btn_plus_g :
                // plus b
            case R.id.btn_plus_b : {

                if(etRGain.isEnabled() == false) {
                    return;
                }

                onClickBtnPlus(view);
                break;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if(asyncDialog.isShowing()) {
            return true;
        }

        int action = motionEvent.getAction();

        // Releasing or cancelling the press ends the long-press repeat; returning false lets click
        // and long-click detection go on.
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            gainBtnFlag = false;
        }

        return false;
    }

    @Override
    public boolean onLongClick(View view) {

        if(asyncDialog.isShowing()) {
            return true;
        }

        // Created on the UI thread, so each repeat runs there; the first step runs at once and
        // then one every 100 ms while held, e.g. about ten steps per second.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if(gainBtnFlag) {
                    // Each repeat goes through onClick, so the busy and enabled checks apply to
                    // every step.
                    onClick(view);
                    sendEmptyMessageDelayed(0, 100);
                }
            }
        };

        gainBtnFlag = true;
        handler.sendEmptyMessage(0);
        // Returning true consumes the long click, so lifting the finger does not add a single
        // click.
        return true;
    }

    /**
     * Only a Result of type 0 counts as failure here, while the protocol threads treat any type
     * other than 1 as failure; called from the reset thread, it dismisses the dialog and shows the
     * error itself.
     */
    private int resultCallback(Result result) {

        Logger.d(TAG, ">>>>> result - " + result.getType());

        if(result.getType() == 0) {
            asyncDialog.dismiss();
            showErrorPopup(result);
            return -1;
        }

        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // orientation 변경
        super.onConfigurationChanged(newConfig);

        // Re-inflates the layout for the new orientation; initView then rebuilds the tables with
        // the kept selection state, while the new gain fields start empty.
        if(getOrientation() == Constants.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_port_manual);
        } else if(getOrientation() == Constants.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_land_manual);
        }

        initView();

        // 선택되었던 카비넷에 다시 포커스 적용
        if(selCabinetId != "") {
            // After 50 ms the selected cabinet cell is refocused so its focus listener refills the
            // fields; changeOrient keeps the module selection and makes createModuleTable refocus
            // the module.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    changeOrient = true;

                    TextView resTv = getIdentifierID(selIdentifiId);
                    resTv.setFocusableInTouchMode(true);
                    resTv.requestFocus();
                }
            }, 50);
        }
    }

    /**
     * Looks up an id resource whose name is the decimal text of viewId, e.g. "10211", and returns
     * the view found under the id that lookup yields.
     */
    private TextView getIdentifierID(int viewId) {

        String idName = String.valueOf(viewId);

        int resID = getResources().getIdentifier(idName, "id", getPackageName());
        return findViewById(resID);
    }

    private void setMatrixColor(TextView textView, String type) {

        // Any type other than "select", "changeVal" or "default" leaves the cell unchanged.
        if(type.equals("select")) {
            textView.setTextAppearance(R.style.text_white_700_12);
            textView.setBackground(getDrawable(R.drawable.bg_select_cabinet));

        } else if(type.equals("changeVal")) {
            textView.setTextAppearance(R.style.text_theme_700_12);
            textView.setBackground(getDrawable(R.drawable.bg_past_cabinet));

        } else if(type.equals("default")) {
            textView.setTextAppearance(R.style.text_black_600_12);
            textView.setBackground(getDrawable(R.drawable.bg_default_cabinet));
        }
    }

    private void movePage() {

        // NEW_TASK with CLEAR_TASK clears the existing task, so the completion screen becomes its
        // root and back does not return here.
        Intent intent = new Intent(this, CompleteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // placeholder modules shown while no cabinet is selected
    private void makeEmptyModules() {

        // The count comes from the first cabinet of the first group; the ids 1 to N become the
        // placeholder cells' view ids.
        emptyModuleList = new ArrayList<>();

        for(int i=0; i<dManager.getSBOX().getMasterCabinetArray().get(0).get(0).getModuleArr().size(); i++) {
            Module module = new Module(i+1);

            // R G B GAIN
            module.setRedGain(0);
            module.setGreenGain(0);
            module.setBlueGain(0);

            // COMBINE RGB
            module.setModuleCombineRGB(false);

            // GAIN VALUE CHANGE
            module.setModuleChangeGainValus(false);

            emptyModuleList.add(module);
        }
    }

    private int dpToPx(int dp){

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the logical density, not the physical horizontal dpi. At a density of 2, 4 dp
        // becomes round(4 × 2) = 8 px.
        return Math.round(dp * displayMetrics.density);
    }

    private void insertTempData() {

        // Builds a dummy Sbox from dManager's dummy counts, stores it as both the original and
        // current SBOX, then refreshes the working copy.
        Logger.d(TAG, "insertTempData");

        int sboxId = 1;
        Sbox sbox = new Sbox(sboxId);
        ArrayList<ArrayList<Cabinet>> cabinetArr = new ArrayList<>();

        int startPointRow = 3;
        int startPointColumn = 5;

        for(int i=0; i<dManager.dummyMasterCabinetCnt; i++) {
            ArrayList<Cabinet> cabinets = new ArrayList<>();

            int cRow = startPointRow;
            int cColumn = startPointColumn;

            for(int y=startPointColumn;
                y<dManager.dummyCabinetRow * dManager.dummyCabinetColumn + cColumn | cRow > dManager.dummyCabinetRow + cRow;
                y++) {

                Cabinet newCabinet = new Cabinet(sboxId + 1 + y);

                newCabinet.setMasterCabinet(true);

                newCabinet.setActiveCabinet(true);

                // set cabinet row point
                if(i == 0 || i == 2) {
                    // Groups 0 and 2 start at the base row; the other groups are shifted down by
                    // dummyCabinetRow.
                    newCabinet.setRowPosition(cRow);
                } else {
                    newCabinet.setRowPosition(cRow + dManager.dummyCabinetRow);
                }

                // set cabinet column point
                if(i == 1 || i == 3) {
                    // Groups 1 and 3 are shifted right by dummyCabinetColumn; the others keep the
                    // base column.
                    newCabinet.setColumnPosition(cColumn + dManager.dummyCabinetColumn);
                } else {
                    newCabinet.setColumnPosition(cColumn);
                }

                Logger.d(TAG, ">>>>> i - " + i + " ::: row - " + newCabinet.getRowPosition() + " :::: col - " + newCabinet.getColumnPosition());

                // select variable
                newCabinet.setSelect(false);

                ArrayList<Module> modules = new ArrayList<>();
                int mRow = 0;
                int mColumn = 0;

                int moduleId = 0;

                for(int z=moduleId;
                    z< dManager.dummyModuleRow * dManager.dummyModuleColumn | mRow > dManager.dummyModuleRow;
                    z++) {

                    Module newModule = new Module(moduleId + z + 1);
                    modules.add(newModule);

                    // Modules are laid out row-major, wrapping to the next row after
                    // dummyModuleColumn columns.
                    modules.get(z).setRowPosition(mRow);
                    modules.get(z).setColumnPosition(mColumn);
                    modules.get(z).setSelect(false);

                    mColumn++;
                    if(mColumn > dManager.dummyModuleColumn-1) {
                        mColumn = 0;
                        mRow++;
                    }
                }

                newCabinet.setModuleArr(modules);

                cabinets.add(newCabinet);
                cColumn++;

                // Cabinets wrap to the next row after dummyCabinetColumn columns, starting again
                // at startPointColumn.
                if(cColumn > dManager.dummyCabinetColumn + startPointColumn-1) {
                    cColumn = startPointColumn;
                    cRow++;
                }
            }

            cabinetArr.add(cabinets);
        }

        sbox.setMasterCabinetArray(cabinetArr);

        // for dummy
        dManager.setOriSBOX(sbox);
        dManager.setSBOX(dManager.cloneArray(sbox));

        // for test
        manualSbox = dManager.cloneArray(dManager.getSBOX());
        masterCabinetList = manualSbox.getMasterCabinetArray();
    }

    /**
     * Returns width and height in cabinets per dummy group: groups 0 and 2 are 1 by 1, the others
     * 0 by 0, so insertTempData2 gives those no cabinets.
     */
    private Size dummyMasterCabinetSize(int idx) {

        // master 카비넷의 row, col 갯수
        if(idx == 0) {
            return new Size(1, 1);

        } else if(idx == 1) {
            return new Size(0, 0);

        } else if(idx == 2) {
            return new Size(1, 1);
        }

        return new Size(0, 0);
    }

    private void insertTempData2() {

        // Builds a dummy Sbox whose group sizes come from dummyMasterCabinetSize, offsetting
        // groups by group 0's size, and stores it as in insertTempData.
        Logger.d(TAG, "insertTempData");

        Sbox sbox = new Sbox(1);
        final ArrayList<ArrayList<Cabinet>> cabinetArr = new ArrayList<>();

        int startPointRow = 0;
        int startPointColumn = 0;

        for(int i=0; i<dManager.dummyMasterCabinetCnt; i++) {
            int cabinetId = 0;
            ArrayList<Cabinet> cabinets = new ArrayList<>();

            int masterCabinetRow = dummyMasterCabinetSize(i).getHeight();
            int masterCabinetCol = dummyMasterCabinetSize(i).getWidth();

            // master 카비넷의 row 갯수
            for(int j=0; j<masterCabinetRow; j++) {

                // master 카비넷의 col 갯수
                for(int z=0; z<masterCabinetCol; z++) {

                    Cabinet newCabinet = new Cabinet(cabinetId + 2);

                    // master
                    if(j == 0 && z == 0) {
                        // The cabinet at the group's top-left corner is marked as master.
                        newCabinet.setMasterCabinet(true);
                    }

                    newCabinet.setActiveCabinet(true);

                    // set cabinet row point
                    if(i == 0 || i == 2) {
                        newCabinet.setRowPosition(startPointRow + j);
                    } else {
                        // Groups other than 0 and 2 are shifted down by group 0's height.
                        newCabinet.setRowPosition(startPointRow + j + dummyMasterCabinetSize(0).getHeight());
                    }

                    // set cabinet column point
                    if(i == 2 || i == 3) {
                        // Groups 2 and 3 are shifted right by group 0's width.
                        newCabinet.setColumnPosition(startPointColumn + z + dummyMasterCabinetSize(0).getWidth());
                    } else {
                        newCabinet.setColumnPosition(startPointColumn + z);
                    }

                    Logger.d(TAG, ">>>>> i - " + i + " ::: row - " + newCabinet.getRowPosition() + " :::: col - " + newCabinet.getColumnPosition());

                    // select variable
                    newCabinet.setSelect(false);

                    ArrayList<Module> modules = new ArrayList<>();
                    int mRow = 0;
                    int mColumn = 0;

                    int moduleId = 0;

                    // MODULE SET
                    for(int d=moduleId;
                        d < dManager.dummyModuleRow * dManager.dummyModuleColumn | mRow > dManager.dummyModuleRow;
                        d++) {

                        Module newModule = new Module(moduleId + d + 1);
                        modules.add(newModule);

                        // Modules are placed row-major, wrapping after dummyModuleColumn columns,
                        // with ids starting at 1.
                        modules.get(d).setRowPosition(mRow);
                        modules.get(d).setColumnPosition(mColumn);
                        modules.get(d).setSelect(false);

                        mColumn++;
                        if(mColumn > dManager.dummyModuleColumn-1) {
                            mColumn = 0;
                            mRow++;
                        }
                    }

                    newCabinet.setModuleArr(modules);

                    cabinets.add(newCabinet);
                    cabinetId++;
                }
            }

            cabinetArr.add(cabinets);
        }

        sbox.setMasterCabinetArray(cabinetArr);

        // for dummy
        dManager.setOriSBOX(sbox);
        dManager.setSBOX(dManager.cloneArray(sbox));

        // for test
        manualSbox = dManager.cloneArray(dManager.getSBOX());
        masterCabinetList = manualSbox.getMasterCabinetArray();
    }
}
