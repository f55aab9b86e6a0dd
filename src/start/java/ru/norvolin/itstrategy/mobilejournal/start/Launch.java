/*
 * Drives the app under Robolectric the way the platform and the native side would. launcherIntent
 * resolves the manifest's launcher entry, and launch runs that activity until it is resumed. call
 * then invokes a public ESchoolApp method by name with text arguments. report drains what the app
 * did into printable lines, using describe for intents and the NativeCalls log for callbacks.
 */
package ru.norvolin.itstrategy.mobilejournal.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import ru.norvolin.itstrategy.mobilejournal.ESchoolApp;

/** Launches the app as Android does and plays the Qt side's part; the start and the tests use it. */
public final class Launch
{
    private Launch() {}

    /** The manifest's launcher intent, with the extras a tapped push brings. */
    public static Intent launcherIntent(Bundle extras)
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) intent.putExtras(extras);
        return intent;
    }

    /** A browser package that opens http and https links and offers the Custom Tabs service. */
    public static void installCustomTabsBrowser(String pkg)
    {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".BrowserActivity");
        pm.addActivityIfNotPresent(activity);
        // The DEFAULT and BROWSABLE categories plus the http and https schemes let a VIEW intent
        // for a web link resolve to this activity.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, view);
        ComponentName service = new ComponentName(pkg, pkg + ".CustomTabsService");
        pm.addServiceIfNotPresent(service);
        // Answering the Custom Tabs service action is how a service query finds a browser that
        // supports Custom Tabs.
        pm.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /** Starts the launcher activity through create, start and resume. */
    @SuppressWarnings("unchecked")
    public static ActivityController<ESchoolApp> launch(Bundle extras) throws ClassNotFoundException
    {
        Intent intent = launcherIntent(extras);
        // The class comes from the resolved launcher component, so the manifest decides which
        // activity starts; the cast assumes it is ESchoolApp.
        Class<ESchoolApp> activity = (Class<ESchoolApp>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in order, so the controller
        // holds a resumed, visible activity.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /**
     * Calls a public method as the Qt side does over JNI: each argument is converted to the
     * parameter's type; a Context parameter takes the activity and no argument.
     */
    public static Object call(ESchoolApp app, String name, List<String> args) throws Exception
    {
        // Takes the first public method, inherited ones included, whose name matches and whose
        // count of non-Context parameters equals the argument count. Overloads with equal counts
        // are chosen in getMethods order.
        for (Method m : ESchoolApp.class.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            int given = 0;
            for (Class<?> t : types) if (t != Context.class) given++;
            if (!m.getName().equals(name) || given != args.size()) continue;
            Object[] values = new Object[types.length];
            // i walks the parameters and a walks the text arguments, and a advances only on
            // non-Context parameters. Example: parameters (Context, String) with args ["x"] give
            // values [app, "x"].
            for (int i = 0, a = 0; i < types.length; i++) {
                values[i] = types[i] == Context.class ? app : convert(types[i], args.get(a++));
            }
            Object result = m.invoke(app, values);
            // Idling the main looper runs whatever the method posted, such as a toast runnable,
            // before the result and the report are read.
            shadowOf(Looper.getMainLooper()).idle();
            // Void methods return the marker "(void)" so they can be told apart from a method that
            // returned null.
            return m.getReturnType() == void.class ? "(void)" : result;
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String value)
    {
        // Bad numbers throw NumberFormatException, and parseBoolean gives true only for "true",
        // ignoring case. A KeyEvent is a key press named like "KEYCODE_BACK". Other types get the
        // raw string, so invoke rejects any parameter type other than String, these primitives and
        // KeyEvent.
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        if (type == double.class) return Double.parseDouble(value);
        if (type == KeyEvent.class) return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString(value));
        return value;
    }

    /** What the app showed and started, one line each. */
    public static List<String> report(ESchoolApp app)
    {
        List<String> lines = new ArrayList<>();
        // Reading the started activities drains the shadow's queue, so each one is reported only
        // once.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            lines.add("started: " + describe(i));
        }
        // Only the latest dialog is reported; for an AlertDialog the line adds the title, the
        // message and the positive button text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog d = shadowOf((AlertDialog) dialog);
            lines.add("dialog: " + d.getTitle() + " | " + d.getMessage()
                    + " | " + ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText());
        } else if (dialog != null) {
            lines.add("dialog: " + dialog);
        }
        if (ShadowToast.getLatestToast() != null) {
            lines.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            lines.add("notification: channel=" + n.getChannelId() + " text="
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " number=" + n.number);
        }
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        for (int id = 0; id < shadowOf(dm).getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
            lines.add("download: " + r.getUri() + " -> " + r.getDestination() + " headers=" + r.getRequestHeaders());
        }
        for (String call : NativeCalls.calls()) {
            lines.add("native: " + call);
        }
        return lines;
    }

    /**
     * Builds a one-line summary of an intent's action, data, type, package, component and flags,
     * followed by its extras; fields that are unset or zero are left out.
     */
    public static String describe(Intent intent)
    {
        StringBuilder sb = new StringBuilder("Intent {");
        if (intent.getAction() != null) sb.append(" act=").append(intent.getAction());
        if (intent.getData() != null) sb.append(" dat=").append(intent.getData());
        if (intent.getType() != null) sb.append(" typ=").append(intent.getType());
        if (intent.getPackage() != null) sb.append(" pkg=").append(intent.getPackage());
        if (intent.getComponent() != null) sb.append(" cmp=").append(intent.getComponent().flattenToShortString());
        if (intent.getFlags() != 0) sb.append(" flg=0x").append(Integer.toHexString(intent.getFlags()));
        sb.append(" }");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append(" extras {");
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                // A nested Intent is described recursively, and an object array is printed element
                // by element, so both read as values rather than identity strings.
                if (v instanceof Intent) v = describe((Intent) v);
                if (v instanceof Object[]) v = Arrays.toString((Object[]) v);
                sb.append(' ').append(key).append('=').append(v);
            }
            sb.append(" }");
        }
        return sb.toString();
    }
}
