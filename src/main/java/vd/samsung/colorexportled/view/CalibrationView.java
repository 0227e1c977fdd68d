/*
 * Runs the calibration screen. It inflates a portrait or landscape layout and registers itself and
 * a coarse-dialog handler with the shared DataManager. On viewResume it starts the
 * CalibrationProcess singleton with a handler for its updates. Each update bundle is applied by
 * updateImage to the preview, the progress bar and, on an error Result, an error dialog, while the
 * process's current state picks the guide text and is relayed as a code to the activity handler
 * held by DataManager. A full-screen toggle sets the window flag, zeroes the container margins and
 * tells the bottom-bar handler, which is taken from DataManager only in viewResume; viewResume and
 * viewPause both reset to the normal layout.
 */
package vd.samsung.colorexportled.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vd.samsung.colorexportled.R;
import vd.samsung.colorexportled.control.CalibrationProcess;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Result;
import vd.samsung.colorexportled.control.ViewFliperInterface;
import vd.samsung.colorexportled.dialog.ErrorMsgDialog;
import vd.samsung.colorexportled.dialog.SelectCoarseDialog;
import vd.samsung.colorexportled.util.Logger;

/**
 * CalibrationView Class
 * Calibration 시 필요한 기능들은 해당 view에서 처리된다.
 * - Guide Message
 * - Camera Preview Image
 * - Support Error Dialog
 */

public class CalibrationView extends ConstraintLayout implements ViewFliperInterface {
    /**
     * Passed as the className to every Logger call in this view.
     */
    private String ClassName = "CalibrationView";

    /**
     * The full-screen toggle sets this outer container's margins to zero, and viewResume and
     * viewPause restore them. It is looked up under the same id in both orientation layouts.
     */
    private LinearLayout ll_port_calibration;   //화면에 포함될 레이아웃

    //관련 인터페이스 및 핸들러
    private Context thisContext;
    /**
     * Shared singleton through which this view registers its handlers and reaches the activity,
     * bottom-bar and coarse-follow-up handlers.
     */
    private DataManager dManager;
    /**
     * Created on the first viewResume and kept after that, so the update handler is registered
     * with it only once.
     */
    private CalibrationProcess mCProcess;
    /**
     * Bottom-bar handler copied from DataManager in viewResume. Messages are passed by calling
     * handleMessage directly, so they run at once on the calling thread and do not go through the
     * message queue.
     */
    private Handler setBottomOnlyButton;

    //UI 요소
    private TextView fullscreenBtn;
    /**
     * Zoom control group. In landscape its bottom margin is recomputed after each resume's first
     * layout pass.
     */
    private LinearLayout zoomLayoutChild;
    private ImageView btnMinus, btnPlus;    //Zoom Minus, Plus
    private TextView tvCalibMain;           //Guide Message
    /**
     * Label that setProgress_text fills with the state text; progressContainer below controls
     * whether it is visible.
     */
    private TextView progress_text;
    private RelativeLayout progressContainer;

    //Progress Dialog
    private ProgressDialog asyncDialog;
    /**
     * Indeterminate spinner, shown from viewResume until the process reports STATE_READY.
     */
    private ProgressBar mLoading;
    /**
     * Determinate bar that is shown together with progressCnt_text only while the reported
     * progress is nonzero.
     */
    private ProgressBar mStatusProgressBar;
    private TextView progressCnt_text;

    //Preview Image
    private ImageView mCameraImageView;

    //Select Coarse
    private SelectCoarseDialog coarseDialog;

    //zoom titele view
    private TextView zoomTitle, zoomValue;      //Zoom 값 Text

    //Full Screen
    private boolean isFullScreen = false;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the view, so updates
     * posted here run on that thread, where view changes are allowed.
     */
    @SuppressLint("HandlerLeak")
    private final Handler onMessageHandler = new Handler() {    //CalibrationProcess에서 callBack을 받기위한 Handler
        @Override
        public void handleMessage(Message msg) {
            Logger.d(ClassName, "onMessageHandler");
            // The data bundle may carry "image", "progress" and "Result" entries. Any of them may
            // be absent.
            updateImage(msg.getData());
        }
    };

    /**
     * Registered with DataManager in initView. Any message sent here opens the coarse-selection
     * dialog; the message fields are not read.
     */
    private final Handler coarseDialogShowing = new Handler() {     //Select Coarse Dialog Show
        @Override
        public void handleMessage(Message msg) {
            selectCoarseDialogShow();
        }
    };

