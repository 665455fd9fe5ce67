/*
 * Stand-in for the servers the app talks to (the SDK's API, the support kit's web API and websocket, the chat's
 * API). It is not those servers: one small HTTP server on the JDK's com.sun.net.httpserver, on a free loopback
 * port, that answers the requests the jobs send with answers computed from the requests. Each part registers
 * its handlers from its own class (SdkApi, SupportApi, ChatApi).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StubServer {
  private final HttpServer server;

  public StubServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
  }

  /** Starts the server with every part's handlers. */
  public static StubServer start() throws IOException {
    StubServer s = new StubServer();
    s.server.start();
    return s;
  }

  public void handle(String pathPrefix, HttpHandler handler) {
    server.createContext(pathPrefix, handler);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static byte[] readBody(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  public static void sendJson(HttpExchange ex, int code, String json) throws IOException {
    send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
  }
}
