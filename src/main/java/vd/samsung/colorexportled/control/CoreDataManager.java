/*
 * Holds one shared set of LED color-calibration state and routes camera frames through the native
 * CameraCalibration routines, drawing guide overlays on preview bitmaps along the way. A frame's
 * brightness is measured over a centered quarter-size region, and that value together with the
 * fine-adjust step counts feeds the later color and gain calculations. setFineAdjust and
 * adjustImageBrightness must therefore run before getColorValue and the CalNewGain methods to give
 * them current values. Vignetting correction works only after SetVignettingCalData has built
 * mVigMat, and any rebuild on a size change uses the model number from setModel_n.
 */
package vd.samsung.colorexportled.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Size;

import java.util.ArrayList;

import org.opencv.core.Mat;

import vd.samsung.colorexportled.util.Logger;
import vd.samsung.mce.Process.CameraCalibration;

public class CoreDataManager {

    /**
     * Created lazily by getInstance, but the constructor is public, so any directly constructed
     * object keeps its own separate state.
     */
    private static CoreDataManager instance = null;

    private String TAG = "CoreDataManager";

    /**
     * Stays 0 until adjustImageBrightness runs, and is then passed to getAreaColor on every
     * getColorValue call.
     */
    public float mCurrentBright = 0;    //이미지의 Brightness
    public float mBrightThreshold = 0.98f;     // 밝기 계산 임계값 (0.0~1.0)
    /**
     * Lowered by 25 for each over-bright frame and clamped to 0..255, so it never rises again in
     * this class.
     */
    public int mDisplayRGBLevel = 255;  //화면 RGB 레벨

    private int mBrightCountFlag = 0;   //이미지 밝기 연속 기기 횟수

    private Paint mGuidPaint = null;
    private Paint mCalibrationPaint = null;
    private Paint mCalibrationTargetPaint = null;
    private Paint mCalibrationDefaultPaint = null;
    private Paint txtPaint = null;

    /**
     * Two step counts chosen by setFineAdjust and passed to getAreaColor, calNewModuleGain and
     * calNewCabinetGain.
     */
    private int [] mFineN = new int[2];

    public Mat mVigMat;
    private CameraCalibration mCameraCalibration = new CameraCalibration();
    private int model_n;

    public static CoreDataManager getInstance(){

        if(instance == null) instance = new CoreDataManager();

        return instance;
    }

    public CoreDataManager() {

        mGuidPaint = new Paint();
        mGuidPaint.setColor(Color.RED);
        mGuidPaint.setStrokeWidth(4);
        mGuidPaint.setStyle(Paint.Style.STROKE);

        mCalibrationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCalibrationPaint.setColor(Color.RED);
        mCalibrationPaint.setStrokeWidth(1);
        mCalibrationPaint.setStyle(Paint.Style.STROKE);

        mCalibrationDefaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCalibrationDefaultPaint.setColor(Color.parseColor("#3695dd"));
        mCalibrationDefaultPaint.setStrokeWidth(4);
        mCalibrationDefaultPaint.setStyle(Paint.Style.STROKE);

        mCalibrationTargetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCalibrationTargetPaint.setColor(Color.parseColor("#5cdc55"));
        mCalibrationTargetPaint.setStrokeWidth(4);
        mCalibrationTargetPaint.setStyle(Paint.Style.STROKE);

        txtPaint = new Paint();
        txtPaint.setColor(Color.WHITE);
        txtPaint.setTextAlign(Paint.Align.CENTER);
        txtPaint.setTextSize(50);
        txtPaint.setTypeface(Typeface.create("samsungone_300", Typeface.NORMAL));

        // Sets mFineN to {1,1} so the array holds defined step counts before any native call reads
        // it.
        setFineAdjust(false, false);
    }

