/*
 * Controls the back-facing camera through camera2 for single, manually exposed still grabs and
 * delivers each frame as an OpenCV Mat. Callers size the capture with SetCameraCaptureSize and
 * then call open. open takes a semaphore permit, starts a background handler thread, creates a
 * one-image ImageReader and asks the camera to open; the device callback releases the permit and
 * builds a capture session, and the state becomes READY once that session is configured.
 * GrabBitmap then sends one still request using the stored exposure, ISO and focus values, and the
 * reader listener converts the frame and hands it to the caller's callback. mCameraGrabLock
 * serialises the grab, the listener, open and Close, which tears everything down.
 */
package vd.samsung.colorexportled.control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import vd.samsung.colorexportled.util.Logger;

/**
 * camera2 API를 이용한 카메라 컨트롤 클래스
 */
public class MCCamera  {

    private String TAG = " MCCamera";
    private Context mContext;
    public Camera_State mCameraState;
    /**
     * Shared instance created lazily by getInstance; the constructor stays public, so separate
     * instances can also be made.
     */
    private static MCCamera instance = null;
    private CameraManager mCManager;
    /**
     * Format the ImageReader is created with and whose output sizes SetCameraCaptureSize searches;
     * RAW_SENSOR frames take the raw branch of the listener.
     */
    private int mImageFormat = ImageFormat.RAW_SENSOR;
    /**
     * Monitor that serialises GrabBitmap, the image listener, open and Close, so the callback,
     * capture state and reader are not swapped while a frame is being converted.
     */
    private final Object mCameraGrabLock = new Object();
    private GrabImageAvailable mCallbackImageAvailabe;
    /**
     * Set by SetCameraCaptureSize and read by open to size the ImageReader, so it must be set
     * before open is called.
     */
    private Size mCaptureSize;
    public enum CAPTURE_STATE {Empty, Catching, ImageReady, Error}
    /**
     * Catching is set by GrabBitmap; the listener converts a frame only in that state and then
     * sets Empty, or Error if conversion throws.
     */
    public CAPTURE_STATE mCaputreState;
    /**
     * Digital zoom factors for the raw branch; any factor above 1 crops the centre of the frame by
     * that factor, while the default 1x1 keeps the full frame.
     */
    private SizeF mImageZoom = new SizeF(1,1);

    /**
     * 셔터스피드 범위
     */
    private Range mAERange = new Range<>(0L, 0L);
    /**
     * ISO 범위
     */
    private Range mISORange = new Range<>(0, 0);

    private int[] bandingMode;
    private Range mAFRange;

    static {
        // Loads the OpenCV native library once, when the class loads, before the listener can
        // create any Mat.
        System.loadLibrary("opencv_java3");
    }

    /**
     * 카메라 이미지 grab 응답
     * @see #GrabBitmap(GrabImageAvailable)
     */
    public interface GrabImageAvailable{
        /**
         * Called on the background handler thread while mCameraGrabLock is held, with a Mat that
         * this class does not release afterwards.
         */
        void onImageAvailable(Mat image);
    }

    /**
     * 카메라 상태 정의
     * @see #getCameraState()
     */
    public enum Camera_State{
        /**
         * 오픈 중
         */
        OPENING,

        /**
         * 정상 상태
         */
        READY,

        /**
         * 닫혀 있음
         */
        CLOSED,

        /**
         * 에러 발생 상태, MCCamera.Close() 또는 open()을 호출해야 한다.
         */
        ERROR
    }

    /**
     * 생성자
     * @param context context
     */
    public MCCamera(Context context) {
        mContext = context;
        // The camera service is looked up once here; every range query and every open goes through
        // this manager.
        mCManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        // Starts CLOSED; only open moves it on, to OPENING.
        mCameraState = Camera_State.CLOSED;
    }

    /**
     * 카메라 상태 얻기
     * @return {@link Camera_State}
     */
    public Camera_State getCameraState(){
        return  mCameraState;
    }

    /**
     * singleton instance 얻기
     * @param context context
     * @return MCCamera instance
     */
    public static MCCamera getInstance(Context context){
        // The check-then-create is not synchronised, so it assumes calls from one thread; the
        // first call's context is kept and later contexts are ignored.
        if(instance == null)
            instance = new MCCamera(context);
        return instance;
    }

