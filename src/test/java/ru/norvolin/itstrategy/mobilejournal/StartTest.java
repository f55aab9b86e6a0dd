/*
 * Launches the app's activity through the test base and checks, in one pass, the state onCreate
 * leaves: the static instance and running flag, two notification channels, the system-bar
 * background flag, the Play services error dialog and the device key in the key store. It then
 * takes the activity through pause, stop and destroy and checks that the static fields are reset.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.view.WindowManager;

import java.security.KeyStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase
{
    @Test
    public void startsFromTheManifestToTheEndOfOnCreate() throws Exception
    {
        ESchoolApp app = launch(null);

        assertTrue(app == ESchoolApp.m_instance && ESchoolApp.isRunning);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("eS1"));
        assertEquals(app.getString(R.string.rustore_push_channel_name),
                nm.getNotificationChannel("rustore_push").getName().toString());
        assertTrue((app.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        // Play services are missing here: their error dialog is shown and onCreate goes on.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        // The last step of onCreate: the device key.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A Java KeyStore must be loaded before any lookup, or it throws; null is what the
        // "AndroidKeyStore" type takes, so the alias found is the one generated during onCreate.
        ks.load(null);
        assertTrue(ks.containsAlias("eschool_device_token_key"));

        // Robolectric's activity controller runs the lifecycle in the order the system does, so
        // the reset done on destroy can be checked next.
        controller.pause().stop().destroy();
        assertTrue(ESchoolApp.m_instance == null && !ESchoolApp.isRunning);
        assertEquals("", ESchoolApp.notificationStrings);
    }
}
