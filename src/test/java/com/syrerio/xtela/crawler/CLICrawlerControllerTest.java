package com.syrerio.xtela.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLICrawlerControllerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void crawlsEveryPageAndImageIntoTheHistoryLog() throws Exception {
    try (TestSite site = new TestSite()) {
      site.page("/", "<html><body><a href=\"page2.html\">two</a><img src=\"logo.png\"></body></html>")
          .page("/page2.html", "<html><body>second</body></html>")
          .page("/logo.png", 200, "image/png", "PNG");
      File history = tmp.newFile();

      Cli cli = Cli.run("-u", site.url("/"), "-historylog", history.getPath());

      assertEquals(cli.out, 0, cli.exitCode);
      assertTrue(cli.out, cli.out.contains("Total nodes successfully visited: 2 node(s)."));
      assertTrue(cli.out, cli.out.contains("Total crawl time: "));
      assertEquals(3, Cli.entries(history).size());
      assertTrue(Cli.entry(history, "/").contains("\" 200 "));
      String referrer = "RU=\"http://127.0.0.1(:\\d+)?/\"";
      assertTrue(Cli.entry(history, "/page2.html").matches(".*\" 200 .*" + referrer + ".*"));
      assertTrue(Cli.entry(history, "/logo.png").matches("(?s).*\"HEAD /logo.png .*\" 200 .*" + referrer + ".*"));
    }
  }

  @Test
  public void refusesAMissingOrMalformedRootURL() throws Exception {
    Cli missing = Cli.run("-nl", "3");
    assertEquals(1, missing.exitCode);
    assertTrue(missing.out, missing.out.contains("You must specify a root URL") && missing.out.contains("Usage:"));

    Cli malformed = Cli.run("-u", "no-such-protocol:/x");
    assertEquals(1, malformed.exitCode);
    assertTrue(malformed.out, malformed.out.contains("MalformedURLException"));
  }
}
