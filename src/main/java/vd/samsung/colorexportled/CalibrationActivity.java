/*
 * Runs a three-page calibration wizard in a ViewFlipper and stores the current page in the shared
 * DataManager singleton, so every page change goes through setPageChange. The previous and next
 * buttons first ask checkPreviewStep or checkNextStep, which may do work, leave the activity or
 * hold back the flip. Leaving page 1 outside UI mode loads a pattern and per-group gains on worker
 * threads. Their replies reach the main-looper handler completDefaultGainSet, which counts groups
 * in completArr and flips the page once all have reported. Other components drive this screen
 * through handlers registered with DataManager in initView: coarseCheckAfterHandler triggers
 * adjustStart, setBottomOnlyButton toggles the title, and the activity's own handleMessage sets
 * button states or opens the completion screen.
 */
package vd.samsung.colorexportled;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.CalibrationProcess;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Result;
import vd.samsung.colorexportled.control.Sbox;
import vd.samsung.colorexportled.util.Logger;

/**
 * The activity registers itself with DataManager as a Handler.Callback in initView, and
 * handleMessage reacts to message codes 0, 1 and 2 for the current page.
 */
public class CalibrationActivity extends BaseActivity implements Handler.Callback {

    private String TAG = "CalibrationActivity";

    private Context mContext;
    private ViewFlipper vFlipper;
    private TextView tvTitle;
    private TextView tvGuideMsg;
    private Button bt_prev;
    private Button bt_next;
    private LinearLayout dot_0;
    private LinearLayout dot_1;
    private LinearLayout dot_2;
    /**
     * Holds the page indicator dots in page order. setChangeDot indexes this list directly by
     * step, so valid steps are 0 to 2.
     */
    private ArrayList<LinearLayout> dotList = null;

    /**
     * A spinner that touch and back cannot cancel. It is shown while the pattern and gains load,
     * and only completDefaultGainSet dismisses it.
     */
    private ProgressDialog asyncDialog;

    private ConstraintLayout mainTitle;
    private ConstraintLayout mainBottom;

    private int debugCnt = 0;

    // 데이터 매니저 (싱글톤)
    public DataManager dManager = null;

    /**
     * Registered with DataManager in initView. Any message, whatever its code, calls adjustStart.
     * It uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * builds the activity.
     */
    private Handler coarseCheckAfterHandler = new Handler() {
        public void handleMessage(Message msg){
            adjustStart();
        }
    };

