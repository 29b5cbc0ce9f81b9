/*
 * Checks what MainActivity sets up at launch and how it handles downloads, seen through the WebApp
 * helper and Robolectric shadows. The download test swaps in a WebView shadow that keeps the
 * DownloadListener, so it can call the listener directly and inspect the DownloadManager requests
 * and toasts that result.
 */
package app.fenrano.scorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.util.Pair;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchShowsScorerWithPluginsRegistered() throws Exception {
    WebApp app = new WebApp();

    assertNotNull(app.activity.getBridge().getPlugin("LocalSync"));
    assertNotNull(app.activity.getBridge().getPlugin("SecondaryDisplay"));
    // The main WebView must have loaded the scorer start page.
    assertEquals("https://scoreboard.example/scorer/", shadowOf(app.webView).getLastLoadedUrl());
    WebSettings settings = app.webView.getSettings();
    assertFalse(settings.supportZoom());
    assertFalse(settings.getBuiltInZoomControls());
    assertFalse(settings.getDisplayZoomControls());
    assertFalse(app.webView.isLongClickable());
    // A long-click listener that returns true consumes the long press, so the WebView never
    // handles it itself.
    assertTrue(shadowOf(app.webView).getOnLongClickListener().onLongClick(app.webView));
    assertTrue((app.activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue(CookieManager.getInstance().acceptCookie());
  }

  @Test
  @Config(shadows = DownloadListenerWebView.class)
  public void downloadIsEnqueuedWithCookiesOrReportedAsFailed() throws Exception {
    WebApp app = new WebApp();
    // The shadow from @Config holds whatever listener the activity passed to setDownloadListener.
    DownloadListener listener = ((DownloadListenerWebView) Shadow.extract(app.webView)).downloadListener;
    ShadowDownloadManager downloads = shadowOf(
        (DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));
    String url = "https://scoreboard.example/scorer/export/match.csv";
    // This cookie is stored for the download URL, so the request is expected to carry it as a
    // Cookie header.
    CookieManager.getInstance().setCookie(url, "session=abc");

    // The arguments are the URL, user agent, a null content disposition, the MIME type and length
    // 42. With no disposition, the expected title and file name are the URL's last segment,
    // match.csv.
    listener.onDownloadStart(url, "ScorerAgent/1", null, "text/csv", 42);

    assertEquals(1, downloads.getRequestCount());
    ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
    assertEquals(url, request.getUri().toString());
    assertEquals("match.csv", request.getTitle());
    assertEquals("text/csv", request.getMimeType());
    assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
    assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "ScorerAgent/1")));
    // The file is expected in the public Download directory under that same name.
    assertTrue(request.getDestination().getPath().endsWith("/Download/match.csv"));
    assertEquals("Download gestartet: match.csv", ShadowToast.getTextOfLatestToast());

    // DownloadManager.Request accepts only http and https URIs. With ftp, no request is added, and
    // the failure is shown as a toast rather than thrown.
    listener.onDownloadStart("ftp://scoreboard.example/match.csv", "ScorerAgent/1", null, "text/csv", 42);

    assertEquals(1, downloads.getRequestCount());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download fehlgeschlagen: "));
  }

  /** Keeps the download listener that Robolectric's WebView drops. */
  @Implements(WebView.class)
  public static class DownloadListenerWebView extends ShadowWebView {
    /**
     * Written by the shadowed setDownloadListener and read directly by the test.
     */
    DownloadListener downloadListener;

    @Implementation
    protected void setDownloadListener(DownloadListener listener) {
      downloadListener = listener;
    }
  }
}
