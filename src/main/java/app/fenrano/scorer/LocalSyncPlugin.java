/*
 * Runs a WebSocket server on the Wi-Fi network so other devices can receive match state, and
 * advertises it over mDNS so they can find it. JavaScript calls start, broadcast, getInfo and
 * stop, and gets clientConnected, clientDisconnected and clientMessage events back from the
 * server's callbacks. serverRef holds the one live server, and the mDNS handle is published on a
 * background thread. Both stopInternal and that thread swap their references under the jmdnsRef
 * lock, so a stop or restart that races the registration cannot leave a stale announcement behind.
 */
package app.fenrano.scorer;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Lokaler Sync: startet einen WebSocket-Server auf dem angegebenen Port
 * (Standard DEFAULT_PORT), broadcastet Match-State an verbundene Clients
 * und announced sich per mDNS als _dvscorer._tcp.local. Clients im selben
 * WLAN können sich via mDNS-Discovery finden oder direkt per IP/Port verbinden.
 *
 * Schema:
 *   {start: {port}}                     → {ok, port, ip}
 *   {stop}                              → void
 *   {broadcast: {data}}                 → {sent_to}
 *   {getInfo}                           → {running, ip, port, clients, url}
 */
@CapacitorPlugin(name = "LocalSync")
public class LocalSyncPlugin extends Plugin {
  private static final String TAG = "LocalSync";
  private static final String MDNS_TYPE = "_dvscorer._tcp.local.";
  private static final String MDNS_NAME = "FenraNo-Scorer";
  private static final int DEFAULT_PORT = 8765;

  /**
   * Holds the current server, or null when stopped. registerMdns and onError compare against it by
   * identity to tell whether they still belong to the live server.
   */
  private final AtomicReference<DvSyncServer> serverRef = new AtomicReference<>(null);
  /**
   * Also serves as the lock that pairs its own swaps with serverRef, in stopInternal and in the
   * mDNS thread.
   */
  private final AtomicReference<JmDNS> jmdnsRef = new AtomicReference<>(null);
  /**
   * Keyed by the client's remote address string and filled by the server callbacks. It only drives
   * the "total" counts in events, and broadcast does not read it.
   */
  private final ConcurrentHashMap<String, WebSocket> connections = new ConcurrentHashMap<>();

  @PluginMethod
  public void start(PluginCall call) {
    int port = call.getInt("port", DEFAULT_PORT);
    try {
      // Tears down any previous server and announcement first, so calling start twice rebinds
      // instead of leaving two servers. setReuseAddr lets the port be bound again right after a
      // stop.
      stopInternal();
      DvSyncServer server = new DvSyncServer(new InetSocketAddress(port));
      server.setReuseAddr(true);
      server.start();
      // Must be set before registerMdns, which captures this server as the identity it later
      // checks against.
      serverRef.set(server);
      // Returns at once because registration runs on its own thread, so the promise resolves
      // before the service is announced.
      registerMdns(port);

      JSObject res = new JSObject();
      res.put("ok", true);
      res.put("port", port);
      res.put("ip", getWifiIp());
      call.resolve(res);
    } catch (Throwable e) {
      Log.e(TAG, "start failed: " + e.getMessage(), e);
      call.reject("start failed: " + e.getMessage());
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    stopInternal();
    call.resolve();
  }

  /**
   * Both references are taken and cleared in one locked step. A registration thread finishing
   * later then sees serverRef changed and closes its own JmDNS, and one that finished earlier has
   * already published jmdns, which is closed here.
   */
  private void stopInternal() {
    DvSyncServer server;
    JmDNS jmdns;
    synchronized (jmdnsRef) {
      server = serverRef.getAndSet(null);
      jmdns = jmdnsRef.getAndSet(null);
    }
    if (server != null) {
      // Errors are swallowed so mDNS teardown and the map clear still run.
      try { server.stop(); } catch (Throwable ignored) {}
    }
    if (jmdns != null) {
      try {
        jmdns.unregisterAllServices();
        jmdns.close();
      } catch (Throwable ignored) {}
    }
    connections.clear();
  }

  @PluginMethod
  public void broadcast(PluginCall call) {
    DvSyncServer server = serverRef.get();
    if (server == null) {
      call.reject("server not running");
      return;
    }
    // data may arrive as a string, which is sent unchanged, or as an object, which is serialised
    // to JSON. If it is absent, "{}" is sent.
    String payload = call.getString("data");
    if (payload == null) {
      JSObject obj = call.getObject("data");
      payload = obj != null ? obj.toString() : "{}";
    }
    int sent = 0;
    // Uses the library's own connection set, and a client whose send throws is skipped without
    // stopping the loop. For example, with 3 clients where one send fails, sent_to is 2.
    for (WebSocket ws : server.getConnections()) {
      try {
        ws.send(payload);
        sent++;
      } catch (Throwable ignored) {}
    }
    JSObject res = new JSObject();
    res.put("sent_to", sent);
    call.resolve(res);
  }

  @PluginMethod
  public void getInfo(PluginCall call) {
    DvSyncServer server = serverRef.get();
    JSObject info = new JSObject();
    info.put("running", server != null);
    info.put("ip", getWifiIp());
    // port and clients report 0 when no server runs, and url is only added while running.
    info.put("port", server != null ? server.getPort() : 0);
    info.put("clients", server != null ? server.getConnections().size() : 0);
    if (server != null) {
      info.put("url", "ws://" + getWifiIp() + ":" + server.getPort());
    }
    call.resolve(info);
  }

  private String getWifiIp() {
    try {
      WifiManager wm = (WifiManager) getContext().getApplicationContext()
          .getSystemService(android.content.Context.WIFI_SERVICE);
      if (wm != null) {
        WifiInfo info = wm.getConnectionInfo();
        int ipInt = info.getIpAddress();
        if (ipInt != 0) {
          String ip = Formatter.formatIpAddress(ipInt);
          if (ip != null && !ip.startsWith("0.")) return ip;
        }
      }
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (nif.isLoopback() || !nif.isUp()) continue;
        for (InetAddress a : Collections.list(nif.getInetAddresses())) {
          if (a.isLoopbackAddress()) continue;
          if (a.getHostAddress() != null && a.getHostAddress().contains(":")) continue;
          return a.getHostAddress();
        }
      }
    } catch (Throwable ignored) {}
    return "0.0.0.0";
  }