    /**
     * Holds one done flag per expected gain reply. There are 4 by default and 8 after onResume
     * when the model version is 1. Its length is the number of replies checkAllCompletProtocol
     * waits for before the page advances.
     */
    private boolean completArr[] = new boolean[4];
    /**
     * Bound to the main looper so that worker threads from setLEDPatternInit and getRGBGain can
     * dismiss the dialog and flip pages. Code 0 carries a group index in obj; any other code
     * carries a Result under the bundle key "Result".
     */
    private final Handler completDefaultGainSet = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg){
            if(msg.what == 0) {
                // 모든 그룹의 gain 수신이 끝나면 다음 단계로 진행
                if(checkAllCompletProtocol((int)msg.obj)) {
                    if (asyncDialog != null && asyncDialog.isShowing()) {
                        asyncDialog.dismiss();
                    }

                    // Once every group has reported, a clone of the current SBOX from cloneArray
                    // is stored as the original SBOX before the flip to the next page.
                    dManager.setOriSBOX(dManager.cloneArray(dManager.getSBOX()));

                    gotoNextStep();
                }
            }
            else {
                // Any failure ends the wait: the spinner closes and the error popup shows the
                // Result, whatever the other groups report.
                if (asyncDialog != null && asyncDialog.isShowing()) {
                    asyncDialog.dismiss();
                }
                Result result = (Result) msg.getData().getSerializable("Result");
                showErrorPopup(result);
            }
        }
    };

    public static final int REQUEST_CAMERA = 1;
    /**
     * Request code that onRequestPermissionsResult matches. PERMISSIONS holds just the camera
     * permission, so only grantResults[0] is checked.
     */
    static final int PERMISSIONS_REQUEST_CODE = 1000;
    String[] PERMISSIONS = {Manifest.permission.CAMERA};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, ":::::::::::onCreate::::::::::::");

        dManager = DataManager.getInstance();

        // The layout is picked from the current orientation. onConfigurationChanged inflates the
        // same two layouts, so both must define every view id that initView and setFullScreenBT
        // look up.
        int currentOri = getApplicationContext().getResources().getConfiguration().orientation;
        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_port_calibration);
        } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_land_calibration);
        }

        mContext = getApplicationContext();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /** Marshmallow 이상에서 Camera 권한 요청 **/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission requests exist only from Marshmallow on; older systems grant
            // permissions at install. The answer arrives later in onRequestPermissionsResult.
            if (!hasPermissions(PERMISSIONS)) {
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            }
        }

        // Must follow setContentView, because initView looks up views in the inflated layout and
        // registers handlers that touch them.
        initView();

        asyncDialog = new ProgressDialog(this, R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, ":::::::::::onResume::::::::::::");

        // The page is restored from DataManager's step, not from the flipper, so a resumed
        // activity shows the step last saved in the singleton. setPageChange also reruns the view
        // pause and resume notifications.
        vFlipper.setDisplayedChild(dManager.getCurrentStep());
        setPageChange(dManager.getCurrentStep());
        // Model version 1 expects 8 group replies instead of 4. Replacing the array drops old
        // flags, which is harmless because resetCompletArr runs before each read anyway.
        if(dManager.getSBOX().getModelVersionInt() == 1) {
            completArr = new boolean[8];
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, ":::::::::::onPause::::::::::::");
        // Tells every view managed by DataManager to pause whenever the activity leaves the
        // foreground.
        if(dManager != null) {
            dManager.sendAllViewPause();
        }
    }

    /**
     * Also called from onConfigurationChanged after the layout is inflated again. It rebinds all
     * view fields and click listeners and registers the handlers and the activity with DataManager
     * again.
     */
    private void initView() {
        Logger.d(TAG, ":::::::::::initView::::::::::::");
        vFlipper = (ViewFlipper)findViewById(R.id.flipper_container);
        tvTitle = (TextView)findViewById(R.id.tv_title);
        tvGuideMsg = (TextView)findViewById(R.id.tv_guide_msg);
        bt_prev = (Button)findViewById(R.id.bt_pre);
        bt_next = (Button)findViewById(R.id.bt_next);

        dot_0 = (LinearLayout)findViewById(R.id.dot_0);
        dot_1 = (LinearLayout)findViewById(R.id.dot_1);
        dot_2 = (LinearLayout)findViewById(R.id.dot_2);

        dotList = new ArrayList<LinearLayout>();
        dotList.add(dot_0);
        dotList.add(dot_1);
        dotList.add(dot_2);

        setBottomBT();
        // Handler Initialize
        dManager.setCoarseCheckAfterHandler(coarseCheckAfterHandler);//coarse mcv check 후 Adjust 시작
        // setFullScreenBT binds mainTitle, which checkPreviewStep and setBottomOnlyButton use.
        setFullScreenBT();
        dManager.setmCalibrationActivityHandler(this);
    }

    /**
     * 하단 버튼 이벤트 처리
     */
    private void setBottomBT() {
        // 버튼 이벤트 처리
        // 이전 버튼을 클릭한 경우
        bt_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result means the step handled the click itself, for example by leaving
                // to ConnectionActivity, so no flip happens.
                if(checkPreviewStep()){
                    gotoPreviewStep();
                }
            }
        });

        // 다음 버튼을 클릭한경우
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkNextStep()) {
                    gotoNextStep();
                }
            }
        });
    }

    /**
     * 이전 단계로 돌아가기 전에 처리할 내용을 정의
     */
    private boolean checkPreviewStep() {
        // Step 1 -> Step 0
        if(dManager.getCurrentStep() == 0) {
            // On the first page, back leaves the wizard. CLEAR_TASK with NEW_TASK starts
            // ConnectionActivity in a fresh task and removes this activity, and false stops the
            // flip.
            final Intent intent_connect = new Intent(mContext, ConnectionActivity.class);
            intent_connect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent_connect.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent_connect);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return false;
        }
        // Step 3 -> Step 2
        else if(dManager.getCurrentStep() == 2) {
            // Going back from the last page restores the title and exits fullscreen. It then sends
            // an empty message to the MCV visibility handler, if another component has registered
            // one.
            mainTitle.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(dManager.getSelectMCVChangeVisibleHandler() != null){
                dManager.getSelectMCVChangeVisibleHandler().sendMessage(new Message());
            }
        }
        return true;
    }

    /**
     * 다음 단계로 진행하기 전에 처리할 내용을 정의
     */
    private boolean checkNextStep() {
        // Step 1 -> Step 2
        if(dManager.getCurrentStep() == 0) {
            // Leaving the first page sends an empty message to the same visibility handler, then
            // returns true so the page flips at once.
            if(dManager.getSelectMCVChangeVisibleHandler() != null) {
                dManager.getSelectMCVChangeVisibleHandler().sendMessage(new Message());
            }
        }
        // Step 2 -> Step 3
        else if(dManager.getCurrentStep() == 1) {
            // Runs before the gain load so that, if the user picked only references, every other
            // unit is already marked as a target.
            referenceCntCheck();

            // Outside UI mode the flip is put off: setLEDPatternInit loads data, and
            // completDefaultGainSet calls gotoNextStep after all groups report. UI mode flips
            // straight away.
            if(!dManager.isUIMode()) {
                setLEDPatternInit();
                return false;
            }
        }
        // Step 3 -> Step 4
        else if(dManager.getCurrentStep() == 2) {
            // Next never flips from the last page. It asks the registered coarse dialog handler to
            // show its dialog; that flow later reaches adjustStart through
            // coarseCheckAfterHandler.
            if(dManager.getCoarseDialogShowHandler() != null) {
                dManager.getCoarseDialogShowHandler().sendMessage(new Message());
            }

            return false;
        }

        return true;
    }


    private void adjustStart() {
        // 준비 상태이면 보정을 시작하고 조작 방지를 위해 버튼을 비활성화하며, 아니면 결과 화면으로 전환한다.
        Logger.d(TAG, "adjustStart()");
        // Only STATE_READY starts the adjustment. Any other state sends the user to the completion
        // screen instead.
        if(CalibrationProcess.getInstance().getCurrentState() == CalibrationProcess.State.STATE_READY) {
            if (CalibrationProcess.getInstance() != null) {
                if(dManager.getSBOX().getModelVersionInt() == 1) {
                    // For model version 1, CalibrationProcess is told to switch its completion
                    // flags before onAdjustStart runs.
                    CalibrationProcess.getInstance().changeCompletArr();
                }
                CalibrationProcess.getInstance().onAdjustStart();
                // Locks the current orientation and disables both buttons while the adjustment
                // runs. The other branch calls orientationUnlock before it leaves.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                bt_prev.setEnabled(false);
                bt_next.setEnabled(false);
            }
        } else {
            orientationUnlock();
            final Intent intent_complete = new Intent(mContext, CompleteActivity.class);
            intent_complete.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent_complete.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent_complete);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Counts references (isTarget 2) and targets (isTarget 1) over active cabinets in all groups.
     * It counts per module when the calibration type is 0 and per cabinet when it is 1; other
     * types count nothing.
     */
    private void referenceCntCheck() {
        int referenceCnt = 0;
        int targetCnt = 0;

        for(int groupIdx = 0; groupIdx < dManager.getSBOX().getMasterCabinetArray().size(); groupIdx++) {
            for(int cabinetIdx = 0; cabinetIdx < dManager.getSBOX().getMasterCabinetArray().get(groupIdx).size(); cabinetIdx++) {
                if(dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).isActiveCabinet()) {
                    if (dManager.getCalibrationType() == 0) {
                        for (int moduleIdx = 0; moduleIdx < dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).getModuleArr().size(); moduleIdx++) {
                            if (dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).getModuleArr().get(moduleIdx).isTarget() == 2) {
                                referenceCnt++;
                            }
                            if (dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).getModuleArr().get(moduleIdx).isTarget() == 1) {
                                targetCnt++;
                            }
                        }
                    } else if (dManager.getCalibrationType() == 1) {
                        if (dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).isTarget() == 2) {
                            referenceCnt++;
                        }
                        if (dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).isTarget() == 1) {
                            targetCnt++;
                        }
                    }
                }
            }
        }

        // If there are references but no targets, every active unit still at 0 becomes a target.
        // Example: modules marked 2, 0, 0 give referenceCnt 1 and targetCnt 0, so they end up as
        // 2, 1, 1. Inactive cabinets keep their marks.
        if(referenceCnt > 0 && targetCnt == 0) {
            for(int groupIdx = 0; groupIdx < dManager.getSBOX().getMasterCabinetArray().size(); groupIdx++) {
                for(int cabinetIdx = 0; cabinetIdx < dManager.getSBOX().getMasterCabinetArray().get(groupIdx).size(); cabinetIdx++) {
                    if(dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).isActiveCabinet()) {
                        if (dManager.getCalibrationType() == 0) {
                            for (int moduleIdx = 0; moduleIdx < dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).getModuleArr().size(); moduleIdx++) {
                                if (dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).getModuleArr().get(moduleIdx).isTarget() == 0) {
                                    dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).getModuleArr().get(moduleIdx).setTarget(1);
                                }
                            }
                        } else if (dManager.getCalibrationType() == 1) {
                            if (dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).isTarget() == 0) {
                                dManager.getSBOX().getMasterCabinetArray().get(groupIdx).get(cabinetIdx).setTarget(1);
                            }
                        }
                    }
                }
            }
        }
    }

    private void setLEDPatternInit() {
        // The spinner is shown on the main thread before the worker starts, so it is already
        // visible when any reply could arrive.
        asyncDialog.setMessage("Pattern & Target Gain Data Loading...");
        asyncDialog.show();
        Thread settingThread = new Thread() {
            public void run() {
                super.run();
                // setPattern is a blocking call, so it runs off the main thread. Type 1 counts as
                // success here and in getRGBGain.
                Result result = dManager.getSBOX().setPattern(10);
                Message msg = new Message();
                if(result.getType() == 1) {
                    if(!dManager.isTestMode()) {
                        // getRGBGain starts more threads and returns at once. Closing the spinner
                        // and flipping the page are left to completDefaultGainSet.
                        getRGBGain();
                    } else {
                        // Test mode reads no gains: every group reports done at once, so the
                        // handler dismisses the spinner and moves on as after a full read.
                        resetCompletArr();
                        for(int i = 0; i < completArr.length; i++) {
                            completDefaultGainSet.sendMessage(completDefaultGainSet.obtainMessage(0, i));
                        }
                    }
                }
                else {
                    // On failure a code 1 message carries the Result, so the handler closes the
                    // spinner and shows the error popup.
                    Logger.d(TAG, result.errorToString());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Result", result);
                    msg.setData(bundle);
                    msg.what = 1;
                    completDefaultGainSet.sendMessage(msg);
                }
            }
        };
        settingThread.start();
    }

