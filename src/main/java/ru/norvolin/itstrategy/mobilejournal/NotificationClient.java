/*
 * Android activity that hosts a Qt application and gives its native code access to device
 * services: notifications, store update checks, file and image picking, downloads, calendar and
 * settings intents, fingerprint listening and device-key signing. Native code calls the public
 * methods, many of which reach the activity through the static m_instance set in onCreate, and
 * results go back through the four native callbacks. Push payloads arrive as intent extras;
 * checkNotifications turns them into a JSON-style string, sends it to native code and also keeps
 * it in notificationStrings until getNotificationStrings takes it. onCreate must run first, since
 * it builds the shared notification objects and the fingerprint and key helpers and requests
 * permissions, and onDestroy clears the shared static state again. Almost every method catches its
 * own exceptions, logs them and returns an empty or neutral value instead of throwing to the
 * caller.
 */
package ru.norvolin.itstrategy.mobilejournal;

import android.Manifest;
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
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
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
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory;

public class NotificationClient extends org.qtproject.qt.android.bindings.QtActivity 
{
    /**
     * Static handle to the running activity, set at the start of onCreate and nulled in onDestroy;
     * the static helpers and several instance methods go through it, so they fail and only log
     * while no activity exists.
     */
    public static NotificationClient m_instance;
    /**
     * The notification service and builder are created once in onCreate while null, reused by
     * notify and setNumber, and cleared in onDestroy.
     */
    private static NotificationManager m_notificationManager;
    private static NotificationCompat.Builder m_builder;
    /**
     * Buffer for the last push payload in JSON-like form; checkNotifications fills it and
     * getNotificationStrings empties it, so each payload can be pulled once.
     */
    public static String notificationStrings = "";
    /**
     * True only between onResume and onPause; onDestroy also resets it.
     */
    public static boolean isRunning = false;
    /**
     * Static guard so only one RuStore check runs at a time; every completion path of
     * checkRuStoreUpdate clears it.
     */
    private static boolean ruStoreUpdateCheckInProgress = false;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the image picker from the file browser.
     */
    static final int REQUEST_OPEN_IMAGE = 1;
    static final int REQUEST_OPEN_FILE = 2;

    /**
     * Null when construction or init threw in onCreate; the key methods below then end in an
     * exception they catch, returning an empty string.
     */
    KeyStoreHelper keyStoreHelper;

    /**
     * Null when FingerprintHelper could not be built, in which case every fingerprint method
     * reports unavailable or does nothing.
     */
    private FingerprintHelper fingerprint = null;
    /**
     * Records that listening was requested, so onResume restarts listening that onPause stopped;
     * only stopListenFingerprint clears it.
     */
    public boolean fingerPrintListening = false;

