/*
 * The code and token sets are concurrent because the server's handler thread writes them while the
 * test thread calls issued(); a code is removed when swapped, so a second swap of it gets the
 * error.
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a portal, for tests and the example: a small HTTP server on 127.0.0.1 with a free
 * port. /echo describes the request it got (method, X- headers, body); /oauth2/authorize redirects
 * to the redirect_uri with a new code; /oauth2/token swaps a code it issued, once, for a new access
 * token, and answers anything else with a JSON error under HTTP 200; other paths give 404.
 */
public final class Portal implements AutoCloseable {

  private final HttpServer mServer;
  private final Set<String> mCodes = ConcurrentHashMap.newKeySet();
  private final Set<String> mTokens = ConcurrentHashMap.newKeySet();

  public Portal() throws IOException {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + mServer.getAddress().getPort();
  }

  public boolean issued(String accessToken) {
    return mTokens.contains(accessToken);
  }

  @Override
  public void close() {
    mServer.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> params = form(exchange.getRequestURI().getRawQuery() + "&" + body);
    JsonObject answer = new JsonObject();
    int status = 200;
    switch (exchange.getRequestURI().getPath()) {
      case "/echo":
        answer.addProperty("method", exchange.getRequestMethod());
        JsonObject headers = new JsonObject();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
          if (header.getKey().toLowerCase().startsWith("x-"))
            headers.addProperty(header.getKey().toLowerCase(), header.getValue().get(0));
        answer.add("headers", headers);
        answer.addProperty("body", body);
        break;
      case "/oauth2/authorize":
        String code = UUID.randomUUID().toString();
        mCodes.add(code);
        exchange.getResponseHeaders().add("Location", params.get("redirect_uri") + "?code=" + code);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
        return;
      case "/oauth2/token":
        if (mCodes.remove(params.get("code"))) {
          String token = UUID.randomUUID().toString();
          mTokens.add(token);
          answer.addProperty("access_token", token);
          answer.addProperty("expires_in", 1800);
        } else {
          answer.add("error", error(400, "invalid code"));
        }
        break;
      default:
        status = 404;
        answer.add("error", error(404, "not found"));
    }
    byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, data.length);
    exchange.getResponseBody().write(data);
    exchange.close();
  }

  private static JsonObject error(int code, String message) {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", message);
    return error;
  }

  private static Map<String, String> form(String text) {
    Map<String, String> params = new HashMap<>();
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return params;
  }
}
