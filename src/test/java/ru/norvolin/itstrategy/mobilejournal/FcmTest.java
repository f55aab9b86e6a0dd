package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.norvolin.itstrategy.mobilejournal.start.NativeCalls;

/** Jobs 5-7: the FCM token, FCM messages, and RuStore push, which is off in this build. */
public class FcmTest extends AppTestBase
{
    private static MyFirebaseMessagingService fcm()
    {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static String storedToken()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("eSchoolFcmPush", Context.MODE_PRIVATE)
                .getString("fcm_registration_token", null);
    }

    private static RemoteMessage message(boolean withNotification, String... data)
    {
        Bundle b = new Bundle();
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        if (withNotification) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", "Hi");
            b.putString("gcm.n.body", "New mark");
        }
        return new RemoteMessage(b);
    }

    private static String tokenOffTheMainThread(ESchoolApp app) throws InterruptedException
    {
        AtomicReference<String> token = new AtomicReference<>();
        Thread t = new Thread(() -> token.set(app.getToken()));
        t.start();
        t.join();
        return token.get();
    }

    @Test
    public void newTokenIsKeptStoredAndSentWhileRunning() throws Exception
    {
        ESchoolApp app = launch(null);

        fcm().onNewToken("tok-1");

        assertEquals(Collections.singletonList("sendFirebaseKey(tok-1)"), NativeCalls.calls());
        assertEquals("tok-1", storedToken());
        assertEquals("tok-1", app.getToken());
        assertEquals("tok-1", tokenOffTheMainThread(app));
        assertEquals("tok-1", app.getTokenForCurrentStore());
    }

    @Test
    public void tokenThatArrivesWhileNotRunningIsSentAtResume() throws Exception
    {
        fcm().onNewToken("tok-2");
        assertEquals(Collections.emptyList(), NativeCalls.calls());

        ESchoolApp app = launch(null);
        assertEquals(Collections.singletonList("sendFirebaseKey(tok-2)"), NativeCalls.calls());

        NativeCalls.clear();
        app.flushFirebasePendingToken();
        assertEquals(Collections.singletonList("sendFirebaseKey(tok-2)"), NativeCalls.calls());
    }

    @Test
    public void emptyTokenIsNeverStoredAndTheStoredOneIsRead() throws Exception
    {
        ESchoolApp app = launch(null);
        fcm().onNewToken("tok-3");
        fcm().onNewToken("");

        assertEquals("tok-3", storedToken());
        assertEquals("tok-3", app.getToken());
    }

    @Test
    public void noTokenAnywhereGivesEmptyWithoutHoldingTheMainThread() throws Exception
    {
        ESchoolApp app = launch(null);
        long start = System.nanoTime();

        assertEquals("", app.getToken());
        assertTrue(System.nanoTime() - start < 25_000_000_000L);
        assertEquals("", tokenOffTheMainThread(app));
        assertEquals("", app.getTokenForCurrentStore());
    }

    @Test
    public void foregroundMessageGoesToNativeAsFlatJson() throws Exception
    {
        launch(null);

        fcm().onMessageReceived(message(true, "id", "5", "text", "a\"b\\c\n\td"));

        String call = NativeCalls.calls().get(0);
        assertTrue(call, call.startsWith("sendNotificationData({"));
        assertTrue(call, call.contains("\"id\": \"5\""));
        assertTrue(call, call.contains("\"text\": \"a\\\"b\\\\c\\u000a\\u0009d\""));
        assertEquals("a\"b\\c\n\td", new JSONObject(call.substring(21, call.length() - 1)).getString("text"));
        assertTrue(call, call.endsWith("\"title\": \"Hi\", \"tag\": \"\", \"body\": \"New mark\"})"));
    }

    @Test
    public void backgroundDataOnlyMessageGoesToTheAppOrIsParked() throws Exception
    {
        fcm().onMessageReceived(message(false, "reason", "NEW_MARK"));
        assertEquals(Collections.singletonList("sendNotificationData({\"reason\": \"NEW_MARK\", \"openByTap\": false})"),
                NativeCalls.calls());

        NativeCalls.unload();
        fcm().onMessageReceived(message(false, "k", "v"));
        assertEquals("{\"k\": \"v\", \"openByTap\": false}", ESchoolApp.notificationStrings);
    }

    @Test
    public void backgroundUpdThreadAndNotificationMessagesAreNotSent() throws Exception
    {
        fcm().onMessageReceived(message(false, "reason", "UPD_THREAD"));
        fcm().onMessageReceived(message(true, "reason", "UPD_THREAD"));

        assertEquals(Collections.emptyList(), NativeCalls.calls());
        assertEquals("", ESchoolApp.notificationStrings);
    }

    @Test
    public void ruStorePushIsOffInThisBuild() throws Exception
    {
        ESchoolApp app = launch(null);
        MyRuStoreMessagingService ru = Robolectric.buildService(MyRuStoreMessagingService.class).create().get();

        ru.onNewToken("ru-token");
        ru.onMessageReceived(new ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(
                Collections.singletonMap("k", "v")));
        app.flushRuStorePendingToken();

        assertEquals("", app.getRuStoreToken());
        assertEquals("", MyRuStoreMessagingService.getToken());
        assertEquals(Collections.emptyList(), NativeCalls.calls());
        assertEquals("", ESchoolApp.notificationStrings);
        assertTrue(app.getSharedPreferences("eSchoolRustorePush", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