  private void registerMdns(int port) {
    // mDNS-Register muss im Background laufen — JmDNS.create() blockiert
    DvSyncServer server = serverRef.get();
    new Thread(() -> {
      try {
        // Binds JmDNS to the same address getWifiIp reports, so the announcement goes out on that
        // interface.
        InetAddress addr = InetAddress.getByName(getWifiIp());
        JmDNS jmdns = JmDNS.create(addr, MDNS_NAME);
        ServiceInfo svc = ServiceInfo.create(MDNS_TYPE, MDNS_NAME, port,
            "FenraNo Scorer Sync");
        jmdns.registerService(svc);
        synchronized (jmdnsRef) {
          // Server inzwischen gestoppt oder ersetzt: Announcement zurückziehen
          if (serverRef.get() != server) {
            jmdns.unregisterAllServices();
            jmdns.close();
            return;
          }
          jmdnsRef.set(jmdns);
        }
        Log.i(TAG, "mDNS registered at " + addr.getHostAddress() + ":" + port);
      } catch (IOException e) {
        Log.w(TAG, "mDNS register failed: " + e.getMessage());
      }
    }, "dv-mdns-register").start();
  }

  @Override
  protected void handleOnDestroy() {
    stopInternal();
    super.handleOnDestroy();
  }

  // ----------------------------------------------------------------
  // WebSocket-Server auf Basis der Java-WebSocket-Bibliothek
  // ----------------------------------------------------------------
  private class DvSyncServer extends WebSocketServer {
    DvSyncServer(InetSocketAddress addr) { super(addr); }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake h) {
      String key = conn.getRemoteSocketAddress().toString();
      connections.put(key, conn);
      JSObject payload = new JSObject();
      payload.put("remote_addr", key);
      payload.put("total", connections.size());
      notifyListeners("clientConnected", payload);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
      // The remote address may be gone by the time of closing, in which case "?" is used and no
      // map entry matches.
      String key = conn.getRemoteSocketAddress() != null
          ? conn.getRemoteSocketAddress().toString() : "?";
      connections.remove(key);
      JSObject payload = new JSObject();
      payload.put("remote_addr", key);
      payload.put("total", connections.size());
      notifyListeners("clientDisconnected", payload);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
      // Eingehende Nachrichten werden als Event an JS weitergereicht
      String key = conn.getRemoteSocketAddress().toString();
      JSObject payload = new JSObject();
      payload.put("remote_addr", key);
      payload.put("message", message);
      notifyListeners("clientMessage", payload);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
      Log.w(TAG, "WS error: " + ex.getMessage());
      // Ohne Verbindung: der Server selbst ist ausgefallen (z.B. Port belegt)
      if (conn == null) serverRef.compareAndSet(this, null);
    }

    @Override
    public void onStart() {
      // 30-Sekunden PING/PONG damit tote Connections erkannt werden
      setConnectionLostTimeout(30);
    }
  }
}
