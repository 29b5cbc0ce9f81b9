/*
 * Mirrors the scorer web page on an external presentation display using Android's Presentation
 * API. Once start registers a display listener, add and remove callbacks are funnelled onto the
 * main thread, where one presentation and its display are tracked. A new presentation display
 * replaces the current one, and removing the tracked display closes it. Each change is reported to
 * JavaScript as an event. stop and destroy unregister the listener and dismiss whatever is
 * showing.
 */
package app.fenrano.scorer;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManager.DisplayListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Zweiter Bildschirm via Android Presentation API. Sobald ein
 * Presentation-Display angesteckt wird, öffnet sich automatisch ein
 * WebView-Fenster darauf und lädt die scorer-URL im Presentation-Modus.
 * Bei Disconnect schließt sich das Fenster.
 *
 * Schema (Capacitor.Plugins.SecondaryDisplay):
 *   {start}         → Display-Listener registrieren, liefert den Status. JS bekommt
 *                     event-callbacks via 'displayConnected'/'displayDisconnected'.
 *   {stop}          → Display-Listener deregistrieren, Presentation schließen.
 *   {isActive}      → Status — ob aktuell eine Presentation läuft, plus Display-Infos.
 */
@CapacitorPlugin(name = "SecondaryDisplay")
public class SecondaryDisplayPlugin extends Plugin {
  private static final String TAG = "SecondaryDisplay";
  /**
   * The presentation WebView's navigation filter allows only URLs starting with this URL's origin.
   */
  private static final String DEFAULT_URL =
      "https://scoreboard.example/scorer/?view=presentation&secondary=1";

  private DisplayManager displayManager;
  private DisplayListener displayListener;
  /**
   * currentPresentation and currentDisplay are set together and cleared together. buildState
   * treats a non-null presentation as "active".
   */
  private ScorerPresentation currentPresentation;
  private Display currentDisplay;
  /**
   * The display listener and its follow-up work run on this main-looper handler, as creating and
   * dismissing a Presentation needs the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void load() {
    displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
  }

  @PluginMethod
  public void start(PluginCall call) {
    // A second start does not register another listener. It just reports the current state.
    if (displayListener != null) {
      call.resolve(buildState());
      return;
    }
    displayListener = new DisplayListener() {
      @Override
      public void onDisplayAdded(int displayId) {
        mainHandler.post(() -> handleDisplayAdded(displayId));
      }
      @Override
      public void onDisplayRemoved(int displayId) {
        mainHandler.post(() -> handleDisplayRemoved(displayId));
      }
      @Override
      public void onDisplayChanged(int displayId) {}
    };
    displayManager.registerDisplayListener(displayListener, mainHandler);
    // Sofort scannen — ein External-Display kann schon vor
    // Listener-Registrierung angesteckt gewesen sein
    Display[] existing = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
    // Only the first existing presentation display is used. Resolving inside the same posted task
    // lets the returned state include a presentation opened by this scan.
    mainHandler.post(() -> {
      if (existing.length > 0) {
        handleDisplayAdded(existing[0].getDisplayId());
      }
      call.resolve(buildState());
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    if (displayListener != null) {
      displayManager.unregisterDisplayListener(displayListener);
      displayListener = null;
    }
    // Dismissal is posted to the main thread, so the call may resolve before the window has
    // closed.
    mainHandler.post(this::dismissCurrent);
    call.resolve();
  }

  @PluginMethod
  public void isActive(PluginCall call) {
    call.resolve(buildState());
  }

  @Override
  protected void handleOnDestroy() {
    if (displayListener != null) {
      displayManager.unregisterDisplayListener(displayListener);
      displayListener = null;
    }
    dismissCurrent();
    super.handleOnDestroy();
  }

  private JSObject buildState() {
    JSObject r = new JSObject();
    r.put("active", currentPresentation != null);
    if (currentDisplay != null) {
      r.put("display_id", currentDisplay.getDisplayId());
      r.put("display_name", currentDisplay.getName());
    }
    return r;
  }

  /**
   * Returns silently if the display is already gone or is not a presentation display. If the same
   * display is re-added while shown, nothing changes. If a different one is added, the old
   * presentation is closed before the new one opens.
   */
  private void handleDisplayAdded(int displayId) {
    Display d = displayManager.getDisplay(displayId);
    if (d == null) return;
    int flags = d.getFlags();
    // FLAG_PRESENTATION = 8 → echtes externes Display
    if ((flags & Display.FLAG_PRESENTATION) == 0) return;
    // Wenn schon eine Presentation aktiv ist UND es das gleiche Display
    // ist: ignorieren. Wenn es ein NEUES Display ist: alte schließen.
    if (currentPresentation != null && currentDisplay != null
        && currentDisplay.getDisplayId() == displayId) {
      return;
    }
    if (currentPresentation != null) dismissCurrent();

    try {
      ScorerPresentation pres = new ScorerPresentation(getContext(), d);
      // The fields are assigned only after show succeeds, so a failure leaves the state empty and
      // no displayConnected event is sent.
      pres.show();
      currentPresentation = pres;
      currentDisplay = d;

      JSObject payload = new JSObject();
      payload.put("id", d.getDisplayId());
      payload.put("name", d.getName());
      notifyListeners("displayConnected", payload);
    } catch (Throwable e) {
      Log.e(TAG, "Failed to create presentation: " + e.getMessage(), e);
    }
  }

  private void handleDisplayRemoved(int displayId) {
    // Removals of displays other than the one shown are ignored and send no event.
    if (currentDisplay == null || currentDisplay.getDisplayId() != displayId) return;
    dismissCurrent();
    JSObject payload = new JSObject();
    payload.put("id", displayId);
    notifyListeners("displayDisconnected", payload);
  }

  private void dismissCurrent() {
    if (currentPresentation != null) {
      // A failure while dismissing is ignored so the state is still cleared.
      try { currentPresentation.dismiss(); } catch (Throwable ignored) {}
      currentPresentation = null;
      currentDisplay = null;
    }
  }

  /** Presentation = vereinfachtes Dialog, das auf einem External-Display
   * gezeichnet wird. WebView mit JS-Support, lädt DEFAULT_URL. */
  private static class ScorerPresentation extends Presentation {
    ScorerPresentation(Context outerContext, Display display) {
      super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The WebView gets the presentation's context, so it renders with the external display's
      // metrics.
      WebView wv = new WebView(getContext());
      wv.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      ));
      WebSettings ws = wv.getSettings();
      ws.setJavaScriptEnabled(true);
      ws.setDomStorageEnabled(true);
      ws.setBuiltInZoomControls(false);
      ws.setDisplayZoomControls(false);
      ws.setSupportZoom(false);
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
      // Returning false keeps same-origin links inside this WebView. Returning true drops
      // navigation to any other URL, including null, without opening it elsewhere.
      wv.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Alles auf dieser Origin lassen
          if (url != null && url.startsWith("https://scoreboard.example")) return false;
          return true;
        }
      });
      wv.loadUrl(DEFAULT_URL);
      setContentView(wv);
    }
  }
}
