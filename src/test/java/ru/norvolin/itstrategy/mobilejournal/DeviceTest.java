/*
 * Robolectric tests that launch the app and check what it reports about the device and how it
 * handles keys. They cover build and screen facts, the notification setting, vibration, and the
 * back key, whose presses are checked against the native-call log.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowViewConfiguration;

import ru.norvolin.itstrategy.mobilejournal.start.NativeCalls;

/** Jobs 12 and 18: device facts and the back key. */
public class DeviceTest extends AppTestBase
{
    @Test
    @Config(qualifiers = "w411dp-h914dp-xxhdpi")
    public void deviceFactsComeFromTheDevice() throws Exception
    {
        ShadowBuild.setBrand("Pixel");
        ShadowBuild.setModel("7a");
        ShadowBuild.setVersionRelease("15");
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        ESchoolApp app = launch(null);
        // The id is set after launch, so getDeviceID reads it at call time.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        assertEquals("a1b2c3", app.getDeviceID());
        assertEquals("Pixel 7a", app.getDeviceModel());
        assertEquals("15", app.getOSVer());
        assertEquals(app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android")), app.statusBarHeight());
        assertFalse(app.hasSoftwareKeys());

        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // The diagonal in inches is width over horizontal dpi and height over vertical dpi,
        // combined by hypot.
        double inches = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
        assertEquals(inches, app.getDevicePhysicalSize(app), 1e-9);
        // Cross-check in dp at 160 per inch: 411/160 = 2.569 and 914/160 = 5.713 give about 6.26
        // inches, within 0.05 of the app's figure.
        assertEquals(Math.hypot(411 / 160.0, 914 / 160.0), app.getDevicePhysicalSize(app), 0.05);
    }

    @Test
    public void pushesActivatedFollowsTheNotificationSetting() throws Exception
    {
        ESchoolApp app = launch(null);
        assertEquals(1, app.pushesActivated());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(0, app.pushesActivated());
    }

    @Test
    public void vibrateOnceFor100msOnlyWithAVibrator() throws Exception
    {
        ESchoolApp app = launch(null);
        Vibrator v = app.getSystemService(Vibrator.class);

        app.vibrate();
        assertTrue(shadowOf(v).isVibrating());
        assertEquals(100, shadowOf(v).getMilliseconds());

        // Cancelling first resets isVibrating, so the next check sees only the second vibrate
        // call.
        v.cancel();
        shadowOf(v).setHasVibrator(false);
        app.vibrate();
        assertFalse(shadowOf(v).isVibrating());
    }

    @Test
    public void backIsConsumedAndSentOncePerPress() throws Exception
    {
        ESchoolApp app = launch(null);

        // Down and up are both consumed, yet the log shows a single deliverSystemBack, and the
        // activity is not finished.
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(Collections.singletonList("deliverSystemBack()"), NativeCalls.calls());
        assertFalse(app.isFinishing());

        // Other keys are not consumed and send nothing.
        assertFalse(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(Arrays.asList("deliverSystemBack()"), NativeCalls.calls());
    }
}
