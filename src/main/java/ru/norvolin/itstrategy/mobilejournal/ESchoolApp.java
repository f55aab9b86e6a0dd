/*
 * Java side of a Qt activity: at creation it prepares notification channels, a shared notification
 * builder, fingerprint and key-store helpers, and it requests missing storage and notification
 * permissions. Push data arriving as extras on the launching or latest intent is turned into one
 * JSON string and handed to native code through sendNotificationData, with a pull-based copy kept
 * in notificationStrings. Most other public methods are called from native code to do one platform
 * task (dial, mail, store pages, file pick/open, downloads, tokens, update checks, browser tabs)
 * and report back through return values or the static native callbacks. State shared between calls
 * lives in static fields that onCreate fills and onDestroy clears, so static helpers work only
 * while an activity instance exists.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;
import static com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.qtproject.qt.android.bindings.QtActivity;

import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory;

/**
 * Many public methods wrap their work in try/catch and only print the exception, so a failing call
 * returns a default value (empty string, false, 0 or -1) to the caller instead of throwing.
 */
public class ESchoolApp extends QtActivity
{
    /**
     * m_instance is assigned before super.onCreate, so static helpers that go through it can see
     * this activity during the rest of creation. The whole body sits in one try block: an
     * exception in any step is printed and every later step in onCreate is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            System.out.println("onCreate - 1");
            m_instance = this;

            super.onCreate(savedInstanceState);

            MyFirebaseMessagingService.initPersistenceContext(getApplicationContext());

            System.out.println("onCreate - 2");
            // The manager and builder are static, so they are built only on the first creation in
            // a process or after onDestroy has cleared them; later activity instances reuse the
            // existing pair.
            if (m_notificationManager == null)
            {
                if(m_instance == null)
                {
                    System.out.println("Java code m_instance == null..." );
                    return;
                }

                m_notificationManager = (NotificationManager) m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels are created before the builder, because on Android 8 and later a
                // notification posted to a channel id that does not exist is not shown.
                ensureDefaultNotificationChannels(m_instance);

                // notify() later changes only the content text on this builder, so title, icon,
                // channel, vibration and auto-cancel set here apply to every notification it
                // posts.
                m_builder = new NotificationCompat.Builder(m_instance, FCM_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle("eSchool message")
                        .setVibrate(new long[] {100, 100, 100})
                        .setAutoCancel(true);
            }

            System.out.println("onCreate - 3");
            // checkNotifications runs here for the launching intent and again from every onResume;
            // removing each extra it reads keeps the same payload from being sent twice.
            setTranparentStatusBar();
            checkNotifications();

            // If the helper cannot be built, fingerprint stays null and startListenFingerprint,
            // stopListenFingerprint and fingerprintAvailable all treat that as unavailable.
            try
            {
                fingerprint = new FingerprintHelper();
            }
            catch(Exception e)
            {
                System.out.println("Exception FingerprintHelper: " + e.toString());
                fingerprint = null;
            }

            System.out.println("onCreate - 4");

            // shouldUseRuStorePush returns a constant false, so this RuStore initialisation does
            // not run and the Firebase path is used instead.
            if (shouldUseRuStorePush()) {
                MyRuStoreMessagingService.ensureInitialized(getApplication());
            }

            // The returned availability is not used; with resolve set, a user-fixable Google Play
            // Services problem shows its error dialog on top of this activity.
            checkPlayServices(true);

            // Собираем недостающие разрешения и запрашиваем их одним вызовом.
            ArrayList<String> needed = new ArrayList<>();
            // Missing permissions are collected first so that a single system request covers all
            // of them; when nothing is missing no request is made at all.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // POST_NOTIFICATIONS exists as a runtime permission only from Android 13 (TIRAMISU),
            // so it is checked only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (!needed.isEmpty()) {
                System.out.println("requestPermissions count = " + needed.size());
                ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), 12345);
            }
            System.out.println("onCreate - 5");

            System.out.println("onCreate - 6");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                try
                {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            // ===== КРИПТОГРАФИЯ =====
            System.out.println("onCreate - 7");
            // The result of init() is only logged; if construction or init throws, keyStoreHelper
            // is set to null and getDevicePublicKey, signMessage and getJWK then catch the
            // resulting exception and return an empty string.
            try
            {
                keyStoreHelper = new KeyStoreHelper();

                if (keyStoreHelper.init()) {
                    System.out.println("Keys created");
                } else {
                    System.out.println("Keys NOT created");
                }
            }
            catch (Exception e)
            {
                System.out.println("Exception KeyStoreHelper: " + e.toString());
                keyStoreHelper = null;
            }

            System.out.println("Created");
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    /** Создаёт каналы уведомлений по умолчанию (FCM и RuStore), если их ещё нет. */
    public static void ensureDefaultNotificationChannels(Context context)
    {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        if (nm.getNotificationChannel(FCM_NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    FCM_NOTIFICATION_CHANNEL_ID,
                    "eSchoolChannel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setVibrationPattern(new long[] {100, 100, 100});
            channel.enableVibration(true);
            nm.createNotificationChannel(channel);
        }
        // The RuStore channel is wrapped separately, so a failure while building it, for example
        // in the string resource lookup, is printed and does not undo the FCM channel already
        // created above.
        if (nm.getNotificationChannel(RUSTORE_PUSH_CHANNEL_ID) == null) {
            try {
                NotificationChannel ru = new NotificationChannel(
                        RUSTORE_PUSH_CHANNEL_ID,
                        context.getString(R.string.rustore_push_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(ru);
            } catch (Exception e) {
                System.out.println("ensureDefaultNotificationChannels rustore: " + e);
            }
        }
    }

    // Значение extra любого типа приводится к строке.
    private static String extraValueToString(Bundle extras, String key)
    {
        if (!extras.containsKey(key)) {
            return "";
        }
        Object v = extras.get(key);
        return v != null ? String.valueOf(v) : "";
    }

    /**
     * Native callbacks are bound in the native library; calling one before that library is loaded
     * throws UnsatisfiedLinkError, which checkNotifications and the update checks catch.
     */
    public static native void sendNotificationData(String data);
    public static native void fileSelected(String path);
    public static native void onOAuthRedirect(String callbackUrl);
    public static native void sendUpdateVersion(int versionCode);

    /**
     * Called from dispatchKeyEvent for each Back key press so the native side decides what Back
     * does.
     */
    public native void deliverSystemBack();

    private boolean shouldUseRuStorePush()
    {
        return shouldUseRuStorePushForContext(this);
    }

    /** Использовать ли RuStore push вместо FCM; в этой сборке всегда false. */
    public static boolean shouldUseRuStorePushForContext(Context context)
    {
        return false;
    }

    /**
     * From Android 11 (R) the installer comes from getInstallSourceInfo; older versions use the
     * deprecated getInstallerPackageName. A null context or any exception, such as the package not
     * being found, yields null.
     */
    private static String getInstallerPackageNameCompat(Context context)
    {
        if (context == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            @SuppressWarnings("deprecation")
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ключи Intent, не относящиеся к push-сообщению (служебный ключ Qt и ключи vkpns.*).
     */
    private static boolean shouldSkipIntentExtraKey(String key)
    {
        if (key == null) {
            return true;
        }
        if (QT_SOURCE_INFO_EXTRA_KEY.equals(key)) {
            return true;
        }
        if (key.startsWith("vkpns.")) {
            return true;
        }
        return false;
    }

    /**
     * Runs from onCreate and from each onResume. Because onNewIntent stores the new intent with
     * setIntent, a notification tap that reaches a running activity is parsed on the onResume that
     * follows. After a pass every extra has been removed, so a later resume with the same intent
     * finds no push keys and sends nothing.
     */
    private void checkNotifications()
    {
        try
        {
            System.out.println("Java checkNotifications" );
            if(getIntent().getExtras() != null)
            {
                System.out.println("Notification found");

                JSONObject jData = new JSONObject();

                Bundle extras = getIntent().getExtras();
                // Iterates over a snapshot list of keys, so removing extras from the intent inside
                // the loop cannot disturb the iteration.
                for (String key : new ArrayList<>(extras.keySet()))
                {
                    // Обработанные extras удаляются из intent, чтобы не разбирать их повторно.
                    if (shouldSkipIntentExtraKey(key)) {
                        getIntent().removeExtra(key);
                        continue;
                    }

                    String value = extraValueToString(extras, key);
                    System.out.println("Key: " + key + " Value: " + value);
                    jData.put(key, value);
                    getIntent().removeExtra(key);
                }

                // An intent carrying only skipped keys, such as a normal launch with just the Qt
                // source-info extra, sends nothing and leaves notificationStrings as it was.
                if (jData.length() == 0) {
                    System.out.println("No push-related extras in intent");
                    return;
                }

                // The flag marks data that came from an intent. For extras title="Hi" the result
                // is {"title":"Hi","openByTap":true}. It is stored before the native call, so if
                // the library is not loaded yet the same data can still be pulled later through
                // getNotificationStrings.
                jData.put("openByTap", true);
                notificationStrings = jData.toString();

                try {
                    sendNotificationData(notificationStrings);
                } catch (UnsatisfiedLinkError ignored) {
                    // нативная библиотека ещё не загружена
                }
            }
            else
            {
                System.out.println("No notification");
            }
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    /** Проверка доступности Google Play Services; при resolve показывает диалог исправления ошибки. */
    private boolean checkPlayServices(boolean resolve) // Return true if devices has google play services
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(m_instance.getApplicationContext());
        if(resultCode == ConnectionResult.SUCCESS) {
            System.out.println("Google Play Services are available");
            return true;
        }
        System.out.println("Google Play Services not available: " + googleApiAvailability.getErrorString(resultCode));
        if(resolve && googleApiAvailability.isUserResolvableError(resultCode))
        {
            Dialog gmsDialog = googleApiAvailability.getErrorDialog(this, resultCode, 1);
            if (gmsDialog == null) return false;
            gmsDialog.show();
        }
        return false;
    }

    /**
     * super.onDestroy runs first; if it throws, the static fields keep their values. Afterwards
     * static calls such as notify and showToast hit null references and only print the exception,
     * and any notification JSON not yet pulled is dropped.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();

            m_instance = null;
            m_notificationManager = null;
            m_builder = null;
            notificationStrings = "";

            isRunning = false;
        }
        catch(Exception e) { System.out.println("Exception: " + e.toString());}
    }

    /**
     * isRunning becomes true here and false in onPause, so it tracks whether the activity is in
     * the foreground. Fingerprint listening is restarted only when fingerPrintListening is still
     * set from a successful startListenFingerprint that was not followed by stopListenFingerprint.
     */
    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();

            System.out.println("Resumed");

            isRunning = true;

            // With shouldUseRuStorePush constantly false, only the Firebase token flush runs on
            // each resume.
            if (shouldUseRuStorePush()) {
                MyRuStoreMessagingService.flushPendingTokenToNative(this);
            } else {
                MyFirebaseMessagingService.flushPendingTokenToNative(this);
            }

            checkNotifications();

            if(fingerprint != null && fingerPrintListening)
            {
                fingerprint.startListenFingerprint();
            }
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    /**
     * Listening is stopped but fingerPrintListening is left as it is, so the following onResume
     * resumes listening automatically.
     */
    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();

            isRunning = false;

            if(fingerprint != null)
            {
                fingerprint.stopListenFingerprint();
            }

            System.out.println("Paused");
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    /**
     * Nothing is parsed here; Android calls onResume after onNewIntent when it brings the activity
     * forward, and onResume reads the intent stored by setIntent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            // Important: Call this method to update the activity's internally stored intent.
            // Otherwise, getIntent() will return the old intent that started the activity.
            setIntent(intent);

            System.out.println("onNewIntent");
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    // Изображение
    static final int REQUEST_OPEN_IMAGE = 1;

    // Файл
    static final int REQUEST_OPEN_FILE = 2;

    /**
     * For each request, every picked item produces one fileSelected call with its path, and then
     * fileSelected(":(") is sent as well. So the native side gets, for example, three paths
     * followed by ":(" for three picks, and only ":(" after a cancel, a null result or an
     * exception. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_OPEN_IMAGE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if(data != null)
                {
                    try
                    {
                        // ClipData carries the items when the picker used multi-select; a single
                        // pick can arrive only through getData, which the else branch handles.
                        if (data.getClipData() != null)
                        {
                            ClipData cd = data.getClipData();
                            for (int i = 0; i < cd.getItemCount(); i++)
                            {
                                ClipData.Item item = cd.getItemAt(i);
                                Uri uri = item.getUri();
                                // getImagePathFromURI falls back to uri.getPath() when no cursor
                                // comes back and returns ":(" when the column is null. An
                                // exception it throws ends the loop early and is swallowed by the
                                // empty catch.
                                String filePath = getImagePathFromURI(getApplicationContext(), uri);

                                fileSelected(filePath);
                            }
                        }
                        else
                        {
                            System.out.println("clipData = null");

                            String filePath = getImagePathFromURI(getApplicationContext(), data.getData());
                            System.out.println("filePath = " + filePath);

                            fileSelected(filePath);
                        }
                    }
                    catch (Exception e) {}

                } else System.out.println("File data = null");
            }

            fileSelected(":(");
        }
        else if (requestCode == REQUEST_OPEN_FILE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if(data != null)
                {
                    try
                    {
                        if (data.getClipData() != null)
                        {
                            ClipData cd = data.getClipData();
                            for (int i = 0; i < cd.getItemCount(); i++)
                            {
                                ClipData.Item item = cd.getItemAt(i);
                                Uri uri = item.getUri();
                                // File picks resolve paths through W_ImgFilePathUtil.getPath
                                // rather than getImagePathFromURI, and an exception here is logged
                                // once and stops the remaining items.
                                String filePath = W_ImgFilePathUtil.getPath(getApplicationContext(), uri);
                                System.out.println("filePath = " + filePath);
                                fileSelected(filePath);
                            }
                        }
                        else
                        {
                            System.out.println("clipData = null");

                            String filePath = W_ImgFilePathUtil.getPath(getApplicationContext(), data.getData());
                            System.out.println("filePath = " + filePath);
                            fileSelected(filePath);
                        }
                    }
                    catch (Exception e) {System.out.println("File data exception");}

                } else System.out.println("File data = null");
            }

            fileSelected(":(");
        }
    }

    //<=================NOTIFICATIONS===========================>
    public static final String FCM_NOTIFICATION_CHANNEL_ID = "eS1";
    /** Канал уведомлений для RuStore push. */
    public static final String RUSTORE_PUSH_CHANNEL_ID = "rustore_push";
    /**
     * Key Qt adds to the launching intent; shouldSkipIntentExtraKey drops it so it never appears
     * in the push JSON.
     */
    private static final String QT_SOURCE_INFO_EXTRA_KEY = "org.qtproject.qt.android.sourceInfo";
    private static volatile boolean sRuStoreInstallerLogged = false;
    /**
     * Created once in onCreate, reused by notify and setNumber, and reset to null in onDestroy.
     */
    private static NotificationManager m_notificationManager;
    private static NotificationCompat.Builder m_builder;
    /**
     * Set in onResume and cleared in onPause and onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Latest intent push data as JSON; read and emptied by getNotificationStrings and emptied by
     * onDestroy.
     */
    public static String notificationStrings = "";
    /**
     * Current activity, set at the start of onCreate and cleared in onDestroy; static helpers and
     * several instance methods go through it.
     */
    public static ESchoolApp m_instance;

    /**
     * Every call posts with the fixed id 1, so a new text replaces the shown notification instead
     * of adding another. Before onCreate or after onDestroy the builder is null and the exception
     * is only printed.
     */
    public static void notify(String text)
    {
        try
        {
            m_builder.setContentText(text);
            m_notificationManager.notify(1, m_builder.build());
        }
        catch(Exception e) { System.out.println("Exception: " + e.toString());}
    }

//<============================PHONE CALL===========================>
    public void callPhone(String number)
    {
        try
        {
            System.out.println("Call number " + number + " from Java");
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed. The string is parsed as a URI unchanged, so the caller must include the
            // scheme, for example "tel:123".
            Intent callIntent = new Intent( Intent.ACTION_DIAL, Uri.parse(number));
            System.out.println("intent created: " + callIntent);
            startActivity(callIntent);
            System.out.println("Activity started");
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}

    }

    public void gotoStore()
    {
        try
        {
            try
            {
								System.out.println("Goto store");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.norvolin.itstrategy.mobilejournal")));
            }
			catch (ActivityNotFoundException anfe)
			{
				System.out.println("Google Play not found");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ru.norvolin.itstrategy.mobilejournal")));
			}
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    public void gotoRuStore()
    {
        try
        {
            System.out.println("Goto RuStore");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An https link, so the RuStore app or any browser registered for it can open the
            // page.
            intent.setData(Uri.parse("https://rustore.ru/catalog/app/ru.norvolin.itstrategy.mobilejournal"));
            startActivity(intent);
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    public void sendMail(String sAddress)
    {
        try
        {
            System.out.println("Send mail to" + sAddress + " from Java");
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            // The chooser titled "EMail" offers the apps that handle a mailto: URI for the given
            // address.
            emailIntent.setData(Uri.parse("mailto:" + sAddress));
            startActivity(Intent.createChooser(emailIntent, "EMail"));
            System.out.println("Activity started");
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    /**
     * The runnable is posted through m_instance.runOnUiThread because a toast has to be shown from
     * the main thread; with no current activity the resulting exception is only printed.
     */
    public static void showToast(String text)
    {
        try
        {
            Runnable updateTextRunnable = new showToastRunnable(text);
            m_instance.runOnUiThread(updateTextRunnable);
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    /**
     * Only updates the shared builder; the number shows up with the next notify() call, since
     * nothing is reposted here.
     */
    public static void setNumber(int iNumber)
    {
        try
        {
            if(m_builder != null) m_builder.setNumber(iNumber);
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    private Vibrator getLegacyVibrator()
    {
        return (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Keeps the deprecated duration-only vibrate call, with its warning suppressed, for systems
     * older than Android 8.
     */
    @SuppressWarnings("deprecation")
    private void vibrateLegacy(Vibrator v, long durationMs)
    {
        v.vibrate(durationMs);
    }

    /**
     * A single 100 ms pulse at default strength; VibrationEffect exists only from Android 8 (O),
     * so older systems use vibrateLegacy. With no vibrator the method returns silently.
     */
    public void vibrate()
    {
        try
        {
            Vibrator v = getSystemService(Vibrator.class);
            if (v == null || !v.hasVibrator()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrateLegacy(v, 100L);
            }
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

//<==========================FILES=======================>
    private String fileExt(String url)
    {
        try
        {
            if (url.indexOf("?") > -1) {
                url = url.substring(0, url.indexOf("?"));
            }
            if (url.lastIndexOf(".") == -1) {
                return null;
            } else {
                String ext = url.substring(url.lastIndexOf("."));
                if (ext.indexOf("%") > -1) {
                    ext = ext.substring(0, ext.indexOf("%"));
                }
                if (ext.indexOf("/") > -1) {
                    ext = ext.substring(0, ext.indexOf("/"));
                }
                return ext.toLowerCase();

            }
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return new String("");
        }
    }

    /**
     * Returns true only when a viewer activity was started. Any failure, including a URI that
     * FileProvider cannot map, ends in the outer catch and returns false.
     */
    public boolean openFile(String fname)
    {
        try
        {
            Context appContext = getApplicationContext();
            File cf = new File(fname);

            Uri fUri = null;
            if (cf.exists())
            {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) fUri = Uri.fromFile(cf);
                else fUri = FileProvider.getUriForFile(appContext, "ru.norvolin.itstrategy.mobilejournal", cf);

                MimeTypeMap mtm = MimeTypeMap.getSingleton();
                // For "/sdcard/Download/a.pdf" the extension ".pdf" loses its dot and maps to
                // "application/pdf"; an unknown extension gives a null type. A name without a dot
                // makes fileExt return null, the substring call throws, and the method returns
                // false.
                String type = mtm.getMimeTypeFromExtension(fileExt(fname).substring(1));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fUri, type);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Разрешаем чтение и запись файла
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                try
                {
                    startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException anfe)
                {
                    System.out.println("No program for this filetype");
                    return false;
                }
            } else
            {
                System.out.println("File not found");
                return false;
            }
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
        return false;
    }

    public String getDeviceID()
    {
        try
        {
            // Reads Settings.Secure.ANDROID_ID through m_instance; any failure returns an empty
            // string.
            return Settings.Secure.getString(m_instance.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e){System.out.println("Exception: " + e.toString());}
        return new String();
    }

    public String getDeviceModel()
    {
        try
        {
            // Brand and model joined by one space.
            return Build.BRAND + " " + Build.MODEL;
        } catch (Exception e){System.out.println("Exception: " + e.toString());}
        return new String();
    }

    /**
     * A single daemon thread runs token lookups one at a time and does not keep the process alive
     * on its own.
     */
    static private final ExecutorService sFcmTokenExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "eSchool-FCM-GetToken");
        t.setDaemon(true);
        return t;
    });

    /**
     * Read-and-clear: each stored payload is returned once and later calls get "" until
     * checkNotifications stores new data.
     */
    public String getNotificationStrings()
    {
        try
        {
            String ns = notificationStrings;
            notificationStrings = "";
            return ns;
        } catch (Exception e){System.out.println("Exception: " + e.toString());}
        return new String();
    }

    /**
     * Never returns null. On the main thread the lookup runs on the executor and the caller waits
     * at most 25 seconds; on timeout the task is cancelled and the cached token is returned. Off
     * the main thread the lookup is called directly. Any exception also falls back to the cached
     * token, or to "" if that fails too.
     */
    public String getToken()
    {
        try
        {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Future<String> f = sFcmTokenExecutor.submit(() -> {
                    String t = MyFirebaseMessagingService.getToken();
                    return t != null ? t : "";
                });
                try {
                    String res = f.get(25L, TimeUnit.SECONDS);
                    return res != null ? res : "";
                } catch (TimeoutException te) {
                    System.out.println("getToken executor timeout: " + te);
                    // cancel(true) interrupts the worker thread so the single executor thread can
                    // move on to later requests.
                    f.cancel(true);
                    String c = MyFirebaseMessagingService.getCachedTokenOrEmpty();
                    return c != null ? c : "";
                }
            }
            String token = MyFirebaseMessagingService.getToken();
            return token != null ? token : "";
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            // Restores the interrupt flag that InterruptedException clears, so code further up the
            // thread can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            try {
                String c = MyFirebaseMessagingService.getCachedTokenOrEmpty();
                return c != null ? c : "";
            } catch (Exception ignored) {
                return new String();
            }
        }
    }

    /** Токен RuStore Push; пустая строка, если RuStore push не используется. */
    public String getRuStoreToken()
    {
        try
        {
            if (!shouldUseRuStorePush())
            {
                return "";
            }
            MyRuStoreMessagingService.requestTokenAsync();
            String t = MyRuStoreMessagingService.getToken();
            return t != null ? t : "";
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return new String();
        }
    }

    /**
     * Токен для текущего магазина: токен RuStore с префиксом {@code rustore-}, если он есть, иначе токен FCM.
     */
    public String getTokenForCurrentStore()
    {
        try
        {
            String ruStore = getRuStoreToken();
            if (ruStore != null && !ruStore.isEmpty())
            {
                return ruStore.startsWith("rustore-") ? ruStore : ("rustore-" + ruStore);
            }
            return getToken();
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return getToken();
        }
    }

    /** Повторно доставить токен из кэша RuStore в нативный слой. */
    public void flushRuStorePendingToken()
    {
        try
        {
            if (shouldUseRuStorePushForContext(this))
                MyRuStoreMessagingService.flushPendingTokenToNative(this);
        }
        catch (Throwable e)
        {
            System.out.println("flushRuStorePendingToken: " + e);
        }
    }

    /** Повторно доставить FCM-токен из кэша в нативный слой. */
    public void flushFirebasePendingToken()
    {
        try
        {
            if (!shouldUseRuStorePushForContext(this))
                MyFirebaseMessagingService.flushPendingTokenToNative(this);
        }
        catch (Throwable e)
        {
            System.out.println("flushFirebasePendingToken: " + e);
        }
    }

    /**
     * The user-visible release string, for example "14"; "" on failure.
     */
    public String getOSVer()
    {
        try
        {
            return Build.VERSION.RELEASE;
        } catch (Exception e){System.out.println("Exception: " + e.toString());}
        return new String();
    }

    /**
     * This flag makes the window responsible for drawing the system bar backgrounds, so app
     * content can be drawn under the status bar.
     */
    void setTranparentStatusBar()
    {
        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }

    /**
     * Looks up the framework dimension "status_bar_height" by name and returns it in pixels; 0
     * when the resource is not found or a lookup fails.
     */
    public int statusBarHeight()
    {
        try
        {
            int result = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
            return result;
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
        return 0;
    }

    /**
     * Returns ViewConfiguration.hasPermanentMenuKey, so the result is true when the device reports
     * a permanent hardware menu key; an exception also yields true.
     */
    public boolean hasSoftwareKeys()
    {

        try
        {
            ViewConfiguration vc = ViewConfiguration.get(m_instance.getApplicationContext());
            boolean hasMenuKey = vc.hasPermanentMenuKey();
            System.out.println("hasMenuKey: " + hasMenuKey);
            return hasMenuKey;
        }
        catch (Exception e){System.out.println("Exception: " + e.toString());}

        return true;
    }

//***************FINGERPRINT*********************************

    private FingerprintHelper fingerprint = null;
    /**
     * Set only by a successful startListenFingerprint and cleared by stopListenFingerprint;
     * onResume reads it to restart listening after a pause.
     */
    public boolean fingerPrintListening = false;

    /**
     * The listening flag is set only when the helper reports that listening started, so onResume
     * does not restart a listener that never began.
     */
    public boolean startListenFingerprint()
    {
        if(fingerprint == null) return false;

        if(fingerprint.startListenFingerprint())
        {
            fingerPrintListening = true;
            return true;
        }

        return false;
    }

    /**
     * Clearing the flag keeps the next onResume from starting listening again.
     */
    public void stopListenFingerprint()
    {
        if(fingerprint == null) return;
        fingerprint.stopListenFingerprint();
        fingerPrintListening = false;
    }

    public boolean fingerprintAvailable()
    {
        if(fingerprint == null) return false;
        return fingerprint.isFingerprintAuthAvailable();
    }

//*****************CALENDAR**********************************
    public void addEventToCalendar(String aTitle, String aDesc, String aLoc, boolean aAllDay, int aY, int aM, int aD, int aH, int aMin, int aDY, int aDMon)
    {
        try
        {
            GregorianCalendar calDate = new GregorianCalendar(aY,aM,aD,aH,aMin);
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setType("vnd.android.cursor.item/event")
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calDate.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calDate.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, aTitle)
                    .putExtra(CalendarContract.Events.DESCRIPTION, aDesc)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, aLoc)
                    .putExtra(CalendarContract.Events.ALL_DAY, aAllDay);

            startActivity(intent);
        }
        catch (Exception e){System.out.println("Exception: " + e.toString());}
    }

//************************PHYSICAL SIZE*******************
    private int[] getRealScreenSize(Context context) {

        // Width and height in pixels taken from the resources' display metrics.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        return new int[] { screenWidth, screenHeight };
    }

    /**
     * Screen diagonal in inches from pixel sizes and per-axis dpi. For 1080 x 2340 pixels at xdpi
     * = ydpi = 400: 2.7 and 5.85 inches, squares 7.29 and 34.22, square root of 41.51 is about
     * 6.44.
     */
    public double getDevicePhysicalSize(Context context)
    {
        int[] sizes = getRealScreenSize(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        double x = Math.pow(sizes[0] / dm.xdpi, 2);
        double y = Math.pow(sizes[1] / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }

    //***********************************IMAGE******************************
    public void openAnImage()
    {
        m_instance.dispatchOpenGallery();
    }

    private void dispatchOpenGallery()
    {
        // ACTION_PICK over MediaStore images; the multi-select extra is a request, and a picker
        // that ignores it returns a single URI in getData, which onActivityResult also handles.
        Intent imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //allow multi-select
        startActivityForResult(imageIntent, REQUEST_OPEN_IMAGE);
    }

//***********************************FILE********************************

    public void openFileBrowser()
    {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("*/*");
        fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(fileIntent, REQUEST_OPEN_FILE);
    }

    /**
     * Reads only the first row of the image DATA column; with no cursor the URI's own path is
     * used, and a null path becomes ":(". Exceptions are not caught here: a missing column from
     * getColumnIndexOrThrow or an empty cursor propagates to the caller, while the finally block
     * still closes the cursor.
     */
    public String getImagePathFromURI(Context context, Uri selectedImage)
    {
        String path = null;
        Cursor cursor = null;
        try
        {
            String[] projection = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(selectedImage, projection, null, null,  null);
            System.out.println("cursor: " + cursor);

            if (cursor == null) {
                path = selectedImage.getPath();
            } else {
                final int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                System.out.println("column_index: " + column_index);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }

            System.out.println("path: " + path);

            if (path == null) {
                path = ":(";
            }
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Same steps as getImagePathFromURI but queries the MediaStore.Files DATA column, with the
     * same ":(" result for a null path and the same propagation of query errors.
     */
    public String getFilePathFromURI(Context context, Uri selectedImage)
    {
        String path = null;
        Cursor cursor = null;
        try
        {
            String[] projection = { MediaStore.Files.FileColumns.DATA };
            cursor = context.getContentResolver().query(selectedImage, projection, null, null,  null);
            System.out.println("cursor: " + cursor);

            if (cursor == null) {
                path = selectedImage.getPath();
            } else {
                final int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                System.out.println("column_index: " + column_index);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }

            System.out.println("path: " + path);

            if (path == null) {
                path = ":(";
            }
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
    //***************************pushis Activated**********************************
    public int pushesActivated()
    {
        try
        {
            NotificationManagerCompat ncManagerCompat = NotificationManagerCompat.from(m_instance.getApplicationContext());
            if(ncManagerCompat.areNotificationsEnabled()) return 1;
            else return 0;
        }
        catch (Exception e){System.out.println("Exception: " + e.toString());}

        return -1;
    }

    //***************************push settings**********************************
    public void openAppPushSettings()
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The "app_package" and "app_uid" extras are read by older settings screens, while
            // Settings.EXTRA_APP_PACKAGE is the key from Android 8, so both are set to cover
            // either system.
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);

            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

            startActivity(intent);
        }
        catch (Exception e){System.out.println("Exception: " + e.toString());}
    }

    /** Открытие настроек обработки ссылок по умолчанию или, если их нет, сведений о приложении. */
    public void openAppLinksSettings()
    {
        // ACTION_APP_OPEN_BY_DEFAULT_SETTINGS is checked with resolveActivity first, so a system
        // without that screen falls through to the app details screen instead of throwing; if
        // neither resolves, nothing is opened.
        try {
            Intent i = new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS);
            i.setData(Uri.parse("package:" + getPackageName()));
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
                return;
            }
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
        }
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + getPackageName()));
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            }
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
        }
    }

    // Проверяет, является ли приложение обработчиком URI по умолчанию
    public boolean isDefaultHandler(String uriString)
    {
        // With MATCH_DEFAULT_ONLY, when several apps can handle the URI and none is set as
        // default, the resolved activity is the system chooser, whose package is not this app, so
        // the method returns false. A URI nobody handles also returns false.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            System.out.println("resolveInfo == null");
            return false;
        }

        String packageName = resolveInfo.activityInfo.packageName;
        System.out.println(packageName + " " + getPackageName());
        return packageName.equals(getPackageName());
    }

    public void checkUpdate()
    {
        try
        {
            // A new manager is created per call and the answer arrives asynchronously. Native code
            // is told only when an update is available and the immediate flow is allowed; the
            // update flow itself is not started here.
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(m_instance.getApplicationContext());
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if(appUpdateInfo.updateAvailability() == UPDATE_AVAILABLE &&
                        appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)
                ){
                    System.out.println("Update available!!!");
                    try {
                        sendUpdateVersion(appUpdateInfo.availableVersionCode());
                    } catch (UnsatisfiedLinkError ignored) {
                        // если нативный слой ещё не подключён
                    }
                }
                else System.out.println("No updates available...");
            });
        }
        catch (Exception e){System.out.println("Exception: " + e.toString());}
    }

    /**
     * Состояние проверки обновлений в RuStore: защита от параллельных и слишком частых проверок.
     */
    private static boolean ruStoreUpdateCheckInProgress = false;
    /**
     * Uses elapsedRealtime, so clock changes do not affect throttling; 0 means no check has
     * started yet in this process.
     */
    private static volatile long sLastRuStoreUpdateElapsedMs = 0L;
    private static final long RUSTORE_UPDATE_MIN_INTERVAL_MS = 45_000L;

    /**
     * Skips the call while a check is running or within 45 s of the last start. With a start at
     * 100000 ms, a call at 130000 ms is throttled (30000 < 45000) and a call at 150000 ms
     * proceeds. The timestamp is taken before the request, so a failed check also blocks retries
     * for the interval.
     */
    public void checkRuStoreUpdate()
    {
        if (ruStoreUpdateCheckInProgress) {
            System.out.println("RuStoreUpdate: Check already in progress, skipping.");
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (sLastRuStoreUpdateElapsedMs != 0L
                && now - sLastRuStoreUpdateElapsedMs < RUSTORE_UPDATE_MIN_INTERVAL_MS) {
            System.out.println("RuStoreUpdate: Throttled (min interval " + RUSTORE_UPDATE_MIN_INTERVAL_MS + " ms)");
            return;
        }
        sLastRuStoreUpdateElapsedMs = now;
        ruStoreUpdateCheckInProgress = true;

        try
        {
            RuStoreAppUpdateManager appUpdateManager = RuStoreAppUpdateManagerFactory.INSTANCE.create(m_instance.getApplicationContext());

            appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    int availability = appUpdateInfo.getUpdateAvailability();
                    // Codes follow the inline comments; any other value only clears the
                    // in-progress flag. An available update is reported with 0 because no version
                    // code is passed on this path.
                    switch (availability) {
                        case 1: // обновления нет
                            System.out.println("RuStoreUpdate: No update available");
                            break;
                        case 2: // обновление доступно
                            System.out.println("RuStoreUpdate: Update is available!");
                            try {
                                sendUpdateVersion(0);
                            } catch (UnsatisfiedLinkError ignored) {
                            }
                            break;
                        case 3: // обновление уже выполняется
                            System.out.println("RuStoreUpdate: Update in progress");
                            break;
                    }
                    ruStoreUpdateCheckInProgress = false;
                })
                .addOnFailureListener(throwable -> {
                    // An IllegalArgumentException whose message contains "Service not registered"
                    // is logged as suppressed rather than as a failure; every path, including the
                    // synchronous catch below, clears the in-progress flag so later checks are not
                    // blocked.
                    if (throwable instanceof IllegalArgumentException
                            && throwable.getMessage() != null
                            && throwable.getMessage().contains("Service not registered")) {
                        System.out.println("RuStoreUpdate: Service not registered (suppressed)");
                    } else {
                        System.out.println("RuStoreUpdate: Check failed: " + throwable);
                    }
                    ruStoreUpdateCheckInProgress = false;
                });
        }
        catch (Exception e)
        {
            if (e instanceof IllegalArgumentException
                    && e.getMessage() != null
                    && e.getMessage().contains("Service not registered")) {
                System.out.println("RuStoreUpdate: Service not registered (suppressed)");
            } else {
                System.out.println("Exception: " + e.toString());
            }
            ruStoreUpdateCheckInProgress = false;
        }
    }

    /**
     * The download is queued with the system DownloadManager and shown in a notification while
     * running and after completion. It is saved in the public Downloads folder under sFileName, or
     * under the URL's last path segment when the name is null or empty: ".../files/report.pdf?x=1"
     * saves as "report.pdf". Errors are only printed.
     */
    public void downloadFileFromUrl(String sUrl, String sFileName)
    {
        try
        {
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(sUrl));
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            if(sFileName != null && !sFileName.isEmpty())
            {
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        sFileName);
            }
            else
            {
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        Uri.parse(sUrl).getLastPathSegment());
            }

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Same as downloadFileFromUrl, plus sCookies sent unchanged as the Cookie header when
     * non-empty, for example "a=1; b=2".
     */
    public void downloadFileFromUrlWithCookies(String sUrl, String sFileName, String sCookies)
    {
        try
        {
           DownloadManager.Request request =
                   new DownloadManager.Request(Uri.parse(sUrl));
           request.setNotificationVisibility(
                   DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

           if(sFileName != null && !sFileName.isEmpty())
           {
               request.setDestinationInExternalPublicDir(
                       Environment.DIRECTORY_DOWNLOADS,
                       sFileName);
           }
           else
           {
               request.setDestinationInExternalPublicDir(
                       Environment.DIRECTORY_DOWNLOADS,
                       Uri.parse(sUrl).getLastPathSegment());
           }

           // добавляем cookies
           if (sCookies != null && !sCookies.isEmpty()) {
               request.addRequestHeader("Cookie", sCookies);
           }

           DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
           dm.enqueue(request);
       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
   }

   /**
    * Null when creation failed in onCreate; the three methods below then catch the resulting
    * exception and return "".
    */
   KeyStoreHelper keyStoreHelper;

   /**
    * Returns "" on any exception, including a missing helper.
    */
   public String getDevicePublicKey()
    {
        try
        {
            return keyStoreHelper.getDevicePublicKey();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Delegates to signMessageES256 and returns "" on any exception.
     */
    public String signMessage(String message)
    {
        try
        {
            return keyStoreHelper.signMessageES256(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Delegates to ecPublicKeyToJwk and returns "" on any exception.
     */
    public String getJWK()
    {
        try
        {
            return keyStoreHelper.ecPublicKeyToJwk();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Open URL in Custom Tabs with proper configuration
     */
    public boolean openLinkInCustomTabs(String url, String cookiesJson)
    {
        try {
            Uri uri = Uri.parse(url);
            String packageName = CustomTabsClient.getPackageName(this, null);

            if (packageName != null) {
                // === CUSTOM TABS ПОДДЕРЖИВАЕТСЯ ===

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setShowTitle(true);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.intent.setPackage(packageName);

                // Optional: Pass headers via Bundle (limited support for cookies)
                if (cookiesJson != null && !cookiesJson.isEmpty())
                {
                    Bundle headers = new Bundle();
                    headers.putString("Cookie", cookiesJson);
                    customTabsIntent.intent.putExtra("com.android.browser.headers", headers);
                }
                customTabsIntent.launchUrl(this, uri);

                return true;

            } else {
                return false;
            }
        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());

            return false;
        }
    }

    /** Открывает {@code url} в Custom Tabs; false, если провайдер Custom Tabs недоступен. */
    public boolean openSso(String url)
    {
        // Same launch as openLinkInCustomTabs without headers; any exception returns false without
        // being printed.
        try {
            Uri uri = Uri.parse(url);
            String packageName = CustomTabsClient.getPackageName(this, null);
            if (packageName == null) {
                return false;
            }

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(this, uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Открывает {@code url} в {@link SsoActivity} (WebView). */
    public boolean openSsoInWebView(String url)
    {
        // The URL travels in SsoActivity.EXTRA_SSO_URL; true means the activity start was
        // requested, false means startActivity threw.
        try
        {
            Intent intent = new Intent(this, SsoActivity.class);
            intent.putExtra(SsoActivity.EXTRA_SSO_URL, url);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());
            return false;
        }
    }

    /**
     * Открыть URL в EmbeddedBrowserActivity (WebView).
     */
    public boolean openLinkInEmbeddedBrowser(String url, String cookiesJson)
    {
        try
        {
            // The cookie extra is attached only when non-empty, so EmbeddedBrowserActivity
            // receives no EXTRA_COOKIES for a null or empty string.
            Intent intent = new Intent(this, EmbeddedBrowserActivity.class);
            intent.putExtra(EmbeddedBrowserActivity.EXTRA_URL, url);
            if (cookiesJson != null && !cookiesJson.isEmpty()) {
                intent.putExtra(EmbeddedBrowserActivity.EXTRA_COOKIES, cookiesJson);
            }
            startActivity(intent);
            return true;
        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both press and release, so the default back handling never runs.
        // Only ACTION_DOWN events reach deliverSystemBack, so one press is one native call, and
        // auto-repeat while the key is held sends one call for each repeated down event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                deliverSystemBack();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
