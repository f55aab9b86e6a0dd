/*
 * Handles RuStore push tokens and messages and passes both to native code, in the same shape as
 * the Firebase service. Tokens from requestTokenAsync or onNewToken go through
 * updateTokenAndNotify. It strips a "rustore-" prefix, then caches and saves the bare token. It
 * sends the token with the prefix added back only while ESchoolApp.m_instance is set and isRunning
 * is true; flushPendingTokenToNative sends it later otherwise. ensureInitialized sets the shared
 * context once and starts the first token request. Incoming messages become flat JSON: while the
 * app runs they go to sendRuStoreNotificationData and RuStore-channel notifications are cleared,
 * otherwise they go to ESchoolApp.sendNotificationData.
 */
package ru.norvolin.itstrategy.mobilejournal;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;

import java.util.Map;

import ru.rustore.sdk.pushclient.RuStorePushClient;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

/** Приём токена и push-сообщений RuStore. */
public class MyRuStoreMessagingService extends RuStoreMessagingService {

    /**
     * Bare token without the "rustore-" prefix; stays "" until a token arrives.
     */
    private static volatile String sToken = "";
    /**
     * Volatile so the unlocked first check in ensureInitialized sees a true value written under
     * the lock.
     */
    private static volatile boolean sInitialized = false;
    private static final Object INIT_LOCK = new Object();
    /**
     * Application context for preference access; it is only assigned while null, either by
     * ensureAppContext or directly in ensureInitialized.
     */
    private static volatile Context sAppContext;

    private static final String PROJECT_ID = "YOUR_RUSTORE_PROJECT_ID";
    private static final String PREFS_NAME = "eSchoolRustorePush";
    private static final String KEY_NORMALIZED = "rustore_normalized_token";

    /**
     * Same rules as the FCM copy: backslash, quote and control characters are escaped, and null
     * becomes "".
     */
    private static String escapeJsonString(String source) {
        if (source == null) return "";
        final StringBuilder result = new StringBuilder(source.length() + 8);
        for (int i = 0; i < source.length(); i++) {
            final char ch = source.charAt(i);
            if (ch == '\\' || ch == '"') {
                result.append('\\');
            }
            if (ch < 0x20) {
                result.append(String.format("\\u%04x", (int) ch));
                continue;
            }
            result.append(ch);
        }
        return result.toString();
    }

    private static void ensureAppContext(Context context) {
        if (context != null && sAppContext == null) {
            sAppContext = context.getApplicationContext();
        }
    }