    /**
     * Serialises every extra of the current intent into a flat object of quoted strings. For
     * extras title=Hi and id=7 the loop builds { "title": "Hi", "id": "7", and the trailing comma
     * and space are cut before " }" is added. Values that getCharSequence cannot read as text come
     * back null and are written as empty strings. An empty bundle gives "{  }", because nothing is
     * cut while the string is only "{ ".
     */
    private void checkNotifications()
    {
        try
        {
            System.out.println("Java checkNotifications");
            if (getIntent().getExtras() != null)
            {
                System.out.println("Notification found");
                String res = "{ ";
                Bundle bundle = getIntent().getExtras();
                for (String key : bundle.keySet())
                {
                    CharSequence chars = bundle.getCharSequence(key);
                    String keyval = "";
                    if (chars != null)
                        keyval = chars.toString();
                    System.out.println("Key: " + key + " Value: " + keyval);
                    res = res + JSONObject.quote(key) + ": " + JSONObject.quote(keyval) + ", ";
                    getIntent().removeExtra(key); // Убираем пакет с extras
                }
                if (res.length() > 2)
                    res = res.substring(0, res.length() - 2);
                notificationStrings = res + " }";
                // Before the native library is loaded this call raises UnsatisfiedLinkError; the
                // payload then stays in notificationStrings for native code to pull later.
                try {
                    sendNotificationData(notificationStrings);
                } catch (UnsatisfiedLinkError e) {
                    // Ignore - will be processed in getNotificationStrings()
                }
            }
            else
                System.out.println("No notification");
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Returns whether Google Play Services can be used; when the problem is one the user can
     * resolve, it also shows the library's own error dialog with request code 1.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(m_instance.getApplicationContext());

        if (result != ConnectionResult.SUCCESS)
        {
            System.out.println("Google Play Services not available: " + googleAPI.getErrorString(result));
            
            if(googleAPI.isUserResolvableError(result))
            {
                Dialog errDialog = googleAPI.getErrorDialog(this, result,1);
                if(errDialog != null)
                {
                    errDialog.show();
                }
            }
            return false;
        }
        System.out.println("Google Play Services are available");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        try
        {
            System.out.println("onCreate - 1");
            // Setting m_instance before super.onCreate means code reached during the Qt start-up
            // already sees this activity through the static handle.
            m_instance = this;
            super.onCreate(savedInstanceState);

            System.out.println("onCreate - 2");
            // The notification objects are static, so they are built only on the first creation
            // after process start or after onDestroy has cleared them.
            if (m_notificationManager == null)
            {
                if (m_instance == null)
                {
                    System.out.println("Java code m_instance == null...");
                    return;
                }

                m_notificationManager = (NotificationManager)m_instance.getSystemService(Context.NOTIFICATION_SERVICE);

                // From Android O a notification must name an existing channel, so the channel is
                // registered before the builder that refers to its id; older versions ignore the
                // channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel notificationChannel = new NotificationChannel(ESchoolApp.FCM_NOTIFICATION_CHANNEL_ID, "eSchoolChannel", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setVibrationPattern(new long[]{100,100,100});
                    notificationChannel.enableVibration(true);
                    m_notificationManager.createNotificationChannel(notificationChannel);
                }

                // Shared template: notify only swaps the content text, and setNumber changes the
                // count on this same builder.
                m_builder = new NotificationCompat.Builder(m_instance, ESchoolApp.FCM_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle("eSchool message")
                   .setVibrate(new long[]{100,100,100})
                   .setAutoCancel(true);
            }

            System.out.println("onCreate - 3");
            setTranparentStatusBar();
            checkNotifications();

            // A failing fingerprint helper must not abort onCreate, so it is caught on its own and
            // left null.
            try {
                fingerprint = new FingerprintHelper();
            } catch (Exception e) {
                System.out.println("Exception FingerprintHelper: " + e.toString());
                fingerprint = null;
            }

            System.out.println("onCreate - 4");
            checkPlayServices();
            ArrayList<String> needed = new ArrayList<>();
            // checkSelfPermission returns a negative value (PERMISSION_DENIED) for a missing
            // permission, so each denied one is collected for the single request below.
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            System.out.println("permissionCheck = " + String.valueOf(permissionCheck));
            if (permissionCheck < 0)
                needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            System.out.println("permissionCheck = " + String.valueOf(permissionCheck));
            if (permissionCheck < 0)
                needed.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            System.out.println("onCreate - 5");
            // The notification permission exists only from Android 13 (TIRAMISU), so it is checked
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
                System.out.println("permissionCheck = " + String.valueOf(permissionCheck));
                if (permissionCheck < 0)
                    needed.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            // Запросы подряд отклоняются, пока первый открыт: все разрешения запрашиваются одним вызовом.
            if (!needed.isEmpty())
                ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), 12345);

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

            // Создаем ключи для устройства
            System.out.println("onCreate - 7");
            // A key setup failure leaves keyStoreHelper null instead of stopping start-up;
            // getDevicePublicKey, signMessage and getJWK then return empty strings.
            try {
                keyStoreHelper = new KeyStoreHelper();
                if (keyStoreHelper.init())
                    System.out.println("Keys created");
                else
                    System.out.println("Keys NOT created");
            } catch (Exception e) {
                System.out.println("Exception KeyStoreHelper: " + e.toString());
                keyStoreHelper = null;
            }

            System.out.println("Created");
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Clears all static state after the base teardown, so a later onCreate rebuilds the
     * notification objects and no stale payload is handed out.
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
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Reads the intent extras on every resume, which picks up a payload delivered through
     * onNewIntent while the activity was open, and restarts fingerprint listening that was active
     * before onPause.
     */
    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            System.out.println("Resumed");
            isRunning = true;
            checkNotifications();
            if (fingerprint != null && fingerPrintListening)
                fingerprint.startListenFingerprint();
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Stops fingerprint listening but leaves fingerPrintListening set, so onResume can start it
     * again.
     */
    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
            isRunning = false;
            if (fingerprint != null)
                fingerprint.stopListenFingerprint();
            System.out.println("Paused");
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Only replaces the stored intent; its extras are read by checkNotifications in the onResume
     * that follows.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            setIntent(intent);
            System.out.println("onNewIntent");
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Always posts with id 1, so a new message replaces the previous notification instead of
     * adding another. Before onCreate or after onDestroy the builder is null and the exception is
     * only logged.
     */
    public static void notify(String text)
    {
        try
        {
            m_builder.setContentText(text);

            m_notificationManager.notify(1, m_builder.build());
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * The argument is parsed as a whole URI, so the caller must pass a tel: URI; ACTION_DIAL opens
     * the dialer without placing the call.
     */
    public void callPhone(String phNum) 
    {
        try
        {
            System.out.println("Call number "+ phNum + " from Java");
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phNum));
            System.out.println("intent created: " + callIntent);
            startActivity(callIntent);
            System.out.println("Activity started");
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Tries the market: scheme first; when no app handles it the inner catch opens the web store
     * page, and a failure there reaches the outer catch.
     */
    public void gotoStore()
    {
        try {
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
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    public void gotoRuStore()
    {
        try
        {
            System.out.println("Goto RuStore");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://rustore.ru/catalog/app/ru.norvolin.itstrategy.mobilejournal"));
            startActivity(intent);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mail addresses.
     */
    public void sendMail(String email)
    {
        try
        {
            System.out.println("Send mail to"+ email + " from Java");
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.setData(Uri.parse("mailto:" + email));

            Intent chooser = Intent.createChooser(emailIntent, "EMail");
            startActivity(chooser);
            System.out.println("Activity started");
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Toasts must be shown on the UI thread, so the message is posted through the activity; with
     * m_instance null the call throws and is only logged.
     */
    public static void showToast(final String message)
    {
        try      
        {
            m_instance.runOnUiThread(new showToastRunnable(message));
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Only changes the shared builder; the count appears with the next notify call. Does nothing
     * before onCreate.
     */
    public static void setNumber(int number)
    {
        try
        {
            if (m_builder != null)
                m_builder.setNumber(number);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    private Vibrator getLegacyVibrator() 
    {
        return (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }
    
    private void vibrateLegacy(Vibrator vibrator, long duration) 
    {
        vibrator.vibrate(duration);
    }

    /**
     * Gives a single 100 ms pulse; VibrationEffect exists only from Android O, so older versions
     * use the plain duration call. Returns quietly when the device has no vibrator.
     */
    public void vibrate()
    {
        try
        {
            Vibrator vibrator = getSystemService(Vibrator.class);
            if (vibrator == null || !vibrator.hasVibrator())
                return;
        
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrateLegacy(vibrator, 100);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Returns the lower-case extension including its dot, or null when there is no dot. For
     * "Doc.PDF?x=1" the query is cut to leave "Doc.PDF", the text from the last dot is ".PDF", and
     * the result is ".pdf"; anything after a "%" or "/" is cut too, so "a.b/file" gives ".b". An
     * exception gives an empty string.
     */
    private String fileExt(String url)
	{
        try
		{
            if (url.indexOf("?") > -1)
                url = url.substring(0, url.indexOf("?"));
            if (url.lastIndexOf(".") == -1)
                return null;
            else {
                String ext = url.substring(url.lastIndexOf("."));
                if (ext.indexOf("%") > -1)
                    ext = ext.substring(0, ext.indexOf("%"));
                if (ext.indexOf("/") > -1)
                    ext = ext.substring(0, ext.indexOf("/"));
                return ext.toLowerCase();
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return new String("");
        }
	}

    /**
     * Returns true only when a viewer activity was started; false for a missing file, no matching
     * app or any exception.
     */
    public boolean openFile(String path)
    {
        try
        {
            Context context = getApplicationContext();
            File fi = new File(path);
            if (fi.exists())
            {
                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    fileUri = FileProvider.getUriForFile(context,"ru.norvolin.itstrategy.mobilejournal",fi);
                else
                    fileUri = Uri.fromFile(fi);
                
                // substring(1) drops the dot from fileExt's result; a path with no dot makes
                // fileExt return null, and the exception that follows is caught below, so openFile
                // returns false.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(path).substring(1));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The grant flags let the viewer read and write the content URI without needing
                // storage permissions of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try
                {
                    startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException e)
                {
                    System.out.println("No program for this filetype");
                    return false;
                }
            }
            else
            {
                System.out.println("File not found");
                return false;
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return false;
        }
    }

    /**
     * Reads ANDROID_ID through the live activity's resolver; any failure gives an empty string.
     */
    public String getDeviceID()
    {
        try
        {
            return Settings.Secure.getString(m_instance.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return new String();
        }
    }

    public String getDeviceModel()
    {
        try
        {
            return Build.BRAND + " " + Build.MODEL;
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return new String();
        }
    }

    /**
     * Hand-off point for push payloads: returns the buffered string and clears it, so a second
     * call returns "" until checkNotifications stores a new one.
     */
    public String getNotificationStrings()
    {
        try
        {
            String ret = notificationStrings;
            notificationStrings = "";
            return ret;
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return new String();
        }
    }

    /**
     * Maps a null token to "", so native code always receives a string.
     */
    public String getToken()
    {
        try
        {
            String res = MyFirebaseMessagingService.getToken();
            if (res != null)
                    return res;
            else
                    return "";
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return new String();
        }
    }

    public String getOSVer()
    {
        try
        {
            return Build.VERSION.RELEASE;
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return new String();
        }
    }
    
    /**
     * Callbacks into native code; calling them before the native library is loaded raises
     * UnsatisfiedLinkError, which several callers catch.
     */
    public static native void sendNotificationData(String data);
    public static native void fileSelected(String path);
    public static native void sendUpdateVersion(int versionCode);
    public static native void onOAuthRedirect(String redirectUri);

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS makes the window responsible for drawing the status bar
     * background.
     */
    void setTranparentStatusBar() 
    {
        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Reads the platform dimen status_bar_height; a missing resource or any failure gives 0.
     */
    public int statusBarHeight()
    {
        try
        {
            int result = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                result = getResources().getDimensionPixelSize(resourceId);
            return result;
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return 0;
        }
    }
    
    /**
     * Returns the device's hasPermanentMenuKey value, and true when that cannot be read.
     */
    public boolean hasSoftwareKeys()
    {
        try
        {
            boolean hasMenuKey = ViewConfiguration.get(m_instance.getApplicationContext()).hasPermanentMenuKey();
            System.out.println("hasMenuKey: " + hasMenuKey);
            return hasMenuKey;
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return true;
        }
    }

    /**
     * Sets fingerPrintListening only when the helper actually started, so onResume never restarts
     * a listener that failed to start.
     */
    public boolean startListenFingerprint()
    {
        if (fingerprint == null)
            return false;
        boolean result = fingerprint.startListenFingerprint();
        if (result)
            fingerPrintListening = true;
        return result;
    }

    public void stopListenFingerprint()
    {
        if (fingerprint == null)
            return;
        fingerprint.stopListenFingerprint();
        fingerPrintListening = false;
    }

    public boolean fingerprintAvailable()
    {
        if (fingerprint == null)
            return false;
        return fingerprint.isFingerprintAuthAvailable();
    }


    /**
     * GregorianCalendar months count from zero, so month 0 is January. Begin and end are the same
     * instant, and the calendar app shows its insert screen for the user to confirm.
     */
    public void addEventToCalendar(String calTitle, String calDescription, String calLocation, boolean calAllDayFlag,
                                int year, int month, int day, int hour, int minute, int year1, int month1)
    {
        try
        {
            final GregorianCalendar startTime = new GregorianCalendar(year,month,day,hour,minute);
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setType("vnd.android.cursor.item/event")
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, calTitle)
                    .putExtra(CalendarContract.Events.DESCRIPTION, calDescription)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, calLocation)
                    .putExtra(CalendarContract.Events.ALL_DAY, calAllDayFlag);
            startActivity(intent);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Returns {width, height} in pixels from the resources' display metrics.
     */
    private int[] getRealScreenSize(Context c)
    {
        final int[] ret = new int[2];
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        ret[0] = dm.widthPixels;
        ret[1] = dm.heightPixels;
        return ret;
    }
    
    /**
     * Diagonal in inches from pixels divided by dots per inch on each axis. For 1080 x 2400 px at
     * 420 dpi on both axes: 1080/420 = 2.57 and 2400/420 = 5.71, and sqrt(2.57² + 5.71²) is about
     * 6.27.
     */
    public double getDevicePhysicalSize(Context context) 
    {
        int[] realScreen = getRealScreenSize(context);
    
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
    
        return Math.sqrt(
                Math.pow(realScreen[0] / dm.xdpi, 2.0)
                        + Math.pow(realScreen[1] / dm.ydpi, 2.0));
    }

    /**
     * Runs the picker on m_instance rather than this, so the result returns to the live activity's
     * onActivityResult.
     */
    public void openAnImage() 
    {
        m_instance.dispatchOpenGallery();
    }

    private void dispatchOpenGallery()
    {
        // EXTRA_ALLOW_MULTIPLE lets the picker return several images as ClipData, which
        // onActivityResult walks item by item.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(pickPhoto , REQUEST_OPEN_IMAGE);
    }

    public void openFileBrowser()
    {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType("*/*");
        chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(chooseFile , REQUEST_OPEN_FILE);
    }

    /**
     * Sends one fileSelected call per chosen item, with image URIs resolved by getImagePathFromURI
     * and other files by W_ImgFilePathUtil.getPath. After every result of these two requests,
     * including a cancel or null data, fileSelected(":(") is sent as well, so on cancel that is
     * the only call native code receives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_OPEN_IMAGE)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    String filePath;

                    try
                    {
                        ClipData clipdata = data.getClipData();

                        // A multiple selection arrives as ClipData, while a single pick may come
                        // only through getData, hence the else branch.
                        if (clipdata != null)
                        {
                            for (int i = 0; i < clipdata.getItemCount(); i++)
                            {
                                Uri selectedImage = clipdata.getItemAt(i).getUri();
                                filePath = getImagePathFromURI(getApplicationContext(), selectedImage);
                                fileSelected(filePath);
                            }
                        }
                        else
                        {
                            System.out.println("clipData = null");
                            Uri selectedImage = data.getData();
                            filePath = getImagePathFromURI(getApplicationContext(), selectedImage);
                            System.out.println("filePath = " + filePath);
                            fileSelected(filePath);
                        }
                    }
                    catch (Exception e) { }
                }
                else
                    System.out.println("File data = null");
            }
            fileSelected(":(");
        }
        else if (requestCode == REQUEST_OPEN_FILE)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    String filePath;

                    try
                    {
                        ClipData clipdata = data.getClipData();

                        if (clipdata != null)
                        {
                            for (int i = 0; i < clipdata.getItemCount(); i++)
                            {
                                Uri selectedFile = clipdata.getItemAt(i).getUri();
                                filePath = W_ImgFilePathUtil.getPath(getApplicationContext(), selectedFile);
                                System.out.println("filePath = " + filePath);
                                fileSelected(filePath);
                            }
                        }
                        else
                        {
                            System.out.println("clipData = null");
                            Uri selectedFile = data.getData();
                            filePath = W_ImgFilePathUtil.getPath(getApplicationContext(), selectedFile);
                            System.out.println("filePath = " + filePath);
                            fileSelected(filePath);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("File data exception");
                    }
                }
                else
                    System.out.println("File data = null");
            }
            fileSelected(":(");
        }
    }

    // Find path
    public String getImagePathFromURI(Context context, Uri uri)
    {
        // Starts as ":(", the same marker native code gets for no file, and falls back to it when
        // the lookup yields null. A null cursor falls back to the URI's own path; otherwise the
        // DATA column of the first row is used, and an empty cursor makes getString throw, which
        // reaches the caller.
        String path = ":(";
      
        Cursor cursor = null;
        try 
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            System.out.println("cursor: " + cursor);

            if(cursor == null)
            { //Сразу проверяем на пустоту
                path = uri.getPath();
            }
            else
            {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                System.out.println("column_index: " + column_index);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
            System.out.println("path: " + path);
            if (path == null)
                path = ":(";
        } 
        finally 
        {
            if (cursor != null) 
                cursor.close(); // Закрываем обязательно
        }
        return path;
    }

    /**
     * Same lookup as getImagePathFromURI, but through the generic MediaColumns.DATA column, with
     * the same ":(" result for a null path.
     */
    public String getFilePathFromURI(Context context, Uri uri)
    {
        String path = ":(";
      
        Cursor cursor = null;
        try 
        {
            String[] proj = { MediaStore.MediaColumns.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            System.out.println("cursor: " + cursor);

            if(cursor == null)
            { //Сразу проверяем на пустоту
                path = uri.getPath();
            }
            else
            {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                System.out.println("column_index: " + column_index);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
            System.out.println("path: " + path);
            if (path == null)
                path = ":(";
        } 
        finally 
        {
            if (cursor != null) 
                cursor.close(); // Закрываем обязательно
        }
        return path;
    }

    /**
     * Returns 1 or 0 for whether notifications are enabled, and -1 when the check failed, so
     * callers can tell an error from a disabled state.
     */
    public int pushesActivated()
    {
        try
        {
            boolean notificationState = NotificationManagerCompat.from(m_instance.getApplicationContext()).areNotificationsEnabled();
            return notificationState ? 1 : 0;
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
            return -1;
        }
    }

    /**
     * The app_package and app_uid extras are read by the settings screens of older Android
     * versions, and EXTRA_APP_PACKAGE by newer ones, so all three are set.
     */
    public void openAppPushSettings()
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

            // Запускаем активность с намерением
            startActivity(intent);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * Opens the open-by-default page for this package; when no activity resolves it or building
     * the intent throws, control falls to the second block, which opens the app details page if
     * that resolves.
     */
    public void openAppLinksSettings()
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                startActivity(intent);
                return;
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }

        // Запасной вариант - страница сведений о приложении
        try
        {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivity(intent);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
    }

    /**
     * Returns true only when the activity resolved for url belongs to this package; a null
     * resolution or any other package gives false.
     */
    public boolean isDefaultHandler(String url)
    {
        // Создаем Intent с указанным URI
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Устанавливаем MATCH_DEFAULT_ONLY, чтобы искать только обработчики по умолчанию
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        // MATCH_DEFAULT_ONLY limits the lookup to activities in CATEGORY_DEFAULT, the same set an
        // implicit startActivity would use.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(browserIntent, flags);

        // Проверяем, есть ли обработчик по умолчанию
        if (resolveInfo == null)
        {
            System.out.println("resolveInfo == null");
            return false;
        }

        // Получаем имя пакета обработчика по умолчанию
        String packageName = resolveInfo.activityInfo.packageName;

        System.out.println(packageName + " " + getPackageName());

        // Проверяем, является ли наше приложение обработчиком по умолчанию
        return packageName.equals(getPackageName());
    }

    /**
     * Asks Google Play for update info asynchronously; the listener later reports
     * availableVersionCode to native code only when an update exists and an immediate update is
     * allowed. The task has no failure listener, so only exceptions while setting it up are caught
     * here.
     */
    public void checkUpdate()
    {
        try
        {
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(m_instance.getApplicationContext());
            Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();

            task.addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                {
                    System.out.println("Update available!!!");
                    try {
                        sendUpdateVersion(appUpdateInfo.availableVersionCode());
                    } catch (UnsatisfiedLinkError e) {
                        // Ignore - can't call C++ method from here
                    }
                }
                else
                    System.out.println("No updates available...");
            });
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    /**
     * The flag is set before the request and cleared in the success listener, the failure listener
     * and the catch block, so a call made while a check is pending returns at once.
     */
    public void checkRuStoreUpdate()
    {
        // Предотвращаем вложенные вызовы
        if (ruStoreUpdateCheckInProgress) {
            System.out.println("RuStoreUpdate: Check already in progress, skipping.");
            return;
        }
        ruStoreUpdateCheckInProgress = true;

        try
        {
            RuStoreAppUpdateManagerFactory.INSTANCE.create(m_instance.getApplicationContext())
                    .getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> {
                // Availability values other than 1, 2 and 3 match no case and only clear the flag
                // below.
                switch (appUpdateInfo.getUpdateAvailability()) {
                    case 1: // UPDATE_NOT_AVAILABLE
                        System.out.println("RuStoreUpdate: No update available");
                        break;
                    case 2: // UPDATE_AVAILABLE
                        System.out.println("RuStoreUpdate: Update is available!");
                        try {
                            sendUpdateVersion(0); // 0 - версия неизвестна, но факт обновления важен
                        } catch (UnsatisfiedLinkError e) {
                            // Ignore - can't call C++ method from here
                        }
                        break;
                    case 3: // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        System.out.println("RuStoreUpdate: Update in progress");
                        break;
                }
                ruStoreUpdateCheckInProgress = false;
            }).addOnFailureListener(e -> {
                // Подавляем сообщение об ошибке "Service not registered" - это нормально
                if (e instanceof IllegalArgumentException && e.getMessage() != null && 
                    e.getMessage().contains("Service not registered")) {
                    System.out.println("RuStoreUpdate: Service not registered (suppressed)");
                } else {
                    System.out.println("RuStoreUpdate: Check failed: " + e);
                }
                ruStoreUpdateCheckInProgress = false;
            });
        }
        catch (Exception e)
        {
            // Подавляем сообщение об ошибке "Service not registered" - это нормально
            if (e instanceof IllegalArgumentException && e.getMessage() != null && 
                e.getMessage().contains("Service not registered")) {
                System.out.println("RuStoreUpdate: Service not registered (suppressed)");
            } else {
                System.out.println("Exception: " + e.toString());
            }
            ruStoreUpdateCheckInProgress = false;
        }
    }

    /**
     * Queues the download with DownloadManager into the public Downloads directory, with a
     * notification that stays after completion, and returns before the transfer runs. Without a
     * fileName the last URL path segment is used: a URL whose path ends in /files/report.pdf saves
     * report.pdf.
     */
    public void downloadFileFromUrl(String url, String fileName)
    {
        try {
            // Создаем запрос на скачивание
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // Устанавливаем имя файла, если оно указано
            if (fileName != null && !fileName.isEmpty()) {
                request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                // Используем имя файла по умолчанию
                request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS,
                        Uri.parse(url).getLastPathSegment());
            }

            // Получаем DownloadManager и ставим запрос в очередь
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as downloadFileFromUrl, plus the cookies string sent unchanged as one Cookie request
     * header when it is non-empty.
     */
    public void downloadFileFromUrlWithCookies(String url, String fileName, String cookies) {
        try {
            // Создаем запрос на скачивание
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // Устанавливаем имя файла, если оно указано
            if (fileName != null && !fileName.isEmpty()) {
                request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                // Используем имя файла по умолчанию
                request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS,
                        Uri.parse(url).getLastPathSegment());
            }

            // Добавляем cookies в заголовки запроса
            if (cookies != null && !cookies.isEmpty()) {
                request.addRequestHeader("Cookie", cookies);
            }

            // Получаем DownloadManager и ставим запрос в очередь
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With keyStoreHelper null the call throws and the catch turns that into "".
     */
    public String getDevicePublicKey()
    {
        try {
            return keyStoreHelper.getDevicePublicKey();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the helper's signature text for message, or "" on any failure including a missing
     * helper, so callers must treat "" as not signed.
     */
    public String signMessage(String message)
    {
        try {
            return keyStoreHelper.signMessageES256(message);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    /**
     * JWK form of the device public key from the same helper; "" on any failure.
     */
    public String getJWK()
    {
        try {
            return keyStoreHelper.ecPublicKeyToJwk();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }   
    }

    /**
     * Открывает OAuth на ссылку через Custom Tabs.
     * @return true если браузер открыт, false если нужно использовать fallback
     */
    public boolean openSso(String authUrlWithState)
    {
        try {
            Uri uri = Uri.parse(authUrlWithState);
            // Returns the package of an installed Custom Tabs provider, or null when none is
            // installed.
            String packageName = CustomTabsClient.getPackageName(this, null);
            if (packageName == null) {
                // Нет подходящего Custom Tabs провайдера
                return false;
            }

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build();
            // Pinning the package sends the URL to that provider instead of letting the system
            // pick any browser.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(this, uri);
            return true;
        } catch (Exception e) {
            // Любая ошибка -> вернём false
            return false;
        }
    }

    /**
     * Открывает OAuth авторизацию в отдельном Activity (для SSO).
     */
    public boolean openSsoInWebView(String authUrlWithState)
    {
        // SsoActivity receives the full authorization URL through EXTRA_SSO_URL; true only means
        // the start call did not throw.
        try {
            Intent intent = new Intent(this, SsoActivity.class);
            intent.putExtra(SsoActivity.EXTRA_SSO_URL, authUrlWithState);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());
            return false;
        }
    }

    /**
     * Открывает ссылку во встроенном браузере.
     * @param url URL для открытия
     * @param cookies Cookies в формате строки (опционально)
     * @return true если браузер открыт успешно, false в случае ошибки
     */
    public boolean openLinkInEmbeddedBrowser(String url, String cookies)
    {
        try {
            // The cookies extra is added only when non-empty, so EmbeddedBrowserActivity finds no
            // extra rather than an empty string.
            Intent intent = new Intent(this, EmbeddedBrowserActivity.class);
            intent.putExtra(EmbeddedBrowserActivity.EXTRA_URL, url);
            if (cookies != null && !cookies.isEmpty()) {
                intent.putExtra(EmbeddedBrowserActivity.EXTRA_COOKIES, cookies);
            }
            startActivity(intent);
            return true;
        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());
            return false;
        }
    }
}