    /**
     * 백그라운드 스레드 시작
     */
    private void startBackgroundThread() {
        // The frame listener, device callbacks and capture callbacks all run on this thread's
        // looper through backgroundHandler; a new thread is made on each open.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * 카메라 컨트롤 세션 생성
     */
    private void createCameraCaptureSession() {
        try {
            // The session has exactly one output, the reader surface, so every request built later
            // targets that surface.
            List<Surface> surfaceList = Arrays.asList(mImageReader.getSurface());
            // A null handler delivers session callbacks on the calling thread's looper; this is
            // called from onOpened on the background thread, so they arrive there too.
            mCameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    Logger.d(TAG, "Configuration " + mCameraDevice);
                    // Guards against the device having been cleared by Close, onDisconnected or
                    // onError before configuration finished; the session is then dropped and the
                    // state stays as those paths set it.
                    if (null == mCameraDevice) {
                        return;
                    }
                    mCaptureSession = session;
                    // READY is set only here, and GrabBitmap refuses to capture until it is.
                    mCameraState = Camera_State.READY;
                }
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Logger.d(TAG, "Configuration Failed");
                    // ERROR tells callers they must call Close or open again.
                    mCameraState = Camera_State.ERROR;
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    private ImageReader mImageReader;
    /**
     * Runs on the background handler for each frame the reader receives; the whole body holds
     * mCameraGrabLock, which GrabBitmap and Close also take.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (mCameraGrabLock){
                Image image = null;
                try {
                    // Frames that arrive while no grab is pending are not acquired here; only the
                    // frame requested by GrabBitmap is converted.
                    if( mCaputreState==CAPTURE_STATE.Catching ) {
                        image = reader.acquireNextImage();
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        Mat bayerMat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_16UC1, buffer);
                        Mat outMat;

                        Mat tmpRAW = null;
                        // RAW formats go through a float copy and the native demosaic; any other
                        // format is read as 8-bit three-channel data and swapped from BGR to RGB.
                        if(image.getFormat()==ImageFormat.RAW_SENSOR ||image.getFormat()==ImageFormat.RAW10 ||image.getFormat()==ImageFormat.RAW12 ) {
                            tmpRAW = new Mat(image.getHeight(), image.getWidth(), CvType.CV_16UC1, image.getPlanes()[0].getBuffer());
                            //zoom crop
                            if(mImageZoom.getHeight()>1 || mImageZoom.getWidth()>1 ) {
                                float cropW = image.getWidth() / mImageZoom.getWidth();
                                float cropH = image.getHeight() / mImageZoom.getHeight();
                                // Example: a 4000x3000 frame with zoom 3 gives a 1333.3 by 1000
                                // crop; the left edge is (int)(2000 - 666.7) = 1333, masked down
                                // to 1332, and the top is 1000. Clearing the low bit keeps the
                                // crop on an even pixel so the 2x2 Bayer pattern keeps its phase.
                                int ax1 = (int) ((image.getWidth() / 2.0f - cropW / 2.0f)) & 0xfffffffe;   //align 2(bayer)
                                int ay1 = (int) ((image.getHeight() / 2.0f - cropH / 2.0f)) & 0xfffffffe;
                                Rect roi = new Rect(ax1, ay1, (int) cropW, (int) cropH);
                                // submat is a view on the same pixel data; only the region
                                // changes.
                                tmpRAW = tmpRAW.submat(roi);
                            }
                            //replace to 32F
                            Mat tmpF32 = new Mat(tmpRAW.rows(), tmpRAW.cols(), CvType.CV_32FC1);
                            // The 16-bit samples are converted to float with no scaling, and
                            // outMat is allocated as three-channel float for the native routine to
                            // fill.
                            tmpRAW.convertTo(tmpF32, CvType.CV_32F);

                            outMat = new Mat(tmpRAW.rows(), tmpRAW.cols(), CvType.CV_32FC3);
                            // Native Mat addresses are passed, so the native side reads tmpF32 and
                            // writes into outMat directly.
                            BayerBG2RGB16bit(tmpF32.getNativeObjAddr(), outMat.getNativeObjAddr());
                            tmpRAW.release();
                            tmpF32.release();
                        }
                        else{
                            outMat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC3, image.getPlanes()[0].getBuffer());
                            Imgproc.cvtColor(outMat, outMat, Imgproc.COLOR_BGR2RGB);
                        }
                        Mat outImg = new Mat();

                        // the callback receives the demosaiced raw Bayer buffer
                        Imgproc.cvtColor(bayerMat, outImg, Imgproc.COLOR_BayerGB2BGR);
                        outMat.release();

                        // The Image is closed before the callback runs, which frees the reader's
                        // single slot for the next capture.
                        image.close();
                        // The callback was set by GrabBitmap under this same lock; Close nulls it
                        // under the lock as well.
                        mCallbackImageAvailabe.onImageAvailable(outImg);
                        mCaputreState = CAPTURE_STATE.Empty;
                    }
                }catch (Exception e){
                    // Any failure, including a callback already nulled by Close, closes the image
                    // if it was acquired and marks the grab as Error.
                    if (image != null)
                        image.close();
                    mCaputreState = CAPTURE_STATE.Error;
                    Logger.d("ImageFormatConverter", "decodeByteArray exception, " + e.getMessage());
                }
                // Wakes one thread waiting on the grab lock, if any; this runs on every frame
                // event, whether or not the frame was handled.
                mCameraGrabLock.notify();
            }
        }
    };

    /**
     * 카메라 상태 변경을 받는 콜백
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Logger.d(TAG, "onOpened");
            // The permit taken by open is released as soon as the device reports, so a waiting
            // Close or open can proceed.
            mCameraOpenCloseLock.release();
            mCameraDevice = camera;
            // The session is created from this callback, so the state moves from OPENING to READY
            // only after onConfigured.
            createCameraCaptureSession();
        }
        @Override
        public void onDisconnected(CameraDevice camera) {
            Logger.d(TAG, "onDisconnected");
            // After onOpened for this device the permit is already released.
            if (camera != mCameraDevice) mCameraOpenCloseLock.release();
            // Both failure callbacks close and clear the device; a disconnect leaves CLOSED while
            // an error leaves ERROR.
            camera.close();
            mCameraDevice = null;
            mCameraState = Camera_State.CLOSED;
        }
        @Override
        public void onError(CameraDevice camera, int error) {
            Logger.d(TAG, "onError");
            if (camera != mCameraDevice) mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
            mCameraState = Camera_State.ERROR;
        }
    };

    /**
     * Native demosaic taking the addresses of a float single-channel Bayer Mat and a float
     * three-channel output Mat; its return value is not used.
     */
    private native int BayerBG2RGB16bit(long imageAddress, long rgbImageAddress);

    /**
     * 백그라운드 스레드
     */
    private HandlerThread backgroundThread;

    /**
     * 백그라운드 쓰레드 핸들러
     */
    private Handler backgroundHandler;

    /**
     * 카메라 컨트롤 장치 핸들
     */
    private CameraDevice mCameraDevice;

    /**
     * 카메라 컨트롤 세션
     */
    private CameraCaptureSession mCaptureSession;

    /**
     * 카메라 중복 open/close 방지를 위한 세마포어 {@link Semaphore}
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(/*permits*/ 1);

    /**
     * 캡처 이미지 해상도 설정
     * @param size grab 시킬 이미지 크기
     * @return 최적화된 grab 시킬 이미지 사이즈
     */
    public Size SetCameraCaptureSize(Size size){
        try {
            String camId = getBackFacingCameraId(mCManager);
            CameraCharacteristics characteristics = mCManager.getCameraCharacteristics(camId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Without a configuration map, mCaptureSize keeps its previous value and that value is
            // returned.
            if(map!=null) {
                // Sizes the back camera can output in mImageFormat.
                Size []asize = map.getOutputSizes(mImageFormat);

                // With no request, the size with the largest area is chosen.
                if(size==null)
                    mCaptureSize = Collections.max(Arrays.asList(asize), new CompareSizesByArea());
                else{
                    // Starting near the largest float lets the first candidate always win; later
                    // candidates replace it only when strictly closer, so on a tie the earlier one
                    // is kept.
                    float _minDiff = 3.402823E38F;
                    Size sizeTemp = size;
                    Logger.d(TAG, "asize.length " + asize.length);
                    for(int i=0;i<asize.length;i++) {
                        Size sizeTemp2 = asize[i];
                        Logger.d(TAG, "sizeTemp2 " + sizeTemp2.getWidth() + ", " + sizeTemp2.getHeight());
                        float heightDiff = Math.abs(size.getHeight() - sizeTemp2.getHeight());
                        float widthDiff = Math.abs(size.getWidth() - sizeTemp2.getWidth());
                        // The score is the mean absolute difference of width and height; for a
                        // 1920x1080 request, 1920x1088 scores 4 and 4032x3024 scores 2028, so
                        // 1920x1088 is picked.
                        float diff = (heightDiff + widthDiff)/2.0f;
                        if (diff < _minDiff) {
                            _minDiff = diff;
                            sizeTemp = sizeTemp2;
                        }
                    }
                    mCaptureSize = sizeTemp;
                }

                Logger.d(TAG, "mCaptureSize " + mCaptureSize.getWidth() + " x " + mCaptureSize.getHeight());
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
            // On an access failure the size falls back to 1920x1080.
            mCaptureSize = new Size(1920,1080);
        }
        return mCaptureSize;
    }
    public Size GetCameraCaptureSize(){
        return mCaptureSize;
    }

    /**
     * 후면 카메라 device id를 얻는다
     * @param cManager CameraManager
     * @return camera id
     */
    private String getBackFacingCameraId(CameraManager cManager) {
        try {
            // Returns the first camera, in list order, whose lens faces back; returns null when
            // none does or the list cannot be read.
            for (final String cameraId : cManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);


                if (characteristics != null) {
                    // The LENS_FACING value is unboxed to int here.
                    int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK)
                        return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 모드 리스트에 요구되는 모드 존재 여부를 판단 한다
     * @param modes 모드 리스트
     * @param mode 찾는 모드
     * @return 포함 여부
     */
    private static boolean contains(int[] modes, int mode) {
        // Linear scan; a null array counts as not containing the mode.
        if (modes == null) {
            return false;
        }
        for (int i : modes) {
            if (i == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * 면적 기준으로 Size를 비교하는 Class
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The products are computed as long so large sizes cannot overflow int, and signum
            // maps the difference to -1, 0 or 1; 4000x3000 against 1920x1080 gives 12000000 -
            // 2073600 > 0, so the result is 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * 카메라 닫기
     * @return 항상 true
     */
    public boolean Close(){
        try {
            // Blocks until the permit is free, so a Close during an open waits for that open's
            // device callback before tearing down.
            mCameraOpenCloseLock.acquire();
            mCameraState = Camera_State.CLOSED;
            // Teardown runs under the grab lock so the listener cannot be converting a frame while
            // the callback, session, device and reader go away; the session is closed before the
            // device that owns it.
            synchronized (mCameraGrabLock){
                //1. image available callback
                mCallbackImageAvailabe = null;
                //2. release camera resources
                if (null != mCaptureSession) {
                    mCaptureSession.close();
                    mCaptureSession = null;
                }
                if (null != mCameraDevice) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }
                if (null != mImageReader) {
                    mImageReader.close();
                    mImageReader = null;
                }
                // The permit is released before stopping the thread, which is stopped outside the
                // grab lock that its queued frames take.
                mCameraOpenCloseLock.release();
            }
            stopBackgroundThread();
            Logger.d(TAG, "Camera Closed!" );
        } catch (InterruptedException e) {
            e.printStackTrace();
            mCameraOpenCloseLock.release();
            stopBackgroundThread();
        }

        return true;
    }
    /**
     * Returns false only when there is no camera service, permission is denied or openCamera
     * throws; a true result does not mean the device has opened, which is reported later through
     * mCameraState.
     */
    public boolean open(){
        Logger.d(TAG, "open +");
        if(mCManager==null) {
            Logger.d("TCamera", "Open, please check mCManager");
            return false;
        }
        try {
            synchronized (mCameraGrabLock){
                // The permit is taken here and released by one of the device state callbacks
                // (onOpened, onDisconnected, onError). A second open() or Close() therefore waits
                // until the device reports back. On timeout this returns true without opening.
                // When the camera is not asked to open (no permission yet, or openCamera refused),
                // no callback follows: the permit is released here and this returns false.
                if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    Logger.d(TAG, "open -");
                    return true;
                }
                // A reader left over from an earlier open is closed before a new one replaces it.
                if(mImageReader!=null)
                    mImageReader.close();
                mCameraState = Camera_State.OPENING;
                // Clears any callback so a grab from an earlier session is not delivered.
                mCallbackImageAvailabe = null;
                //1. start background
                startBackgroundThread();
                //2. get image reader
                mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(), mImageFormat, /*maxImages*/1);
                mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, backgroundHandler);
                //3. open camera
                try {
                    String camId = getBackFacingCameraId(mCManager);
                    //camera permission
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        // The cast needs the context to be an Activity; the permission result
                        // arrives in that Activity, and open must be called again once the
                        // permission is granted.
                        ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 1);
                        mCameraOpenCloseLock.release();
                        stopBackgroundThread();
                        return false;
                    } else {
                        mCManager.openCamera(camId, mStateCallback, backgroundHandler);
                        /**
                         *  Camera information
                         */
                        mAERange = GetExposureRange();
                        mISORange = GetISORange();
                        mAFRange = GetFocusRange();
                        SetShutterSpeed(60);

                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    mCameraOpenCloseLock.release();
                    stopBackgroundThread();
                    return false;
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "open -");
        return true;
    }
    /**
     * A value of 0 leaves sensitivity out of the capture request.
     */
    private int mISO;
    /**
     * Sent as LENS_FOCUS_DISTANCE with AF off; SetFocusValue clamps it into mAFRange, and it
     * starts at 0.
     */
    private float mAFValue;
    public int mAESetD = 5;
    /**
     * 마지막으로 지정된 셔터스피드 값
     */
    private long mAETime = 5;
    /**
     * Applied only when the capture format is JPEG.
     */
    private byte mJpegQuality = 98;

    public long GetExposureTime(){
        return mAETime;
    }

    /**
     * 셔터스피드 범위 얻기
     * @return {@link Range}
     */
    public Range GetExposureRange() {
        try {
            if(mCManager!=null ) {
                String camId = getBackFacingCameraId(mCManager);
                CameraCharacteristics characteristics = mCManager.getCameraCharacteristics(camId);
                // Read fresh from the back camera's characteristics on every call.
                return characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Logger.d("TCamera", "GetExposureRange, Exception, " + e.getMessage());
        }

        return null;
    }

    /**
     * ISO 범위 얻기
     * @return {@link Range}
     */
    public Range GetISORange(){
        try {
            if(mCManager!=null ) {
                String camId = getBackFacingCameraId(mCManager);
                CameraCharacteristics characteristics = mCManager.getCameraCharacteristics(camId);
                return characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Logger.d("TCamera", "GetISORange, Exception, " + e.getMessage());
        }

        return null;
    }

    /**
     * ISO 설정
     * @param iso ISO 값
     */
    public void SetISO(int iso){
        if(mISORange==null)
            mISORange = GetISORange();
        // Clamps into the range; with 100..3200, 50 becomes 100 and 6400 becomes 3200. Before
        // open, the 0..0 placeholder forces 0, which leaves ISO unset in the request.
        mISO =  Math.max((Integer)mISORange.getLower(),Math.min((Integer)mISORange.getUpper(),iso));
    }

    /**
     * 최소초점 거리 범위 얻기
     * @return {@link Range}
     */
    public Range GetFocusRange(){
        try {
            String camId = getBackFacingCameraId(mCManager);
            CameraCharacteristics characteristics = mCManager.getCameraCharacteristics(camId);
            // The lower bound 0 means infinity in camera2 focus units (diopters) and the upper
            // bound is the closest distance the lens can focus; a fixed-focus lens reports 0,
            // which collapses the range.
            mAFRange = new Range(0.0f, characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)); ;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return  mAFRange;
    }

    /**
     * 셔터 스피드 설정
     * @param shutterSpeed 셔터 스피드 (초당 1/n 초)
     */
    public void SetShutterSpeed(float shutterSpeed){
        // Converts 1/n second to nanoseconds; 60 gives 1e9/60, about 16666667 ns, computed in
        // float and then truncated to long.
        SetExposureTime((long) (1e9f / shutterSpeed));
    }

    public int mAESet = 5;

    /**
     * 노출 모드(0~6)에 따른 셔터스피드 설정
     * @param mode 노출 모드
     */
    public void SetExposureMode(int mode) {
        mAESet = mode;
        // Modes outside 0..6 keep this 8333333 ns default and leave mAESet at the given value.
        long exposureTimeNs = 8333333;
        switch (mAESet) {
            // Mode 6 is clamped to 5 and falls through to its time, and mode 0 likewise becomes 1;
            // the times are 5 → 1/60 s, 4 → 1/120, 3 → 1/250, 2 → 1/350, 1 → 1/500.
            case 6:
                mAESet = 5;
            case 5:
                exposureTimeNs = 16666667;
                break;
            case 4:
                exposureTimeNs = 8333333;
                break;
            case 3:
                exposureTimeNs = 4000000;
                break;
            case 2:
                exposureTimeNs = 2857142;
                break;
            case 0:
                mAESet = 1;
            case 1:
                exposureTimeNs = 2000000;
                break;
        }

        SetExposureTime(exposureTimeNs);
    }

    /**
     * 셔터스피드 설정
     * @param etime 셔터스피드(nano-second)
     */
    public void SetExposureTime(long etime){
        if(mAERange==null)
            mAERange = GetExposureRange();
        // Clamps into the sensor's range; before open, the 0..0 placeholder makes every value 0.
        mAETime =  Math.max((Long)mAERange.getLower(),Math.min((Long)mAERange.getUpper(),etime));
    }

    /**
     * 초점거리 설정
     * @param focus 초점거리
     */
    public void SetFocusValue(float focus){
        if(mAFRange==null)
            mAFRange = GetFocusRange();
        // Clamps into the range from 0 to the lens's minimum focus distance.
        mAFValue =  Math.max((Float)mAFRange.getLower(),Math.min((Float)mAFRange.getUpper(),focus));
    }

    public int GetShutterSpeed(){

        // Inverse of SetShutterSpeed, so 16666667 ns gives about 60; an mAETime of 0 makes the
        // float division infinite, and the cast then yields Integer.MAX_VALUE.
        return (int)(1e9f/mAETime);
    }

    /**
     *  이미지 Grab
     * @param callback 응답 이미지 콜백
     */
    public void GrabBitmap( GrabImageAvailable callback){
        // Returns silently when the camera is not ready, and the callback is not called, so the
        // caller gets no result.
        if(null == mCameraDevice || null == mCaptureSession) {
            Logger.d(TAG, ":::::::::::::::mCameraDevice == null || mCaptureSession == null:::::::::");
            return;
        }
        if(mCameraState != Camera_State.READY) {
            Logger.d(TAG, ":::::::::::::::mCameraState != Camera_State.READY:::::::::");
            return;
        }

        synchronized (mCameraGrabLock){
            // The callback and Catching are set under the grab lock, so the listener sees both
            // together with the frame.
            mCallbackImageAvailabe = callback;
            try {
                mCaputreState = CAPTURE_STATE.Catching;
                final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(mImageReader.getSurface());
                // Edge enhancement, noise reduction and aberration correction are turned off and
                // optical stabilisation is turned on.
                captureBuilder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_OFF);
                captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                captureBuilder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CameraCharacteristics.COLOR_CORRECTION_ABERRATION_MODE_OFF);
                captureBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_OFF);

                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        try {
                            if (request.getTag() == "FOCUS_TAG") {
                                captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                                mCaptureSession.setRepeatingRequest(captureBuilder.build(), null, null);
                            }
                        } catch (Exception e) {
                            Logger.d(TAG, "onCaptureCompleted, Exception, " + e.getMessage());
                            mCaputreState = CAPTURE_STATE.Error;
                        }
                    }
                };
                // Stops any repeating request on the session, so the single capture below is the
                // only request feeding the reader.
                mCaptureSession.stopRepeating();

                // AWB is fixed to cloudy daylight; below, AE and AF are switched off so the stored
                // exposure, ISO and focus distance apply, and a zero exposure or ISO leaves the
                // template's value in place.
                captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);

                //For Manual Setting
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                if(mAETime!=0)
                    captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mAETime);
                if(mISO!=0)
                    captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mISO);

                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mAFValue);
                //End Manual Setting

                if(mImageFormat == ImageFormat.JPEG)
                    captureBuilder.set(CaptureRequest.JPEG_QUALITY, mJpegQuality);
                // The frame arrives at mOnImageAvailableListener on the background thread, which
                // ends the grab by setting Empty or Error.
                mCaptureSession.capture(captureBuilder.build(),captureCallback, backgroundHandler);


            } catch (CameraAccessException e) {
                e.printStackTrace();
                // An access failure marks the grab as Error and leaves the callback registered.
                mCaputreState = CAPTURE_STATE.Error;
            }
        }
    }
    private void stopBackgroundThread() {
        // Returns at once when no thread has been started.
        if (backgroundThread == null) return;
        try {
            // quitSafely lets messages that are already due run before the looper stops, and join
            // waits at most 5 s for the thread to end.
            backgroundThread.quitSafely();
            backgroundThread.join(5000);
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
