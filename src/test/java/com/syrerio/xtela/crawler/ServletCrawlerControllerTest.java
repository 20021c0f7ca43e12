/*
 * Hosts ServletCrawlerController in an embedded Jetty server and crawls through GET
 * /crawl?rootURL=..., reading each answer as text. A fresh container is started before each test
 * and stopped after it. The tests count "<br>" markers in an answer, one for each crawled page,
 * and check that each answer holds only the pages of its own root URL.
 */
package com.syrerio.xtela.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerio.xtela.crawler.controllers.ServletCrawlerController;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServletCrawlerControllerTest {

  private Server server;

  @Before
  public void startTheContainer() throws Exception {
    // Port 0 lets the system pick a free loopback port, which crawl reads back from the connector.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(ServletCrawlerController.class, "/crawl");
    server.setHandler(context);
    server.start();
  }

  @After
  public void stopTheContainer() throws Exception {
    server.stop();
  }

  private String crawl(String rootURL) throws Exception {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    // The root URL is encoded because it carries ':' and '/' and travels inside the query string.
    URL url = new URL("http://127.0.0.1:" + port + "/crawl?rootURL=" + URLEncoder.encode(rootURL, "UTF-8"));
    try (InputStream in = url.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  @Test
  public void crawlsTheRootURLOfEachRequest() throws Exception {
    try (TestSite first = new TestSite(); TestSite second = new TestSite()) {
      first.page("/", "<a href=\"a.html\">a</a>").page("/a.html", "a");
      second.page("/", "<a href=\"b.html\">b</a>").page("/b.html", "b");

      String answer = crawl(first.url("/"));
      // Limit -1 keeps trailing empty pieces, so pieces minus one equals the number of markers:
      // two pages give two.
      assertEquals(answer, 2, answer.split("<br>", -1).length - 1);
      assertTrue(answer, answer.contains(" GET /a.html http/1.0 200 "));

      answer = crawl(second.url("/"));
      assertEquals(answer, 2, answer.split("<br>", -1).length - 1);
      assertTrue(answer, answer.contains(" GET /b.html http/1.0 200 "));
      // The second answer carries nothing from the first crawl.
      assertFalse(answer, answer.contains("a.html"));
    }
  }

  @Test
  public void crawlsConcurrentRequestsEachOnItsOwnSite() throws Exception {
    // The slow site holds its /slow/ request until release is counted down. requested signals that
    // the first crawl has reached that request.
    CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    // Two threads let both requests be in flight at once.
    ExecutorService clients = Executors.newFixedThreadPool(2);
    try (TestSite slow = new TestSite(); TestSite other = new TestSite()) {
      slow.page("/slow/", "<a href=\"a.html\">a</a>").page("/slow/a.html", "a")
          .hold("/slow/", requested, release);
      other.page("/", "<a href=\"b.html\">b</a>").page("/b.html", "b");

      Future<String> first = clients.submit(() -> crawl(slow.url("/slow/")));
      assertTrue(requested.await(10, TimeUnit.SECONDS));
      Future<String> second = clients.submit(() -> crawl(other.url("/")));
      // The pause gives the second crawl time to run while the first is still held.
      Thread.sleep(500);
      release.countDown();

      String answer = first.get(20, TimeUnit.SECONDS);
      assertEquals(answer, 2, answer.split("<br>", -1).length - 1);
      assertFalse(answer, answer.contains("b.html"));
      answer = second.get(20, TimeUnit.SECONDS);
      assertEquals(answer, 2, answer.split("<br>", -1).length - 1);
      assertTrue(answer, answer.contains(" GET /b.html http/1.0 200 "));
    } finally {
      // shutdownNow in finally keeps a stuck client thread from outliving the test.
      clients.shutdownNow();
    }
  }

  @Test
  public void answersFailedToAMalformedRootURL() throws Exception {
    String answer = crawl("no root");
    assertTrue(answer, answer.contains("MalformedURLException") && answer.contains("failed. Exiting now."));
  }

  @Test
  public void aNonHttpRootURLLeavesTheNextCrawlWorking() throws Exception {
    // Any IOException from the file: URL request is ignored; what matters is that the next crawl
    // still works.
    try { crawl("file:///index.html"); } catch (java.io.IOException e) { }
    try (TestSite site = new TestSite()) {
      site.page("/", "root");
      String answer = crawl(site.url("/"));
      assertTrue(answer, answer.contains(" GET / http/1.0 200 "));
    }
  }
}