    /**
     * Results are {1,1} when modeAdjust is false, {3,1} for horizontal (direcAdjust false) and
     * {1,3} for vertical (direcAdjust true).
     */
    public void setFineAdjust(boolean modeAdjust, boolean direcAdjust){

        //Select Fine Adjust Mode
        if(!modeAdjust){
            mFineN[0] = 1;  //Fine RGB Adjust N
            mFineN[1] = 1;  //Fine RGB Adjust N
        }else{
            if(!direcAdjust){
                mFineN[0] = 3;  //Fine Horizon Adjust N
                mFineN[1] = 1;  //Fine Horizon Adjust N
            }else{
                mFineN[0] = 1;  //Fine Vertical Adjust N
                mFineN[1] = 3;  //Fine Vertical Adjust N
            }
        }

        Logger.d(TAG, "setFineAdjust " + mFineN[0] + " " + mFineN[1]);
    }

    public float[] getColorValue(Mat imageMat, Mat grad_Mat, int cols, int rows, int[] target_Module){

        // Only the Mats' native addresses are passed, so both Mats must stay unreleased until this
        // call returns.
        float[] resultColor = mCameraCalibration.getAreaColor(imageMat.getNativeObjAddr(), grad_Mat.getNativeObjAddr(), cols, rows,
                mFineN, mCurrentBright, target_Module);


        Logger.d(TAG, "resultColor " + resultColor.length);

        return resultColor;
    }

    //Brightness 조정
    public boolean adjustImageBrightness(Mat src){

        //보정영역 Rect 구하기
        Rect dstRect = getCalibrationRect(src.cols(), src.rows());

        //이미지 밝기 계산
        mCurrentBright = mCameraCalibration.getBrightness( mBrightThreshold, src.getNativeObjAddr(), dstRect);

        Logger.d(TAG, "adjustImageBrightness mCurrentBright " + mCurrentBright);

        //Target Image Brightness
        float targetImageBright = 900;    //목표 이미지 밝기값

        //현재 이미지와 Target이미지 밝기 대소 비교
        if(mCurrentBright - targetImageBright > 0){
            //기준 밝기 값보다 현재 밝기 값이 더 높았을 때

            //디스플레이 밝기 Down
            mDisplayRGBLevel -= 25;
            // Example: starting at 255, ten over-bright frames give 5, and the eleventh gives -20,
            // which is clamped to 0.
            mDisplayRGBLevel = Math.max(Math.min(mDisplayRGBLevel, 255), 0);

            mBrightCountFlag = 0;

            Logger.d(TAG, "False adjustImageBrightness mDisplayRGBLevel " + mDisplayRGBLevel);

            // False means the frame exceeded the target of 900 and the level was lowered, so the
            // caller should capture again.
            return false;

        }else{
            //기준 밝기 값보다 현재 밝기 값이 더 작았을 때

            Logger.d(TAG, "True adjustImageBrightness mDisplayRGBLevel " + mDisplayRGBLevel);

            // True means the frame is at or below the target; mDisplayRGBLevel is left unchanged.
            return true;
        }
    }

    // 비네팅 오프셋 캘리데이터 Mat 생성
    public void SetVignettingCalData(int width, int height, int matType, int in_model_n)
    {
        // Frees the previous Mat's native memory before the field is replaced, since the old
        // object is otherwise dropped.
        if (mVigMat != null)
            mVigMat.release();

        Logger.d(TAG, "SetVignettingCalData " + width + ", " + height);

        // OpenCV takes rows first, so height comes before width here.
        mVigMat = new Mat( height, width, matType);

        mCameraCalibration.MakeVignettingCalData(mVigMat.getNativeObjAddr(), in_model_n);
    }

    //비네팅 오프셋 캘리브레이션용 모델
    public void setModel_n(int in_model_n)
    {
        // Used only when PictureCalibration rebuilds the data after a size change;
        // SetVignettingCalData does not update this field.
        model_n = in_model_n;
    }

