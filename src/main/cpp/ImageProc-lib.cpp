// ImageProc-lib: the image maths behind vd.samsung.mce.Process.CameraCalibration and
// MCCamera.BayerBG2RGB16bit, on OpenCV (core, imgproc). Each long argument is a cv::Mat*
// from Mat.getNativeObjAddr(). The declared parameter names are stale; the meanings below are
// those the callers (CoreDataManager, CalibrationProcess, MCCamera, DataManager) give them.
//
// Frames: CV_32FC3 in BGR order on the camera's 10-bit scale (0..1023), from MCCamera's
// COLOR_BayerGB2BGR demosaic, rotated and cropped by CalibrationProcess (often a submat).
//
// getAreaColor(frame, result, cols, rows, fineN[2], currentBright, moduleMask[])
//   frame = frame less the black frame; result = empty Mat, filled with the CV_8UC3 BGR preview;
//   cols x rows = module grid (getModuleTotalMatrixCnt); fineN = {1,1} coarse, {3,1} fine
//   horizontal, {1,3} fine vertical: each block's sample area is split into fineN[0] x fineN[1]
//   cells and the block takes the per-channel median of the cell means; moduleMask =
//   getModuleGainOrTarget(1), one isTarget per module (0 none, 1 target, 2 reference).
//   Returns cols*rows*3 floats: R,G,B per block, blocks row-major (index y*cols+x), the same
//   walk as DataManager's module arrays.
// calNewModuleGain(oldGain, colours, mask, cols, rows, cabCols, cabRows, fineN)
//   oldGain = getModuleGainOrTarget(0): R,G,B per module in that walk; colours = getAreaColor's
//   array; mask = module isTarget. Returns cols*rows*3 gains (every module is written back).
// calNewCabinetGain(oldGain, colours, mask, cols, rows, cabCols, cabRows, fineN)
//   oldGain = getCabinetGainOrTarget(0): R,G,B per cabinet, row-major by cabinet position;
//   colours = module-grid colours as above; mask = getCabinetGainOrTarget(1). A cabinet's colour
//   is the mean of its (cols/cabCols) x (rows/cabRows) modules. Returns cabCols*cabRows*3 gains.
//   The slots named max_gain/min_gain/start_x/start_y carry cols/rows/cabCols/cabRows, so the
//   gain bounds are the constants below (the manual screen's 0..16383, within 16 bits).
// Gains: each target (1) gets old * reference / measured per channel, the reference being the
//   mean colour of the entries marked 2, or without one the mean of the unmarked (0) entries;
//   others keep their old gains; a channel measured as 0 keeps its gain.
// getBrightness(threshold, frame, Rect): the value below which that fraction (0.98) of the
//   pixels inside the Rect lie, each pixel taken as its brightest channel (10-bit scale).
// MakeVignettingCalData(map, model_n) fills the CV_32FC3 map with 1 + k*r^2 (r = distance from
//   the centre over the half diagonal, k from the model table; model 0 or unknown: all ones);
//   ImageCalibration(frame, map or 0, 3) multiplies the frame by it in place.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <cmath>
#include <vector>

