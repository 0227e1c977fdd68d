package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, not a test: Robolectric stands in for the phone. With the box
 * and camera stand-ins running (their settings from the file that -Dstandin.settings names, else
 * their defaults: the box at 127.0.0.1) it starts the launcher activity that
 * the manifest names, follows each activity the app starts, prints which one shows and writes a PNG
 * of each screen to target/screens.
 * The phone's Wi-Fi is this machine's loopback: settings wifi.gateway [127.0.0.254] and
 * wifi.address [127.0.0.100] (system properties, loopback only), so the device search probes the
 * gateway's /24 on loopback.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.toFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final long WAIT_FOR_NEXT_MS = 5000;

    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()));
        Matcher launcher = Pattern.compile("android:name=\"\\.(\\w+)\"[^<]*>\\s*<intent-filter>\\s*"
                + "<action android:name=\"android.intent.action.MAIN\"").matcher(manifest);
        if (!launcher.find()) throw new IllegalStateException("no launcher activity in the manifest");
        File screens = new File("target/screens");
        screens.mkdirs();
        wifi(System.getProperty("wifi.gateway", "127.0.0.254"), System.getProperty("wifi.address", "127.0.0.100"));
        Properties settings = new Properties();
        String file = System.getProperty("standin.settings");
        if (file != null) {
            try (FileInputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        BoxStandIn box = BoxStandIn.start(settings);
        CameraStandIn.install(box, settings);

        Class<?> next = Class.forName("vd.samsung.colorexportled." + launcher.group(1));
        Intent intent = null;
        for (int n = 1; next != null; n++) {
            @SuppressWarnings("unchecked")
            Activity activity = intent == null
                    ? Robolectric.buildActivity((Class<Activity>) next).setup().get()
                    : Robolectric.buildActivity((Class<Activity>) next, intent).setup().get();
            ShadowLooper.idleMainLooper();
            File png = new File(screens, n + "-" + next.getSimpleName() + ".png");
            save(activity.getWindow().getDecorView(), png);
            System.out.println("Showing " + next.getSimpleName() + " (" + png + ")");

            intent = waitForNextActivity(activity, WAIT_FOR_NEXT_MS);
            next = intent == null ? null : Class.forName(intent.getComponent().getClassName());
        }
        System.out.println("No further screen opened by itself; the start ends here.");
        box.stop();
    }

    /** Gives Robolectric's WifiManager a loopback network: the gateway and the phone's own address. */
    public static void wifi(String gateway, String own) throws Exception {
        InetAddress g = InetAddress.getByName(gateway);
        InetAddress o = InetAddress.getByName(own);
        if (!g.isLoopbackAddress() || !o.isLoopbackAddress()) throw new IllegalArgumentException("not loopback");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds IPv4 addresses low byte first
        dhcp.gateway = ByteBuffer.wrap(g.getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        dhcp.ipAddress = ByteBuffer.wrap(o.getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        info.setInetAddress(o);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper until the activity starts another one, or null after ms. */
    public static Intent waitForNextActivity(Activity activity, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(100);
        }
        return null;
    }

    static void save(View root, File png) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
