/*
 * Base for Robolectric tests of the app. Before each test it resets static fields of ESchoolApp,
 * the messaging service and SecureStorageHelper by reflection. It also empties the native-call log
 * and installs the key store provider, which the @After method removes. Subclasses launch through
 * the same Launch.launch as the start, and use started to skip the startup permission request.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.norvolin.itstrategy.mobilejournal.start.Launch;
import ru.norvolin.itstrategy.mobilejournal.start.NativeCalls;

/** Launches the app as the start does, with a fresh device key store and fresh app statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected ActivityController<ESchoolApp> controller;

    @Before
    public void freshDevice() throws Exception
    {
        // The app's statics outlive a test within one sandbox.
        set(ESchoolApp.class, "m_instance", null);
        set(ESchoolApp.class, "m_notificationManager", null);
        set(ESchoolApp.class, "m_builder", null);
        set(ESchoolApp.class, "notificationStrings", "");
        set(ESchoolApp.class, "isRunning", false);
        set(ESchoolApp.class, "ruStoreUpdateCheckInProgress", false);
        set(ESchoolApp.class, "sLastRuStoreUpdateElapsedMs", 0L);
        set(MyFirebaseMessagingService.class, "_token", "");
        set(MyFirebaseMessagingService.class, "sAppContext", null);
        set(SecureStorageHelper.class, "sEncryptedPrefs", null);
        // clear also sets the native side back to loaded, undoing any unload from an earlier test.
        NativeCalls.clear();
        AndroidKeyStoreProvider.install();
    }

    @After
    public void removeKeyStore()
    {
        AndroidKeyStoreProvider.uninstall();
    }

    protected ESchoolApp launch(Bundle extras) throws Exception
    {
        controller = Launch.launch(extras);
        return controller.get();
    }

    /** The next activity the app started, past the permission request of onCreate. */
    protected static Intent started(ESchoolApp app)
    {
        // Only one REQUEST_PERMISSIONS intent at the head of the queue is skipped. Any other
        // intent is returned as it is, and null comes back when nothing was started.
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            i = shadowOf(app).getNextStartedActivity();
        }
        return i;
    }

    static void set(Class<?> cls, String name, Object value) throws Exception
    {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // The null target works only for static fields, and the value must fit the field's type
        // after the unboxing and widening that Field.set allows.
        f.set(null, value);
    }
}
