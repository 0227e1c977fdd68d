package standin;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's back camera, a device not rebuilt here: under Robolectric, camera "0"
 * in CameraManager, facing back, with RAW_SENSOR outputs 4032x3024 and 1920x1080, exposure
 * 0.1 ms-1 s, ISO 50-3200 and a minimum focus distance of 10 dioptres. Each capture renders one
 * RAW_SENSOR frame (16-bit, values 0-1023, OpenCV's BayerGB layout: even rows G R, odd rows B G)
 * of the LED wall as the box stand-in shows it at that moment, and hands it to the ImageReader
 * that the request targets, whose listener the app has set.
 *
 * The wall: the box's cabinets at their positions (plus each channel's origin on the wall), each
 * cut into its module grid; a module's colour is its colour from the wall input times its gains
 * on the box / 15000 times the pattern level / 10, black while the pattern is 0 or off. The phone
 * is held so that the wall stands upright in the app's turned preview (the sensor sees it turned
 * with the phone's rotation) and fills 90% of the centre area that the app analyses at its largest
 * zoom; around it all is black. Exposure and ISO do not change the picture.
 *
 * Settings (java.util.Properties; defaults in brackets):
 *   camera.level  [1000]  sensor value of a module at colour 1, gains 15000 and pattern level 10
 *   camera.wall   [none: every module 1,1,1]  wall input file (Properties): one line per module
 *                         that differs, channel/cabinetID/module = r,g,b, e.g. 0/2/1 = 0.8,1,1
 *
 * Use: CameraStandIn.install(box, settings) in a Robolectric test after BoxStandIn.start, before
 * the app reaches wizard page 3 (it also grants the camera permission, as the user would). With box
 * null (no box, as in the app's UI test mode) the wall is dark: every frame is black.
 *
 * Glue for Robolectric 4.18.1 (registered in src/test/resources/robolectric.properties): its
 * camera2 shadows post createCaptureSession's callback to the handler without taking null as the
 * caller's looper, capture delivers nothing, and its ImageReader images have no planes.
 */
public final class CameraStandIn {
    private static final int[][] MODULES = {{2, 3}, {2, 3}, {2, 4}, {4, 3}, {8, 3}};  // by module type
    private static volatile CameraStandIn current;

    private final BoxStandIn box;
    private final float level;
    private final Properties wall = new Properties();

    private CameraStandIn(BoxStandIn box, Properties p) throws IOException {
        this.box = box;
        level = Float.parseFloat(p.getProperty("camera.level", "1000"));
        String file = p.getProperty("camera.wall");
        if (file != null) {
            try (FileInputStream in = new FileInputStream(file)) {
                wall.load(in);
            }
        }
    }

    /** Puts the camera into this Robolectric phone, aimed at the wall of box; the user has allowed the camera. */
    public static void install(BoxStandIn box, Properties settings) throws IOException {
        current = new CameraStandIn(box, settings == null ? new Properties() : settings);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(c);
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        sc.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        sc.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        sc.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        int[][] sizes = {{4032, 3024}, {1920, 1080}};
        List<StreamConfiguration> conf = new ArrayList<>();
        List<StreamConfigurationDuration> frame = new ArrayList<>();
        for (int format : new int[] {ImageFormat.RAW_SENSOR, 0x22 /* implementation defined */}) {
            for (int[] s : sizes) {
                conf.add(new StreamConfiguration(format, s[0], s[1], false));
                frame.add(new StreamConfigurationDuration(format, s[0], s[1], 33_333_333L));
            }
        }
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                conf.toArray(new StreamConfiguration[0]), frame.toArray(new StreamConfigurationDuration[0]),
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, true));
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", c);
    }

    /** One RAW_SENSOR frame of w x h as the sensor sees the wall now. */
    private ByteBuffer render(int w, int h) {
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 2).order(ByteOrder.nativeOrder());
        if (box == null) return buf;  // no box drives the wall: it stays dark
        int pattern = box.patternLevel();
        float light = pattern > 10 ? 0 : pattern / 10f;
        // the cabinets on the wall: x, y, channel, ID
        List<int[]> cabs = new ArrayList<>();
        int[] res = box.resolution();
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = 0, y1 = 0;
        for (int ch : box.channelsInUse()) {
            for (int id = 2; id < box.cabinetCount() + 2; id++) {
                int[] p = box.cabinetPosition(ch, id);
                int[] o = origin(ch);
                int[] cab = {p[0] + o[0], p[1] + o[1], ch, id};
                cabs.add(cab);
                x0 = Math.min(x0, cab[0]);
                y0 = Math.min(y0, cab[1]);
                x1 = Math.max(x1, cab[0] + res[0]);
                y1 = Math.max(y1, cab[1] + res[1]);
            }
        }
        int[] grid = MODULES[box.moduleType() < MODULES.length ? box.moduleType() : 0];
        // the phone's rotation turns the sensor against the wall; the app turns it back
        int rotation = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        boolean portrait = rotation == Surface.ROTATION_0;
        int dw = portrait ? h : w;
        int dh = portrait ? w : h;
        // the centre area the app analyses at zoom 2.5, 3/4 of it across the short side
        float areaW = (portrait ? dw * 0.75f : dw) / 2.5f * 0.9f;
        float areaH = (portrait ? dh : dh * 0.75f) / 2.5f * 0.9f;
        float scale = Math.min(areaW / (x1 - x0), areaH / (y1 - y0));
        int left = Math.round((dw - (x1 - x0) * scale) / 2);
        int top = Math.round((dh - (y1 - y0) * scale) / 2);
        int right = left + Math.round((x1 - x0) * scale);
        int bottom = top + Math.round((y1 - y0) * scale);
        for (int v = top; v < bottom; v++) {
            for (int u = left; u < right; u++) {
                float wx = x0 + (u - left + 0.5f) / scale;
                float wy = y0 + (v - top + 0.5f) / scale;
                int[] cab = null;
                for (int[] c : cabs) {
                    if (wx >= c[0] && wx < c[0] + res[0] && wy >= c[1] && wy < c[1] + res[1]) cab = c;
                }
                if (cab == null) continue;
                int module = (int) ((wy - cab[1]) * grid[1] / res[1]) * grid[0] + (int) ((wx - cab[0]) * grid[0] / res[0]) + 1;
                // sensor pixel of this preview pixel: portrait turns 90 degrees, 180 upside down
                int x = portrait ? v : rotation == Surface.ROTATION_270 ? w - 1 - u : u;
                int y = portrait ? h - 1 - u : rotation == Surface.ROTATION_270 ? h - 1 - v : v;
                int colour = y % 2 == 0 ? (x % 2 == 0 ? 1 : 0) : (x % 2 == 0 ? 2 : 1);
                float value = level * colour(cab[2], cab[3], module)[colour]
                        * box.moduleGain(cab[2], cab[3], module, colour) / 15000f * light;
                buf.putShort((y * w + x) * 2, (short) Math.min(1023, Math.round(value)));
            }
        }
        return buf;
    }

    private float[] colour(int channel, int id, int module) {
        String[] rgb = wall.getProperty(channel + "/" + id + "/" + module, "1,1,1").split(",");
        return new float[] {Float.parseFloat(rgb[0].trim()), Float.parseFloat(rgb[1].trim()), Float.parseFloat(rgb[2].trim())};
    }

    /** Where a channel's pixel positions start on the wall. */
    private int[] origin(int channel) {
        if (box.modelVersion() == 0) return new int[] {channel >= 2 ? 1920 : 0, channel % 2 == 1 ? 1080 : 0};
        int[][] v1 = {{0, 2160}, {1980, 2160}, {0, 0}, {1920, 0}, {3960, 2160}, {5940, 2160}, {3960, 0}, {5940, 0}};
        return v1[channel];
    }

    /** camera2 runs a session callback given no handler on the caller's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class DeviceShadow extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** A capture exposes one frame into each ImageReader the request targets. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class SessionShadow extends ShadowCameraCaptureSessionImpl {
        /**
         * The callback and handler are never used, so no onCaptureStarted or onCaptureCompleted
         * ever arrives, unlike camera2, which reports each capture to its callback; every capture
         * also returns sequence ID 1, where camera2 returns a new ID for each request.
         */
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                ReaderShadow reader = ReaderShadow.of(target);
                if (reader == null) continue;
                reader.frame = current.render(reader.reader.getWidth(), reader.reader.getHeight());
                target.unlockCanvasAndPost(target.lockCanvas(null));  // Robolectric's reader then calls its listener
            }
            return 1;
        }
    }

    /** Robolectric's ImageReader, holding the last frame exposed into it. */
    @Implements(ImageReader.class)
    public static class ReaderShadow extends ShadowImageReader {
        private static final Map<Surface, ReaderShadow> BY_SURFACE = new ConcurrentHashMap<>();
        @RealObject ImageReader reader;
        volatile ByteBuffer frame;

        static ReaderShadow of(Surface s) {
            return BY_SURFACE.get(s);
        }

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            Surface s = super.nativeGetSurface();
            BY_SURFACE.put(s, this);
            return s;
        }
    }

    /** The image's one plane: the reader's frame, 2 bytes a pixel. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ImageShadow extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            // The pixels are read from the reader's latest frame each time getPlanes is called, so
            // every image of one reader shows the last capture, unlike camera2, where each queued
            // image keeps its own frame.
            ByteBuffer frame = ((ReaderShadow) Shadow.extract(reader)).frame;
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() { return reader.getWidth() * 2; }

                @Override
                public int getPixelStride() { return 2; }

                @Override
                public ByteBuffer getBuffer() { return frame; }
            }};
        }
    }
}
