package com.syrerio.xtela.crawler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A small site served on 127.0.0.1 for the tests: fixed pages by path, 404 for the rest, and every
 * request ("METHOD /path") recorded.
 */
public class TestSite implements HttpHandler, AutoCloseable {

  private final HttpServer server;
  private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
  private String[] gate;
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  public TestSite() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this);
    server.start();
  }

  public TestSite page(String path, String body) {
    return page(path, 200, "text/html", body);
  }

  public TestSite page(String path, int status, String type, String body) {
    pages.put(path, new Object[] { status, type, body });
    return this;
  }

  /**
   * Answers status with the challenge header for paths under the prefix unless the request's
   * header carries Basic credentials for user and password.
   */
  public TestSite gate(String prefix, String header, String user, String password, int status, String challengeHeader) {
    String credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
    gate = new String[] { prefix, header, credentials, String.valueOf(status), challengeHeader };
    return this;
  }

  /** Serves every request under the path prefix through the given handler instead. */
  public TestSite handler(String path, HttpHandler handler) {
    server.createContext(path, handler);
    return this;
  }

  /**
   * Holds the GET of the path until release is counted down, counting down requested as it
   * arrives; the other requests under the path are served as usual.
   */
  public TestSite hold(String path, CountDownLatch requested, CountDownLatch release) {
    return handler(path, exchange -> {
      if (exchange.getRequestURI().getPath().equals(path) && exchange.getRequestMethod().equals("GET")) {
        requested.countDown();
        try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
      }
      handle(exchange);
    });
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public void handle(HttpExchange exchange) throws IOException {
    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
    if (gate != null && exchange.getRequestURI().getPath().startsWith(gate[0])
        && !gate[2].equals(exchange.getRequestHeaders().getFirst(gate[1]))) {
      exchange.getResponseHeaders().set(gate[4], "Basic realm=\"Members\"");
      send(exchange, Integer.parseInt(gate[3]), "text/html", "denied");
      return;
    }
    Object[] page = pages.getOrDefault(exchange.getRequestURI().getPath(), new Object[] { 404, "text/html", "not found" });
    send(exchange, (Integer) page[0], (String) page[1], (String) page[2]);
  }

  public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
    exchange.getResponseHeaders().set("Content-Type", type);
    boolean head = exchange.getRequestMethod().equals("HEAD");
    exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (!head) {
        out.write(bytes);
      }
    }
  }

  public void close() {
    server.stop(0);
  }
}