    /**
     * Given to each SelectCoarseDialog created here. A message sends an empty message on to
     * DataManager's coarse-check-after handler and locks both zoom buttons until the next
     * viewResume re-enables them.
     */
    private final Handler coarseDialogDismiss = new Handler() {     //Select Coarse Dialog Dismiss
        @Override
        public void handleMessage(Message msg) {
            Log.d(ClassName,"coarseDialogDisMiss");
            // When no follow-up handler is registered, the message is ignored and the zoom buttons
            // stay clickable.
            if (dManager.getCoarseCheckAfterHandler() != null) {
                dManager.getCoarseCheckAfterHandler().sendMessage(new Message());
                btnMinus.setClickable(false);
                btnPlus.setClickable(false);
            }
        }
    };

    /**
     * Every constructor stores the context before calling initView, because initView reads its
     * resources and passes it to the dialog.
     */
    public CalibrationView(Context context) {
        super(context);
        thisContext = context;
        initView();
    }

    public CalibrationView(Context context, AttributeSet attrs) {
        super(context,attrs);
        thisContext = context;
        initView();
    }

    public CalibrationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thisContext = context;
        initView();
    }

    /**
     * The layout is chosen by the current orientation, and only portrait and landscape add one.
     * Every findViewById below depends on one of those layouts having been added.
     */
    private void initView(){
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int currentOri = thisContext.getResources().getConfiguration().orientation;
        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            View v = li.inflate(R.layout.view_port_calibration, this, false);    //화면에 포함될 레이아웃
            addView(v);
        } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
            View v = li.inflate(R.layout.view_land_calibration, this, false);
            addView(v);
        }

        //관련 변수 초기화
        dManager = DataManager.getInstance();
        // Registration is repeated each time a CalibrationView is constructed.
        dManager.setCalibrationViewInterface(this);
        dManager.setCoarseDialogShowHandler(coarseDialogShowing);

        mCameraImageView = (ImageView) findViewById(R.id.cameraImageView);

        tvCalibMain = (TextView) findViewById(R.id.tv_guide_msg_port);      //Guide Message
        ll_port_calibration = (LinearLayout) findViewById(R.id.ll_port_calibration);    //화면에 포함될 전체 레이아웃

        //full screen button
        fullscreenBtn = (TextView) findViewById(R.id.calibration_tv_fullscreen);

        //progress view titled
        progress_text = (TextView) findViewById(R.id.progress_textview);

        progressCnt_text = (TextView) findViewById(R.id.progressBar_cnt);
        mLoading = (ProgressBar) findViewById(R.id.pb_calibration);
        // MULTIPLY blends the brand blue into the spinner's own drawable colours.
        mLoading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(thisContext, R.color.colorBaseBlueText), PorterDuff.Mode.MULTIPLY);
        mStatusProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // SRC_IN replaces the bar's colour with the same blue and keeps its shape.
        mStatusProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(thisContext,
                R.color.colorBaseBlueText), PorterDuff.Mode.SRC_IN);

        // Spinner dialog that neither the back key nor a touch outside it can dismiss.
        asyncDialog = new ProgressDialog(thisContext, R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);

        progressContainer = (RelativeLayout) findViewById(R.id.tv_progressing);

        //zoom button
        btnMinus = (ImageView) findViewById(R.id.calibration_btn_minus);
        btnPlus = (ImageView) findViewById(R.id.calibration_btn_plus);

        zoomTitle = (TextView) findViewById(R.id.calibration_tv_zoom_title);
        zoomValue = (TextView) findViewById(R.id.calibration_tv_zoom_value);
        zoomLayoutChild = (LinearLayout) findViewById(R.id.calibration_ll_zoom_child);

        //full screen button click callback
        fullscreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFullScreen) {
                    Logger.d(ClassName, "::::::::::: Full Screen true::::::::::::");
                    isFullScreen = true;
                    // Sets the window fullscreen flag, which requires the context to be an
                    // Activity.
                    changeStatus(true);
                    fullscreenBtn.setSelected(true);
                    btnMinus.setSelected(true);
                    btnPlus.setSelected(true);
                    zoomTitle.setSelected(true);
                    zoomValue.setSelected(true);

                    // White tint in full screen and black in normal mode. viewResume and viewPause
                    // reapply the same rule.
                    fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));
                    // The guide message is hidden only in portrait. In landscape its visibility is
                    // left as it is.
                    if(tvCalibMain != null && thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  {
                        tvCalibMain.setVisibility(GONE);
                    }

                    // Both orientation branches set all four margins to zero, so the preview fills
                    // the view.
                    if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)   {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)ll_port_calibration.getLayoutParams();
                        params.leftMargin = dpToPx(0);
                        params.topMargin = dpToPx(0);
                        params.rightMargin = dpToPx(0);
                        params.bottomMargin = dpToPx(0);
                        ll_port_calibration.setLayoutParams(params);

                    } else {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)ll_port_calibration.getLayoutParams();
                        params.leftMargin = dpToPx(0);
                        params.topMargin = dpToPx(0);
                        params.rightMargin = dpToPx(0);
                        params.bottomMargin = dpToPx(0);
                        ll_port_calibration.setLayoutParams(params);
                    }

                    ll_port_calibration.setEnabled(false);

                    // Code 0 means full screen was entered and code 1 means it was left. Because
                    // handleMessage is called directly, the bottom bar changes before this click
                    // returns.
                    Message message = new Message();
                    message.what = 0;
                    setBottomOnlyButton.handleMessage(message);

                } else  {
                    Logger.d(ClassName, "::::::::::: Full Screen false::::::::::::");
                    isFullScreen = false;
                    changeStatus(false);
                    fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));
                    fullscreenBtn.setSelected(false);
                    btnMinus.setSelected(false);
                    btnPlus.setSelected(false);
                    zoomTitle.setSelected(false);
                    zoomValue.setSelected(false);

                    if(tvCalibMain != null && thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  {
                        tvCalibMain.setVisibility(VISIBLE);
                    }

                    if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)   {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)ll_port_calibration.getLayoutParams();
                        params.leftMargin = dpToPx(16);
                        params.topMargin = dpToPx(12);
                        params.rightMargin = dpToPx(16);
                        // At a density of 3, the portrait margins 16, 12, 16 and 61 dp become 48,
                        // 36, 48 and 183 px.
                        params.bottomMargin = dpToPx(61);   //48 + 13
                        ll_port_calibration.setLayoutParams(params);

                    } else {
                        // These landscape values also appear in viewResume and viewPause, so all
                        // three copies must change together.
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)ll_port_calibration.getLayoutParams();
                        params.leftMargin = dpToPx(37);
                        params.topMargin = dpToPx(10);
                        params.rightMargin = dpToPx(26);
                        params.bottomMargin = dpToPx(10);
                        ll_port_calibration.setLayoutParams(params);
                    }

                    ll_port_calibration.setEnabled(true);

                    Message message = new Message();
                    message.what = 1;
                    setBottomOnlyButton.handleMessage(message);
                }
            }
        });

    }

    /**
     * 사용자 onResume 시 실행되어야하는 callback을 정의
     */
    @Override
    public void viewResume() {
        // The spinner stays up and the state label stays hidden until the first STATE_READY
        // callback.
        mLoading.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.INVISIBLE);

        // The handler is copied only once. Later resumes keep the first one, even if DataManager
        // later holds another.
        if (dManager.getLayoutMainBottomHandler() != null && setBottomOnlyButton == null) {
            setBottomOnlyButton = dManager.getLayoutMainBottomHandler();
        }

        if (tvCalibMain != null && thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  {
            tvCalibMain.setVisibility(VISIBLE);
        }

        // Each resume returns the view to normal mode: the buttons are deselected, the window flag
        // is cleared and the margins are restored.
        if (fullscreenBtn != null) {
            fullscreenBtn.setVisibility(VISIBLE);   //full screen button
            fullscreenBtn.setSelected(false);
            btnMinus.setSelected(false);
            btnPlus.setSelected(false);
            zoomTitle.setSelected(false);
            zoomValue.setSelected(false);

            isFullScreen = false;
            changeStatus(false);

            if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)   {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)ll_port_calibration.getLayoutParams();
                params.leftMargin = dpToPx(16);
                params.topMargin = dpToPx(12);
                params.rightMargin = dpToPx(16);
                params.bottomMargin = dpToPx(61);   //48 + 13
                ll_port_calibration.setLayoutParams(params);

            } else {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)ll_port_calibration.getLayoutParams();
                params.leftMargin = dpToPx(37);
                params.topMargin = dpToPx(10);
                params.rightMargin = dpToPx(26);
                params.bottomMargin = dpToPx(10);
                ll_port_calibration.setLayoutParams(params);
            }

            ll_port_calibration.setEnabled(true);
        }
        // The block above clears isFullScreen, so the black tint is picked whenever that block
        // ran.
        if (isFullScreen) {
            fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));
        } else {
            fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));
        }

        // A new one-shot listener is added on each resume, so the landscape zoom placement is
        // redone after the first layout pass.
        ll_port_calibration.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
            @Override
            public void onGlobalLayout() {
                if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)   {
                    // Half of the height left over beside the zoom group, using integer division.
                    // A 601 px container and a 200 px group give a 200 px bottom margin.
                    int location = (ll_port_calibration.getHeight() - zoomLayoutChild.getHeight()) / 2;
                    Logger.d(ClassName,"ll_port_calibration.getHeight()" + ll_port_calibration.getHeight());
                    Logger.d(ClassName,"zoomLayoutChild.getHeight()" + zoomLayoutChild.getHeight());
                    ConstraintLayout.LayoutParams childParams = (ConstraintLayout.LayoutParams)zoomLayoutChild.getLayoutParams();
                    childParams.setMarginStart(0);
                    childParams.topMargin = dpToPx(0);
                    childParams.setMarginEnd(dpToPx(17));
                    childParams.bottomMargin = location;
                    zoomLayoutChild.setLayoutParams(childParams);
                }

                // The listener removes itself inside the callback, so later layout passes do not
                // keep resetting the margins.
                ll_port_calibration.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        //CalibrationProcess init
        if (mCProcess==null){
            mCProcess = CalibrationProcess.getInstance(thisContext);
            mCProcess.setCalibrationViewHandler(onMessageHandler);
        }
        // Called on every resume and paired with onPause in viewPause.
        mCProcess.onStart();

        // The zoom level is turned into text by string concatenation.
        zoomValue.setText(mCProcess.returnImageZoom() + "");

        //bottom button minus callback
        btnMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCProcess != null) {
                    mCProcess.imageZoomChange(false);
                    zoomValue.setText(mCProcess.returnImageZoom() + "");
                }

            }
        });

        //bottom button plus callback
        btnPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCProcess != null) {
                    mCProcess.imageZoomChange(true);
                    zoomValue.setText(mCProcess.returnImageZoom() + "");
                }
            }
        });

        // Undoes the lock applied by coarseDialogDismiss.
        btnMinus.setClickable(true);
        btnPlus.setClickable(true);
    }

    /**
     * 사용자 onPause 시 실행되어야하는 callback을 정의
     */
    @Override
    public void viewPause(){
        // The process is paused first. The UI is then reset to normal mode, which also clears the
        // window's fullscreen flag.
        if (mCProcess != null) {
            mCProcess.onPause();
        }

        if(tvCalibMain != null && thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  {
            tvCalibMain.setVisibility(VISIBLE);
        }

        if (fullscreenBtn != null) {
            fullscreenBtn.setVisibility(VISIBLE);   //full screen button
            fullscreenBtn.setSelected(false);
            btnMinus.setSelected(false);
            btnPlus.setSelected(false);
            zoomTitle.setSelected(false);
            zoomValue.setSelected(false);

            isFullScreen = false;
            changeStatus(false);

            if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)   {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)ll_port_calibration.getLayoutParams();
                params.leftMargin = dpToPx(16);
                params.topMargin = dpToPx(12);
                params.rightMargin = dpToPx(16);
                params.bottomMargin = dpToPx(61);   //48 + 13
                ll_port_calibration.setLayoutParams(params);

            } else {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)ll_port_calibration.getLayoutParams();
                params.leftMargin = dpToPx(37);
                params.topMargin = dpToPx(10);
                params.rightMargin = dpToPx(26);
                params.bottomMargin = dpToPx(10);
                ll_port_calibration.setLayoutParams(params);
            }

            ll_port_calibration.setEnabled(true);
        }
        if (isFullScreen) {
            fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));
        } else {
            fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));
        }
    }

    /**
     * Converts dp unit to equivalent device specific value in pixel
     *
     * @param dp      A value in dp(Device independent pixels) unit to convert into pixels
     * @return        Integer value to subtract or add to view
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by the logical density (densityDpi / DENSITY_DEFAULT) and rounds. At a density of
        // 2, 16 dp gives 32 px; 0 always gives 0.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * true sets FLAG_FULLSCREEN and false clears it. The context is cast to Activity, so an
     * Activity must host this view or the cast throws ClassCastException.
     */
    private void changeStatus(boolean hasFocus) {
        if(hasFocus){
            ((Activity)getContext()).getWindow().setFlags (
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Calibration이 시작되고 callback으로 받은 Image, Progress, state, error를 현재 화면에 적용한다.
     * @param bundle
     */
    private void updateImage(Bundle bundle) {
        // A missing bitmap leaves the previous frame on screen.
        Bitmap bitmap = (Bitmap) bundle.getParcelable("image");
        // The state is read from the process when the message is handled, not from the bundle. The
        // guide text is updated even when no image arrives.
        checkState(mCProcess.getCurrentState());

        if (bitmap != null) {
            mCameraImageView.setImageBitmap(bitmap);
        }

        // getInt gives 0 when the key is absent, so a missing progress hides the bar just like a
        // real 0.
        int progress = bundle.getInt("progress");
        Logger.d(ClassName, " progress :::::::::::::: " + progress);
        if (progress == 0) {
            progressCnt_text.setVisibility(View.GONE);
            mStatusProgressBar.setVisibility(View.GONE);
            progressCnt_text.setText(" ");
        } else {
            progressCnt_text.setVisibility(View.VISIBLE);
            mStatusProgressBar.setVisibility(View.VISIBLE);
            // A progress of 45 shows "45%", and the bar animates to 45.
            progressCnt_text.setText(progress + "%");
            mStatusProgressBar.setProgress(progress, true);
        }

        // With no Result in the bundle, no error handling takes place.
        Result result = (Result) bundle.getSerializable("Result");
        Logger.d(ClassName, " result " + result);
        if (result != null) {
            errorCheck(result);
        }
    }

    /**
     * 현재 Calibration 상태 check & update
     * @param state
     */
    public void checkState(CalibrationProcess.State state) {
        // Each case sets the label and, for the ready and completion states, notifies the
        // activity. state must be non-null, because a switch on a null enum throws.
        Logger.d(ClassName, "STATE   =   " + state);
        switch (state) {
            // Ready hides the spinner, shows the ready text and sends code 1 to the activity.
            case STATE_READY:   //Calibration 준비상태 표시
                mLoading.setVisibility(View.GONE);
                setProgress_text(R.string.calibration_progress_ready, VISIBLE);
                calibrationHandler(1);
                break;
            case STATE_START:   //Calibration 시작
                setProgress_text(R.string.calibration_progress_start, VISIBLE);
                break;
            case STATE_ADJUST:
                setProgress_text(R.string.calibration_progress_adjust, VISIBLE);
                break;
            // STATE_COMPLETED shares the calibration text with STATE_CALIBRATION.
            case STATE_COMPLETED:
            case STATE_CALIBRATION:
                setProgress_text(R.string.calibration_progress_calibration, VISIBLE);
                break;
            case STATE_BLACK_DISPLAY:
                setProgress_text(R.string.calibration_progress_black, VISIBLE);
                break;
            // STATE_COMPLET leaves the label unchanged and only sends code 2 to the activity.
            case STATE_COMPLET:
                calibrationHandler(2);
                break;
            // Other states leave the UI unchanged.
            default:
                break;
        }
    }

    /**
     * CalibrationActivity Handler로 상태 전달
     * @param statue
     */
    private void calibrationHandler(int statue){
        // The codes used in this view are 0 on error, 1 when ready and 2 on completion. They reach
        // DataManager's activity handler by a direct, synchronous handleMessage call.
        Message msg = new Message();
        msg.what = statue;
        dManager.mCalibrationActivityHandler.handleMessage(msg);
    }

    /**
     * Select Coarse Dialog Show & Handler 등록
     */
    private void selectCoarseDialogShow() {
        // A new dialog is built only when none exists or the last one is no longer showing.
        // Repeated show requests while a dialog is open do not stack dialogs.
        if (coarseDialog == null || (coarseDialog != null && !coarseDialog.isShowing())) {
            coarseDialog = new SelectCoarseDialog(thisContext, coarseDialogDismiss);
            coarseDialog.show();
        }
    }

    /**
     * bottom Progress text 설정
     * @param textResId - progress text
     * @param visible - progress 진행상태 show flag
     */
    public void setProgress_text(int textResId, int visible) {
        // textResId is a resource id. visible takes View.VISIBLE, INVISIBLE or GONE and applies to
        // the whole progress container.
        progress_text.setText(textResId);
        progressContainer.setVisibility(visible);
    }


    /**
     * Calibration에서 받은 result error check update UI함.
     * if, error 이면 Dialog show되고 calibration finish
     * @param result
     */
    public void errorCheck(Result result) {
        // A type of 1 is treated as success. Any other value opens the error dialog and sends code
        // 0 to the activity.
        Logger.d(ClassName, "ERROR   =   " + result.getType());

         if (result.getType() != 1)  {
             final ErrorMsgDialog calibrationErrorMsgDialog = new ErrorMsgDialog(thisContext);

             // The dialog is shown before its button and text are set. The OK button only
             // dismisses it; what happens to the calibration after code 0 is left to the
             // activity's handler.
             calibrationErrorMsgDialog.show();
             calibrationHandler(0);
             calibrationErrorMsgDialog.setOkBt(new OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     calibrationErrorMsgDialog.dismiss();
                 }
             });
             // The dialog text comes from the Result's own errorToString.
             calibrationErrorMsgDialog.setMessage(result.errorToString());
         }
    }
}
