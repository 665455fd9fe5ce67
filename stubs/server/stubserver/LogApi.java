/*
 * Stand-in for the SDK's log server (com.galnotra.sdk.logger.LogManager's uploads under /log/: client logs
 * and crashes, install and extra-id reports). It is not that server: it keeps each upload it gets (gzip or
 * plain) and answers with the number of rows the upload held.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogApi {
  /** "path body" of each upload, in arrival order. */
  public static final List<String> UPLOADS = new CopyOnWriteArrayList<>();

  public static void register(StubServer s) {
    s.handle("/log/", ex -> {
      byte[] body = StubServer.readBody(ex);
      String text = new String(gunzipIfNeeded(body), StandardCharsets.UTF_8);
      UPLOADS.add(ex.getRequestURI().getPath() + " " + text);
      // The SDK's network diagnosis report: "success" when it holds its diagnosis context.
      if (ex.getRequestURI().getPath().endsWith("/log/debug")) {
        boolean context = text.contains("\"context\":\"") && !text.contains("\"context\":\"\"");
        StubServer.send(ex, 200, "text/plain", (context ? "success" : "fail").getBytes(StandardCharsets.UTF_8));
        return;
      }
      int rows = 0;
      try {
        JSONArray logs = new JSONObject(text).optJSONArray("logs");
        rows = logs == null ? 0 : logs.length();
      } catch (Exception notJson) {
        rows = text.isEmpty() ? 0 : 1;
      }
      StubServer.sendJson(ex, 200, "{\"received\":" + rows + "}");
    });
  }

  private static byte[] gunzipIfNeeded(byte[] body) throws IOException {
    if (body.length < 2 || (body[0] & 0xff) != 0x1f || (body[1] & 0xff) != 0x8b) {
      return body;
    }
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    }
  }
}
