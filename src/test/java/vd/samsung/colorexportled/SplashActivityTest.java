/*
 * A Robolectric test that the splash screen shows its version label and starts manual input only
 * after its delay.
 */
package vd.samsung.colorexportled;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The splash shows the version and opens manual input after 2 s. */
    @Test
    public void showsVersionThenOpensManualInput() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Ver SW-CELMSCA-1000.04",
                ((TextView) splash.findViewById(R.id.calibration_version)).getText().toString());
        // peek leaves the queue of started intents untouched, so the later get still sees the
        // first one.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // 2.5 s of real time is past the 2 s delay.
        Thread.sleep(2500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ManualInputActivity.class.getName(), next.getComponent().getClassName());
    }
}
