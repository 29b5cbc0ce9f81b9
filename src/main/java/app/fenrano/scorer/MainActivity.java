/*
 * Hosts the Capacitor web app and tunes its WebView for a kiosk-like scorer screen. It registers
 * the two native plugins, keeps the display awake, disables zoom and long-press, and hands WebView
 * downloads to the system DownloadManager. Cookies are accepted and flushed on pause and stop, so
 * sessions survive app restarts.
 */
package app.fenrano.scorer;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // BEVOR super.onCreate(): Plugins registrieren — sonst kennt
    // die WebView beim Boot die Capacitor.Plugins nicht
    registerPlugin(SecondaryDisplayPlugin.class);
    registerPlugin(LocalSyncPlugin.class);
    super.onCreate(savedInstanceState);
    // Keeps the screen awake for as long as this activity's window is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Persist Cookies zwischen App-Sessions.
    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    // Posted to the WebView so it runs after the bridge has built and attached it, once
    // super.onCreate has returned.
    getBridge().getWebView().post(() -> {
      WebView wv = getBridge().getWebView();
      WebSettings ws = wv.getSettings();
      CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

      ws.setBuiltInZoomControls(false);
      ws.setDisplayZoomControls(false);
      ws.setSupportZoom(false);

      // Consuming every long click suppresses text selection and the context menu on the scoring
      // surface.
      wv.setOnLongClickListener(v -> true);
      wv.setLongClickable(false);
      wv.setHapticFeedbackEnabled(false);

      // Cookies and the user agent are copied onto the request so the server sees the same session
      // the WebView has. The filename is guessed from the URL, Content-Disposition and MIME type,
      // and it names both the notification and the file in Downloads.
      wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
        try {
          DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
          req.setMimeType(mimetype);
          String cookies = CookieManager.getInstance().getCookie(url);
          if (cookies != null) req.addRequestHeader("Cookie", cookies);
          req.addRequestHeader("User-Agent", userAgent);
          String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
          req.setTitle(filename);
          req.setDescription("FenraNo Download");
          req.allowScanningByMediaScanner();
          req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
          DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
          // Without a DownloadManager the request is dropped and no toast is shown.
          if (dm != null) {
            dm.enqueue(req);
            Toast.makeText(getApplicationContext(), "Download gestartet: " + filename, Toast.LENGTH_LONG).show();
          }
        } catch (Exception e) {
          Toast.makeText(getApplicationContext(), "Download fehlgeschlagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
      });
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Flushing writes in-memory cookies to storage so they persist even if the process is killed
    // in the background.
    CookieManager.getInstance().flush();
  }

  @Override
  public void onStop() {
    super.onStop();
    CookieManager.getInstance().flush();
  }
}
