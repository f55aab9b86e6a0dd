/*
 * Receives Firebase Cloud Messaging tokens and messages and hands them to native code through the
 * two native methods at the end, or to ESchoolApp. A token goes from onNewToken or getToken into
 * applyTokenAndNotifyNative. That method caches it in the volatile _token and saves it in private
 * shared preferences. It sends the token to native code only while ESchoolApp.m_instance is set
 * and ESchoolApp.isRunning is true; otherwise flushPendingTokenToNative must be called later to
 * send it. Preference access needs sAppContext, which stays null until onCreate,
 * initPersistenceContext or a Context-taking method runs; until then reads give "" and writes are
 * dropped. Incoming messages are flattened to JSON strings, and the route depends on whether the
 * app instance counts as foreground.
 */
package ru.norvolin.itstrategy.mobilejournal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.TimeUnit;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Latest token in memory, checked before the saved preference value by getToken,
     * getCachedTokenOrEmpty and flushPendingTokenToNative. applyTokenAndNotifyNative sets it to ""
     * when given a null or empty token, and later reads then fall back to the saved value.
     */
    public static volatile String _token = new String("");

    private static final String PREFS_NAME = "eSchoolFcmPush";
    private static final String KEY_TOKEN = "fcm_registration_token";
    /**
     * Application context shared by every static helper. It is only assigned while null, so the
     * first non-null context sticks and later ones are ignored.
     */
    private static volatile Context sAppContext;

    /**
     * Escapes backslash, double quote and control characters (as \\u00XX) so the value fits inside
     * a quoted JSON string. Null becomes "". Example: a"b\c becomes a\"b\\c.
     */
    private static String escapeJsonString(String source) {
        if (source == null) return "";
        final StringBuilder builder = new StringBuilder(source.length() + 8);
        for (int i = 0; i < source.length(); i++) {
            final char ch = source.charAt(i);
            if (ch == '\\' || ch == '"') {
                builder.append('\\');
            }
            if (ch < 0x20) {
                builder.append(String.format("\\u%04x", (int) ch));
                continue;
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * The app counts as foreground only when ESchoolApp.isRunning is true and the instance exists
     * and is neither finishing nor destroyed. Failing any one of these sends the message down the
     * background route in onMessageReceived.
     */
    private static boolean isAppActuallyForeground(ESchoolApp app) {
        if (app == null || !ESchoolApp.isRunning) {
            return false;
        }
        if (app.isFinishing()) {
            return false;
        }
        if (app.isDestroyed()) {
            return false;
        }
        return true;
    }

    private static void ensureAppContext(Context context) {
        if (context != null && sAppContext == null) {
            // Stores the application context rather than the one passed in, so a short-lived
            // service or activity context is not held in the static field.
            sAppContext = context.getApplicationContext();
        }
    }

    /**
     * Lets callers fill sAppContext early; without it, getToken and getCachedTokenOrEmpty cannot
     * reach the saved token and behave as if none exists.
     */
    public static void initPersistenceContext(Context context) {
        ensureAppContext(context);
    }

    private static void persistToken(String token) {
        // Null or empty tokens are never written, so clearing _token does not erase the stored
        // value.
        if (token == null || token.isEmpty()) {
            return;
        }
        if (sAppContext == null) {
            return;
        }
        try {
            // apply() writes asynchronously; a failure is only printed and the token stays in
            // memory alone.
            sAppContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_TOKEN, token)
                    .apply();
        } catch (Throwable t) {
            System.out.println("FCM persist token failed: " + t);
        }
    }

    /**
     * Returns "" when there is no context, nothing was saved, or the read throws, so callers only
     * need to test isEmpty.
     */
    private static String readPersistedToken() {
        if (sAppContext == null) {
            return "";
        }
        try {
            String value = sAppContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_TOKEN, "");
            return value != null ? value : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void flushPendingTokenToNative(Context context) {
        ensureAppContext(context);
        // Prefers the in-memory token and falls back to the saved one. It returns silently when
        // neither exists or the app is not running, and each call that passes these checks sends
        // the token again.
        String t = _token;
        if (t == null || t.isEmpty()) {
            t = readPersistedToken();
        }
        if (t == null || t.isEmpty()) {
            return;
        }
        if (ESchoolApp.m_instance == null || !ESchoolApp.isRunning) {
            return;
        }
        try {
            sendFirebaseKey(t);
            System.out.println("FCM flushPendingTokenToNative ok");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("FCM flush native unavailable: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Filling the context when the service starts lets the static persistence helpers work for
        // tokens and requests handled after this point.
        if (sAppContext == null) {
            sAppContext = getApplicationContext();
        }
    }

    /**
     * Builds a flat JSON object from the data map. If there is a notification part, title, tag and
     * body follow, with null fields written as "". Example: data {id=5} with title "Hi" gives
     * {"id": "5", "title": "Hi", "tag": "", "body": ""}.
     */
    private void deliverForegroundPayload(@NonNull RemoteMessage remoteMessage) {
        StringBuilder sb = new StringBuilder("{");
        boolean wroteField = false;
        for (String key : remoteMessage.getData().keySet()) {
            String value = remoteMessage.getData().get(key);
            if (value == null) value = "";
            System.out.println("Key: " + key + " Value: " + value);
            if (wroteField) {
                sb.append(", ");
            }
            sb.append("\"").append(escapeJsonString(key)).append("\": \"").append(escapeJsonString(value)).append("\"");
            wroteField = true;
        }

        if (remoteMessage.getNotification() != null) {
            if (wroteField) {
                sb.append(", ");
            }
            sb.append("\"title\": \"").append(escapeJsonString(remoteMessage.getNotification().getTitle())).append("\", ");
            sb.append("\"tag\": \"").append(escapeJsonString(remoteMessage.getNotification().getTag())).append("\", ");
            sb.append("\"body\": \"").append(escapeJsonString(remoteMessage.getNotification().getBody())).append("\"");
        }

        sb.append("}");

        // An empty object "{}" has length 2, so a message with no data and no notification part
        // sends nothing.
        if (sb.length() > 2) {
            System.out.println(sb.toString());
            try {
                // Unlike the background path, a link failure here drops the payload instead of
                // queuing it in ESchoolApp.notificationStrings.
                sendNotificationData(sb.toString());
            } catch (UnsatisfiedLinkError e) {}
        }
    }

    /**
     * Payload для нативного слоя при доставке data-only сообщения в фоне.
     * openByTap=false: сообщение получено не по нажатию на уведомление.
     */
    private String buildDataPayloadJson(@NonNull RemoteMessage remoteMessage) {
        StringBuilder sb = new StringBuilder("{");
        boolean wroteField = false;
        for (String key : remoteMessage.getData().keySet()) {
            String value = remoteMessage.getData().get(key);
            if (value == null) {
                value = "";
            }
            if (wroteField) {
                sb.append(", ");
            }
            sb.append("\"").append(escapeJsonString(key)).append("\": \"").append(escapeJsonString(value)).append("\"");
            wroteField = true;
        }
        if (wroteField) {
            sb.append(", ");
        }
        // openByTap is always appended as a JSON boolean. Example: data {id=5} gives {"id": "5",
        // "openByTap": false}, and empty data gives {"openByTap": false}.
        sb.append("\"openByTap\": false}");
        return sb.toString();
    }

    private void deliverBackgroundDataPayload(@NonNull RemoteMessage remoteMessage) {
        String json = buildDataPayloadJson(remoteMessage);
        if (json.length() > 2) {
            try {
                // This calls ESchoolApp's sendNotificationData, not this class's native method. If
                // linking fails, the JSON is kept in ESchoolApp.notificationStrings and replaces
                // any earlier stored payload.
                ESchoolApp.sendNotificationData(json);
            } catch (UnsatisfiedLinkError e) {
                ESchoolApp.notificationStrings = json;
            }
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            // Used here only for logging; the UPD_THREAD filter below reads the same key again.
            String reason = remoteMessage.getData().get("reason");
            boolean hasNotificationPayload = remoteMessage.getNotification() != null;
            System.out.println("FCM onMessageReceived: reason=" + reason
                    + ", hasNotification=" + hasNotificationPayload
                    + ", dataSize=" + remoteMessage.getData().size());

            if (isAppActuallyForeground(ESchoolApp.m_instance))
            {
                System.out.println("FCM path: foreground -> deliverForegroundPayload");
                deliverForegroundPayload(remoteMessage);
            }
            else {
                // In the background, a data-only message whose reason is "UPD_THREAD" is dropped:
                // it is neither delivered nor shown. Example: data {reason=UPD_THREAD, id=1} with
                // no notification part returns here.
                if (remoteMessage.getNotification() == null && remoteMessage.getData().size() > 0) {
                    for (String key : remoteMessage.getData().keySet()) {
                        if (key.equals("reason")) {
                            if ("UPD_THREAD".equals(remoteMessage.getData().get(key))) {
                                System.out.println("FCM path: skip UPD_THREAD data-only in background");
                                return;
                            }
                        }
                    }
                }
                // Any other data-only message goes to native code as JSON. A message with a
                // notification part, or with no data, is handed to the base class.
                if (remoteMessage.getNotification() == null && remoteMessage.getData().size() > 0) {
                    System.out.println("FCM path: background data-only -> deliverBackgroundDataPayload");
                    deliverBackgroundDataPayload(remoteMessage);
                } else {
                    System.out.println("FCM path: background/closed -> super.onMessageReceived");
                    super.onMessageReceived(remoteMessage);
                }
            }
        } catch (Exception e) {
            // Any exception is only printed, and the message is not retried.
            System.out.println("Exception: " + e.toString());
        }
    }

    private void sendNotification(@NonNull RemoteMessage remoteMessage) {
        try {
            System.out.println("Sending notification");
            Intent intent = new Intent(this, ESchoolApp.class);//Activity которую будем открывать по клику
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //одна копия Activity

            int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

            String short_Description = new String("eSchool");
            String long_Description = new String("-");

            //извлечение Extras
            Bundle bundle = new Bundle();//Доп сведения
            if (remoteMessage.getData().size() > 0) {
                for (String key : remoteMessage.getData().keySet()) {
                    String value = remoteMessage.getData().get(key);
                    if(value == null) value = new String();
                    System.out.println("Key: " + key + " | Val : " + value);
                    bundle.putCharSequence(key, value);

                    intent.putExtra(key, value);//доп сведения

                    if(key.equalsIgnoreCase("title"))
                    {
                        short_Description = value;
                    }
                    else if(key.equalsIgnoreCase("body"))
                    {
                        long_Description = value;
                    }
                }
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Runs before building so the FCM channel is expected to exist. On Android 8 and later a
            // notification posted to a missing channel is not shown.
            ESchoolApp.ensureDefaultNotificationChannels(this);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ESchoolApp.FCM_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(short_Description)
                    .setContentText(long_Description)
                    .setExtras(bundle)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(0, notificationBuilder.build());
        }
        catch (Exception e) {
            System.out.println("Exception: " + e.toString());
        }

    }

    @Override
    public void onNewToken(@NonNull String token) {
        System.out.println("Refreshed token: " + token);
        try {
            // The application context is passed along so sAppContext gets filled even when no
            // other entry point has set it yet.
            applyTokenAndNotifyNative(token, getApplicationContext());
        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Сохраняет токен и доставляет в нативный слой, когда Qt уже на ресюме (аналог MyRuStoreMessagingService).
     */
    private static void applyTokenAndNotifyNative(String token, Context context) {
        ensureAppContext(context);
        if (token == null) {
            token = "";
        }
        // Assigned before the empty check, so an empty token clears the in-memory value but keeps
        // the saved one.
        _token = token;
        if (token.isEmpty()) {
            return;
        }
        persistToken(token);
        try {
            // When the app is not running, the token is only cached and saved;
            // flushPendingTokenToNative delivers it later.
            if (ESchoolApp.m_instance == null || !ESchoolApp.isRunning) {
                System.out.println("FCM token stored; will flush to Qt on resume/login");
                return;
            }
            try {
                sendFirebaseKey(token);
            } catch (UnsatisfiedLinkError e) {
                System.out.println("Exception: " + e.toString());
            }
        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Runs the same two lookups as the start of getToken, but never starts a Firebase request and
     * never copies the saved value into _token.
     */
    static String getCachedTokenOrEmpty() {
        if (_token != null && !_token.isEmpty()) {
            return _token;
        }
        return readPersistedToken();
    }

    /**
     * Lookup order is memory, then the saved preference (copied into _token), then a new Firebase
     * request.
     */
    public static String getToken() {
        System.out.println("FirebaseMessaging.getToken()");
        if (_token != null && !_token.isEmpty()) {
            return _token;
        }
        String persisted = readPersistedToken();
        if (!persisted.isEmpty()) {
            _token = persisted;
            return _token;
        }
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        try {
            // Tasks.await throws IllegalStateException on the main thread, so only a worker thread
            // blocks here, for up to 20 seconds, and gets the token directly.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                String fetchedToken = Tasks.await(task, 20, TimeUnit.SECONDS);
                System.out.println("Received pushToken (await): " + fetchedToken);
                applyTokenAndNotifyNative(fetchedToken != null ? fetchedToken : "", sAppContext);
                return _token != null ? _token : "";
            }
        } catch (Exception e) {
            // A timeout or a failed await falls through to the listener below, so the token can
            // still arrive later.
            System.out.println("getToken await failed: " + e);
        }
        // On the main thread, or after a failed await, the result is applied later by this
        // listener. The return below then gives the current _token, which is "" on a first run
        // until the listener fires.
        task.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    System.out.println("Fetching FCM registration token failed " + task.getException());
                    return;
                }
                final String token = task.getResult();
                System.out.println("Received pushToken (async): " + token);
                applyTokenAndNotifyNative(token != null ? token : "", sAppContext);
            }
        });
        return _token != null ? _token : "";
    }

    /**
     * Both methods are implemented in native code. Calling them before the library is linked
     * throws UnsatisfiedLinkError, which every caller in this class catches.
     */
    public static native void sendNotificationData(String data);
    public static native void sendFirebaseKey(String token);
}