    // 비네팅 오프셋 캘리브레이션
    public void PictureCalibration(Mat src, boolean bVignettingOff){
        if(src == null) return;

        try
        {
            // Returns early until SetVignettingCalData has run, even when bVignettingOff is false.
            if(mVigMat == null)
            {
                Logger.d(TAG, "VignettingCal. data not ready, ShutterSpeed: ");
                return;
            }

            if( bVignettingOff == true)
            {
                // 입력 이미지 size가 달라진 경우는 Vignetting Cal Data를 다시 만든다!
                if ( (mVigMat.cols() != src.cols()) || (mVigMat.rows() != src.rows()) )
                {
                    // The rebuild keeps the old Mat type and uses model_n, so setModel_n should
                    // match the model used for the first build.
                    int matType = mVigMat.type();
                    SetVignettingCalData(src.cols(), src.rows(), matType, model_n);
                }
            }

            // The correction data's address is passed only when bVignettingOff is true; otherwise
            // 0 goes to ImageCalibration.
            long alphaAddr = 0;
            if( bVignettingOff == true)
                alphaAddr = mVigMat.getNativeObjAddr();

            mCameraCalibration.ImageCalibration(src.getNativeObjAddr(), alphaAddr, 3);
        }
        catch( Exception e)
        {
            // Exceptions are logged and swallowed, so the caller cannot tell whether src was
            // processed.
            Logger.d(TAG, "VignettingOff exception, " + e.getMessage());
            e.printStackTrace();
        }
    }


    //Brightness 연산 위한 Rect
    private Rect getCalibrationRect(int Width, int Heignt){

        // Example: for 1920x1080 the region is 480x270 with left 720, top 405, right 1200 and
        // bottom 675, centered in the frame.
        int calWidth = Width/4;
        int calHeight = Heignt/4;

        Rect result = new Rect();
        result.left = (Width-calWidth)/2;
        result.right = result.left+calWidth;
        result.top = (Heignt - calHeight)/2;
        result.bottom = result.top+calHeight;

        return result;
    }

    //가이드라인 Rect용
    public Rect getGuideRect(int Width, int Heignt){

        // Example: for 1000x500 the rectangle is 900x450 at left 50, top 25, right 950 and bottom
        // 475.
        int calWidth = (int) (Width*0.9f);
        int calHeight = (int) (Heignt*0.9f);

        Rect result = new Rect();
        result.left = (Width-calWidth)/2;
        result.right = result.left+calWidth;
        result.top = (Heignt - calHeight)/2;
        result.bottom = result.top+calHeight;

        return result;
    }

    /**
     * Draws a grid of size.getWidth() by size.getHeight() blocks; mModelNo and mDrawCalibBitaMap
     * are read in row-major order and need at least that many entries.
     */
    public void drawGuidLineModule(Bitmap bitmap, Size size, int [] mModelNo, int [] mDrawCalibBitaMap){

        if(bitmap == null) return;

        Canvas canvas = new Canvas(bitmap);

        // Integer division drops the remainder; for example, 1000 pixels over 3 columns gives
        // 333-pixel blocks and leaves the last pixel column undrawn.
        int blockWidth = bitmap.getWidth()/size.getWidth();
        int blockHeight = bitmap.getHeight()/size.getHeight();

        int index = 0;

        for( int y = 0; y < size.getHeight(); y++){
            for( int x= 0; x < size.getWidth() ; x++){

                Rect dst = new Rect();
                dst.left = x*blockWidth;
                dst.right = dst.left + blockWidth;
                dst.top = y*blockHeight;
                dst.bottom = dst.top + blockHeight;

                canvas.drawRect(dst, mCalibrationDefaultPaint);

                int centerX = dst.left + (dst.right - dst.left) / 2;
                int centerY = dst.top + (dst.bottom - dst.top) / 2;

                // Text is centered horizontally by txtPaint's alignment, and centerY is the
                // baseline, so the label sits just above the block center.
                canvas.drawText("ID " + mModelNo[index],  centerX,  centerY, txtPaint);

                index++;
            }
        }

        // The second pass runs after every default outline, so green target outlines are painted
        // over the blue ones and stay visible.
        index = 0;

        for( int y = 0; y < size.getHeight(); y++){
            for( int x= 0; x < size.getWidth() ; x++){
                // Only the value 1 marks a target block; any other value leaves the default
                // outline.
                if(mDrawCalibBitaMap[index] == 1){
                    Rect dst = new Rect();
                    dst.left = x*blockWidth;
                    dst.right = dst.left + blockWidth;
                    dst.top = y*blockHeight;
                    dst.bottom = dst.top + blockHeight;

                    canvas.drawRect(dst, mCalibrationTargetPaint);
                }

                index++;
            }
        }


    }

