/*
 * Records, in order, each call the app makes into its native callbacks, so runs and tests can
 * check what reached the native side. The nested shadows replace those methods on ESchoolApp, the
 * messaging service and FingerprintHelper, and each one funnels into record. calls returns a copy
 * of the log, clear empties it and restores the loaded state, and unload makes every later call
 * fail.
 */
package ru.norvolin.itstrategy.mobilejournal.start;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

import ru.norvolin.itstrategy.mobilejournal.ESchoolApp;
import ru.norvolin.itstrategy.mobilejournal.FingerprintHelper;
import ru.norvolin.itstrategy.mobilejournal.MyFirebaseMessagingService;

/**
 * The Qt side's end of the app's native callbacks: Robolectric shadows (listed in
 * robolectric.properties) that record each call as "name(argument)", in order.
 */
public final class NativeCalls
{
    /**
     * The list is synchronized so record may run on any thread; calls copies it under the same
     * lock, since iterating the list needs that lock.
     */
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static volatile boolean loaded = true;

    private NativeCalls() {}

    /** For tests: as before the Qt library is loaded, each native call throws UnsatisfiedLinkError. */
    public static void unload()
    {
        loaded = false;
    }

    public static List<String> calls()
    {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void clear()
    {
        CALLS.clear();
        loaded = true;
    }

    static void record(String name, Object argument)
    {
        // When unloaded, the call fails as a missing native method would, and nothing is recorded.
        if (!loaded) throw new UnsatisfiedLinkError(name);
        // Example: record("sendUpdateVersion", 7) logs "sendUpdateVersion(7)", and an empty
        // argument logs "deliverSystemBack()".
        CALLS.add(name + "(" + argument + ")");
    }

    @Implements(ESchoolApp.class)
    public static class OfApp extends ShadowActivity
    {
        @Implementation
        protected static void sendNotificationData(String data) { record("sendNotificationData", data); }

        @Implementation
        protected static void fileSelected(String path) { record("fileSelected", path); }

        @Implementation
        protected static void onOAuthRedirect(String callbackUrl) { record("onOAuthRedirect", callbackUrl); }

        @Implementation
        protected static void sendUpdateVersion(int versionCode) { record("sendUpdateVersion", versionCode); }

        /**
         * Unlike the other shadowed methods, this one is an instance method and is shadowed per
         * activity.
         */
        @Implementation
        protected void deliverSystemBack() { record("deliverSystemBack", ""); }
    }

    @Implements(MyFirebaseMessagingService.class)
    public static class OfFirebaseService extends ShadowService
    {
        @Implementation
        protected static void sendNotificationData(String data) { record("sendNotificationData", data); }

        @Implementation
        protected static void sendFirebaseKey(String token) { record("sendFirebaseKey", token); }
    }

    @Implements(FingerprintHelper.class)
    public static class OfFingerprint
    {
        @Implementation
        protected static void fingerprintReceived(boolean success) { record("fingerprintReceived", success); }
    }
}