//이전 단계로 이동 및 애니메이션 이벤트 처리
    private void gotoPreviewStep() {
        // A new animation object gets the listener on each call, so an old listener never fires
        // again. Both buttons stay disabled during the slide. setPageChange then records the step
        // and sets the buttons for the new page only once the slide ends.
        Animation slide_right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        Animation slide_right_out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        vFlipper.setInAnimation(slide_right_in);
        vFlipper.setOutAnimation(slide_right_out);

        vFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override     //animation 시작됐을때
            public void onAnimationStart(Animation animation) {
                bt_prev.setEnabled(false);
                bt_next.setEnabled(false);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {       //animation이 끝났을때 페이지 정보 갱신
                setPageChange(vFlipper.getDisplayedChild());

            }
        });
        vFlipper.showPrevious();
    }

    private void gotoNextStep() {
        //  애니메이션 로드
        Animation slide_left_in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        // Mirrors gotoPreviewStep with left slides and showNext. ViewFlipper wraps from its last
        // child to its first, and checkNextStep returns false on the last page, so the button
        // never calls this there.
        Animation slide_left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        vFlipper.setInAnimation(slide_left_in);
        vFlipper.setOutAnimation(slide_left_out);

        vFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bt_prev.setEnabled(false);
                bt_next.setEnabled(false);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The step is saved to DataManager only here, after the slide ends, so during the
                // animation getCurrentStep still returns the old page.
                setPageChange(vFlipper.getDisplayedChild());
            }
        });
        vFlipper.showNext();
    }

    //화면 변경시 제목 변경
    private void setChangeTitle(int idx) {
        // Pages 1 and 2 show module texts when the calibration type is 0 and cabinet texts for any
        // other type. Unknown pages fall back to the page 0 texts.
        Logger.d(TAG, ":::::::::: setChangeTitle " + idx);
        switch(idx) {
            case 0 :
                tvTitle.setText(R.string.selectCT_title);
                tvGuideMsg.setText(R.string.selectCT_land_subtitle); //상세 정보
                break;
            case 1 :
                if (dManager.getCalibrationType() == 0) {
                    tvTitle.setText(R.string.selectMC_title_module);
                    tvGuideMsg.setText(R.string.selectMC_land_subtitle_module);
                } else {
                    tvTitle.setText(R.string.selectMC_title_cabinet);
                    tvGuideMsg.setText(R.string.selectMC_land_subtitle_cabinet);
                }
                break;
            case 2 :
                if (dManager.getCalibrationType() == 0) {
                    tvTitle.setText(R.string.calibration_title_module);
                    tvGuideMsg.setText(R.string.calibration_land_subtitle);
                } else {
                    tvTitle.setText(R.string.calibration_title_cabinet);
                    tvGuideMsg.setText(R.string.calibration_land_subtitle);
                }
                break;

            default :
                tvTitle.setText(R.string.selectCT_title);
                tvGuideMsg.setText(R.string.selectCT_land_subtitle);
                break;
        }
    }

    //화면 변경시 하단 버튼 변경
    private void setChangeBottomBt(int idx) {
        // On pages 1 and 2 next starts disabled. It is enabled when some component sends code 1 to
        // handleMessage. The default case hides previous but leaves both enabled states as they
        // were.
        switch(idx) {
            case 0 :
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);
                break;
            case 1 :
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(false);
                break;
            case 2 :
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(false);
                break;
            default :
                bt_prev.setVisibility(View.INVISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                break;
        }
    }

    //화면 변경시 모드 변경(page_dot)
    private void setChangeDot(int idx) {
        // Clears every dot and then highlights one, so exactly one dot is selected. idx must be
        // below the size of dotList.
        for(int i=0; i < dotList.size(); i++) {
            dotList.get(i).setBackgroundResource(R.drawable.page_indicator_n);
        }
        dotList.get(idx).setBackgroundResource(R.drawable.page_indicator_s);
    }

    //해당 그룹을 완료로 표시하고 모든 그룹이 완료되었는지 확인
    private boolean checkAllCompletProtocol(int groupId){
        boolean result= false;
        // groupId must be less than completArr.length. A repeated report for the same group sets a
        // flag that is already true, so it does not raise the count.
        completArr[groupId] = true;

        int completCnt = 0;

        for(int i = 0; i < completArr.length; i++) {
            if(completArr[i]) {
                completCnt++;
            }
        }

        // True only when every flag is set. Example: with 4 flags, reports for groups 0, 1 and 2
        // each return false, and group 3 returns true.
        if(completCnt == completArr.length) {
            result = true;
        }
        return result;
    }

    //페이지 변경와 동시에 변수를 설정
    private void setPageChange(int idx) {
        // Views are paused before the new step is written to DataManager and resumed after the
        // title, buttons and dots are updated, so sendViewResume runs with the new step already
        // stored.
        debugCnt = 0;
        dManager.sendViewPause();
        dManager.setCurrentStep(idx);
        setChangeTitle(idx);
        setChangeBottomBt(idx);
        setChangeDot(idx);
        dManager.sendViewResume();
    }

    //그룹별 완료 상태 초기화
    private void resetCompletArr(){
        // Must run before each round of replies; otherwise flags left from an earlier round would
        // count and the page could advance early.
        for(int i = 0; i < completArr.length; i++) {
            completArr[i] = false;
        }
    }

    //그룹별로 스레드를 나누어 getModuleGain 실행, 결과를 completDefaultGainSet으로 전달
    private void getRGBGain() {
        // Starts one thread per group in the master cabinet array. Each thread calls getModuleGain
        // for that group's cabinets and posts code 0 or 1 with the group index in obj. The threads
        // run concurrently, so replies can arrive in any order, and the handler only counts them.
        final Sbox sb = dManager.getSBOX();
        resetCompletArr();

        for (int i = 0; i < sb.getMasterCabinetArray().size(); i++) {
            final ArrayList<Cabinet> cabinetArr = sb.getMasterCabinetArray().get(i);
            // A final copy of the loop index, so each anonymous thread captures its own group
            // number.
            final int groupId = i;
            Thread protocolThread = new Thread() {
                public void run() {
                    super.run();
                    Result result = sb.getModuleGain(cabinetArr,false);
                    Message msg = new Message();
                    if(result.getType() == 1) {
                        msg.what = 0;
                    }
                    else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Result", result);
                        msg.setData(bundle);
                        msg.what = 1;
                    }
                    // Set for both outcomes, so the handler always gets the group index; only code
                    // 0 casts and uses it.
                    msg.obj = groupId;
                    completDefaultGainSet.sendMessage(msg);
                }
            };
            protocolThread.start();
        }
    }

    /**
     * Returns false at the first denied permission, so a single denial is enough to trigger the
     * request. An empty array returns true.
     */
    private boolean hasPermissions(String[] permissions) {
        int result;
        for (String perms : permissions) {
            result = ContextCompat.checkSelfPermission(this, perms);
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // grantResults is empty when the request is interrupted. In that case nothing is
                // shown and no new request is made.
                if (grantResults.length > 0) {
                    boolean cameraPermissionAccepted = grantResults[0]
                            == PackageManager.PERMISSION_GRANTED;

                    if (!cameraPermissionAccepted) {
                        showDialogForPermission(getString(R.string.permission_access));
                    }
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showDialogForPermission(String msg) {
        // The dialog cannot be dismissed, so the user must choose: OK requests the camera
        // permission again, which can lead back here, and Cancel finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder( this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    public boolean handleMessage(Message message) {
        // Returning false tells the Handler that the message was not fully handled, so the
        // Handler's own handleMessage also runs. Code 0 leaves next disabled and code 1 enables it
        // on the current page.
        switch(message.what) {
            case 0 :
                bt_prev.setEnabled(true);
                bt_next.setEnabled(false);
                break;

            case 1 :
                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);
                break;

            case 2 :
                // Opens the completion screen in a new task and clears the old one, as adjustStart
                // does, so back does not return to the wizard.
                final Intent intent_complete = new Intent(mContext, CompleteActivity.class);
                intent_complete.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent_complete.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_complete);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            default:
                break;
        }
        return false;
    }

    //상단 타이틀 보이기/숨기기 이벤트 처리
    private  final Handler setBottomOnlyButton = new Handler(){
        // Registered with DataManager as the main-bottom handler. Code 0 hides the title bar and
        // any other code shows it. It reads mainTitle, which is bound again whenever initView
        // runs.
        public void handleMessage(Message msg){
            Logger.d(TAG, "setBottomOnlyButton");
            if(msg.what == 0){
                mainTitle.setVisibility(View.GONE);
            }else {
                mainTitle.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * 전체 화면 설정
     */
    private void setFullScreenBT() {
        Logger.d(TAG, "setFullScreenBT");

        // Both layouts must contain these ids; if one is missing, mainTitle is null and the title
        // toggles fail.
        mainTitle = (ConstraintLayout)findViewById(R.id.layout_mainTitle);
        mainBottom = (ConstraintLayout)findViewById(R.id.layout_mainbottom);

        dManager.setLayoutMainBottomHandler(setBottomOnlyButton);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The new orientation is stored in DataManager before the layout is rebuilt.
        dManager.setConfigOrientation(getOrientation());

        if(getOrientation() == Constants.ORIENTATION_PORTRAIT) {
            // Inflating again replaces every view, and the flipper starts at its first child.
            // initView then rebinds the fields and handlers, and the step saved in DataManager
            // puts the flipper back on the right page.
            setContentView(R.layout.activity_port_calibration);

        } else {
            setContentView(R.layout.activity_land_calibration);

        }

        initView();
        vFlipper.setDisplayedChild(dManager.getCurrentStep());
        setPageChange(dManager.getCurrentStep());
    }
}
