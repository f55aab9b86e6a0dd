/*
 * Shows one web page full-screen in a WebView built in code, opened by an Intent carrying a URL
 * and an optional cookie string. Before the first load, the cookies are written into the shared
 * CookieManager for the URL's scheme and host. Links stay inside the same WebView, and SSL errors
 * cancel the load. File downloads are handed to ESchoolApp.m_instance with a cookie string chosen
 * per download host.
 */
package ru.norvolin.itstrategy.mobilejournal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Простое окно встроенного браузера для открытия переданной ссылки.
 */
public class EmbeddedBrowserActivity extends Activity {

  /**
   * Intent extra keys: the URL is required, and the cookie string is optional, in "name1=value1;
   * name2=value2" form.
   */
  public static final String EXTRA_URL = "ru.norvolin.itstrategy.mobilejournal.EXTRA_URL";
  public static final String EXTRA_COOKIES = "ru.norvolin.itstrategy.mobilejournal.EXTRA_COOKIES";

  private WebView webView;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The WebView is created before the empty-URL check below, so onDestroy always has a WebView
    // to destroy even when the activity finishes at once.
    webView = new WebView(this);
    setContentView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
    ));

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Wide viewport plus overview mode lay pages out at their own width and then zoom out to fit
    // the screen.
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);

    // Включаем поддержку cookies
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    cookieManager.setAcceptThirdPartyCookies(webView, true);

    String url = getIntent().getStringExtra(EXTRA_URL);
    String cookiesString = getIntent().getStringExtra(EXTRA_COOKIES);

    // Without a URL there is nothing to show, so the activity closes before any cookie or listener
    // is set.
    if (url == null || url.isEmpty()) {
      finish();
      return;
    }

    // Если переданы cookies, устанавливаем их в CookieManager для домена
    if (cookiesString != null && !cookiesString.isEmpty()) {
      Uri uri = Uri.parse(url);
      // Cookies are scoped to scheme and host only; the port, path and query of the URL are
      // dropped.
      String baseUrl = uri.getScheme() + "://" + uri.getHost();

      // Парсим cookies в формате "name1=value1; name2=value2; ..."
      String[] cookiePairs = cookiesString.split(";");
      for (String cookiePair : cookiePairs) {
        if (cookiePair != null) {
          cookiePair = cookiePair.trim();
          // Splitting "a=1;; b=2" gives "a=1", "" and " b=2"; after trimming, the empty piece is
          // skipped and "a=1" and "b=2" are set separately.
          if (!cookiePair.isEmpty()) {
            // Устанавливаем cookie для базового URL
            cookieManager.setCookie(baseUrl, cookiePair);
          }
        }
      }

      // Синхронизируем cookies
      cookieManager.flush();
    }

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Every navigation is reloaded into this same WebView and consumed by returning true, so
        // no outside app opens; a request without a URL loads an empty string.
        String url = request.getUrl() != null ? request.getUrl().toString() : "";
        System.out.println("loadUrl: " + url);
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // При ошибке SSL загрузку отменяем
        handler.cancel();
      }
    });

    // Скачивание файлов через ESchoolApp
    String pageHost = Uri.parse(url).getHost();
    // The lower-case copy is used only to find "filename="; the name is cut from the original to
    // keep its case. For example, filename="Plan.pdf" gives Plan.pdf, and filename=r.txt; size=2
    // gives r.txt.
    webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
      try {
        System.out.println("onDownloadStart called:");
        System.out.println("downloadUrl: " + downloadUrl);
        System.out.println("userAgent: " + userAgent);
        System.out.println("contentDisposition: " + contentDisposition);
        System.out.println("mimeType: " + mimeType);
        System.out.println("contentLength: " + contentLength);
        String fileName = null;
        if (contentDisposition != null) {
          String cd = contentDisposition.toLowerCase();
          int idx = cd.indexOf("filename=");
          if (idx != -1) {
            fileName = contentDisposition.substring(idx + 9).trim();
            if (fileName.startsWith("\"") && fileName.indexOf('"', 1) > 0) {
              fileName = fileName.substring(1, fileName.indexOf('"', 1));
            }
            else if (fileName.indexOf(';') != -1) {
              fileName = fileName.substring(0, fileName.indexOf(';')).trim();
            }
          }
        }

        // Cookies для скачивания: переданные в окно (только для того же хоста) или из CookieManager для адреса файла
        String cookiesForDownload = pageHost != null
                && pageHost.equalsIgnoreCase(Uri.parse(downloadUrl).getHost()) ? cookiesString : null;
        // pageHost comes from the starting URL, not the page currently shown; an empty passed
        // string also falls back to CookieManager.
        if (cookiesForDownload == null || cookiesForDownload.isEmpty()) {
          cookiesForDownload = CookieManager.getInstance().getCookie(downloadUrl);
        }

        ESchoolApp app = ESchoolApp.m_instance;
        if (app != null) {
          // A null file name or null cookies become empty strings.
          app.downloadFileFromUrlWithCookies(downloadUrl,
                  fileName == null ? "" : fileName,
                  cookiesForDownload == null ? "" : cookiesForDownload);
        }
        else {
          System.out.println("ESchoolApp.m_instance is null, cannot start download");
        }
      }
      catch (Exception e) {
        // Any failure while preparing the download is only printed, and the download does not
        // start.
        e.printStackTrace();
      }
    });

    webView.loadUrl(url);
  }

  @Override
  protected void onDestroy() {
    webView.destroy();
    super.onDestroy();
  }


}
