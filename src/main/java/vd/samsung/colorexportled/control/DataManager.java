/*
 * Holds the calibration screens' shared state in one process-wide object: the current step and the
 * three view interfaces that are paused and resumed by step, the handlers, capture bitmaps and
 * dialogs passed between screens, and two Sbox trees. SBOX is the working tree that the gain
 * setters and getters edit, and oriSBOX is a baseline paired with it by group, cabinet and module
 * index. The matrix helpers walk SBOX's groups of cabinets in row-major order by position, so flat
 * gain arrays line up between the setters and getters. resetGainData and setGainDataToOriSbox copy
 * module gains between the two trees, and changeAllResetGain and changeManualGain send gains
 * through Cabinet.setModuleGain. Most SBOX methods need setSBOX to have been called, and they take
 * the module layout from the first cabinet of the first group.
 */
package vd.samsung.colorexportled.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Size;

import java.util.ArrayList;

import vd.samsung.colorexportled.dialog.SelectTargetCabinetDialog;
import vd.samsung.colorexportled.dialog.SelectTargetModuleDialog;
import vd.samsung.colorexportled.util.Logger;

public class DataManager {
    private final static String TAG = "DataManager";

    /**
     * Created by the first getInstance call and never cleared in this class, so every caller
     * shares the same state for as long as the process lives.
     */
    private static DataManager instance = null;

    private Context mContext;

    /**
     * These three interfaces match currentStep values 0, 1 and 2 in the pause and resume methods.
     * Each stays null until its setter runs, and those methods skip any null one.
     */
    private ViewFliperInterface selectCalibrationTypeViewInterface;
    private ViewFliperInterface SelectModuleCabinetViewInterface;
    private ViewFliperInterface calibrationViewInterface;

    public Handler.Callback mCalibrationActivityHandler;

    private Handler layoutMainBottomHandler;

    /**
     * Picks the view that sendViewResume resumes. A value outside 0..2 resumes none, and
     * sendViewPause then pauses all three.
     */
    private int currentStep = 0;
    private boolean isUIMode = false;
    private boolean isTestMode = false;

    public int dummyMasterCabinetCnt = 2;
    public int dummyCabinetRow = 2;
    public int dummyCabinetColumn = 2;
    public int dummyModuleRow = 3;
    public int dummyModuleColumn = 2;

    /**
     * Set once by initModelNumber in the constructor from Build.MODEL; it stays 0 when no known
     * prefix matches.
     */
    private int model_n = 0;

    private boolean isSecureMode = false;

    private int isIPv6 = 0;

    private boolean isModelType = true;

    /**
     * oriSBOX is read by resetGainData and written by setGainDataToOriSbox, while SBOX is what the
     * matrix counts and gain setters work on. Both methods index the two trees with the same
     * group, cabinet and module positions, so their layouts must match.
     */
    private Sbox oriSBOX = null;
    private Sbox SBOX = null;

    private int calibrationType = 0; // 0:Module 1:Cabinet

    public int currentRotation = 0;
    public int configOrientation = 0; // 화면 회전으로 판단

    private Handler coarseDialogShowHandler;
    private Handler coarseCheckAfterHandler;

    private Bitmap beforeCapture = null;
    private Bitmap afterCapture = null;


    private Handler selectMCVChangeVisibleHandler;

    private SelectTargetCabinetDialog cabinetDialog;
    private SelectTargetModuleDialog moduleDialog;