namespace {

const int kMinGain = 0;
const int kMaxGain = 16383;

// Corner gain minus one per model_n (1..7); assumed values for each phone's lens fall-off.
const float kVignetting[] = {0.f, 0.30f, 0.30f, 0.26f, 0.26f, 0.24f, 0.24f, 0.26f};

cv::Mat* mat(jlong addr) { return reinterpret_cast<cv::Mat*>(addr); }

std::vector<jint> ints(JNIEnv* env, jintArray a) {
    std::vector<jint> v(a ? env->GetArrayLength(a) : 0);
    if (!v.empty()) env->GetIntArrayRegion(a, 0, (jsize) v.size(), v.data());
    return v;
}

std::vector<jfloat> floats(JNIEnv* env, jfloatArray a) {
    std::vector<jfloat> v(a ? env->GetArrayLength(a) : 0);
    if (!v.empty()) env->GetFloatArrayRegion(a, 0, (jsize) v.size(), v.data());
    return v;
}

jintArray toJava(JNIEnv* env, const std::vector<jint>& v) {
    jintArray a = env->NewIntArray((jsize) v.size());
    env->SetIntArrayRegion(a, 0, (jsize) v.size(), v.data());
    return a;
}

// Brightest channel of each pixel, as CV_32F.
cv::Mat maxChannel(const cv::Mat& src) {
    cv::Mat f;
    src.convertTo(f, CV_32F);
    std::vector<cv::Mat> ch;
    cv::split(f, ch);
    cv::Mat m = ch[0].clone();
    for (size_t i = 1; i < ch.size(); i++) m = cv::max(m, ch[i]);
    return m;
}

float quantile(const cv::Mat& m, double q) {
    std::vector<float> v;
    v.reserve(m.total());
    for (int y = 0; y < m.rows; y++) v.insert(v.end(), m.ptr<float>(y), m.ptr<float>(y) + m.cols);
    if (v.empty()) return 0.f;
    size_t k = (size_t) std::min<double>(v.size() - 1, std::max(0.0, q * (v.size() - 1)));
    std::nth_element(v.begin(), v.begin() + k, v.end());
    return v[k];
}

// New gains for n entries: meas and old hold R,G,B per entry, mask one value per entry.
std::vector<jint> newGains(const std::vector<jint>& old, const std::vector<double>& meas,
                           const std::vector<jint>& mask, int n) {
    double ref[3] = {0, 0, 0};
    int cnt = 0;
    for (int pass = 0; pass < 3 && cnt == 0; pass++) {  // references, else unmarked, else all
        for (int i = 0; i < n; i++) {
            int m = i < (int) mask.size() ? mask[i] : 0;
            if ((pass == 0 && m == 2) || (pass == 1 && m == 0) || pass == 2) {
                for (int c = 0; c < 3; c++) ref[c] += meas[3 * i + c];
                cnt++;
            }
        }
    }
    std::vector<jint> out(old.begin(), old.begin() + 3 * n);
    for (int i = 0; i < n; i++) {
        if (i >= (int) mask.size() || mask[i] != 1) continue;
        for (int c = 0; c < 3; c++) {
            double r = ref[c] / cnt, m = meas[3 * i + c];
            if (m > 0 && r > 0)
                out[3 * i + c] = std::min(kMaxGain, std::max(kMinGain, (int) std::lround(old[3 * i + c] * r / m)));
        }
    }
    return out;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_vd_samsung_mce_Process_CameraCalibration_MakeVignettingCalData(
        JNIEnv*, jobject, jlong mapAddr, jint model_n) {
    cv::Mat& map = *mat(mapAddr);
    if (map.empty()) return;
    map.create(map.size(), CV_32FC3);
    float k = (model_n > 0 && model_n < (int) (sizeof kVignetting / sizeof *kVignetting)) ? kVignetting[model_n] : 0.f;
    double cx = (map.cols - 1) / 2.0, cy = (map.rows - 1) / 2.0, r2max = cx * cx + cy * cy;
    for (int y = 0; y < map.rows; y++) {
        cv::Vec3f* p = map.ptr<cv::Vec3f>(y);
        for (int x = 0; x < map.cols; x++) {
            double r2 = r2max > 0 ? ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / r2max : 0;
            float g = (float) (1.0 + k * r2);
            p[x] = cv::Vec3f(g, g, g);
        }
    }
}

JNIEXPORT jboolean JNICALL Java_vd_samsung_mce_Process_CameraCalibration_ImageCalibration(
        JNIEnv*, jobject, jlong frameAddr, jlong mapAddr, jint) {
    if (frameAddr == 0 || mapAddr == 0) return JNI_FALSE;
    cv::Mat& frame = *mat(frameAddr);
    const cv::Mat& map = *mat(mapAddr);
    if (frame.empty() || frame.size() != map.size() || frame.channels() != map.channels()) return JNI_FALSE;
    cv::multiply(frame, map, frame, 1.0, frame.type());  // in place, also on a submat
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_vd_samsung_mce_Process_CameraCalibration_getBrightness(
        JNIEnv* env, jobject, jfloat threshold, jlong frameAddr, jobject rect) {
    const cv::Mat& frame = *mat(frameAddr);
    jclass rc = env->GetObjectClass(rect);
    int l = env->GetIntField(rect, env->GetFieldID(rc, "left", "I"));
    int t = env->GetIntField(rect, env->GetFieldID(rc, "top", "I"));
    int r = env->GetIntField(rect, env->GetFieldID(rc, "right", "I"));
    int b = env->GetIntField(rect, env->GetFieldID(rc, "bottom", "I"));
    cv::Rect area = cv::Rect(l, t, r - l, b - t) & cv::Rect(0, 0, frame.cols, frame.rows);
    if (area.area() <= 0) return 0;
    return (jint) std::lround(quantile(maxChannel(frame(area)), threshold));
}

JNIEXPORT jfloatArray JNICALL Java_vd_samsung_mce_Process_CameraCalibration_getAreaColor(
        JNIEnv* env, jobject, jlong frameAddr, jlong resultAddr, jint cols, jint rows,
        jintArray fineN, jfloat currentBright, jintArray moduleMask) {
    const cv::Mat& frame = *mat(frameAddr);
    if (frame.empty() || cols <= 0 || rows <= 0) return nullptr;
    std::vector<jint> fine = ints(env, fineN), mask = ints(env, moduleMask);
    int fx = fine.size() > 0 ? std::max(1, (int) fine[0]) : 1;
    int fy = fine.size() > 1 ? std::max(1, (int) fine[1]) : 1;

    // The lit wall: pixels above a quarter of the near-peak level; its extent is where at
    // least half as many lit pixels as in the fullest column (row) are found.
    cv::Mat lum = maxChannel(frame);
    cv::Mat lit = lum > 0.25f * quantile(lum, 0.995);
    cv::Rect wall(0, 0, frame.cols, frame.rows);
    if (cv::countNonZero(lit) > 0) {
        cv::Mat cp, rp;
        cv::reduce(lit / 255, cp, 0, cv::REDUCE_SUM, CV_32S);
        cv::reduce(lit / 255, rp, 1, cv::REDUCE_SUM, CV_32S);
        auto span = [](const cv::Mat& p, int& a, int& b) {
            const int* v = p.ptr<int>();
            int n = (int) p.total(), mx = *std::max_element(v, v + n);
            a = 0; b = n - 1;
            while (2 * v[a] < mx) a++;
            while (2 * v[b] < mx) b--;
        };
        int x0, x1, y0, y1;
        span(cp, x0, x1);
        span(rp, y0, y1);
        wall = cv::Rect(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    // Preview: the frame scaled to 8 bits against the current brightness, BGR.
    cv::Mat& out = *mat(resultAddr);
    double level = currentBright > 1 ? currentBright : 1023.0;
    frame.convertTo(out, CV_8UC3, 255.0 / level);
    int thick = std::max(1, std::min(frame.cols, frame.rows) / 300);
    const cv::Scalar gridColor(0xdd, 0x95, 0x36), targetColor(0x55, 0xdc, 0x5c), refColor(0, 0xff, 0xff);

    std::vector<jfloat> colours((size_t) cols * rows * 3);
    double bw = wall.width / (double) cols, bh = wall.height / (double) rows;
    for (int y = 0; y < rows; y++) {
        for (int x = 0; x < cols; x++) {
            cv::Rect block((int) std::lround(wall.x + x * bw), (int) std::lround(wall.y + y * bh),
                           std::max(1, (int) std::lround(bw)), std::max(1, (int) std::lround(bh)));
            block &= cv::Rect(0, 0, frame.cols, frame.rows);
            // Sample area: the block's central 60%, split into fx x fy cells.
            double sw = block.width * 0.6 / fx, sh = block.height * 0.6 / fy;
            std::vector<double> cell[3];
            for (int j = 0; j < fy; j++) {
                for (int i = 0; i < fx; i++) {
                    cv::Rect c((int) (block.x + block.width * 0.2 + i * sw), (int) (block.y + block.height * 0.2 + j * sh),
                               std::max(1, (int) sw), std::max(1, (int) sh));
                    c &= cv::Rect(0, 0, frame.cols, frame.rows);
                    if (c.area() <= 0) continue;
                    cv::Scalar m = cv::mean(frame(c));
                    for (int k = 0; k < 3; k++) cell[k].push_back(m[2 - k]);  // BGR -> R,G,B
                    cv::rectangle(out, c, gridColor, 1);
                }
            }
            for (int k = 0; k < 3; k++) {
                std::vector<double>& v = cell[k];
                if (v.empty()) continue;
                std::nth_element(v.begin(), v.begin() + v.size() / 2, v.end());
                colours[(size_t) (y * cols + x) * 3 + k] = (jfloat) v[v.size() / 2];
            }
            int m = (size_t) (y * cols + x) < mask.size() ? mask[y * cols + x] : 0;
            cv::rectangle(out, block, m == 1 ? targetColor : m == 2 ? refColor : gridColor, m ? 2 * thick : thick);
        }
    }
    jfloatArray result = env->NewFloatArray((jsize) colours.size());
    env->SetFloatArrayRegion(result, 0, (jsize) colours.size(), colours.data());
    return result;
}

JNIEXPORT jintArray JNICALL Java_vd_samsung_mce_Process_CameraCalibration_calNewModuleGain(
        JNIEnv* env, jobject, jintArray oldGain, jfloatArray colours, jintArray mask,
        jint cols, jint rows, jint, jint, jintArray) {
    std::vector<jint> old = ints(env, oldGain);
    std::vector<jfloat> col = floats(env, colours);
    int n = cols * rows;
    if (n <= 0 || (int) old.size() < 3 * n || (int) col.size() < 3 * n) return nullptr;
    return toJava(env, newGains(old, std::vector<double>(col.begin(), col.begin() + 3 * n), ints(env, mask), n));
}

JNIEXPORT jintArray JNICALL Java_vd_samsung_mce_Process_CameraCalibration_calNewCabinetGain(
        JNIEnv* env, jobject, jintArray oldGain, jfloatArray colours, jintArray mask,
        jint cols, jint rows, jint cabCols, jint cabRows, jintArray) {
    std::vector<jint> old = ints(env, oldGain);
    std::vector<jfloat> col = floats(env, colours);
    if (cabCols <= 0 || cabRows <= 0) return nullptr;
    int n = cabCols * cabRows, mx = cols / cabCols, my = rows / cabRows;
    if (mx <= 0 || my <= 0 || (int) old.size() < 3 * n || (int) col.size() < 3 * cols * rows) return nullptr;
    std::vector<double> meas(3 * n, 0.0);  // mean colour of each cabinet's modules
    for (int y = 0; y < my * cabRows; y++)
        for (int x = 0; x < mx * cabCols; x++)
            for (int c = 0; c < 3; c++)
                meas[3 * ((y / my) * cabCols + x / mx) + c] += col[3 * (y * cols + x) + c] / (double) (mx * my);
    return toJava(env, newGains(old, meas, ints(env, mask), n));
}

// The float Bayer frame (CV_32FC1, 16-bit values) demosaiced into the CV_32FC3 output, RGB
// order. The layout is the one MCCamera's own cvtColor names, OpenCV's BayerGB (sensor rows
// G R / B G); its crop keeps an even origin so the phase holds. Returns 0 when done.
JNIEXPORT jint JNICALL Java_vd_samsung_colorexportled_control_MCCamera_BayerBG2RGB16bit(
        JNIEnv*, jobject, jlong rawAddr, jlong rgbAddr) {
    const cv::Mat& raw = *mat(rawAddr);
    if (raw.empty() || raw.channels() != 1) return -1;
    cv::Mat raw16, rgb16;
    raw.convertTo(raw16, CV_16U);
    cv::cvtColor(raw16, rgb16, cv::COLOR_BayerGB2RGB);
    rgb16.convertTo(*mat(rgbAddr), CV_32F);
    return 0;
}

}  // extern "C"