    //가이드라인 그리기
    public void drawGuidLine(Bitmap bitmap){

        if(bitmap == null) return;

        Rect guidRect = getGuideRect(bitmap.getWidth(), bitmap.getHeight());

        Rect calibrationRect = getCalibrationRect(bitmap.getWidth(), bitmap.getHeight());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int centerX = (int) (bitmap.getWidth()/2.0);
        int centerY = (int) (bitmap.getHeight()/2.0);

        Canvas canvas = new Canvas(bitmap);
        // The guide rectangle covers 90 percent of the bitmap, and the two one-pixel lines cross
        // at its center.
        canvas.drawRect(guidRect, mGuidPaint);
        canvas.drawLine(centerX, 0, centerX, height, mCalibrationPaint);
        canvas.drawLine(0, centerY, width, centerY, mCalibrationPaint);

    }

    public ArrayList<int[]> CalNewGainM(float [] ColorValue, int [] CurModuleGain, int [] target_Module, int cols, int rows, int cabinetCols, int cabinetRows, boolean bBlockMode){

        ArrayList<int[]> colorList = null;

        // One RGB triple per module; for example, cols 2 and rows 1 give 6 values, split into two
        // 3-element arrays.
        int ret_len =cols * rows * 3;

        try
        {
            // The native result must hold at least ret_len values, or the loop below indexes past
            // its end.
            int[] newModuleGain =  mCameraCalibration.calNewModuleGain(CurModuleGain, ColorValue, target_Module, cols, rows, cabinetCols, cabinetRows, mFineN);

            if(newModuleGain != null) {

                colorList = new ArrayList<int[]>();

                for(int i = 0; i<ret_len; i+=3){
                    colorList.add(new int[]{newModuleGain[i],newModuleGain[i+1],newModuleGain[i+2]});
                    Logger.d(TAG, (i/3) + ">>> " + newModuleGain[i] + "," + newModuleGain[i+1] + "," + newModuleGain[i+2]);
                }
            }else
            {
                Logger.d(TAG, "newModuleGain NULL");
            }
        }
        catch(Exception e)
        {
            Logger.d(TAG, "CalNewGainM, exception, " + e.getMessage());
            e.printStackTrace();
        }

        // Null when the native call returned null or threw; otherwise one {R,G,B} array per module
        // in native order.
        return colorList;
    }

    public ArrayList<int[]> CalNewGainC(float [] ColorValue, int [] CurCabinetGain, int [] target_Cabinet, int cols, int rows, int cabinetCols, int cabinetRows, boolean bBlockMode){

        ArrayList<int[]> colorList = null;

        // The list length comes from cabinetCols * cabinetRows, not cols * rows. newCabinetGain must hold
        // at least cabinetCols * cabinetRows * 3 values.
        int ret_len =cabinetCols * cabinetRows * 3;

        try
        {
            // Passes both grid sizes and mFineN, with the current per-cabinet gains read as RGB
            // triples.
            int[] newCabinetGain =  mCameraCalibration.calNewCabinetGain(CurCabinetGain, ColorValue, target_Cabinet, cols, rows, cabinetCols, cabinetRows, mFineN);

            if(newCabinetGain != null) {

                colorList = new ArrayList<int[]>();

                for(int i = 0; i<ret_len; i+=3){
                    colorList.add(new int[]{newCabinetGain[i],newCabinetGain[i+1],newCabinetGain[i+2]});
                    Logger.d(TAG, ">>> " + newCabinetGain[i] + "," + newCabinetGain[i+1] + "," + newCabinetGain[i+2]);
                }
            }else
            {
                Logger.d(TAG, "newCabinetGain NULL");
            }
        }
        catch(Exception e)
        {
            Logger.d(TAG, "CalNewGainC, exception, " + e.getMessage());
            e.printStackTrace();
        }

        // Null when the native call returned null or threw; otherwise one {R,G,B} array per
        // cabinet.
        return colorList;
    }
}
