/*
 * Checks how the SecondaryDisplay plugin shows a scoreboard WebView in a Presentation on an
 * external display. Displays are added and removed through ShadowDisplayManager, and calls and
 * events go through the WebApp helper. The second test follows one presentation from connect to
 * disconnect, then shows that stop leaves later displays alone.
 */
package app.fenrano.scorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static app.fenrano.scorer.WebApp.data;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class SecondaryDisplayPluginTest {
  /**
   * The exact URL the presentation's WebView is expected to load.
   */
  private static final String SCOREBOARD = "https://scoreboard.example/scorer/?view=presentation&secondary=1";

  @Test
  public void startShowsScoreboardOnConnectedDisplay() throws Exception {
    // The external display exists before the activity starts, so start finds it at once.
    int displayId = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
    WebApp app = new WebApp();
    String connected = app.addListener("SecondaryDisplay", "displayConnected");

    JSONObject state = data(app.call("SecondaryDisplay", "start", new JSONObject()));
    assertTrue(state.getBoolean("active"));
    assertEquals(displayId, state.getInt("display_id"));
    // start also fires displayConnected for the display it picked, carrying that display's id.
    assertEquals(displayId, data(app.next(connected)).getInt("id"));

    Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
    assertTrue(presentation.isShowing());
    assertEquals(displayId, presentation.getDisplay().getDisplayId());
    // The scoreboard WebView is the first child of the presentation's content view.
    WebView scoreboard = (WebView) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(SCOREBOARD, shadowOf(scoreboard).getLastLoadedUrl());
    // The WebView must be tied to the main looper, the thread its calls have to run on.
    assertSame(Looper.getMainLooper(), scoreboard.getWebViewLooper());
    assertTrue(scoreboard.getSettings().getJavaScriptEnabled());
    assertTrue(scoreboard.getSettings().getDomStorageEnabled());
    // false keeps same-site navigation inside the scoreboard. true for another host means the
    // WebView does not load that URL itself.
    assertFalse(shadowOf(scoreboard).getWebViewClient()
        .shouldOverrideUrlLoading(scoreboard, "https://scoreboard.example/scorer/?view=live"));
    assertTrue(shadowOf(scoreboard).getWebViewClient()
        .shouldOverrideUrlLoading(scoreboard, "https://elsewhere.example/"));
  }

  @Test
  public void displaysComingAndGoingOpenAndCloseTheScoreboard() throws Exception {
    WebApp app = new WebApp();
    String connected = app.addListener("SecondaryDisplay", "displayConnected");
    String disconnected = app.addListener("SecondaryDisplay", "displayDisconnected");
    // Without an external display, start still succeeds but reports active false.
    assertFalse(data(app.call("SecondaryDisplay", "start", new JSONObject())).getBoolean("active"));

    // A display added without TYPE_EXTERNAL opens no presentation. drain is used here because no
    // event is awaited.
    ShadowDisplayManager.addDisplay("w800dp-h600dp");
    app.drain();
    assertNull(ShadowDialog.getLatestDialog());

    int external = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
    assertEquals(external, data(app.next(connected)).getInt("id"));
    Dialog presentation = ShadowDialog.getLatestDialog();
    assertTrue(presentation.isShowing());
    assertEquals(external, data(app.call("SecondaryDisplay", "isActive", new JSONObject())).getInt("display_id"));

    // Removing the display fires displayDisconnected with its id and dismisses the presentation.
    ShadowDisplayManager.removeDisplay(external);
    assertEquals(external, data(app.next(disconnected)).getInt("id"));
    assertFalse(presentation.isShowing());
    assertFalse(data(app.call("SecondaryDisplay", "isActive", new JSONObject())).getBoolean("active"));

    int again = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
    app.next(connected);
    presentation = ShadowDialog.getLatestDialog();
    // After stop, the presentation is dismissed. A newly added external display then opens no new
    // dialog, so the latest dialog stays the same one.
    app.call("SecondaryDisplay", "stop", new JSONObject());
    app.drain();
    assertFalse(presentation.isShowing());
    ShadowDisplayManager.removeDisplay(again);
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
    app.drain();
    assertSame(presentation, ShadowDialog.getLatestDialog());
  }
}