    private static void persistNormalizedToken(String normalizedToken) {
        // Only non-empty bare tokens are saved; without a context the token lives in memory only.
        if (normalizedToken == null || normalizedToken.isEmpty()) {
            return;
        }
        if (sAppContext == null) {
            return;
        }
        try {
            sAppContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_NORMALIZED, normalizedToken)
                    .apply();
        } catch (Throwable t) {
            System.out.println("RuStore persist token failed: " + t);
        }
    }

    private static String readPersistedNormalized() {
        if (sAppContext == null) {
            return "";
        }
        try {
            String value = sAppContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_NORMALIZED, "");
            return value != null ? value : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Повторно отдаёт последний сохранённый токен в нативный слой (после resume/активна активити,
     * когда {@link #sendRuStoreKey(String)} во время background-сессии пропустили).
     */
    public static void flushPendingTokenToNative(Context context) {
        ensureAppContext(context);
        String raw = sToken;
        if (raw == null || raw.isEmpty()) {
            raw = readPersistedNormalized();
        }
        if (raw == null || raw.isEmpty()) {
            return;
        }
        if (ESchoolApp.m_instance == null || !ESchoolApp.isRunning) {
            return;
        }
        try {
            // The prefix is always added back, so native code receives "rustore-" plus the bare
            // token whichever source supplied it.
            sendRuStoreKey("rustore-" + raw);
            System.out.println("RuStore flushPendingTokenToNative ok");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("RuStore flush native unavailable: " + e);
        }
    }

    /**
     * Every field ends with ", ", so callers must trim the last separator. A null key writes
     * nothing and a null value becomes "". Example: key a, value 1 appends "a": "1", .
     */
    private static void appendJsonField(StringBuilder sb, String key, String value) {
        if (key == null) return;
        sb.append("\"").append(escapeJsonString(key)).append("\": \"")
                .append(escapeJsonString(value))
                .append("\", ");
    }

    private static void updateTokenAndNotify(String rawToken, String source, Context context) {
        ensureAppContext(context);
        if (rawToken == null || rawToken.isEmpty()) {
            System.out.println("RuStore token is empty (" + source + ")");
            return;
        }

        // Example: "rustore-abc" becomes "abc", and "abc" stays "abc". A token of just "rustore-"
        // becomes "" and is rejected below.
        String normalizedToken = rawToken.startsWith("rustore-")
                ? rawToken.substring("rustore-".length())
                : rawToken;
        if (normalizedToken.isEmpty()) {
            System.out.println("RuStore token is empty after normalization (" + source + ")");
            return;
        }

        // Compared before overwriting, but the result only changes the log line; the token is
        // saved and sent either way.
        boolean changed = !normalizedToken.equals(sToken);
        sToken = normalizedToken;
        persistNormalizedToken(normalizedToken);
        if (changed) {
            System.out.println("RuStore token updated (" + source + ")");
        } else {
            System.out.println("RuStore token unchanged (" + source + ")");
        }

        // Same gate as the send step: while the app is not running, the token is only cached and
        // saved until flushPendingTokenToNative is called.
        if (ESchoolApp.m_instance == null || !ESchoolApp.isRunning) {
            System.out.println("RuStore token stored; will flush to Qt on resume/login (" + source + ")");
            return;
        }
        try {
            sendRuStoreKey("rustore-" + normalizedToken);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("RuStore native token callback unavailable: " + e);
        }
    }

    public static void ensureInitialized(Application app) {
        // Double-checked locking: the fast unlocked check skips the lock after the first success,
        // and the second check stops two racing callers from both requesting a token.
        if (sInitialized) {
            return;
        }
        synchronized (INIT_LOCK) {
            if (sInitialized) {
                return;
            }
            try {
                // If app is null, the throw is caught before sInitialized is set, so a later call
                // tries again.
                sAppContext = app.getApplicationContext();
                // Инициализация SDK выполняется автоматически через AndroidManifest.
                sInitialized = true;
                requestTokenAsync();
                System.out.println("RuStore Push ready (manifest auto-init; token request scheduled)");
            } catch (Throwable e) {
                System.out.println("RuStore Push setup failed: " + e);
            }
        }
    }

    public static boolean isPushClientInitialized() {
        return sInitialized;
    }

    /** Асинхронно запрашивает токен и кеширует результат. Безопасно для раннего вызова из Application. */
    public static void requestTokenAsync() {
        try {
            // The result arrives through the listeners. If sAppContext is still null at that
            // point, the token is cached and may be sent, but it is not saved.
            RuStorePushClient.INSTANCE.getToken()
                    .addOnSuccessListener(token -> {
                        try {
                            updateTokenAndNotify(token, "getToken", sAppContext);
                        } catch (Throwable e) {
                            System.out.println("RuStore token success handler failed: " + e);
                        }
                    })
                    .addOnFailureListener(e -> {
                        System.out.println("RuStore getToken failed: " + String.valueOf(e));
                    });
        } catch (Throwable e) {
            System.out.println("RuStore requestTokenAsync failed: " + e);
        }
    }

    /** Возвращает закэшированный токен без префикса rustore-, без сетевого запроса. */
    public static String getToken() {
        // Unlike the Firebase getToken, this never starts a request; requestTokenAsync must be
        // called to obtain a token.
        if (sToken != null && !sToken.isEmpty()) {
            return sToken;
        }
        return readPersistedNormalized();
    }

    /**
     * Убирает активные уведомления в канале {@code rustore_push}.
     */
    private static void cancelRustoreChannelNotifications(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        StatusBarNotification[] active = nm.getActiveNotifications();
        if (active == null) {
            return;
        }
        for (StatusBarNotification sbn : active) {
            // Channel IDs exist only from Android 8 (API 26), so on older versions every entry is
            // skipped and nothing is cancelled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                continue;
            }
            Notification n = sbn.getNotification();
            if (n == null) {
                continue;
            }
            String ch = n.getChannelId();
            if (ESchoolApp.RUSTORE_PUSH_CHANNEL_ID.equals(ch)) {
                // Both the tag and the id are needed, because a notification posted with a tag is
                // not matched by id alone.
                nm.cancel(sbn.getTag(), sbn.getId());
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        try {
            // When shouldUseRuStorePushForContext returns false, the token is ignored: it is not
            // cached, saved or sent.
            if (!ESchoolApp.shouldUseRuStorePushForContext(getApplicationContext())) {
                return;
            }
            updateTokenAndNotify(token, "onNewToken", getApplicationContext());
        } catch (Throwable e) {
            System.out.println("RuStore onNewToken error: " + e);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        try {
            // The same check gates messages, so a false result drops the message without any
            // notification.
            if (!ESchoolApp.shouldUseRuStorePushForContext(getApplicationContext())) {
                return;
            }
            if (message == null) {
                return;
            }
            StringBuilder sb = new StringBuilder("{");
            Map<String, String> data = message.getData();
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key == null) {
                        continue;
                    }
                    appendJsonField(sb, key, value != null ? value : "");
                }
            }

            boolean hasNotification = false;
            try {
                // Looked up by reflection. If the method is missing or throws, hasNotification
                // stays false and no title or body is added. Title and body are written only when
                // non-null.
                java.lang.reflect.Method getNotification = message.getClass().getMethod("getNotification");
                Object notification = getNotification.invoke(message);
                if (notification != null) {
                    hasNotification = true;
                    try {
                        java.lang.reflect.Method getTitle = notification.getClass().getMethod("getTitle");
                        java.lang.reflect.Method getBody = notification.getClass().getMethod("getBody");
                        Object title = getTitle.invoke(notification);
                        Object body = getBody.invoke(notification);
                        if (title != null) {
                            appendJsonField(sb, "title", String.valueOf(title));
                        }
                        if (body != null) {
                            appendJsonField(sb, "body", String.valueOf(body));
                        }
                    } catch (Throwable ignored) {
                        // Нет отдельных title/body у нотификации - это нормально.
                    }
                }
            } catch (Throwable ignored) {
                // Сообщение без системной нотификации - нормальная ситуация.
            }

            // Removes the trailing separator left by appendJsonField. Example: {"a": "1",  becomes
            // {"a": "1".
            if (sb.length() > 2) {
                String part = sb.substring(sb.length() - 2);
                if (part.equals(", ")) {
                    sb.setLength(sb.length() - 2);
                }
            }
            if (sb.length() > 1) {
                sb.append(", ");
            }
            // openByTap is written as the quoted string "false". Example: data {a=1} gives {"a":
            // "1", "openByTap": "false"}, and no data gives {"openByTap": "false"}.
            sb.append("\"openByTap\": \"false\"").append("}");
            final String payload = sb.toString();

            final ESchoolApp app = ESchoolApp.m_instance;
            boolean qtReady = app != null && ESchoolApp.isRunning;
            // Ready means the instance exists and isRunning is true; the instance's finishing or
            // destroyed state is not checked here.
            if (qtReady) {
                try {
                    sendRuStoreNotificationData(payload);
                } catch (UnsatisfiedLinkError e) {
                    ESchoolApp.notificationStrings = payload;
                    System.out.println("RuStore native message callback unavailable (foreground): " + e);
                }
                // Foreground: данные отданы в Qt, системные уведомления RuStore убираем.
                final Context appCtx = app.getApplicationContext();
                // Posted to the UI thread. It clears this app's notifications on the RuStore
                // channel once the data has gone to native code.
                app.runOnUiThread(() -> cancelRustoreChannelNotifications(appCtx));
            } else {
                try {
                    // The background route uses ESchoolApp's method. On a link failure the payload
                    // is queued in notificationStrings, replacing any earlier one.
                    ESchoolApp.sendNotificationData(payload);
                } catch (UnsatisfiedLinkError e) {
                    ESchoolApp.notificationStrings = payload;
                    System.out.println("RuStore native message callback unavailable (background), queued for Qt: " + e);
                }
                // The base class runs only for messages with a notification part, so data-only
                // messages show nothing in the background.
                if (hasNotification) {
                    super.onMessageReceived(message);
                } else {
                    System.out.println("RuStore path: background data-only -> no system notification");
                }
            }
        } catch (Throwable e) {
            System.out.println("RuStore onMessageReceived error: " + e);
        }
    }

    /**
     * Native callbacks; they throw UnsatisfiedLinkError until the library is linked, and every
     * call here catches it.
     */
    public static native void sendRuStoreNotificationData(String data);

    public static native void sendRuStoreKey(String token);
}
