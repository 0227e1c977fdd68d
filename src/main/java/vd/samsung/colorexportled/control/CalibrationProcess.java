/*
 * Runs a camera-driven display calibration loop on a worker HandlerThread and reports each
 * processed frame to a UI handler. onStart opens the camera and posts a process message.
 * handleMessage then processes the last grabbed frame and requests the next grab, and the grab
 * callback stores the frame and posts again. Each frame is rotated, centre-cropped and pushed
 * through a state machine (ADJUST, BLACK_DISPLAY, CALIBRATION for two passes, COMPLETED, then
 * COMPLET), and gains computed in CALIBRATION go out on per-group threads whose results arrive on
 * the main looper. mSync serialises start, teardown and frame processing, but the state field is
 * also written without it by onAdjustStart, onStop and the send callback.
 */
package vd.samsung.colorexportled.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import vd.samsung.colorexportled.Constants;
import vd.samsung.colorexportled.util.Logger;

public class CalibrationProcess implements Handler.Callback{
    /**
     * CameraMessageProc has branches for READY, ADJUST, BLACK_DISPLAY, CALIBRATION and COMPLETED;
     * in COMPLET (entered from COMPLETED) frames go to the UI as plain crops. In PAUSE,
     * handleMessage drops messages and CameraGrab returns false.
     */
    public enum State {STATE_CLOSE, STATE_START,STATE_READY, STATE_ADJUST, STATE_BLACK_DISPLAY, STATE_CALIBRATION, STATE_COMPLET, STATE_PAUSE, STATE_COMPLETED};

    private String TAG = "CalibrationProcess";

    private Context mContext;
    /**
     * Created lazily by getInstance(Context) and cleared by onDestroy; later getInstance calls
     * ignore their context.
     */
    private static CalibrationProcess instance = null;
    /**
     * A new worker thread is built on every full start in onStart and quit by onStop's teardown or
     * by a failed open.
     */
    private HandlerThread mHandlerThread;
    /**
     * Receives Handler_Camera_Capture messages; CameraMessageProc and the failure path of
     * sendCompletCallback use it without a null check, so it must be set before the first frame is
     * processed.
     */
    private Handler mHandlerUI;
    private Handler mInterHandler;
    private MCCamera mcCamera;
    private State mCurrentState;
    private DataManager dManager;
    /**
     * Lock shared by onStart, onPause, the onStop teardown thread and handleMessage, so teardown
     * waits for a frame in progress to finish.
     */
    private Object mSync;
    /**
     * Latest frame from the grab callback; the next process message hands it to CameraMessageProc,
     * which releases it.
     */
    private Mat mGrabImages;
    private CoreDataManager mCoreData;
    /**
     * Clone of a frame taken with the backlight set to 0; it is subtracted from every frame in
     * CALIBRATION and COMPLETED, so BLACK_DISPLAY must fill it first.
     */
    private Mat mBlackImage;

