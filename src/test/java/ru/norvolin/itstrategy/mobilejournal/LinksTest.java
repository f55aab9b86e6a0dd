/*
 * Drives the link and update paths of ESchoolApp: the RuStore and Play update checks, Custom Tabs
 * and SSO through an outside browser, and the two in-app WebView activities. Results are read from
 * the strings NativeCalls records for calls into native code, from the intents the app started,
 * and from the shadows of WebView, DownloadManager and the system clock. The RuStore test scripts
 * the fake update manager's answer before each check and sets a fixed answer again in finally, so
 * scripted state does not leak into other tests. The WebView tests take the intent the app
 * started, build the target activity from it, then drive its WebViewClient and download listener
 * directly.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import ru.norvolin.itstrategy.mobilejournal.start.Launch;
import ru.norvolin.itstrategy.mobilejournal.start.NativeCalls;
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;

/** Jobs 16 and 17: update checks, Custom Tabs, the sign-in WebView and the embedded browser. */
public class LinksTest extends AppTestBase
{
    /**
     * Set by launch at the start of each test.
     */
    private ESchoolApp app;


    /**
     * shouldOverrideUrlLoading takes a request object; these fixed answers stand for a tapped
     * main-frame GET link with no headers, so only the URL varies.
     */
    private static WebResourceRequest request(String url)
    {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Both in-app activities are expected to put their WebView as the first child of the content
     * frame; the cast fails otherwise.
     */
    private static WebView webView(Activity activity)
    {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void ruStoreUpdateIsReportedOnceAnd45SecondsApart() throws Exception
    {
        app = launch(null);
        try {
            // Each answer() call scripts what the next check receives: a code and, when not null,
            // a failure.
            RuStoreAppUpdateManager.answer(2, null);
            app.checkRuStoreUpdate();
            // The first check reports at once, as a single sendUpdateVersion call with argument 0.
            assertEquals(Collections.singletonList("sendUpdateVersion(0)"), NativeCalls.calls());

            // 44 s after the first check is still inside the 45 s window, so this check reports
            // nothing.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(44));
            app.checkRuStoreUpdate(); // throttled
            assertEquals(1, NativeCalls.calls().size());

            // Two more seconds make 46 s, past the window, so this check is allowed to run and
            // meets the scripted failure.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            RuStoreAppUpdateManager.answer(1, new IllegalStateException("store unreachable"));
            app.checkRuStoreUpdate(); // fails, and the failure clears the pending flag
            // After another 46 s a successful check must report again, which proves the failure
            // did not leave the in-progress flag set; the count goes from 1 to 2.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
            RuStoreAppUpdateManager.answer(2, null);
            app.checkRuStoreUpdate();
            assertEquals(2, NativeCalls.calls().size());

            ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
            RuStoreAppUpdateManager.answer(3, null);
            app.checkRuStoreUpdate(); // in progress: only logged
            // The clock is past the window again, so once ruStoreUpdateCheckInProgress is forced
            // to true by reflection only that flag can explain why the next check adds no call.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
            set(ESchoolApp.class, "ruStoreUpdateCheckInProgress", true);
            RuStoreAppUpdateManager.answer(2, null);
            app.checkRuStoreUpdate(); // one is pending: skipped
            assertEquals(2, NativeCalls.calls().size());
        } finally {
            // Runs even if an assertion fails, so later tests never see the failure or the codes
            // scripted above.
            RuStoreAppUpdateManager.answer(1, null);
        }
    }

    @Test
    public void playUpdateCheckEndsAsTheLibraryEnds() throws Exception
    {
        app = launch(null);
        app.checkUpdate();
        // Idling the main looper lets any callbacks posted by the update check run; the check must
        // end with no native call and without finishing the activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), NativeCalls.calls());
        assertFalse(app.isFinishing());
    }

    @Test
    public void customTabsOpenOnlyWithABrowserThatOffersThem() throws Exception
    {
        app = launch(null);
        // With no browser that offers Custom Tabs both methods return false and start nothing.
        assertFalse(app.openLinkInCustomTabs("https://school.example/diary", "sid=1"));
        assertFalse(app.openSso("https://sso.example/login"));
        assertNull(started(app));

        // Launch registers a browser package that offers Custom Tabs, after which the same calls
        // succeed.
        Launch.installCustomTabsBrowser("org.example.browser");
        assertTrue(app.openLinkInCustomTabs("https://school.example/diary", "sid=1"));
        Intent tab = started(app);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://school.example/diary", tab.getDataString());
        // The intent is pinned to that browser's package, so no chooser or other browser gets the
        // link.
        assertEquals("org.example.browser", tab.getPackage());
        // The cookie string travels unchanged as a Cookie header in the
        // com.android.browser.headers bundle, the extra browsers read as additional request
        // headers.
        assertEquals("sid=1", tab.getBundleExtra("com.android.browser.headers").getString("Cookie"));

        assertTrue(app.openSso("https://sso.example/login"));
        Intent sso = started(app);
        assertEquals("https://sso.example/login", sso.getDataString());
        assertEquals("org.example.browser", sso.getPackage());
    }

    @Test
    public void ssoWebViewLoadsHttpsAndHandsTheRedirectToNative() throws Exception
    {
        app = launch(null);
        // The method only starts SsoActivity with the URL in the intent; the activity does the
        // loading.
        assertTrue(app.openSsoInWebView("https://sso.example/login"));
        Intent intent = started(app);
        assertEquals(SsoActivity.class.getName(), intent.getComponent().getClassName());

        // setup() runs create, start and resume, so by now the activity has read the URL from the
        // intent and loaded it.
        SsoActivity sso = Robolectric.buildActivity(SsoActivity.class, intent).setup().get();
        WebView web = webView(sso);
        assertEquals("https://sso.example/login", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning false lets the WebView itself load ordinary https navigation.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://sso.example/next")));
        boolean[] cancelled = {false};
        // Every SSL error must be cancelled and not proceeded past; the activity still stays open
        // afterwards.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertFalse(sso.isFinishing());

        assertTrue(client.shouldOverrideUrlLoading(web, request("eschool://auth?code=42")));
        assertEquals(Collections.singletonList("onOAuthRedirect(eschool://auth?code=42)"), NativeCalls.calls());
        assertTrue(sso.isFinishing());

        // An empty URL or a plain-http one makes SsoActivity finish at once during setup.
        for (String bad : new String[] {"", "http://sso.example/login"}) {
            Intent i = new Intent(app, SsoActivity.class).putExtra(SsoActivity.EXTRA_SSO_URL, bad);
            assertTrue(Robolectric.buildActivity(SsoActivity.class, i).setup().get().isFinishing());
        }
    }

    @Test
    public void embeddedBrowserSetsCookiesAndDownloadsThroughTheApp() throws Exception
    {
        app = launch(null);
        // The cookie string holds two pairs separated by "; ", each of which must be set on its
        // own.
        assertTrue(app.openLinkInEmbeddedBrowser("https://school.example/journal/1", "sid=7; lang=ru"));
        Intent intent = started(app);
        assertEquals(EmbeddedBrowserActivity.class.getName(), intent.getComponent().getClassName());

        EmbeddedBrowserActivity browser = Robolectric.buildActivity(EmbeddedBrowserActivity.class, intent).setup().get();
        // After setup both pairs are in CookieManager for the page's origin, so the first load
        // already carries them.
        String cookies = CookieManager.getInstance().getCookie("https://school.example");
        assertTrue(cookies, cookies.contains("sid=7") && cookies.contains("lang=ru"));
        WebView web = webView(browser);
        assertEquals("https://school.example/journal/1", shadowOf(web).getLastLoadedUrl());

        // Returning true while the URL still loads in the same WebView shows that the client loads
        // in-app links itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://school.example/journal/2")));
        assertEquals("https://school.example/journal/2", shadowOf(web).getLastLoadedUrl());

        // The quoted filename from the Content-Disposition header becomes the file name under the
        // public Download directory.
        shadowOf(web).getDownloadListener().onDownloadStart("https://school.example/export?id=3", "UA",
                "attachment; filename=\"marks.xlsx\"", "application/vnd.ms-excel", 10);
        DownloadManager.Request r = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertTrue(shadowOf(r).getDestination().getPath().endsWith("/Download/marks.xlsx"));
        // A download from the page's own host gets the original cookie string as one Cookie
        // header.
        assertEquals(Collections.singletonList(Pair.create("Cookie", "sid=7; lang=ru")), shadowOf(r).getRequestHeaders());

        // A file on another host gets none of this site's cookies.
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.other.example/marks.pdf", "UA",
                null, "application/pdf", 10);
        // Index 1 is the second enqueued request.
        r = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(1);
        assertEquals(Collections.emptyList(), shadowOf(r).getRequestHeaders());
    }
}
