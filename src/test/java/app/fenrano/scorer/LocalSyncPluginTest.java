/*
 * Drives the LocalSync plugin through the WebApp bridge helper, with a real WebSocket client and
 * an mDNS browser on loopback. The tests cover starting the server, client events, broadcasts,
 * getInfo, the mDNS announcement, stopping and restarting. setUp builds a fresh activity for each
 * test, and tearDown destroys it so that its server goes away, as the last test shows.
 */
package app.fenrano.scorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.fenrano.scorer.WebApp.data;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LocalSyncPluginTest {
  private WebApp app;

  @Before
  public void setUp() throws Exception {
    // mDNS announces on the Wi-Fi address: keep it on loopback
    WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
    shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
        .setConnectionInfo(wifiInfo);
    // The Wi-Fi shadow is configured first because the WebApp constructor already sets up the
    // activity.
    app = new WebApp();
  }

  @After
  public void tearDown() {
    // The last test destroys the activity itself, so the lifecycle is only run here when that has
    // not already happened.
    if (!app.activity.isDestroyed()) app.controller.pause().stop().destroy();
  }

  @Test
  public void serverSyncsWithClientsAndReportsThem() throws Exception {
    // Listeners are added before start so that no event is missed. Each returned id is the
    // callback id that app.next waits on for its events.
    String connected = app.addListener("LocalSync", "clientConnected");
    String message = app.addListener("LocalSync", "clientMessage");
    String disconnected = app.addListener("LocalSync", "clientDisconnected");

    JSONObject started = data(app.call("LocalSync", "start", new JSONObject()));
    assertTrue(started.getBoolean("ok"));
    // With no port option, 8765 is the expected default, so this test needs that port to be free
    // on the machine.
    assertEquals(8765, started.getInt("port"));
    assertEquals("127.0.0.1", started.getString("ip"));

    Client client = new Client(8765);
    assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
    // total counts the clients still connected: 1 after this connect and 0 after the close at the
    // end.
    assertEquals(1, data(app.next(connected)).getInt("total"));
    client.send("{\"point\":\"home\"}");
    assertEquals("{\"point\":\"home\"}", data(app.next(message)).getString("message"));

    JSONObject info = data(app.call("LocalSync", "getInfo", new JSONObject()));
    assertTrue(info.getBoolean("running"));
    assertEquals(1, info.getInt("clients"));
    assertEquals("ws://127.0.0.1:8765", info.getString("url"));

    // sent_to counts the clients reached. A string is delivered verbatim, while a JSON object
    // arrives as its JSON text and is parsed back below.
    JSONObject sent = app.call("LocalSync", "broadcast", new JSONObject().put("data", "25:23"));
    assertEquals(1, data(sent).getInt("sent_to"));
    assertEquals("25:23", client.received.poll(5, TimeUnit.SECONDS));
    app.call("LocalSync", "broadcast", new JSONObject().put("data", new JSONObject().put("set", 2)));
    assertEquals(2, new JSONObject(client.received.poll(5, TimeUnit.SECONDS)).getInt("set"));

    client.closeBlocking();
    assertEquals(0, data(app.next(disconnected)).getInt("total"));
  }

  @Test
  public void serviceIsAnnouncedOverMdnsUntilStopped() throws Exception {
    // freePort only finds a port that was free a moment ago, which avoids clashing with 8765 or
    // another test.
    int port = freePort();
    app.call("LocalSync", "start", new JSONObject().put("port", port));
    JmDNS browser = JmDNS.create(InetAddress.getByName("127.0.0.1"));
    try {
      // Browsing waits up to 10 seconds. After stop, a 3-second browse that finds nothing shows
      // the service was unregistered.
      ServiceInfo[] found = browser.list("_dvscorer._tcp.local.", 10_000);
      assertEquals(1, found.length);
      assertEquals("FenraNo-Scorer", found[0].getName());
      assertEquals(port, found[0].getPort());

      app.call("LocalSync", "stop", new JSONObject());
      assertEquals(0, browser.list("_dvscorer._tcp.local.", 3_000).length);
    } finally {
      // Closing in finally releases the browser's sockets even when an assertion fails.
      browser.close();
    }
  }

  @Test
  public void stoppedServerRefusesBroadcastAndRestartReplacesIt() throws Exception {
    // Before any start, broadcast fails with an error object, and getInfo reports running false,
    // port 0 and no url.
    JSONObject rejected = app.call("LocalSync", "broadcast", new JSONObject().put("data", "x"));
    assertFalse(rejected.getBoolean("success"));
    assertEquals("server not running", rejected.getJSONObject("error").getString("message"));
    JSONObject info = data(app.call("LocalSync", "getInfo", new JSONObject()));
    assertFalse(info.getBoolean("running"));
    assertEquals(0, info.getInt("port"));
    assertFalse(info.has("url"));

    int first = freePort();
    int second = freePort();
    app.call("LocalSync", "start", new JSONObject().put("port", first));
    // After a second start on another port the first port refuses connections, so start replaces
    // the running server rather than adding one.
    app.call("LocalSync", "start", new JSONObject().put("port", second));
    assertFalse(new Client(first).connectBlocking(2, TimeUnit.SECONDS));
    assertTrue(new Client(second).connectBlocking(5, TimeUnit.SECONDS));

    app.controller.pause().stop().destroy();
    assertFalse(new Client(second).connectBlocking(2, TimeUnit.SECONDS));
  }

  /**
   * Binding to port 0 lets the OS choose a port; the socket is closed at once so the plugin can
   * bind it.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Incoming text goes into a blocking queue so the test thread can poll it with a timeout.
   * Connection success is checked through connectBlocking, so the other callbacks do nothing.
   */
  private static class Client extends WebSocketClient {
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    Client(int port) throws Exception {
      super(new URI("ws://127.0.0.1:" + port));
    }

    @Override public void onOpen(ServerHandshake handshake) {}
    @Override public void onMessage(String message) { received.add(message); }
    @Override public void onClose(int code, String reason, boolean remote) {}
    @Override public void onError(Exception ex) {}
  }
}
