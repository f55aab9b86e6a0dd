/*
 * Covers how ESchoolApp turns push extras into a JSON payload for native code and keeps it until
 * it is read, plus local notifications and toasts. pushExtras builds a bundle with two payload
 * keys and two library-prefixed keys that the payload must leave out; onlyNativeArgument asserts
 * that exactly one native call was recorded and strips its name and parentheses. Tests reuse the
 * controller from launch to pause, deliver a new intent and resume, because a later intent's
 * payload is read on resume. Notification and toast calls are static and work through the launched
 * activity.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.norvolin.itstrategy.mobilejournal.start.NativeCalls;

/** Jobs 2-4: the push payload of the launch or a new intent, local notifications, toasts. */
public class PushTest extends AppTestBase
{
    /**
     * The id is put as an int but must reach native as the string "5"; the org.qtproject and
     * vkpns. keys must never appear in the payload.
     */
    private static Bundle pushExtras(String type)
    {
        Bundle extras = new Bundle();
        extras.putString("type", type);
        extras.putInt("id", 5);
        extras.putString("org.qtproject.qt.android.sourceInfo", "qt");
        extras.putString("vkpns.x", "vk");
        return extras;
    }

    /**
     * For "f(x)" it returns "x": the substring after the name and "(" up to the last character,
     * which must be the closing parenthesis.
     */
    private static String onlyNativeArgument(String name)
    {
        List<String> calls = NativeCalls.calls();
        assertEquals(1, calls.size());
        String call = calls.get(0);
        assertTrue(call, call.startsWith(name + "("));
        return call.substring(name.length() + 1, call.length() - 1);
    }

    @Test
    public void launchPayloadGoesToNativeAndIsReadOnce() throws Exception
    {
        ESchoolApp app = launch(pushExtras("mark"));

        // The payload holds exactly type, id and openByTap, so a length of 3 proves the prefixed
        // keys were dropped.
        JSONObject sent = new JSONObject(onlyNativeArgument("sendNotificationData"));
        // Copying just the three named keys into a new JSONObject lets the two be compared as
        // strings.
        assertEquals(new JSONObject("{\"type\":\"mark\",\"id\":\"5\",\"openByTap\":true}").toString(),
                new JSONObject(sent, new String[] {"type", "id", "openByTap"}).toString());
        assertEquals(3, sent.length());
        // The extras are removed from the launch intent after reading, so the same push is not
        // read twice.
        Bundle left = app.getIntent().getExtras();
        assertTrue(left == null || left.isEmpty());

        // getNotificationStrings gives the stored payload once, then the empty string.
        assertEquals(sent.toString(), new JSONObject(app.getNotificationStrings()).toString());
        assertEquals("", app.getNotificationStrings());
    }

    @Test
    public void newIntentIsReadOnResume() throws Exception
    {
        ESchoolApp app = launch(null);
        assertEquals(Collections.emptyList(), NativeCalls.calls());

        // The intent arrives between pause and resume, and its payload must be sent only once, on
        // resume.
        controller.pause();
        controller.newIntent(new Intent(app.getIntent()).putExtras(pushExtras("homework")));
        controller.resume();

        assertEquals("homework", new JSONObject(onlyNativeArgument("sendNotificationData")).getString("type"));
    }

    @Test
    public void intentWithoutPushExtrasKeepsTheStoredPayload() throws Exception
    {
        ESchoolApp app = launch(null);
        // A payload stored earlier, set straight into the static field.
        ESchoolApp.notificationStrings = "{\"kept\":\"1\"}";
        NativeCalls.unload(); // the payload stays even when native is not loaded yet

        // These extras carry only library-prefixed keys, so they do not count as a push and must
        // not overwrite the stored payload.
        Bundle qtOnly = new Bundle();
        qtOnly.putString("org.qtproject.qt.android.sourceInfo", "qt");
        qtOnly.putString("vkpns.id", "1");
        controller.pause();
        controller.newIntent(new Intent(app.getIntent()).putExtras(qtOnly));
        controller.resume();

        assertEquals("{\"kept\":\"1\"}", app.getNotificationStrings());
    }

    @Test
    public void notifyPostsIdOneOnChannelES1AndReplacesIt() throws Exception
    {
        ESchoolApp app = launch(null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // Both notifications use id 1, so the second replaces the first; the number set between
        // the calls is kept on the second.
        ESchoolApp.notify("first");
        ESchoolApp.setNumber(7);
        ESchoolApp.notify("second");

        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("eS1", n.getChannelId());
        assertEquals("second", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(7, n.number);
        assertEquals(R.drawable.notification, n.getSmallIcon().getResId());

        // Once the activity is destroyed, the notification posted earlier must stay as it was.
        controller.pause().stop().destroy();
        ESchoolApp.notify("after destroy"); // only logs
        assertEquals("second", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void showToastShowsTheTextOnTheUiThread() throws Exception
    {
        launch(null);
        // Called from another thread, as native code would, so showToast must post to the main
        // looper; the toast appears only after the idle below.
        Thread qt = new Thread(() -> ESchoolApp.showToast("Saved"));
        qt.start();
        qt.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
