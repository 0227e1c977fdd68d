/*
 * Shows the finished-calibration screen with the before and after captures and four buttons: done,
 * retry, manual and reset. Done clears every gain-change flag and opens AllDoneActivity. Retry
 * sets pattern 10 on the Sbox when not in UI mode, then restarts calibration. Manual and reset
 * (outside UI mode) start one thread per master cabinet group to read or reset gains. Each thread
 * posts its result to completCheckProtocol on the main looper, which ticks that group in
 * completArr and moves on only once every slot is ticked, or shows an error popup on failure.
 */
package vd.samsung.colorexportled;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.Module;
import vd.samsung.colorexportled.control.Result;
import vd.samsung.colorexportled.control.Sbox;

/**
 * 연산 완료 , 수동 보정 버튼 동작
 */
public class CompleteActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "CompleteActivity";
    private Button btn_done, btn_manual, btn_retry, btn_reset; // 다음 내용 나오게 하는 버튼
    private Context context;
    private ImageView beforeCompleteImage;
    private ImageView afterCompleteImage;

    /**
     * One completion flag per group index, filled in by checkAllCompletProtocol. It holds 4 slots
     * by default and is replaced with 8 in initView when the Sbox model version is 1.
     */
    private boolean[] completArr = new boolean[4];

    /**
     * Only the handler dismisses this dialog, after all groups finish or on the first error.
     */
    private ProgressDialog asyncDialog; // 비동기테스크 프로그래스바

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for retryCalibrationIntent, which needs a Context.
        this.context = this;

        initView();

        /* 프로그레스바 설정 */
        asyncDialog = new ProgressDialog(this, R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the dialog cannot be cancelled by touch or back, the user waits until the
        // background threads report.
        asyncDialog.setCanceledOnTouchOutside(false); // 다이얼로그 이외의 화면을 터치할때 cancel 여부 true : cancel 가능, false : cancel 불가능
        asyncDialog.setCancelable(false);
    }

    private void initView() {
        // Also called from onConfigurationChanged, so every view lookup, listener and image below
        // is rebound to the newly inflated layout.
        if (getOrientation() == Constants.ORIENTATION_PORTRAIT)
            setContentView(R.layout.activity_port_complete);
        else
            setContentView(R.layout.activity_land_complete);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_guideMsg = (TextView) findViewById(R.id.tv_guide_msg);

        // Type 0 selects the module title; any other value selects the cabinet title.
        if (dManager.getCalibrationType() == 0) {
            tv_title.setText(R.string.titie_complete_module);
        } else {
            tv_title.setText(R.string.titie_complete_cabinet);
        }
        tv_guideMsg.setText(R.string.complete_guide_msg);

        setButtonListener();
        beforeImageOnload();
        // This reallocates completArr, so it runs on every orientation change as well as at
        // creation.
        if (dManager.getSBOX().getModelVersionInt() == 1) {
            completArr = new boolean[8];
        }
    }

    private void setButtonListener() {
        btn_done = (Button) findViewById(R.id.btn_done);
        btn_manual = (Button) findViewById(R.id.btn_manual);
        btn_retry = (Button) findViewById(R.id.btn_retry); // 재시도 버튼
        btn_reset = (Button) findViewById(R.id.btn_reset);// reset 버튼

        btn_done.setOnClickListener(this);
        btn_manual.setOnClickListener(this);
        btn_retry.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
    }

    private void beforeImageOnload() {
        beforeCompleteImage = (ImageView) findViewById(R.id.beforeCompleteImage);
        afterCompleteImage = (ImageView) findViewById(R.id.afterCompleteImage);

        // Created on the main thread in onCreate, so the runnable runs on the UI thread after the
        // layout is set.
        Handler handler =new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap beforeImage = dManager.getBeforeCapture();
                Bitmap afterImage = dManager.getAfterCapture();

                // A null capture leaves the layout's default image in place.
                if(beforeImage != null) beforeCompleteImage.setImageBitmap(beforeImage);
                if(afterImage != null) afterCompleteImage.setImageBitmap(afterImage);
            }
        });
    }

    public void doneButtonAction() {
        // Flags are cleared before leaving so that later screens see no pending gain changes.
        resetChangGainFlag();

        Intent intent = new Intent(CompleteActivity.this, AllDoneActivity.class);
        // CLEAR_TASK together with NEW_TASK replaces the whole task, so back cannot return here;
        // the other navigations in this file use the same pair.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void retryButtonAction() {
        if (!dManager.isUIMode()) {
            // A result type of 1 means success everywhere in this file; any other value shows the
            // error and keeps the user on this screen.
            Result result = dManager.getSBOX().setPattern(10);
            if (result.getType() != 1) {
                showErrorPopup(result);
                return;
            }
        }

        retryCalibrationIntent(context);
    }

    /**
     * Walks groups, then cabinets, then modules. A cabinet's modules are only visited when that
     * cabinet itself is flagged, and the cabinet flag is cleared after its modules.
     */
    private void resetChangGainFlag() {
        Sbox sbox = dManager.getSBOX();
        for (int i = 0; i < sbox.getMasterCabinetArray().size(); i++) {
            ArrayList<Cabinet> cabinetArr = sbox.getMasterCabinetArray().get(i);
            for (int j = 0; j < cabinetArr.size(); j++) {
                Cabinet cabinet = cabinetArr.get(j);
                if (cabinet.isChangeGain()) {
                    ArrayList<Module> moduleArr = cabinet.getModuleArr();
                    for (int k = 0; k < moduleArr.size(); k++) {
                        Module module = moduleArr.get(k);
                        if (module.isChangeGain()) {
                            module.setChangeGain(false);
                        }
                    }
                    cabinet.setChangeGain(false);
                }
            }
        }
    }

    /**
     * Marks groupId done, then counts the set slots. Example with 4 slots: after groups 0, 1 and 2
     * the count is 3, so it returns false; group 3 makes it 4 and it returns true. groupId must be
     * below completArr.length.
     */
    private boolean checkAllCompletProtocol(int groupId) {
        completArr[groupId] = true;

        int completCnt = 0;
        for (int i = 0; i < completArr.length; i++) {
            if (completArr[i]) {
                completCnt++;
            }
        }

        if (completCnt == completArr.length) {
            return true;
        }
        return false;
    }

    private void resetCompletArr() {
        for (int i = 0; i < completArr.length; i++) {
            completArr[i] = false;
        }
    }

    public void manualButtonAction() {
        // In UI mode no device communication happens; it goes straight to manual calibration.
        if (dManager.isUIMode()) {
            Intent intent = new Intent(CompleteActivity.this, ManualCalibrationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            return;
        }

        asyncDialog.setMessage("Getting module gain values for all cabinets");
        asyncDialog.show();

        final Sbox sb = dManager.getSBOX();
        // Clears any completion from an earlier batch before new threads can report.
        resetCompletArr();
        for (int i = 0; i < sb.getMasterCabinetArray().size(); i++) {
            final ArrayList<Cabinet> cabinetArr = sb.getMasterCabinetArray().get(i);
            final int groupId = i;

            // Each group gets its own thread, so groups are queried in parallel and may report in
            // any order.
            Thread  protocolThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // This blocking device call runs off the UI thread.
                    Result result = sb.getModuleGain(cabinetArr, true);
                    Message msg = new Message();
                    if (result.getType() != 1) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Result", result);
                        msg.setData(bundle);
                        msg.what = 1;
                    } else {
                        msg.what = 0;
                    }
                    // Runs whether or not the read succeeded.
                    dManager.setGainDataToOriSbox(groupId);
                    // arg1 0 marks a "get" batch, so the handler opens manual calibration when all
                    // groups finish. obj carries the group index for completArr.
                    msg.arg1 = 0;
                    msg.obj = groupId;
                    // The handler runs on the main looper, so dialog and navigation work happens
                    // on the UI thread.
                    completCheckProtocol.sendMessage(msg);
                }
            };
            protocolThread.start();
        }
    }
    public void resetButtonAction() {
        if (dManager.isUIMode()) {
            Intent intent = new Intent(CompleteActivity.this, AllDoneActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            return;
        }
        asyncDialog.setMessage("Reset");
        asyncDialog.show();
        // Runs on the UI thread before any per-group reset thread starts.
        dManager.resetGainData();
        final Sbox sb = dManager.getSBOX();
        resetCompletArr();
        for (int i = 0; i < sb.getMasterCabinetArray().size(); i++) {
            final ArrayList<Cabinet> cabinetArr = sb.getMasterCabinetArray().get(i);
            final int groupId = i;

            Thread protocolThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    Result result = dManager.changeAllResetGain(cabinetArr);
                    Message msg = new Message();
                    if (result.getType() != 1) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Result", result);
                        msg.setData(bundle);
                        msg.what = 1;
                    } else {
                        msg.what = 0;
                    }
                    // arg1 1 marks a "reset" batch, so the handler opens AllDoneActivity once
                    // every group succeeds.
                    msg.arg1 = 1;
                    msg.obj = groupId;
                    completCheckProtocol.sendMessage(msg);
                }
            };
            protocolThread.start();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; all four buttons share this listener.
        switch (v.getId()) {
            case R.id.btn_retry: // 재시도
                retryButtonAction();
                break;
            case R.id.btn_reset:
                resetButtonAction();
                break;
            case R.id.btn_manual:// 수동 보정으로
                manualButtonAction();
                break;
            case R.id.btn_done:
                doneButtonAction();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity handles configuration changes itself, so it re-inflates the layout for the
        // new orientation instead of being recreated.
        super.onConfigurationChanged(newConfig);

        initView();
    }

    /**
     * A what of 0 is a successful group and 1 carries a failed Result in the bundle. A failure
     * dismisses the dialog and shows the popup at once, without touching completArr.
     */
    private final Handler completCheckProtocol = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The cast works because every sender puts a boxed int group index in obj.
                if (checkAllCompletProtocol((Integer) msg.obj)) {
                    if (asyncDialog != null && asyncDialog.isShowing()) {
                        asyncDialog.dismiss();
                    }
                    if (msg.arg1 == 0) {//get
                        Intent intent = new Intent(CompleteActivity.this, ManualCalibrationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }else if(msg.arg1 == 1){//reset
                        Intent intent = new Intent(CompleteActivity.this, AllDoneActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            } else {
                if (asyncDialog != null && asyncDialog.isShowing()) {
                    asyncDialog.dismiss();
                }
                // The Result is stored under the same "Result" key the threads use.
                Result result = (Result) msg.getData().getSerializable("Result");
                showErrorPopup(result);
            }
        }
    };
}
