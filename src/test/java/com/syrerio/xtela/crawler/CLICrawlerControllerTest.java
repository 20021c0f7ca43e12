/*
 * Runs the command-line crawler end to end against local TestSite servers with canned pages. Each
 * test starts the crawler in a separate JVM through Cli.run and then checks its exit code and
 * console output, the log files it was told to write, and the requests each site recorded. The
 * history log is read as NUL-separated entries. Cli.entry returns the single entry for a path and
 * throws if there are two, so every path assertion also requires that the path was logged once.
 * Temporary log files come from the TemporaryFolder rule, which removes them after each test.
 */
package com.syrerio.xtela.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLICrawlerControllerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void crawlsEveryPageAndImageIntoTheHistoryLog() throws Exception {
    // The root links to one page and one image; the image is served as image/png, so it is a
    // resource rather than a page to parse.
    try (TestSite site = new TestSite()) {
      site.page("/", "<html><body><a href=\"page2.html\">two</a><img src=\"logo.png\"></body></html>")
          .page("/page2.html", "<html><body>second</body></html>")
          .page("/logo.png", 200, "image/png", "PNG");
      File history = tmp.newFile();

      // Passing cli.out as the assertion message puts the crawler's whole console output into any
      // failure report.
      Cli cli = Cli.run("-u", site.url("/"), "-historylog", history.getPath());

      assertEquals(cli.out, 0, cli.exitCode);
      assertTrue(cli.out, cli.out.contains("Total nodes successfully visited: 2 node(s)."));
      assertTrue(cli.out, cli.out.contains("Total crawl time: "));
      // The summary counts two nodes, but the history holds three entries, one for each of the
      // root, page2 and the image.
      assertEquals(3, Cli.entries(history).size());
      assertTrue(Cli.entry(history, "/").contains("\" 200 "));
      // The referrer pattern accepts the root URL with or without its port, so it matches however
      // the port is written in the RU field.
      String referrer = "RU=\"http://127.0.0.1(:\\d+)?/\"";
      assertTrue(Cli.entry(history, "/page2.html").matches(".*\" 200 .*" + referrer + ".*"));
      // (?s) lets the dot match across line breaks inside an entry. The image's request line uses
      // HEAD, where the pages are fetched with GET.
      assertTrue(Cli.entry(history, "/logo.png").matches("(?s).*\"HEAD /logo.png .*\" 200 .*" + referrer + ".*"));
    }
  }

  @Test
  public void refusesAMissingOrMalformedRootURLAndEndsOnANonHttpOne() throws Exception {
    // With no -u option the crawler exits with status 1 and prints both the complaint and the
    // usage text.
    Cli missing = Cli.run("-nl", "3");
    assertEquals(1, missing.exitCode);
    assertTrue(missing.out, missing.out.contains("You must specify a root URL") && missing.out.contains("Usage:"));

    // An unknown protocol fails URL parsing, which is reported as MalformedURLException with exit
    // status 1.
    Cli malformed = Cli.run("-u", "no-such-protocol:/x");
    assertEquals(1, malformed.exitCode);
    assertTrue(malformed.out, malformed.out.contains("MalformedURLException"));

    // A file: URL is accepted with exit status 0, but no node is visited.
    Cli file = Cli.run("-u", "file:///index.html");
    assertEquals(file.out, 0, file.exitCode);
    assertTrue(file.out, file.out.contains("Total nodes successfully visited: 0 node(s)."));
  }

  @Test
  public void endsTheCrawlAtTheNodeDepthAndTimeLimits() throws Exception {
    try (TestSite site = new TestSite()) {
      // Chain root -> a.html -> b.html, so each limit of 1 can be checked by where the crawl
      // stops.
      site.page("/", "<a href=\"a.html\">a</a>")
          .page("/a.html", "<a href=\"b.html\">b</a>")
          .page("/b.html", "end")
          .handler("/a.html", exchange -> {
            // Only GET is delayed by 1.5 s; a HEAD to the same path answers at once. The delay
            // lets the 1 s time limit expire while a.html is being fetched.
            if (exchange.getRequestMethod().equals("GET")) {
              try { Thread.sleep(1500); } catch (InterruptedException e) { }
            }
            TestSite.send(exchange, 200, "text/html", "<a href=\"b.html\">b</a>");
          });
      // Each row holds the option, its value, the termination reason expected in the info log, and
      // the visited count. The time limit allows two nodes because a.html finishes after the limit
      // has passed and the crawl only then stops.
      String[][] cases = {
          { "-nl", "1", "NODE_LIMIT_EXCEEDED", "1 node(s)" },
          { "-nd", "1", "DEPTH_LIMIT_EXCEEDED", "1 node(s)" },
          { "-tl", "1", "TIME_LIMIT_EXCEEDED", "2 node(s)" } };
      for (String[] each : cases) {
        File info = tmp.newFile();
        Cli cli = Cli.run("-u", site.url("/"), each[0], each[1], "-infolog", info.getPath());
        assertTrue(cli.out, cli.out.contains("Total nodes successfully visited: " + each[3]));
        assertTrue(each[2], Cli.read(info).contains("termination status: SESSION_INCOMPLETE | " + each[2]));
      }
      // In none of the three cases is b.html fetched with GET.
      assertFalse(site.requests.contains("GET /b.html"));
    }
  }

  @Test
  public void keepsToRobotsExclusionsAndTheRootDomain() throws Exception {
    try (TestSite site = new TestSite(); TestSite other = new TestSite()) {
      String outside = other.url("/ext.html").replace("127.0.0.1", "localhost");
      // The * group disallows /private.html for every agent. The two consecutive User-agent lines
      // share one Disallow, so /other.html is barred for OtherBot and ThirdBot only.
      site.page("/robots.txt", 200, "text/plain", "User-agent: *\nDisallow: /private.html\n\nUser-agent: OtherBot\nUser-agent: ThirdBot\nDisallow: /other.html\n")
          .page("/", "<a href=\"private.html\">p</a><a href=\"other.html\">o</a><a href=\"public.html\">q</a>"
                  + "<a href=\"nofollow.html\">n</a><a href=\"refresh.html\">r</a><a href=\"" + outside + "\">x</a>")
          .page("/nofollow.html", "<meta name=\"robots\" content=\"NOFOLLOW\"><a href=\"hidden.html\">h</a>")
          .page("/refresh.html", "<meta http-equiv=\"refresh\" content=\"0; url=Next.html?from=refresh\">");
      other.page("/ext.html", "<a href=\"ext2.html\">e</a>");

      File history = tmp.newFile();
      Cli.run("-u", site.url("/"), "-historylog", history.getPath());
      // The meta refresh target is followed and logged with its query string.
      assertTrue(Cli.read(history).contains(" /Next.html?from=refresh "));
      // Disallowed and NOFOLLOW-hidden pages are not requested, not even with HEAD.
      assertFalse(site.requests.contains("HEAD /private.html"));
      assertFalse(site.requests.contains("HEAD /hidden.html"));
      assertTrue(site.requests.containsAll(Arrays.asList("GET /other.html", "GET /public.html", "GET /Next.html")));
      // By default the outside page itself is fetched, but its links are not followed.
      assertTrue(other.requests.contains("GET /ext.html"));
      assertFalse(other.requests.contains("HEAD /ext2.html"));

      site.requests.clear();
      other.requests.clear();
      // -robots false ignores both robots.txt and the NOFOLLOW meta tag, -xl excludes
      // /public.html, and -outdomains false leaves the other site untouched.
      Cli.run("-u", site.url("/"), "-robots", "false", "-xl", "/public.html", "-outdomains", "false");
      assertTrue(site.requests.containsAll(Arrays.asList("GET /private.html", "GET /hidden.html")));
      assertFalse(site.requests.contains("HEAD /public.html"));
      assertTrue(other.requests.isEmpty());

      site.requests.clear();
      // Under the agent name OtherBot its own group applies instead of *, so /other.html is
      // skipped and /private.html is fetched. Passing localhost to -da makes the outside site's
      // ext2.html link followed.
      Cli.run("-u", site.url("/"), "-agentname", "OtherBot", "-da", "localhost");
      assertFalse(site.requests.contains("HEAD /other.html"));
      assertTrue(site.requests.contains("GET /private.html"));
      assertTrue(other.requests.contains("GET /ext2.html"));
    }
  }

  @Test
  public void authenticatesToBasicRealmsAndTheProxy() throws Exception {
    try (TestSite site = new TestSite()) {
      // /members/ is gated on user/secret with a 401 challenge, negotiate.html asks for Negotiate,
      // and bare.html answers 401 without any challenge.
      site.page("/", "<a href=\"members/index.html\">m</a><a href=\"negotiate.html\">n</a><a href=\"bare.html\">b</a>")
          .page("/members/index.html", "welcome")
          .gate("/members/", "Authorization", "user", "secret", 401, "WWW-Authenticate")
          .handler("/negotiate.html", exchange -> {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
            TestSite.send(exchange, 401, "text/html", "denied");
          })
          .handler("/bare.html", exchange -> TestSite.send(exchange, 401, "text/html", "denied"));
      File history = tmp.newFile();
      Cli.run("-u", site.url("/"), "-historylog", history.getPath());
      assertTrue(Cli.entry(history, "/members/index.html").contains("\" 401 "));
      assertTrue(Cli.entry(history, "/negotiate.html").contains("\" 401 "));
      assertTrue(Cli.entry(history, "/bare.html").contains("\" 401 "));
      // The same history file is passed again, and Cli.entry fails on duplicates, so this also
      // needs each run to write the log afresh. -rlm takes comma-separated realm, user and
      // password triples. The matching triple gets the members page a 200, logged under the user
      // name.
      Cli.run("-u", site.url("/"), "-historylog", history.getPath(), "-rlm", "Other x y, Members user secret");
      assertTrue(Cli.entry(history, "/members/index.html").matches(".* user \\[.*\" 200 .*"));
    }
    // Here the TestSite acts as the proxy: site.test is reached only through -phn and -ppt, and
    // the gate on / demands Proxy-Authorization, answering 407.
    try (TestSite proxy = new TestSite()) {
      proxy.page("/", "<a href=\"two.html\">two</a>").page("/two.html", "two")
          .gate("/", "Proxy-Authorization", "proxyuser", "proxypass", 407, "Proxy-Authenticate");
      String port = proxy.url("").replaceAll(".*:", "");
      File history = tmp.newFile();
      Cli.run("-u", "http://site.test/", "-phn", "127.0.0.1", "-ppt", port, "-historylog", history.getPath());
      assertTrue(Cli.entry(history, "/").contains("\" 407 "));
      Cli.run("-u", "http://site.test/", "-phn", "127.0.0.1", "-ppt", port, "-pun", "proxyuser", "-ppw", "proxypass",
              "-historylog", history.getPath());
      // The entry's host field names site.test, the host that was asked for, not the proxy.
      assertTrue(Cli.entry(history, "/two.html").contains("site.test - - ["));
      assertTrue(Cli.entry(history, "/two.html").contains("\" 200 "));
    }
  }

  @Test
  public void reportsConstraintViolationsInTheRealtimeAndHistoryLogs() throws Exception {
    try (TestSite site = new TestSite()) {
      // The root carries the forbidden phrase and a link to the undefined gone.html (404).
      // big.html is over 500 bytes. Both pages carry the required text.
      site.page("/", "<a href=\"big.html\">b</a><a href=\"gone.html\">g</a> a bad word, (c) Syrerio")
          .page("/big.html", "<a href=\"/\">back</a>" + "x".repeat(500) + " (c) Syrerio");
      File history = tmp.newFile();
      File events = tmp.newFile();
      Cli.run("-u", site.url("/"), "-historylog", history.getPath(), "-rtevtlog", events.getPath(),
              "-psf", "10", "-psc", "300", "-rc", "404 500", "-ca", "'(c) Syrerio' present", "-cv", "'bad word'");
      String log = Cli.read(events);
      assertTrue(log, log.matches("(?s).*transaction_URL=\"http://127.0.0.1/\" type=CONTENT_VIOLATION value=\"bad word\".*"));
      // The page size is logged as PAGE_SIZE with a value between 500 and 599.
      assertTrue(log, log.matches("(?s).*/big.html\" type=PAGE_SIZE value=5\\d\\d.*"));
      assertTrue(log, log.matches("(?s).*/gone.html\" type=RESPONE_CODE value=404.*"));
      // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
      // match count. For example, "xAyA" split on A gives ["x","y",""], and 3 - 1 = 2 validations,
      // one per page.
      assertEquals(log, 2, log.split("CONTENT_VALIDATION value=\"present\"", -1).length - 1);
      // The log records the label "present", never the required text itself.
      assertFalse(log, log.contains("(c) Syrerio"));
      // History entries end with the SSV and SSA fields. big.html has no violation, so its SSV is
      // empty.
      assertTrue(Cli.entry(history, "/").endsWith("SSV=\"bad word\"&SSA=\"present\""));
      assertTrue(Cli.entry(history, "/big.html").endsWith("SSV=\"\"&SSA=\"present\""));
    }
  }

  @Test
  public void writesTheInfoDebugAndTraceLogsNamedInAPropertiesFile() throws Exception {
    try (TestSite site = new TestSite()) {
      site.page("/", "root");
      File info = tmp.newFile(), debug = tmp.newFile(), trace = tmp.newFile(), props = tmp.newFile();
      // The properties file holds one key=value line per option: the root URL and the three log
      // paths.
      Files.write(props.toPath(), Arrays.asList("u=" + site.url("/"), "infolog=" + info, "debuglog=" + debug, "tracelog=" + trace));
      // The command line's "ignored:/" would fail as malformed. The exit status of 0 and the
      // interrogated site URL show that the file's u value is the one crawled.
      Cli cli = Cli.run("-props", props.getPath(), "-u", "ignored:/");
      assertEquals(cli.out, 0, cli.exitCode);
      assertTrue(Cli.read(info).contains("CRAWLER_INFORMATIONAL - Now interrogating: \"" + site.url("/") + "\""));
      // The site serves no robots.txt, which produces this debug line.
      assertTrue(Cli.read(debug).contains("PARSER_DEBUG - Could not read the robots.txt file."));
      assertTrue(Cli.read(trace).contains("CRAWLER_TRACE - int startCrawl()"));
      // Trace lines go only to the trace log, not the info log.
      assertFalse(Cli.read(info).contains("_TRACE"));
    }
  }
}