    /**
     * Private so that the only instance comes from getInstance; the model number is fixed when
     * that instance is built.
     */
    private DataManager() {
        initModelNumber();
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static DataManager getInstance () {
        if (instance == null) {
            instance = new DataManager();
        }

        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void startAdjust() {
        // Passes whatever context setContext last stored, or null if it was never called.
        CalibrationProcess.getInstance(mContext).onAdjustStart();
    }

    // 현재 단계의 화면만 resume
    public void sendViewResume() {
        // Each view is resumed only when currentStep names it, so at most one of the three resumes
        // per call.
        if (selectCalibrationTypeViewInterface != null && currentStep == 0) {
            selectCalibrationTypeViewInterface.viewResume();
        }

        if (SelectModuleCabinetViewInterface != null && currentStep == 1) {
            SelectModuleCabinetViewInterface.viewResume();
        }

        if (calibrationViewInterface != null && currentStep == 2) {
            calibrationViewInterface.viewResume();
        }
    }

    public void sendAllViewPause() {
        // Pauses every registered view whatever currentStep is: the calibration view first, then
        // the type view, then the module/cabinet view.
        if (calibrationViewInterface != null) {
            calibrationViewInterface.viewPause();
        }
        if (selectCalibrationTypeViewInterface != null) {
            selectCalibrationTypeViewInterface.viewPause();
        }

        if (SelectModuleCabinetViewInterface != null) {
            SelectModuleCabinetViewInterface.viewPause();
        }
    }

    // 현재 단계가 아닌 화면들을 pause
    public void sendViewPause() {
        // The exact complement of sendViewResume: each non-null view is paused unless currentStep
        // names it. Calling both leaves only the current step's view running.
        if (selectCalibrationTypeViewInterface != null && currentStep != 0) {
            selectCalibrationTypeViewInterface.viewPause();
        }

        if (SelectModuleCabinetViewInterface != null && currentStep != 1) {
            SelectModuleCabinetViewInterface.viewPause();
        }

        if (calibrationViewInterface != null && currentStep != 2) {
            calibrationViewInterface.viewPause();
        }
    }

    public void destroySocket() {
        // Only the working SBOX's socket is closed; oriSBOX is not touched, and nothing happens
        // when SBOX is null.
        if (SBOX != null) {
            SBOX.closeSocket();
        }
    }

    // checkSum을 구하기 위해 사용
    public byte getChecksum(byte[] byteDatas) {
        // The sum starts at index 1, so the first byte is left out. For {0x10, 0xF0, 0x20}, 0xF0 +
        // 0x20 = 0x110, and the low byte 0x10 is returned. An empty or one-byte array gives 0.
        int sum = 0;
        for (int i = 1; i < byteDatas.length; i++) {
            // Masking with 0xFF adds each byte as 0..255 rather than as a signed -128..127 value.
            sum += (byteDatas[i] & 0xFF);
        }
        return (byte) (sum & 0xFF);
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public int getCalibrationType() {
        return calibrationType;
    }

    public void setCalibrationType(int calibrationType) {
        this.calibrationType = calibrationType;
    }

    // 화면 돌리는 interface 설정하는 곳
    public void setSelectCalibrationTypeViewInterface(ViewFliperInterface viewInterface) {
        selectCalibrationTypeViewInterface = viewInterface;
    }

    public void setSelectModuleCabinetViewInterface(ViewFliperInterface viewInterface) {
        SelectModuleCabinetViewInterface = viewInterface;
    }

    public void setCalibrationViewInterface(ViewFliperInterface viewInterface) {
        calibrationViewInterface = viewInterface;
    }

    public Handler.Callback getmCalibrationActivityHandler() {
        return mCalibrationActivityHandler;
    }

    public void setmCalibrationActivityHandler(Handler.Callback calibrationHandler) {
        mCalibrationActivityHandler = calibrationHandler;
    }

    public Handler getLayoutMainBottomHandler() {
        return layoutMainBottomHandler;
    }

    public void setLayoutMainBottomHandler(Handler handler) {
        layoutMainBottomHandler = handler;
    }

    public Bitmap getBeforeCapture() {
        return beforeCapture;
    }

    public void setBeforeCapture(Bitmap beforeCapture) {
        this.beforeCapture = beforeCapture;
    }

    public Bitmap getAfterCapture() {
        return afterCapture;
    }

    public void setAfterCapture(Bitmap afterCapture) {
        this.afterCapture = afterCapture;
    }

    /**
     * Builds a copy whose cabinet and module lists are rebuilt from clones, so the copy's lists
     * are separate from those in source. Empty cabinet groups are dropped, so a group's index in the
     * copy shifts down past any empty group before it. resetGainData pairs SBOX and oriSBOX by
     * index. If the Sbox clone throws, null is returned; if a later clone throws, the error is
     * only printed and setMasterCabinetArray is skipped.
     */
    public Sbox cloneArray(Sbox source) {
        Sbox newSbox = null;
        try {
            ArrayList<ArrayList<Cabinet>> mCabinetArray = new ArrayList<>();

            // 기존 sbox에 담아놨던 값들을 새로운 sbox에 담기 위해 copy를 해준다
            newSbox = source.clone();

            // Groups are read from source, and the lists the Sbox clone carries are replaced as a
            // whole at the end by the rebuilt ones.
            ArrayList<ArrayList<Cabinet>> sourceGroups = source.getMasterCabinetArray();

            //mastercabinetarray(cabinet array를 모아놓은 거)
            for(int i=0;i<sourceGroups.size();i++) {
                ArrayList<Cabinet> temp = sourceGroups.get(i);

                //cabinet array가 비어있다면 for-loop 한번 건너뛰도록
                if(temp.size() > 0) {
                    ArrayList<Cabinet> cabinetTemp = new ArrayList<>();
                    //cabinet array를 따로 선언
                    for(int j=0;j<temp.size();j++) {
                        // A cabinet whose module list is null is still cloned and kept; only the
                        // module copy is skipped for it.
                        cabinetTemp.add(temp.get(j).clone());
                        if (temp.get(j).getModuleArr() != null) {
                            ArrayList<Module> origModuleArr = temp.get(j).getModuleArr();

                            ArrayList<Module> copyModuleArr = new ArrayList<>();
                            for (int k = 0; k < origModuleArr.size(); k++) {
                                copyModuleArr.add(origModuleArr.get(k).clone());
                            }
                            // The copied module list goes onto the cloned cabinet just added at
                            // index j, not onto the one in source.
                            cabinetTemp.get(j).setModuleArr(copyModuleArr);
                        }
                    }
                    mCabinetArray.add(cabinetTemp);
                }
            }
            //새로 만들어진 sbox에 mastercabinetarray(cabinet array를 모아놓은 거) 만들었던거 대입
            newSbox.setMasterCabinetArray(mCabinetArray);

        } catch(CloneNotSupportedException e){
            e.printStackTrace();
        }
        return newSbox;
    }

    /**
     * Copies each Sbox in arr into a new list in the same order. Unlike cloneArray, group indexes
     * stay the same as in the source, because empty groups are kept in place rather than dropped.
     * When a clone throws CloneNotSupportedException the trace is printed and the loop moves on.
     * If the Sbox clone fails, no entry is added and later entries shift down. If a later clone
     * fails, the entry already added keeps the groups copied before the failure.
     */
    public ArrayList<Sbox> cloneArray1(ArrayList<Sbox> arr) {
        ArrayList<Sbox> newArr = new ArrayList<>();

        for(int i=0;i<arr.size();i++) {
            try {
                // 기존 sbox에 담아놨던 값들을 새로운 sbox에 담기 위해 copy를 해준다
                newArr.add(arr.get(i).clone());
                // The outer list is a new ArrayList over the same group lists, so set(l, ...)
                // below replaces groups in the copy without changing the source's outer list.
                // Empty groups stay as the source's own list objects.
                newArr.get(newArr.size() - 1).setMasterCabinetArray(new ArrayList<>(arr.get(i).getMasterCabinetArray()));
                for (int l = 0; l < arr.get(i).getMasterCabinetArray().size(); l++) {
                    ArrayList<Cabinet> temp = arr.get(i).getMasterCabinetArray().get(l);

                    //cabinet array가 비어있다면 for-loop 한번 건너뛰도록
                    if (temp.size() > 0) {
                        ArrayList<Cabinet> cabinetTemp = new ArrayList<>();
                        //cabinet array를 따로 선언
                        for (int j = 0; j < temp.size(); j++) {
                            cabinetTemp.add(temp.get(j).clone());
                            // Unlike cloneArray, an empty module list is skipped here too, so that
                            // cabinet clone keeps whatever module list its clone call gave it.
                            if (temp.get(j).getModuleArr() != null &&
                                    temp.get(j).getModuleArr().size() > 0) {
                                ArrayList<Module> origModuleArr = temp.get(j).getModuleArr();

                                ArrayList<Module> copyModuleArr = new ArrayList<>();
                                for (int k = 0; k < origModuleArr.size(); k++) {
                                    copyModuleArr.add(origModuleArr.get(k).clone());
                                }
                                cabinetTemp.get(j).setModuleArr(copyModuleArr);
                            }
                        }
                        // Writing back at index l keeps each copied group at the same position as
                        // in the source.
                        newArr.get(newArr.size() - 1).getMasterCabinetArray().set(l,cabinetTemp);
                    }
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return newArr;
    }

    /**
     * Maps a Build.MODEL prefix to a number. Each prefix is checked once, and any model matching
     * none of them gets 0.
     */
    private void initModelNumber(){
        String model = Build.MODEL;
        if (model.startsWith("SM-G965")) {
            model_n = 6;
        } else if (model.startsWith("SM-G960")) {
            model_n = 5;
        } else if (model.startsWith("SM-G955")) {
            model_n = 4;
        } else if (model.startsWith("SM-G950")) {
            model_n = 3;
        } else if (model.startsWith("SM-G935")) {
            model_n = 2;
        } else if (model.startsWith("SM-G930")) {
            model_n = 1;
        } else if (model.startsWith("SM-N950")) {
            model_n = 7;
        } else {
           model_n = 0;
        }
        if(model.startsWith("SM-G950U")){
            isModelType = true;
        }
    }

    public int getModel_n() {
        return model_n;
    }

    public int getConfigOrientation() {
        return configOrientation;
    }

    public void setConfigOrientation(int orientation) {
        configOrientation = orientation;
    }

    public boolean isUIMode() {
        return isUIMode;
    }

    public void setUIMode(boolean UIMode) {
        isUIMode = UIMode;
    }

    public void setBackLightChange(int value) {
        // The product is truncated toward zero and then clamped to 0..10. For example, 128 gives
        // 5.0196 and becomes 5, 300 gives 11 and is clamped to 10, and -20 gives -0.78 and becomes
        // 0. SBOX must be set first.
        int pattern = (int) (value * 0.0392156862745098d);
        SBOX.setPattern(Math.max(0, Math.min(pattern, 10)));
    }

    /**
     * Returns the width and height of the module grid over all active groups as Size(columns,
     * rows). Modules with row 0 in cabinets on cabinet row 0 are counted as columns. Modules with
     * column 0 in cabinets on cabinet column 0 are counted as rows. For a 2×2 cabinet grid where
     * each cabinet has 3 rows by 2 columns of modules, that is 2+2 = 4 columns and 3+3 = 6 rows.
     */
    public Size getModuleTotalMatrixCnt() {
        int totalCol = 0;
        int totalRow = 0;

        ArrayList<ArrayList<Cabinet>> mCabinetArr = SBOX.getMasterCabinetArray();
        for (int j = 0; j < mCabinetArr.size(); j++) {
            ArrayList<Cabinet> mCabinet = mCabinetArr.get(j);
            // Each whole group is judged by its first cabinet's active flag, so an empty group
            // throws here.
            if (mCabinet.get(0).isActiveCabinet()) {
                for (int k = 0; k < mCabinet.size(); k++) {
                    Cabinet cabinet = mCabinet.get(k);
                    ArrayList<Module> moduleArr = cabinet.getModuleArr();

                    // Only cabinets on the top row or left column can add to the totals, so the
                    // modules of the other cabinets are never scanned.
                    if (cabinet.getColumnPosition() == 0 || cabinet.getRowPosition() == 0) {
                        for (int l = 0; l < moduleArr.size(); l++) {
                            if (moduleArr.get(l).getRowPosition() == 0 && cabinet.getRowPosition() == 0) {
                                totalCol++;
                            }
                            if (moduleArr.get(l).getColumnPosition() == 0 && cabinet.getColumnPosition() == 0) {
                                totalRow++;
                            }
                        }
                    }
                }
            }
        }
        return new Size(totalCol, totalRow);
    }

    /**
     * Counts cabinets on row 0 as the width and cabinets on column 0 as the height. For cabinets
     * laid out in 2 rows by 3 columns, row 0 holds 3 and column 0 holds 2, giving Size(3, 2).
     */
    public Size getCabinetTotalMatrixCnt() {
        int totalCol = 0;
        int totalRow = 0;

        ArrayList<ArrayList<Cabinet>> mCabinetArr = SBOX.getMasterCabinetArray();
        for (int j = 0; j < mCabinetArr.size(); j++) {
            ArrayList<Cabinet> mCabinet = mCabinetArr.get(j);
            if (mCabinet.get(0).isActiveCabinet()) {
                for (int k = 0; k < mCabinet.size(); k++) {
                    Cabinet cabinet = mCabinet.get(k);

                    if (cabinet.getRowPosition() == 0) {
                        totalCol++;
                    }
                    if (cabinet.getColumnPosition() == 0) {
                        totalRow++;
                    }
                }
            }
        }
        return new Size(totalCol, totalRow);
    }

    /**
     * Counts the cabinets in groups whose first cabinet is active. It is used to size the arrays
     * that getCabinetGainOrTarget fills.
     */
    private int getCabinetTotalCnt() {
        int totalCnt = 0;

        ArrayList<ArrayList<Cabinet>> mCabinetArr = SBOX.getMasterCabinetArray();
        for (int j = 0; j < mCabinetArr.size(); j++) {
            ArrayList<Cabinet> mCabinet = mCabinetArr.get(j);
            if (mCabinet.get(0).isActiveCabinet()) {
                for (int k = 0; k < mCabinet.size(); k++) {
                    totalCnt++;
                }
            }
        }

        return totalCnt;
    }

    /**
     * Counts every module of every cabinet in active groups. A cabinet with a null module list
     * throws here.
     */
    private int getModuleTotalCnt() {
        int totalCnt = 0;

        ArrayList<ArrayList<Cabinet>> mCabinetArr = SBOX.getMasterCabinetArray();
        for (int j = 0; j < mCabinetArr.size(); j++) {
            ArrayList<Cabinet> mCabinet = mCabinetArr.get(j);
            if (mCabinet.get(0).isActiveCabinet()) {
                for (int k = 0; k < mCabinet.size(); k++) {
                    Cabinet cabinet = mCabinet.get(k);
                    ArrayList<Module> moduleArr = cabinet.getModuleArr();

                    for (int l = 0; l < moduleArr.size(); l++) {
                        totalCnt++;
                    }
                }
            }
        }

        return totalCnt;
    }

    /**
     * Walks cabinet positions in row-major order, (0,0), (0,1), and so on, and takes the gainArr
     * entries in that order as {red, green, blue}. A targeted cabinet and each of its modules get
     * the same three gains. The method always returns true.
     */
    public boolean setColorGainCabinet(ArrayList<int[]> gainArr) {
        int cnt = 0;
        int totalCol = getCabinetTotalMatrixCnt().getWidth();
        int totalRow = getCabinetTotalMatrixCnt().getHeight();

        // The grid size comes from the row-0 and column-0 counts, so a position only gets an entry
        // if it lies inside that width and height.
        for (int i = 0; i < totalRow; i++) {
            for (int j = 0; j < totalCol; j++) {
                ArrayList<ArrayList<Cabinet>> mCabinetArr = SBOX.getMasterCabinetArray();
                for (int k = 0; k < mCabinetArr.size(); k++) {
                    ArrayList<Cabinet> mCabinet = mCabinetArr.get(k);
                    if (mCabinet.get(0).isActiveCabinet()) {
                        for (int l = 0; l < mCabinet.size(); l++) {
                            Cabinet cabinet = mCabinet.get(l);

                            if (cabinet.getRowPosition() == i && cabinet.getColumnPosition() == j) {
                                // cnt moves on for every cabinet found at the position, targeted
                                // or not. gainArr therefore needs one entry per position, and the
                                // entries for cabinets that are not targeted are skipped over
                                // without being read.
                                if (cabinet.isTarget() == 1) {
                                    cabinet.setRedGain(gainArr.get(cnt)[0]);
                                    cabinet.setGreenGain(gainArr.get(cnt)[1]);
                                    cabinet.setBlueGain(gainArr.get(cnt)[2]);

                                    ArrayList<Module> moduleArr = cabinet.getModuleArr();
                                    for (int mCnt = 0; mCnt < moduleArr.size(); mCnt++) {
                                        Module m = moduleArr.get(mCnt);
                                        m.setRedGain(gainArr.get(cnt)[0]);
                                        m.setGreenGain(gainArr.get(cnt)[1]);
                                        m.setBlueGain(gainArr.get(cnt)[2]);
                                    }
                                }
                                cnt++;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Searches every group, active or not, for the cabinet at (row, col). With no match it returns
     * the last cabinet it looked at, and it returns null only when every group is empty.
     */
    private Cabinet findCabinet(int row, int col, ArrayList<ArrayList<Cabinet>> totalCabinet) {
        Cabinet cabinet = null;
        for (int i = 0; i < totalCabinet.size(); i++) {
            ArrayList<Cabinet> mCabinet = totalCabinet.get(i);
            for (int j = 0; j < mCabinet.size(); j++) {
                cabinet = mCabinet.get(j);
                if (cabinet.getRowPosition() == row && cabinet.getColumnPosition() == col) {
                    return cabinet;
                }
            }
        }

        return cabinet;
    }

    /**
     * Writes module gains in row-major order over the whole module grid. For each global module
     * row it visits cabinet columns left to right, and within a cabinet it visits the modules on
     * that row in list order. The walk matches getModuleGainOrTarget, so the same flat index names
     * the same module in both. The method always returns true.
     */
    public boolean setColorGainModule(ArrayList<int[]> gainArr) {
        int cnt = 0;
        int totalCol = getCabinetTotalMatrixCnt().getWidth();
        // Module rows per cabinet, taken from the first cabinet: its module count divided by the
        // column count for its module type. For example, 6 modules with 2 columns give 3. If the
        // cabinet has fewer modules than columns this is 0, totalRow is 0, and nothing is written.
        int moduleRow = SBOX.getMasterCabinetArray().get(0).get(0).getModuleArr().size() / getModuleColumnCnt();
        Logger.d(TAG, "moduleRow >> " + moduleRow);

        int totalRow = getCabinetTotalMatrixCnt().getHeight() * moduleRow;

        int moduleRowCnt = 0;

        for (int i = 0; i < totalRow; i++) {
            // The cabinet row that holds global module row i. With moduleRow 3, i = 4 falls in
            // cabinet row 1, and moduleRowCnt is then 1.
            int row = i / (SBOX.getMasterCabinetArray().get(0).get(0).getModuleArr().size() / getModuleColumnCnt());

            for (int j = 0; j < totalCol; j++) {
                ArrayList<ArrayList<Cabinet>> mCabinetArr = SBOX.getMasterCabinetArray();
                for (int k = 0; k < mCabinetArr.size(); k++) {
                    ArrayList<Cabinet> mCabinet = mCabinetArr.get(k);

                    if (mCabinet.get(0).isActiveCabinet()) {
                        for (int l = 0; l < mCabinet.size(); l++) {
                            Cabinet cabinet = mCabinet.get(l);

                            if (cabinet.getRowPosition() == row && cabinet.getColumnPosition() == j) {
                                ArrayList<Module> moduleArr = cabinet.getModuleArr();
                                for (int mCnt = 0; mCnt < moduleArr.size(); mCnt++) {
                                    Module m = moduleArr.get(mCnt);

                                    // Only modules on the current row inside their cabinet take an
                                    // entry, and every one of them takes the next entry in
                                    // gainArr, whether it is targeted or not.
                                    if (m.getRowPosition() == moduleRowCnt) {
                                        Logger.d(TAG, "setColorGainModule >> " + cabinet.getServerID() + " / " + cabinet.getID() + ", " + m.getID() + " ::: " + gainArr.get(cnt)[0] + "," + gainArr.get(cnt)[1] + "," + gainArr.get(cnt)[2]);
                                        m.setRedGain(gainArr.get(cnt)[0]);
                                        m.setGreenGain(gainArr.get(cnt)[1]);
                                        m.setBlueGain(gainArr.get(cnt)[2]);
                                        cnt++;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // moduleRowCnt always equals i modulo moduleRow. With moduleRow 3 it runs 0, 1, 2, 0,
            // 1, 2 as i goes from 0 to 5.
            moduleRowCnt++;
            if (moduleRowCnt >= moduleRow) {
                moduleRowCnt = 0;
            }
        }
        return true;
    }

    /**
     * Mode 0 returns three ints per cabinet: the red, green and blue gain of the cabinet's first
     * module, not the cabinet's own gain fields. 1 returns each cabinet's isTarget value, and any
     * other value returns cabinet IDs. Order is row-major by cabinet position, matching
     * setColorGainCabinet. In mode 0 each cabinet needs at least one module.
     */
    public int[] getCabinetGainOrTarget(int mode) {
        int[] resultArr;

        if (mode == 0) {
            // Mode 0 holds three values per cabinet, while the other modes hold one.
            resultArr = new int[getCabinetTotalCnt() * 3];
        } else {
            resultArr = new int[getCabinetTotalCnt()];
        }

        int cnt = 0;
        int totalCol = getCabinetTotalMatrixCnt().getWidth();
        int totalRow = getCabinetTotalMatrixCnt().getHeight();

        for (int i = 0; i < totalRow; i++) {
            for (int j = 0; j < totalCol; j++) {
                ArrayList<ArrayList<Cabinet>> mCabinetArr = SBOX.getMasterCabinetArray();
                for (int k = 0; k < mCabinetArr.size(); k++) {
                    ArrayList<Cabinet> mCabinet = mCabinetArr.get(k);

                    if (mCabinet.get(0).isActiveCabinet()) {
                        for (int l = 0; l < mCabinet.size(); l++) {
                            Cabinet cabinet = mCabinet.get(l);

                            if (cabinet.getRowPosition() == i && cabinet.getColumnPosition() == j) {
                                if (mode == 0) {
                                    resultArr[cnt++] = cabinet.getModuleArr().get(0).getRedGain();
                                    resultArr[cnt++] = cabinet.getModuleArr().get(0).getGreenGain();
                                    resultArr[cnt++] = cabinet.getModuleArr().get(0).getBlueGain();
                                } else if (mode == 1) {
                                    resultArr[cnt++] = cabinet.isTarget();
                                } else {
                                    resultArr[cnt++] = cabinet.getID();
                                }
                            }
                        }
                    }
                }
            }
        }

        return resultArr;
    }

    /**
     * Column count for the module layout, chosen by the first cabinet's module-type byte: 4 for
     * type 3, 8 for type 4, and 2 for every other value. The result is never 0, so the divisions
     * by it cannot fail.
     */
    private int getModuleColumnCnt() {
        int moduleColumn = 2;
        Cabinet cabinet = SBOX.getMasterCabinetArray().get(0).get(0);
        byte moduleType = cabinet.getModules();

        if (moduleType == 1) {
            moduleColumn = 2;
        } else if (moduleType == 2) {
            moduleColumn = 2;
        } else if (moduleType == 3) {
            moduleColumn = 4;
        } else if (moduleType == 4) {
            moduleColumn = 8;
        }

        return moduleColumn;
    }

    /**
     * Follows the same walk as setColorGainModule, so index n here matches entry n there. Mode 0
     * gives red, green and blue per module, 1 gives isTarget, and other values give module IDs.
     */
    public int[] getModuleGainOrTarget(int mode) {
        int[] resultArr;
        if (mode == 0) {
            resultArr = new int[getModuleTotalCnt() * 3];
        } else {
            resultArr = new int[getModuleTotalCnt()];
        }

        // If this is 0, the loop below does not run and an array of zeros sized from
        // getModuleTotalCnt is returned.
        int moduleRow = SBOX.getMasterCabinetArray().get(0).get(0).getModuleArr().size() / getModuleColumnCnt();
        Logger.d(TAG, "moduleRow >> " + moduleRow);

        int cnt = 0;
        int totalCol = getCabinetTotalMatrixCnt().getWidth();
        int totalRow = getCabinetTotalMatrixCnt().getHeight() * moduleRow;

        int moduleRowCnt = 0;

        for (int i = 0; i < totalRow; i++) {
            int row = i / (SBOX.getMasterCabinetArray().get(0).get(0).getModuleArr().size() / getModuleColumnCnt());

            for (int j = 0; j < totalCol; j++) {
                ArrayList<ArrayList<Cabinet>> mCabinetArr = SBOX.getMasterCabinetArray();

                for (int k = 0; k < mCabinetArr.size(); k++) {
                    ArrayList<Cabinet> mCabinet = mCabinetArr.get(k);
                    if (mCabinet.get(0).isActiveCabinet()) {
                        for (int l = 0; l < mCabinet.size(); l++) {
                            Cabinet cabinet = mCabinet.get(l);

                            if (cabinet.getRowPosition() == row && cabinet.getColumnPosition() == j) {
                                ArrayList<Module> moduleArr = cabinet.getModuleArr();
                                for (int m = 0; m < moduleArr.size(); m++) {
                                    Module module = moduleArr.get(m);
                                    if (module.getRowPosition() == moduleRowCnt) {
                                        if (mode == 0) {
                                            resultArr[cnt++] = module.getRedGain();
                                            resultArr[cnt++] = module.getGreenGain();
                                            resultArr[cnt++] = module.getBlueGain();
                                        } else if (mode == 1) {
                                            resultArr[cnt++] = module.isTarget();
                                        } else {
                                            resultArr[cnt++] = module.getID();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            moduleRowCnt++;
            if (moduleRowCnt >= moduleRow) {
                moduleRowCnt = 0;
            }
        }

        return resultArr;
    }

    /**
     * Copies every module's red, green and blue gain from oriSBOX back into SBOX at the same
     * group, cabinet and module indexes. Both calibration types restore the gains at module level.
     * oriSBOX must hold at least as many groups, cabinets and modules at those positions as SBOX.
     */
    public void resetGainData() {
        for (int i = 0; i < SBOX.getMasterCabinetArray().size(); i++) {
            for (int j = 0; j < SBOX.getMasterCabinetArray().get(i).size(); j++) {
                // Here each cabinet is checked for the active flag on its own, not judged by the
                // first cabinet of its group as in the matrix helpers.
                if (SBOX.getMasterCabinetArray().get(i).get(j).isActiveCabinet()) {
                    if (getCalibrationType() == 0) {
                        for (int l = 0; l < SBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().size(); l++) {
                            int gain = oriSBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).getRedGain();
                            SBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).setRedGain(gain);

                            gain = oriSBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).getGreenGain();
                            SBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).setGreenGain(gain);

                            gain = oriSBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).getBlueGain();
                            SBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).setBlueGain(gain);
                        }
                    } else {
                        for (int l = 0; l < SBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().size(); l++) {
                            int gain = oriSBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).getRedGain();
                            SBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).setRedGain(gain);

                            gain = oriSBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).getGreenGain();
                            SBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).setGreenGain(gain);

                            gain = oriSBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).getBlueGain();
                            SBOX.getMasterCabinetArray().get(i).get(j).getModuleArr().get(l).setBlueGain(gain);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies module gains from SBOX into oriSBOX for the single group at index groupID. groupID
     * must be a valid index in both trees.
     */
    public void setGainDataToOriSbox(int groupID) {
        for (int j = 0; j < SBOX.getMasterCabinetArray().get(groupID).size(); j++) {
            if (SBOX.getMasterCabinetArray().get(groupID).get(j).isActiveCabinet()) {
                for (int l = 0; l < SBOX.getMasterCabinetArray().get(groupID).get(j).getModuleArr().size(); l++) {
                    // A module whose baseline reports isGetData keeps its baseline gains and is
                    // not overwritten.
                    if (!oriSBOX.getMasterCabinetArray().get(groupID).get(j).getModuleArr().get(l).isGetData()) {
                        int gain = SBOX.getMasterCabinetArray().get(groupID).get(j).getModuleArr().get(l).getRedGain();
                        oriSBOX.getMasterCabinetArray().get(groupID).get(j).getModuleArr().get(l).setRedGain(gain);

                        gain = SBOX.getMasterCabinetArray().get(groupID).get(j).getModuleArr().get(l).getGreenGain();
                        oriSBOX.getMasterCabinetArray().get(groupID).get(j).getModuleArr().get(l).setGreenGain(gain);

                        gain = SBOX.getMasterCabinetArray().get(groupID).get(j).getModuleArr().get(l).getBlueGain();
                        oriSBOX.getMasterCabinetArray().get(groupID).get(j).getModuleArr().get(l).setBlueGain(gain);
                    }
                }
            }
        }
    }

    /**
     * Sends module gains for one group of cabinets through Cabinet.setModuleGain and returns the
     * last Result. A Result of type 0 stops the loop and is returned at once, so the later modules
     * are not sent. An empty list throws at get(0).
     */
    public Result changeAllResetGain(ArrayList<Cabinet> mCabinetList) {
        Result result = null;
        // An inactive group sends nothing and gets a fresh type-1 Result.
        if (mCabinetList.get(0).isActiveCabinet()) {
            // 0: Module, 1: Cabinet
            for (int j = 0; j < mCabinetList.size(); j++) {
                Cabinet cabinet = mCabinetList.get(j);

                if (calibrationType == 0) {
                    ArrayList<Module> moduleList = cabinet.getModuleArr();
                    for (int k = 0; k < moduleList.size(); k++) {
                        Module m = moduleList.get(k);

                        // In module mode, only modules flagged by isChangeGain or marked as
                        // targets are sent.
                        if (m.isChangeGain() || m.isTarget() == 1) {
                            result = cabinet.setModuleGain(m);

                            if (result.getType() == 0) {
                                return result;
                            }
                        }
                    }
                } else {
                    // In cabinet mode, a changed or targeted cabinet sends all of its modules,
                    // whatever their own flags are.
                    if (cabinet.isChangeGain() || cabinet.isTarget() == 1) {
                        ArrayList<Module> moduleList = cabinet.getModuleArr();
                        for (int k = 0; k < moduleList.size(); k++) {
                            Module m = moduleList.get(k);

                            result = cabinet.setModuleGain(m);

                            if (result.getType() == 0) {
                                return result;
                            }
                        }
                    }
                }
            }

            // A type-1 Result with null fields is returned when no module was sent at all.
            if (result == null) {
                result = new Result(1, null, null, null);
            }
        } else {
            result = new Result(1, null, null, null);
        }

        return result;
    }

    /**
     * Works like changeAllResetGain, except that the choice of what to send comes from
     * isOnlyChangeValue rather than from the target flags.
     */
    public Result changeManualGain(ArrayList<Cabinet> mCabinetList, boolean isOnlyChangeValue) {
        Result result = null;
        if (mCabinetList.get(0).isActiveCabinet()) {
            // 0: Module, 1: Cabinet
            for (int j = 0; j < mCabinetList.size(); j++) {
                Cabinet cabinet = mCabinetList.get(j);

                if (calibrationType == 0) {
                    ArrayList<Module> moduleList = cabinet.getModuleArr();

                    for (int k = 0; k < moduleList.size(); k++) {
                        Module m = moduleList.get(k);
                        // With isOnlyChangeValue set, only modules reporting
                        // isModuleChangeGainValus are sent; otherwise every module of every
                        // cabinet is sent.
                        if(isOnlyChangeValue) {
                            if (m.isModuleChangeGainValus()) {
                                result = cabinet.setModuleGain(m);
                                if (result.getType() == 0) {
                                    return result;
                                }
                            }
                        } else {
                            result = cabinet.setModuleGain(m);
                            if (result.getType() == 0) {
                                return result;
                            }
                        }
                    }
                } else {
                    // In cabinet mode the filter is applied to the cabinet, and a cabinet that
                    // passes sends all of its modules.
                    if(isOnlyChangeValue) {
                        if (cabinet.isChangeGainValus()) {
                            ArrayList<Module> moduleList = cabinet.getModuleArr();
                            for (int k = 0; k < moduleList.size(); k++) {
                                Module m = moduleList.get(k);
                                result = cabinet.setModuleGain(m);

                                if (result.getType() == 0) {
                                    return result;
                                }
                            }
                        }
                    } else {
                        ArrayList<Module> moduleList = cabinet.getModuleArr();
                        for (int k = 0; k < moduleList.size(); k++) {
                            Module m = moduleList.get(k);

                            result = cabinet.setModuleGain(m);

                            if (result.getType() == 0) {
                                return result;
                            }
                        }
                    }
                }
            }

            if (result == null) {
                result = new Result(1, null, null, null);
            }
        } else {
            result = new Result(1, null, null, null);
        }

        return result;
    }

    public boolean isSecureMode() {
        return isSecureMode;
    }

    public void setSecureMode(boolean secureMode) {
        isSecureMode = secureMode;
    }

    public Sbox getSBOX() {
        // Returns the working tree itself, so edits made by the caller are seen by every gain
        // method here.
        return SBOX;
    }

    public void setSBOX(Sbox SBOX) {
        // Replaces only the working tree; oriSBOX has to be set on its own for the reset methods.
        this.SBOX = SBOX;
    }

    public Sbox getOriSBOX() {
        return oriSBOX;
    }

    public void setOriSBOX(Sbox oriSBOX) {
        this.oriSBOX = oriSBOX;
    }

    public Handler getSelectMCVChangeVisibleHandler() {
        return selectMCVChangeVisibleHandler;
    }

    public void setSelectMCVChangeVisibleHandler(Handler selectMCVChangeVisibleHandler) {
        this.selectMCVChangeVisibleHandler = selectMCVChangeVisibleHandler;
    }

    public Handler getCoarseDialogShowHandler() {
        return coarseDialogShowHandler;
    }

    public void setCoarseDialogShowHandler(Handler coarseDialogShowHandler) {
        this.coarseDialogShowHandler = coarseDialogShowHandler;
    }

    public Handler getCoarseCheckAfterHandler() {
        return coarseCheckAfterHandler;
    }

    public void setCoarseCheckAfterHandler(Handler coarseCheckAfterHandler) {
        this.coarseCheckAfterHandler = coarseCheckAfterHandler;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public void setTestMode(boolean testMode) {
        isTestMode = testMode;
    }

    public int isIPv6() {
        return isIPv6;
    }

    public void setIPv6(int IPv6) {
        isIPv6 = IPv6;
    }

    public SelectTargetCabinetDialog getCabinetDialog() {
        return cabinetDialog;
    }

    public void setCabinetDialog(SelectTargetCabinetDialog cabinetDialog) {
        this.cabinetDialog = cabinetDialog;
    }

    public SelectTargetModuleDialog getModuleDialog() {
        return moduleDialog;
    }

    public void setModuleDialog(SelectTargetModuleDialog moduleDialog) {
        this.moduleDialog = moduleDialog;
    }

}
