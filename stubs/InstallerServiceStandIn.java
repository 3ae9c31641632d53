/*
 * Stand-in for the InstallShield REST service that InstallShieldTask calls; the real service is a
 * host program that isn't rebuilt here. Run it with Java's source launcher:
 *
 *   java stubs/InstallerServiceStandIn.java
 *
 * It listens on localhost port 8080 and takes POST /installShield with a multipart "file" part
 * holding a zip. It answers 200 with a placeholder "MSI": a text naming the query's r (release name)
 * and y (product version) values and the zip's entry names. A bad request gets 400 with its reason.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstallerServiceStandIn {

  private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
  private static final Pattern FILE_PART = Pattern.compile("[;\\s]name=\"file\"");

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
    server.createContext("/installShield", InstallerServiceStandIn::handle);
    server.start();
    System.out.println("InstallerServiceStandIn listening on http://localhost:8080/installShield");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      if (!"POST".equals(exchange.getRequestMethod())) {
        answer(exchange, 405, "Only POST is supported");
        return;
      }
      Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
      byte[] zip = filePart(exchange.getRequestHeaders().getFirst("Content-Type"),
          exchange.getRequestBody().readAllBytes());
      if (zip == null) {
        answer(exchange, 400, "Bad request<br/>no multipart part named file");
        return;
      }
      List<String> entries = new ArrayList<>();
      try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
          entries.add(entry.getName());
        }
      }
      if (entries.isEmpty()) {
        answer(exchange, 400, "Bad request<br/>the file part is not a zip or is empty");
        return;
      }
      Collections.sort(entries);
      StringBuilder msi = new StringBuilder("MSI placeholder built by InstallerServiceStandIn\n");
      msi.append("r=").append(query.getOrDefault("r", "")).append('\n');
      msi.append("y=").append(query.getOrDefault("y", "")).append('\n');
      for (String entry : entries) {
        msi.append(entry).append('\n');
      }
      answer(exchange, 200, msi.toString());
    } catch (IOException | RuntimeException e) {
      answer(exchange, 500, "Internal error<br/>" + e);
    }
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        String name = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  /** @return the content of the multipart/form-data part named "file", or null if there is none */
  private static byte[] filePart(String contentType, byte[] body) {
    Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
    if (!boundary.find() || !contentType.startsWith("multipart/form-data")) {
      return null;
    }
    // ISO-8859-1 maps each byte to one char, so the part's bytes come back unchanged.
    String text = new String(body, StandardCharsets.ISO_8859_1);
    for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      if (headersEnd >= 0 && FILE_PART.matcher(part.substring(0, headersEnd)).find()) {
        // the part's content ends with the CRLF that precedes the next delimiter
        return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      }
    }
    return null;
  }

  private static void answer(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
