package app.fenrano.scorer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web app's side of the bridge: starts MainActivity as the device does, posts plugin calls to the
 * WebView's androidBridge interface and reads the replies that the bridge evaluates as
 * window.Capacitor.fromNative(…).
 */
final class WebApp {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  private final List<JSONObject> replies = new ArrayList<>();
  private String lastScript;
  private int nextCallbackId;

  WebApp() throws Exception {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    drain();
  }

  /** Calls a plugin method and returns its reply: {success, data} or {success: false, error}. */
  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return next(post(pluginId, methodName, options));
  }

  /** Adds a listener as the web app's addListener does; its events come back under the returned id. */
  String addListener(String pluginId, String eventName) throws Exception {
    return post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
  }

  /** The data of a successful reply. */
  static JSONObject data(JSONObject reply) throws Exception {
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("data");
  }

  /** Waits for the next reply to a call or listener. */
  JSONObject next(String callbackId) throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < deadline) {
      drain();
      for (JSONObject reply : replies) {
        if (callbackId.equals(reply.getString("callbackId"))) {
          replies.remove(reply);
          return reply;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply for callback " + callbackId);
  }

  /** Runs what is due on the main thread, keeping each script that the bridge evaluates. */
  void drain() throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    do {
      if (!main.isIdle()) main.runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
        replies.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1)));
      }
      lastScript = script;
    } while (!main.isIdle());
  }

  private String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++nextCallbackId);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
        .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }
}