    /**
     * Rotation seen on the previous frame; when the current one differs, the vignetting data is
     * rebuilt at the new crop size.
     */
    private int lastRotation = 0;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 360);
        ORIENTATIONS.append(Surface.ROTATION_180, 0);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Percentage sent with each frame: advanceProgress raises it per frame up to a per-state cap,
     * and state transitions set it directly.
     */
    private int progressStatus = 0;
    /**
     * Crop divisor between 1.0 and 2.5, stepped by imageZoomChange; at 2.0 the crop's long side is
     * half the frame's.
     */
    private float imgZoom = 2.0f;

    /**
     * Starts in CLOSE, takes the shared DataManager and CoreDataManager instances, and records the
     * display rotation in DataManager.
     */
    public CalibrationProcess(Context context){
        Logger.d(TAG, ":::CalibrationProcess()::::::::");
        mContext = context;
        mCurrentState = State.STATE_CLOSE;
        mSync = new Object();
        dManager = DataManager.getInstance();
        mGrabImages = null;

        mCoreData = CoreDataManager.getInstance();

        mBlackImage = null;
        setCurrentRotation();
    }

    public static CalibrationProcess getInstance(Context context){
        if (instance == null){
            instance = new CalibrationProcess(context);
        }
        return instance;
    }

    /**
     * Returns null before the first getInstance(Context) and after onDestroy.
     */
    public static CalibrationProcess getInstance(){
        return instance;
    }

    /**
     * onStop's teardown runs on its own thread, so it may still be using this object after the
     * singleton reference is cleared.
     */
    public void onDestroy(){

        onStop();
        instance = null;
    }

    public void setCalibrationViewHandler(Handler onMessageHandler){
        mHandlerUI = onMessageHandler;
    }

    /**
     * No lock is taken; the next processed frame starts brightness adjustment.
     */
    public void onAdjustStart(){
        mCurrentState = State.STATE_ADJUST;
    }

    /**
     * Has three outcomes: no-op when the loop is already READY, resume when paused with a camera
     * still held, otherwise a full start with a new thread and camera.
     */
    public void onStart(){
        Logger.d(TAG, ":::onStart():::::::: " + mCurrentState);

        dManager.setAfterCapture(null);
        dManager.setBeforeCapture(null);

        // Starting display level; ADJUST may change it and pushes it as the backlight, and it is
        // restored after the black frame.
        mCoreData.mDisplayRGBLevel = 178;

        synchronized (mSync){
            if(mCurrentState == State.STATE_READY) return;

            if (mCurrentState == State.STATE_PAUSE){
                // Without a camera (a failed open or a successful close in onStop) control falls
                // through to the full start below.
                if(mcCamera == null){
                    ;
                }
                else{
                    // With a camera present this returns either way, so if the worker handler was
                    // already cleared by onStop no loop is restarted.
                    if (mInterHandler != null){
                        mCurrentState = State.STATE_READY;
                        // Dropping the stale frame makes the first message after resume only
                        // request a grab, because CameraMessageProc returns on null.
                        if(mGrabImages != null) {
                            mGrabImages.release();
                            mGrabImages = null;
                        }
                        Message message = mInterHandler.obtainMessage(Constants.Handler_Camera_Process);
                        mInterHandler.sendMessage(message);
                    }

                    return;
                }
            }

            mCurrentState = State.STATE_START;

            mHandlerThread = new HandlerThread("MainProcess");
            mHandlerThread.start();
            mInterHandler = new Handler(mHandlerThread.getLooper(), this);

            mcCamera = MCCamera.getInstance(mContext);

            Logger.d(TAG, " >>>>>>>>>> mcCamera " + mcCamera);

            // The returned size may differ from the request; the vignetting data is sized to the
            // crop CameraMessageProc will cut from it.
            Size cSize = mcCamera.SetCameraCaptureSize(new Size(1920, 1080));

            // Example with a 1920x1080 capture at zoom 2: rotation 0 gives width 1080/2/4*3 = 405
            // and height 1920/2 = 960, otherwise 960 by 405.
            if (dManager.currentRotation == 0) {
                mCoreData.SetVignettingCalData((int)(cSize.getHeight()/imgZoom/4.0f*3.0f), (int)(cSize.getWidth()/imgZoom), CvType.CV_32FC3, dManager.getModel_n());
            }else{
                mCoreData.SetVignettingCalData((int)(cSize.getWidth()/imgZoom), (int)(cSize.getHeight()/imgZoom/4.0f*3.0f), CvType.CV_32FC3, dManager.getModel_n());
            }


            if(mcCamera.open()) {

                // Focus, shutter speed and ISO are set only after a successful open and before the
                // first grab.
                mcCamera.SetFocusValue(1.0f);
                mcCamera.SetShutterSpeed(60.0f);
                mcCamera.SetISO(50);

                // mGrabImages is null at this point, so this first message only triggers a grab.
                if (mInterHandler != null){
                    mCurrentState = State.STATE_READY;
                    Message message = mInterHandler.obtainMessage(Constants.Handler_Camera_Process);
                    mInterHandler.sendMessage(message);
                }

            }else{
                // On open failure the thread is torn down and the camera left unopened. The next
                // onStart (the view's resume, e.g. once the camera is allowed) finds no camera and
                // builds a new thread and camera.
                mcCamera = null;
                Logger.d(TAG, "Camera Open fail");
                if(mHandlerThread != null) {
                    mHandlerThread.quit();

                    try {
                        mHandlerThread.join(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns false only when there is no camera or the loop is paused; a rescheduled or requested
     * grab both return true.
     */
    public boolean CameraGrab(){


        Logger.d(TAG, "CameraGrab " + mcCamera + ", " + (mcCamera != null ? mcCamera.getCameraState() : null));

        if(mcCamera == null || mCurrentState == State.STATE_PAUSE) {
            return false;
        }

        // While opening, only READY reschedules; in any other state nothing is posted and the loop
        // waits for another process message.
        if(mcCamera.getCameraState() == MCCamera.Camera_State.OPENING){

            // camera still opening: retry the grab a little later
            if(mCurrentState == State.STATE_READY) {
                if (mInterHandler != null) {

                    Message message = mInterHandler.obtainMessage(Constants.Handler_Camera_Process);
                    mInterHandler.sendMessageDelayed(message, 300L);
                }
            }

        }

        else{
            // The result arrives in onGrabImageProcess, which posts the next process message, so
            // one grab is outstanding per cycle.
            mcCamera.GrabBitmap(onGrabImageProcess);
        }


        return true;
    }

    /**
     * Runs on the camera's callback thread and hands the frame to the worker; with no worker
     * handler the frame is not stored or posted and the loop ends.
     */
    MCCamera.GrabImageAvailable onGrabImageProcess = new MCCamera.GrabImageAvailable() {
        @Override
        public void onImageAvailable(final Mat image) {
            // Read once, since onStop's teardown may null the field meanwhile.
            Handler handler = mInterHandler;
            if(handler != null) {

                mGrabImages = image;

                Message message = handler.obtainMessage(Constants.Handler_Camera_Process);
                handler.sendMessage(message);

                return;
            }
        }
    };


    /**
     * Thread and camera are kept, so onStart can resume from here without reopening.
     */
    public void onPause(){

        synchronized (mSync) {
            mCurrentState = State.STATE_PAUSE;
        }
    }

    /**
     * PAUSE is set at once without the lock; the teardown thread then takes mSync, so it waits for
     * any frame being processed.
     */
    public void onStop(){

        mCurrentState = State.STATE_PAUSE;

        // Passes -1, whereas the loop passes 0 for the black frame and mDisplayRGBLevel otherwise.
        dManager.setBackLightChange(-1);

        new Thread(){
            public void run(){
                super.run();

                synchronized (mSync) {
                    // READY here means an onStart came after this stop and resumed the loop, which
                    // is then kept.
                    if (mCurrentState == CalibrationProcess.State.STATE_READY) return;
                    mInterHandler = null;

                    try {
                        if (mHandlerThread != null) {
                            // quitSafely lets queued messages run, and handleMessage discards them
                            // because the state is PAUSE.
                            mHandlerThread.quitSafely();
                            mHandlerThread.join(5000L);
                        }
                    } catch (InterruptedException e) {
                        Logger.d("MainProcess", "Stop(), Thread stop timeout, " + e.getMessage());
                        e.printStackTrace();

                    } finally {


                        try {
                            if (mcCamera != null) {
                                // The camera reference is cleared only when Close succeeds; if it
                                // stays, the next onStart takes the resume path.
                                boolean result = mcCamera.Close();
                                if( result ){
                                    mcCamera = null;
                                }
                            }
                        } catch (Exception e) {
                            Logger.d(TAG, "Stop(), camera close exception, " + e.getMessage());
                            e.printStackTrace();
                        }

                    }
                }
            }
        }.start();
    }


    /**
     * Converts and releases the input, rotates and centre-crops it, applies PictureCalibration,
     * advances progress, runs the current state's step, then posts one bitmap plus progress to the
     * UI handler.
     */
    private void CameraMessageProc(final Mat imgMat){

        Logger.d(TAG, "CameraMessageProc State = " + mCurrentState);

        // Null on the first message after a start or resume, before any grab has completed.
        if(imgMat == null) return;

        Mat floatImage = new Mat();

        // Converts to 32-bit float; MatToBitmap later treats non-8-bit data as 0..1023 and scales
        // it down.
        imgMat.convertTo(floatImage, CvType.CV_32F);
        imgMat.release();

        Mat grabImage = null;

        // Kept before imgRotate, which refreshes the shared rotation that lastRotation is then set
        // to.
        int tempRotation = lastRotation;

        grabImage = imgRotate(floatImage);
        floatImage.release();

        lastRotation = dManager.currentRotation;

        Logger.d(TAG, "CameraMessageProc before : " + grabImage.width() + " ," +grabImage.height() );

        // Rotation 2 yields an empty Mat from imgRotate, so such frames are skipped with no UI
        // message.
        if(grabImage.width() == 0 || grabImage.height() == 0  ) return;

        Point center = new Point((int)(grabImage.width()/2.0), (int)(grabImage.height()/2.0));

        // crop the centre of the frame according to the current zoom
        Size newSize = new Size((int)(grabImage.width()/imgZoom) , (int)(grabImage.height()/imgZoom/4.0f*3.0f) );

        // Rotation 0 produces a transposed, portrait frame, so the 3/4 factor moves to the width:
        // 1080x1920 at zoom 2 crops to 405x960, while 1920x1080 crops to 960x405.
        if (dManager.currentRotation == 0) {
            newSize = new Size((int)(grabImage.width()/imgZoom/4.0f*3.0f) , (int)(grabImage.height()/imgZoom) );
        }

        // The crop keeps the frame's data alive, so only the full frame's header is released.
        Mat fullImage = grabImage;
        // For a 960x405 crop of 1920x1080 the origin is (960-480, 540-202.5), truncated to (480,
        // 337).
        grabImage = grabImage.submat(new Rect( (int)(center.x - newSize.getWidth()/2.0) , (int)(center.y - newSize.getHeight()/2.0) , newSize.getWidth(), newSize.getHeight()  )) ;
        fullImage.release();



        // The first frame also triggers this when the start rotation is not 0, since lastRotation
        // starts at 0.
        if (tempRotation != lastRotation) {
            mCoreData.SetVignettingCalData(grabImage.width(), grabImage.height(), CvType.CV_32FC3, dManager.getModel_n());
        }


        Logger.d(TAG, "CameraMessageProc after : " + grabImage.width() + " ," +grabImage.height() );

        if(grabImage.width() == 0 || grabImage.height() == 0  ) return;

        mCoreData.setModel_n(dManager.getModel_n());
        // Runs on every frame that reaches this point, whatever the state.
        mCoreData.PictureCalibration(grabImage, true);

        Bitmap srcimg = null;
        boolean isCallbackMat = false;

        Mat callbackMat = null;

        // Called before the state step, so the increment and cap follow the state the frame
        // arrived in.
        advanceProgress();

        Logger.d(TAG, "CameraMessageProc State = " + mCurrentState);





        Logger.d(TAG, " progressStatus :::::::::::::: " + mCurrentState + "  >> " + progressStatus);


        // Preview only: progress resets, and with no callbackMat the crop is shown with guide
        // lines.
        if(mCurrentState == State.STATE_READY){


            progressStatus = 0;
            isCallbackMat = true;


        }else if(mCurrentState == State.STATE_ADJUST){


            // Outside UI mode adjustImageBrightness decides when brightness is done; until then
            // the current level is pushed as backlight and the next frame is checked again.
            if(!dManager.isUIMode()) {

                if(mCoreData.adjustImageBrightness(grabImage)){
                    imgCnt = 0;
                    mCurrentState = State.STATE_BLACK_DISPLAY;
                    progressStatus = 5;

                    repeateCnt = 0;
                }else{


                    dManager.setBackLightChange(mCoreData.mDisplayRGBLevel);
                }
            }else{
                // In UI mode the step just waits: starting from imgCnt 0, the fourth frame moves
                // on, and repeateCnt is not reset here.
                imgCnt++;
                if(imgCnt > 3){
                    imgCnt = 0;
                    mCurrentState = State.STATE_BLACK_DISPLAY;
                    progressStatus = 5;

                }

            }

            isCallbackMat = true;

        }else if(mCurrentState == State.STATE_BLACK_DISPLAY){

            // The first frame sets the backlight to 0. imgCnt then reaches 2, 3, 4, 5, so the
            // reference is the fourth frame after dimming.
            if(imgCnt == 0){
                dManager.setBackLightChange(0);
                imgCnt = 1;
            }else {

                imgCnt++;

                if (imgCnt > 4) {

                    mBlackImage = grabImage.clone();

                    imgCnt = 0;

                    if(!dManager.isUIMode()){

                        // Outside UI mode the backlight returns to the adjusted level before
                        // measurement.
                        dManager.setBackLightChange(mCoreData.mDisplayRGBLevel);
                    }


                    mCurrentState = State.STATE_CALIBRATION;

                    // Jumps to the BLACK_DISPLAY cap of advanceProgress(): 15 on the first pass, 65
                    // on the second.
                    if (repeateCnt == 0) {
                        progressStatus = 15;

                    } else {
                        progressStatus = 65;
                    }

                    // Returns before the UI post, so the frame that became the black reference is
                    // not displayed.
                    return;
                }
            }

            isCallbackMat = true;

        }else if(mCurrentState == State.STATE_CALIBRATION){


            // imgCnt advances only while no send is in flight. Gains are computed on the fifth
            // frame after entering CALIBRATION, and not again until sendCompletCallback (in UI mode
            // the pass end below) clears isDataSending.
            if (!isDataSending) {
                imgCnt++;
            }

            Mat tempMat = new Mat();
            // Black-subtracted frame; getColorValue measures it per module and draws its view into
            // callbackMat.
            Core.subtract(grabImage, mBlackImage, tempMat);

            Size cabinetMatrixSize = dManager.getCabinetTotalMatrixCnt();
            callbackMat = new Mat();

            Size moduleMatrixSize = dManager.getModuleTotalMatrixCnt();

            // Argument 1 gives the per-module target array and 0 the current gains; both go to the
            // gain calculation.
            int[] targetBool = dManager.getModuleGainOrTarget(1);



            float[] colorValue = mCoreData.getColorValue(tempMat, callbackMat, moduleMatrixSize.getWidth(), moduleMatrixSize.getHeight(), targetBool);

            // On this gain frame a null colorValue drops callbackMat, so the plain crop is shown;
            // on other frames callbackMat is shown.
            if (imgCnt > 4 && !isDataSending) {

                imgCnt = 0;

                if (colorValue != null) {

                    Logger.d(TAG, " \u3141\u3141\u3141\u3141\u3141 Cabinet row >> " + cabinetMatrixSize.getWidth() + " / " + cabinetMatrixSize.getHeight());
                    Logger.d(TAG, "\u3141\u3141\u3141\u3141 moduleRow >> " + moduleMatrixSize.getWidth() + " / " + moduleMatrixSize.getHeight());

                    // Type 0 computes and stores module gains, other types cabinet gains; send()
                    // picks the matching protocol call by the same test.
                    if (dManager.getCalibrationType() == 0) {

                        int[] gainValue = dManager.getModuleGainOrTarget(0);

                        ArrayList<int[]> colorList = mCoreData.CalNewGainM(colorValue, gainValue, targetBool, moduleMatrixSize.getWidth(), moduleMatrixSize.getHeight(), cabinetMatrixSize.getWidth(), cabinetMatrixSize.getHeight(), true);


                        if (colorList != null) {

                            // Gains are stored in DataManager before sending, because the group
                            // threads send what DataManager holds.
                            dManager.setColorGainModule(colorList);

                            boolean isSend = checkColorList(colorList);

                            if (isSend) {

                                isDataSending = true;
                                send();

                            } else {
                                repeateCnt = 0;
                                mCurrentState = State.STATE_BLACK_DISPLAY;
                            }
                        }

                    } else {

                        int[] cabinetTargets = dManager.getCabinetGainOrTarget(1);

                        int[] gainValue = dManager.getCabinetGainOrTarget(0);

                        ArrayList<int[]> colorList = mCoreData.CalNewGainC(colorValue, gainValue, cabinetTargets, moduleMatrixSize.getWidth(), moduleMatrixSize.getHeight(), cabinetMatrixSize.getWidth(), cabinetMatrixSize.getHeight(), true);

                        if (colorList != null) {

                            dManager.setColorGainCabinet(colorList);

                            boolean isSend = checkColorList(colorList);

                            if (isSend) {

                                isDataSending = true;
                                send();

                            } else {
                                repeateCnt = 0;
                                mCurrentState = State.STATE_BLACK_DISPLAY;
                            }
                        }
                    }

                    // In UI mode no box acknowledges every group, so the pass ends here and
                    // sending is over.
                    if (dManager.isUIMode()) {
                        // Mirrors sendCompletCallback's pass logic without setting progress: the
                        // first pass returns to BLACK_DISPLAY, the second goes to COMPLETED.
                        isDataSending = false;
                        repeateCnt++;
                        if (repeateCnt < 2) {
                            mCurrentState = State.STATE_BLACK_DISPLAY;
                        } else {
                            mCurrentState = State.STATE_COMPLETED;
                            repeateCnt = 0;
                        }
                    }
                } else {
                    callbackMat = null;
                }
            }
            tempMat.release();

            isCallbackMat = true;

        }else if(mCurrentState == State.STATE_COMPLETED){

            // No gains here: five more measured frames are shown, assuming imgCnt was 0 on entry,
            // as the gain frame leaves it.
            imgCnt++;

            Mat tempMat = new Mat();
            Core.subtract(grabImage, mBlackImage, tempMat);


            callbackMat = new Mat();
            Size moduleMatrixSize = dManager.getModuleTotalMatrixCnt();

            int[] targetBool = dManager.getModuleGainOrTarget(1);

            float[] colorValue = mCoreData.getColorValue(tempMat, callbackMat, moduleMatrixSize.getWidth(), moduleMatrixSize.getHeight(), targetBool);
            tempMat.release();

            isCallbackMat = true;


            if (colorValue != null) {

            } else {
                callbackMat = null;
            }

            // The fifth frame moves to COMPLET at 100%, and its measurement image becomes the
            // after-capture below.
            if (imgCnt > 4) {
                imgCnt = 0;
                mCurrentState = State.STATE_COMPLET;
                progressStatus = 100;
            }

        }



        // A callback view is used only when one was actually produced; READY, ADJUST and
        // BLACK_DISPLAY never produce one.
        if (callbackMat == null) isCallbackMat = false;


        if (mCurrentState == State.STATE_READY) {
            srcimg = MatToBitmap(grabImage);

            mCoreData.drawGuidLine(srcimg);

        } else {
            srcimg = MatToBitmap(isCallbackMat ? callbackMat : grabImage);

            if(callbackMat != null){
                callbackMat.release();
                callbackMat = null;
            }
        }

        if(grabImage != null){ grabImage.release();  grabImage = null; }



        // onStart clears it, so it holds the first frame that shows a callbackMat, which is a
        // CALIBRATION measurement taken before any gains are sent.
        if (dManager.getBeforeCapture() == null) {
            if(isCallbackMat){

                dManager.setBeforeCapture(srcimg);
            }

        }

        // Every frame processed while in COMPLET overwrites it; the first is COMPLETED's last
        // measurement and later ones are plain crops.
        if (mCurrentState == State.STATE_COMPLET) {
            dManager.setAfterCapture(srcimg);

        }

        Message msg = mHandlerUI.obtainMessage(Constants.Handler_Camera_Capture);
        Bundle bundle = new Bundle();
        bundle.putParcelable("image", srcimg);

        bundle.putInt("progress" , progressStatus);

        msg.setData(bundle);
        mHandlerUI.sendMessage(msg);

    }

    /**
     * Frames counted within the current state; reset on each transition and frozen in CALIBRATION
     * while a send is in flight.
     */
    private int imgCnt = 0;
    /**
     * Finished calibration passes (0 or 1 during the run); chooses progress caps and whether
     * another pass follows.
     */
    private int repeateCnt = 0;

    /**
     * Caps per state: ADJUST 5, BLACK_DISPLAY 15 then 65, CALIBRATION 50 then 90, COMPLETED 100 in
     * steps of 2. For example, the second BLACK_DISPLAY starts at 50 and climbs 52, 54 and so on
     * to 65.
     */
    private void advanceProgress(){

        if(mCurrentState == State.STATE_ADJUST){
            progressStatus++;
            if(progressStatus > 5){
                progressStatus = 5;
            }
        }else if(mCurrentState == State.STATE_BLACK_DISPLAY){
            progressStatus += 2;
            if(repeateCnt == 0){
                if(progressStatus > 15){
                    progressStatus = 15;
                }
            }else{
                if(progressStatus > 65){
                    progressStatus = 65;
                }
            }
        }else if(mCurrentState == State.STATE_CALIBRATION){
            progressStatus++;
            if(repeateCnt == 0){
                if(progressStatus > 50){
                    progressStatus = 50;
                }
            }else{
                if(progressStatus > 90){
                    progressStatus = 90;
                }
            }
        }else if(mCurrentState == State.STATE_COMPLETED){
            progressStatus += 2;
            if(progressStatus > 100){
                progressStatus = 100;
            }
        }
    }

    /**
     * Set when gains are sent and cleared when every group reports success, or at once in UI mode;
     * while set no new gains are computed.
     */
    private boolean isDataSending = false;

    /**
     * Returns true for any list, so every non-null gain list goes to send().
     */
    private boolean checkColorList(ArrayList<int[]> colorList){


        return true;
    }

    /**
     * One flag per master cabinet group, indexed by group number; a pass completes only when every
     * slot is true, so the length must match the number of groups send() starts.
     */
    private boolean[] completArr = new boolean[4];


    /**
     * Replaces the flags with eight unset slots, so completion then waits for eight group reports.
     */
    public void changeCompletArr(){

        completArr = new boolean[8];
    }

    /**
     * Clears the flags, then a thread starts one protocol thread per master cabinet group; each
     * reports its group index and outcome to sendCompletCallback.
     */
    private void send(){

        for(int i=0; i< completArr.length; i++){
            completArr[i] = false;
        }


        new Thread(){
            public void run(){
                super.run();

                Sbox sbox = dManager.getSBOX();

                // one sending thread per master cabinet group
                for(int i = 0 ; i< sbox.getMasterCabinetArray().size(); i ++) {

                    ArrayList<Cabinet> cabinetArr = sbox.getMasterCabinetArray().get(i);

                    final int groupId = i;

                    Thread protocolThread = new Thread() {
                        public void run() {

                            super.run();


                            Result result = null;

                            if (dManager.getCalibrationType() == 0) {
                                result = sbox.sendColorGainModule(cabinetArr);
                            } else {
                                result = sbox.sendColorGainCabinet(cabinetArr);
                            }


                            Message msg = new Message();

                            // Result type 1 counts as success (what 0); any other type is
                            // forwarded as what 1 with the Result attached.
                            if (result.getType() != 1) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("Result", result);
                                msg.setData(bundle);
                                msg.what = 1;
                            } else {
                                msg.what = 0;
                            }

                            msg.obj = groupId;

                            sendCompletCallback.sendMessage(msg);


                        }
                    };


                    protocolThread.start();
                }
            }
        }.start();
    }

    /**
     * Runs on the main looper and changes state, progress and repeateCnt without mSync. When the
     * last slot is set, the first pass returns to BLACK_DISPLAY at 50% and the second goes to
     * COMPLETED at 90%.
     */
    private final Handler sendCompletCallback = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 0){

                completArr[(int)msg.obj] = true;

                int completCnt = 0;

                for(int i=0; i< completArr.length; i++){
                    if(completArr[i]){
                        completCnt++;
                    }
                }

                if (completCnt == completArr.length) {

                    isDataSending = false;

                    repeateCnt++;
                    if (repeateCnt < 2) {
                        mCurrentState = State.STATE_BLACK_DISPLAY;
                        progressStatus = 50;
                    } else {
                        mCurrentState = State.STATE_COMPLETED;
                        progressStatus = 90;
                        repeateCnt = 0;
                    }

                }

            }
            else{

                // A failure only forwards the Result to the UI; its slot stays false, so
                // isDataSending stays set and no new gains are computed.
                Message mesg = mHandlerUI.obtainMessage(Constants.Handler_Camera_Capture);
                Bundle bundle = new Bundle();
                bundle.putSerializable("Result", msg.getData().getSerializable("Result"));
                mesg.setData(bundle);
                mHandlerUI.sendMessage(mesg);


            }
        }
    };

    /**
     * Returns null for null input; otherwise builds an ARGB bitmap from BGR data, so 8-bit input
     * is only reordered.
     */
    private Bitmap MatToBitmap(Mat mat){
        if(mat == null) return null;

        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Mat tempMat = new Mat();

        if (mat.depth() != 0){
            // scale 10-bit values down to 8 bit
            mat.convertTo(tempMat, CvType.CV_8UC3, (255/1023.0));

            Imgproc.cvtColor(tempMat, tempMat, Imgproc.COLOR_BGR2RGB);

        } else {
            Imgproc.cvtColor(mat, tempMat, Imgproc.COLOR_BGR2RGB);
        }
        Utils.matToBitmap(tempMat, bitmap);
        tempMat.release();
        return bitmap;
    }

    /**
     * Subtracts the black reference, converts to 8-bit grey and thresholds at 0, so any non-zero
     * pixel counts as foreground. The outer contours' rectangle origins span a region that is
     * resized back to full frame size into guideMat; with no contours guideMat keeps the 8-bit
     * difference image.
     */
    private void cropCalibrationMat(Mat grabImage, Mat guideMat){
        Mat subMat;
        Core.subtract(grabImage, mBlackImage, guideMat);

        guideMat.convertTo(guideMat, CvType.CV_8UC3, (255/1023.0));
        Mat tM = new Mat();

        Imgproc.cvtColor(guideMat, tM, Imgproc.COLOR_BGR2GRAY);

        Imgproc.threshold(tM, tM, 0, 255, 0);

        List<MatOfPoint> contours = new ArrayList<>();

        Imgproc.findContours(tM, contours, tM, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Logger.d(TAG, "contours.size " + contours.size());

        if(contours.size() > 0) {
            int sX = grabImage.width();
            int sY = grabImage.height();
            int tx = 0;
            int ty = 0;

            for (int i = 0; i < contours.size(); i++) {
                Rect r = Imgproc.boundingRect(contours.get(i));

                if (r.x < sX) sX = r.x;
                if (r.y < sY) sY = r.y;

                if (r.x > tx) tx = r.x;
                if (r.y > ty) ty = r.y;
            }

            Logger.d(TAG, "start " + sX + ", " + sY);
            Logger.d(TAG, "end " + tx + ", " + ty);

            // submat takes row range then column range, from the smallest to the largest rectangle
            // origin found.
            subMat = grabImage.submat(sY, ty, sX, tx);

            Logger.d(TAG, "subMat " + subMat.width() + ", " + subMat.height());


            org.opencv.core.Size s = new org.opencv.core.Size(grabImage.width(), grabImage.height());
            Imgproc.resize(subMat, guideMat, s);
        }
    }

    /**
     * Stores the default display's rotation index (0 to 3) in the shared DataManager, where
     * imgRotate, onStart and the crop read it.
     */
    private void setCurrentRotation(){
        WindowManager winManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = winManager.getDefaultDisplay();
        dManager.currentRotation = display.getRotation();
    }

    /**
     * Rotation 0 is transpose plus horizontal flip, a 90-degree clockwise turn; 1 copies; 3 flips
     * both axes for 180 degrees; any other value returns an empty Mat.
     */
    private Mat imgRotate(Mat mat){

        Mat rotated = new Mat();

        setCurrentRotation();

        Logger.d(TAG, "currentRotation " + dManager.currentRotation);

        if(dManager.currentRotation == 0){
            Mat transposed = mat.t();
            Core.flip(transposed, rotated, 1);
            transposed.release();
        }
        else if(dManager.currentRotation == 1){
            rotated = mat.clone();
        }
        else if(dManager.currentRotation == 3) {
            Core.flip(mat, rotated, -1);

        }

        return rotated;
    }
    public State getCurrentState(){
        return mCurrentState;
    }

    @Override
    public boolean handleMessage(Message message) {
        // While paused, the pending frame is released and the message is ignored, which ends the
        // loop until onStart posts again.
        if(mCurrentState == State.STATE_PAUSE || (mCurrentState == State.STATE_CLOSE && mCurrentState == State.STATE_START)) {
            if(mGrabImages != null) {
                mGrabImages.release();
            }

            return false;
        }

        if (message.what == Constants.Handler_Camera_Process) {

            // Processing runs under mSync, so onStart and onStop's teardown cannot interleave with
            // a frame.
            synchronized (mSync) {
                if (mCurrentState == State.STATE_START) {
                    CameraGrab();

                } else {

                   CameraMessageProc(mGrabImages);

                    CameraGrab();
                }
            }
        }

        return false;
    }

    /**
     * BigDecimal arithmetic on the float's decimal string keeps steps exact: 2.4 zooms in to 2.5,
     * and at 2.5 or 1.0 the value stays put.
     */
    public void imageZoomChange(boolean zoomIn){

        String strImageZoom = Float.toString(imgZoom);
        BigDecimal decImageZoom = new BigDecimal(strImageZoom);
        BigDecimal decValue = new BigDecimal("0.1");
        BigDecimal decResult = decImageZoom;
        BigDecimal decMax = new BigDecimal("2.5");
        BigDecimal decMin = new BigDecimal("1.0");

        if(zoomIn) {
            if(decMax.compareTo(decImageZoom) > 0) {
                decResult = decImageZoom.add(decValue);
            }
        }else {
            if(decMin.compareTo(decImageZoom) < 0){
                decResult = decImageZoom.subtract(decValue);
            }
        }

        imgZoom = decResult.floatValue();
    }

    public String returnImageZoom(){
        // Formats with the default locale, so the decimal separator may be a comma.
        return String.format("%.1f", imgZoom);
    }
}
