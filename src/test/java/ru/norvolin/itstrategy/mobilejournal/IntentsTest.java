/*
 * Checks that each ESchoolApp method called from native code builds the intent the platform
 * expects, reading back the intent the activity started through started(app), which gives null
 * when nothing was started. Each test launches the app with no extras and keeps it in the app
 * field, calls one method, then asserts the action, data and extras. handler() registers fake
 * activities with the shadow package manager, so tests that depend on whether some app can resolve
 * an intent add handlers one by one and watch the chosen intent change. handler() reads app's
 * package manager, so it only works after launch.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.provider.Settings;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 8: the intents that the Qt side asks for. */
public class IntentsTest extends AppTestBase
{
    /**
     * The activity under test, set by launch at the start of each test; handler() reads it, so it
     * must not run before that assignment.
     */
    private ESchoolApp app;


    /** An activity of the given package that handles the intent's action (and scheme). */
    private void handler(String pkg, String action, String scheme)
    {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName c = new ComponentName(pkg, pkg + ".Handler");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        // Intents started through startActivity carry CATEGORY_DEFAULT, so a filter without it
        // would never match them.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // With a null scheme the filter adds no data rule; with a scheme it matches only URIs of
        // that scheme, such as package: for the settings screens.
        if (scheme != null) f.addDataScheme(scheme);
        pm.addIntentFilterForActivity(c, f);
    }

    @Test
    public void callPhoneDialsTheNumber() throws Exception
    {
        app = launch(null);
        // callPhone passes the tel: URI through unchanged, and ACTION_DIAL only opens the dialer
        // with the number filled in, so no call permission is needed.
        app.callPhone("tel:+70001112233");
        Intent i = started(app);
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:+70001112233", i.getDataString());
    }

    @Test
    public void gotoStoreOpensTheMarketElseTheWebPage() throws Exception
    {
        app = launch(null);
        app.gotoStore();
        // Activity checks are still off here, so the market URI is recorded even though no store
        // app is registered, which shows it is the first choice.
        assertEquals("market://details?id=ru.norvolin.itstrategy.mobilejournal", started(app).getDataString());
        app.gotoRuStore();
        assertEquals("https://rustore.ru/catalog/app/ru.norvolin.itstrategy.mobilejournal", started(app).getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handler("com.browser", Intent.ACTION_VIEW, "http");
        app.gotoStore();
        assertEquals("http://play.google.com/store/apps/details?id=ru.norvolin.itstrategy.mobilejournal",
                started(app).getDataString());
    }

    @Test
    public void sendMailOffersAChooserOfMailApps() throws Exception
    {
        app = launch(null);
        app.sendMail("teacher@school.example");
        Intent chooser = started(app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as EXTRA_INTENT; ACTION_SENDTO with a mailto:
        // URI limits the choice to apps that send mail.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:teacher@school.example", mail.getDataString());
    }

    @Test
    public void addEventToCalendarInsertsTheEvent() throws Exception
    {
        app = launch(null);
        // Month 0 is January, as in GregorianCalendar; the test expects the end time to equal the
        // begin time, 10:30 on that day.
        app.addEventToCalendar("Exam", "Algebra", "Room 5", false, 2026, 0, 15, 10, 30, 0, 0);
        Intent i = started(app);
        // Built in the default time zone, so the app's conversion must use the same zone or begin
        // would be off by the zone offset.
        long begin = new GregorianCalendar(2026, 0, 15, 10, 30).getTimeInMillis();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals("vnd.android.cursor.item/event", i.getType());
        assertEquals(begin, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(begin, i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Exam", i.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Algebra", i.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Room 5", i.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The default of true makes this fail if ALL_DAY is missing, so it proves the extra is
        // present and false.
        assertFalse(i.getBooleanExtra(CalendarContract.Events.ALL_DAY, true));
    }

    @Test
    public void openAppPushSettingsNamesThePackage() throws Exception
    {
        app = launch(null);
        app.openAppPushSettings();
        Intent i = started(app);
        // The app_package and app_uid extras are the keys older Android versions read, while
        // android.provider.extra.APP_PACKAGE is the one newer versions read, so all three are set.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", i.getAction());
        assertEquals(app.getPackageName(), i.getStringExtra("app_package"));
        assertEquals(app.getApplicationInfo().uid, i.getIntExtra("app_uid", -1));
        assertEquals(app.getPackageName(), i.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void openAppLinksSettingsFallsBackToTheAppDetails() throws Exception
    {
        app = launch(null);
        app.openAppLinksSettings();
        // No activity can take either settings intent yet, so the method starts nothing instead of
        // failing.
        assertNull(started(app));

        // Only the app details screen resolves now, so it is the fallback; its data is a package:
        // URI naming this app.
        handler("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        app.openAppLinksSettings();
        Intent details = started(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // Once the open-by-default screen also resolves it is chosen, so the method prefers it
        // over the details screen.
        handler("com.android.settings", Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, "package");
        app.openAppLinksSettings();
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, started(app).getAction());
    }

    @Test
    public void isDefaultHandlerOnlyForThisAppsOwnActivity() throws Exception
    {
        app = launch(null);
        assertFalse(app.isDefaultHandler("eschool://open"));

        handler("com.other", Intent.ACTION_VIEW, "https");
        // A handler exists but in another package, which must still give false.
        assertFalse(app.isDefaultHandler("https://school.example/"));

        // A handler in the app's own package is the only case that gives true.
        handler(app.getPackageName(), Intent.ACTION_VIEW, "eschool");
        assertTrue(app.isDefaultHandler("eschool://open"));
    }
}
