package ru.norvolin.itstrategy.mobilejournal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class SsoActivity extends Activity {
    public static final String EXTRA_SSO_URL = "ru.norvolin.itstrategy.mobilejournal.EXTRA_SSO_URL";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView, new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            // Shared by both callbacks: returns true for a redirect target after handing it to the
            // app, if its instance exists, and calling finish; other URLs return false so the
            // WebView loads them normally.
            private boolean handleUrl(String url) {
                if (url == null) return false;
                if (url.startsWith("https://app.school-portal.example/")
                        || url.startsWith("https://dev.staging.example/")
                        || url.startsWith("https://test.staging.example/")
                        || url.startsWith("eschool://auth")) {
                    if (ESchoolApp.m_instance != null) {
                        ESchoolApp.onOAuthRedirect(url);
                    }
                    finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null URI becomes a null string, which handleUrl treats as not handled.
                String url = request.getUrl() != null ? request.getUrl().toString() : null;
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Also checked here to cover loads that do not pass through
                // shouldOverrideUrlLoading, such as the one started by loadUrl; stopLoading keeps
                // the redirect page from being fetched.
                if (handleUrl(url)) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }

            /** Refuses to load any page with a certificate error. */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_SSO_URL);
        // A missing or empty URL closes the activity without loading anything, so no redirect is
        // ever reported.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }
        if (!"https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The WebView is created before either early finish in onCreate, so it is non-null here;
        // destroy frees its native resources.
        webView.destroy();
        super.onDestroy();
    }
}
