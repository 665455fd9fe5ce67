/*
 * Stand-in for the servers the app talks to (the SDK's API, the support kit's web API and websocket, the chat's
 * API). It is not those servers: one small HTTP server on the JDK's com.sun.net.httpserver, on a free loopback
 * port, that answers the requests the jobs send with answers computed from the requests. Each part registers
 * its handlers from its own class (SdkApi, SupportApi, ChatApi).
 *
 * device() is the device's stand-in that tests and the start run (stubserver.Device starts it): besides its free
 * port it listens on the loopback address of system property stub.address, on the ports the code fixes (HTTPS 443,
 * HTTP 80, 8080, 8088, 11090, HTTPS 11080), and writes the JVM's hosts file (jdk.net.hosts.file) mapping the code's host names
 * there, and its trust store (javax.net.ssl.trustStore) trusting its certificate, as one points a phone at a test
 * server. Beside it runs the chat's IM stand-in (ImServer) on a port of its own at the same address.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
  /** The host names the code's requests use. */
  static final String[] HOSTS = {"app.sdk-vendor.example", "appdev.sdk-vendor.example", "apptest.sdk-vendor.example",
    "led.sdk-vendor.example", "dist-us-t1.sdk-vendor.example", "dist-us-t1.service.example", "stats.example",
    "stats-backup.example", "stats-test.example", "stats-cn.example", "stats-cn-backup.example", "report.example",
    "imenv.service.example", "imenv-bak.service.example", "logs.example", "im-diag.example"};
  /** The fixed ports besides 443; of them only HTTPS_PORT speaks HTTPS. */
  static final int[] HTTP_PORTS = {80, 8080, 8088, 11080, 11090};
  /** The chat's log uploads. */
  static final int HTTPS_PORT = 11080;
  private static StubServer device;
  private static SSLContext tls;

  private final HttpServer server;
  private final List<HttpServer> fixed = new ArrayList<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final List<String> secure = new CopyOnWriteArrayList<>();
  private SupportApi support;
  private ImServer im;

  public StubServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
  }

  /** Starts the server with every part's handlers. */
  public static StubServer start() throws IOException {
    StubServer s = new StubServer();
    s.server.start();
    return s;
  }

  /**
   * The device's stand-in, started once per Robolectric sandbox with every part's handlers; at the code's host names
   * where stub.address is set.
   */
  public static synchronized StubServer device() throws IOException {
    if (device == null) {
      StubServer s = new StubServer();
      String address = System.getProperty("stub.address");
      if (address != null) {
        // Another JVM of this machine may hold the address: the next one in 127.0.0.0/8 is taken then.
        byte[] a = InetAddress.getByName(address).getAddress();
        for (int i = 0; s.fixed.isEmpty() && i < 64; i++) {
          InetAddress at = InetAddress.getByAddress(new byte[] {a[0], a[1], (byte) (a[2] + i), a[3]});
          try {
            s.fixed.add(https(at, 443));
            address = at.getHostAddress();
          } catch (BindException e) {
            continue;
          }
          for (int port : HTTP_PORTS) {
            try {
              s.fixed.add(port == HTTPS_PORT ? https(at, port) : HttpServer.create(new InetSocketAddress(at, port), 0));
            } catch (BindException e) {
              System.err.println("stand-in: port " + port + " is taken on " + address);
            }
          }
        }
        StringBuilder hosts = new StringBuilder();
        for (String host : HOSTS) {
          hosts.append(address).append(' ').append(host).append('\n');
        }
        File file = new File(System.getProperty("jdk.net.hosts.file"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), hosts.toString().getBytes(StandardCharsets.UTF_8));
      }
      s.im = ImServer.start(address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address));
      s.handle("/", ex -> send(ex, 404, "text/plain", new byte[0]));
      SdkApi.register(s);
      ChatApi.register(s);
      LogApi.register(s);
      s.support = SupportApi.register(s);
      s.server.start();
      for (HttpServer fixed : s.fixed) {
        fixed.setExecutor(Executors.newCachedThreadPool());
        fixed.start();
      }
      if (!s.fixed.isEmpty()) {
        // One request before the test: the JDK's TLS classes set themselves up while its own provider is first.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + HOSTS[0] + "/").openConnection();
        c.setSSLSocketFactory(tls().getSocketFactory());
        c.getResponseCode();
        c.disconnect();
      }
      device = s;
    }
    return device;
  }

  private static HttpsServer https(InetAddress at, int port) throws IOException {
    HttpsServer https = HttpsServer.create(new InetSocketAddress(at, port), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls()));
    return https;
  }

  public void handle(String pathPrefix, HttpHandler handler) {
    HttpHandler recorded = ex -> {
      if (ex instanceof HttpsExchange) {
        secure.add(ex.getRequestURI().toString());
      }
      requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestURI());
      handler.handle(ex);
    };
    server.createContext(pathPrefix, recorded);
    for (HttpServer s : fixed) {
      s.createContext(pathPrefix, recorded);
    }
  }

  /** What reached the server: "METHOD host path?query", in order. */
  public List<String> requests() {
    return requests;
  }

  /** The path?query of each request that came over TLS. */
  public List<String> secureRequests() {
    return secure;
  }

  /** The chat's IM stand-in beside the device's stand-in (null beside another). */
  public ImServer im() {
    return im;
  }

  /** The support kit's part of the device's stand-in. */
  public SupportApi support() {
    return support;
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

  /**
   * One key and self-signed certificate for the code's host names and 127.0.0.1, made with the JDK's keytool; the
   * JVM's trust store (javax.net.ssl.trustStore, else a file of its own) holds it.
   */
  static synchronized SSLContext tls() throws IOException {
    if (tls == null) {
      try {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust == null) {
          trust = new File(Files.createTempDirectory("stub-tls").toFile(), "trust.p12").getPath();
        }
        // Made once per trust store: the JVMs of one surefire fork run one after another and share it.
        File keys = new File(trust + ".keys");
        if (!keys.exists() || !new File(trust).exists()) {
          File cert = new File(trust + ".crt");
          new File(trust).getParentFile().mkdirs();
          new File(trust).delete();
          keys.delete();
          StringBuilder san = new StringBuilder("san=ip:127.0.0.1");
          for (String host : HOSTS) {
            san.append(",dns:").append(host);
          }
          keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
              "-dname", "CN=stub", "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", keys.getPath(),
              "-storepass", "changeit", "-keypass", "changeit");
          keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", "changeit",
              "-file", cert.getPath());
          keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
              "-keystore", trust, "-storepass", "changeit");
        }
        System.setProperty("javax.net.ssl.trustStore", trust);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
          store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context;
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
    return tls;
  }

  private static void keytool(String... args) throws IOException, InterruptedException {
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
    for (String arg : args) {
      command.add(arg);
    }
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) {
      throw new IOException("keytool failed: " + out);
    }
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
