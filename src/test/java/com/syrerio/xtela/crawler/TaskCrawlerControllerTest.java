/*
 * Drives TaskCrawlerController the way the task framework does, through TaskHostExample.prepare.
 * It checks what a crawl leaves in the task home (the statistical and realtime logs, events.log
 * and the parser batch files) and in the report store under STORE/1. It also checks that
 * concurrent execute is refused, that stop ends a crawl, that failed starts leave later crawls
 * working, and that the controller runs without its settings bundle. The store is shared by all
 * tests and emptied before each one.
 */
package com.syrerio.xtela.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.crawler.controllers.TaskCrawlerController;
import com.syrerio.xtela.crawler.examples.TaskHostExample;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskCrawlerControllerTest {

  /** The report store of the tests (BASEDIR in src/test/resources/server.properties). */
  public static final File STORE = new File("target/test-reports");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void emptyTheReportStore() {
    Cli.delete(STORE);
  }

  @Test
  public void crawlsIntoTheLogsEventsBatchesAndReportStore() throws Exception {
    try (TestSite site = new TestSite()) {
      // gone.html is undefined and answers 404, a listed response code. bad.html holds "lorem
      // ipsum", which prepare lists as a constraint.
      site.page("/", "<a href=\"gone.html\">gone</a> <a href=\"bad.html\">bad</a>")
          .page("/bad.html", "some lorem ipsum here");
      File home = tmp.getRoot();
      TaskCrawlerController task = TaskHostExample.prepare(site.url("/"), home.getPath());
      task.execute();

      // Three entries: the root, gone.html and bad.html.
      assertEquals(3, Cli.entries(new File(home, "logs/statistical.log")).size());
      String realtime = Cli.read(new File(home, "logs/realtime.log"));
      assertTrue(realtime, realtime.contains("/gone.html\" type=RESPONE_CODE value=404"));
      assertTrue(realtime, realtime.contains("/bad.html\" type=CONTENT_VIOLATION value=\"lorem ipsum\""));
      String events = Cli.read(new File(home, "events.log"));
      assertTrue(events, events.contains("0x100002 priority=0 endpoint=1 location=http://127.0.0.1/gone.html"));
      assertTrue(events, events.contains("Violation=\"lorem ipsum\""));
      String batch = Cli.read(new File(home, "com.syrerio.xtela.core.appsupport.parser.CrawlerParserService.batch"));
      // The parser batch holds one NUL-separated record per page.
      assertEquals(batch, 3, batch.split("\0").length);
      assertTrue(batch, batch.contains("\"GET /gone.html http/1.1\" 404 "));
      String[] stored = new File(STORE, "1").list();
      // One session stores three files under task 1, and the WSI batch names one of them.
      assertEquals(3, stored.length);
      assertTrue(Cli.read(new File(home, "com.syrerio.xtela.core.appsupport.parser.WSIParserService.batch")).contains(stored[0]));

      // Once finished, the same controller can execute again. The store doubles to six files, and
      // every events.log line still starts with an event code, so none is empty.
      task.execute();
      assertEquals(6, new File(STORE, "1").list().length);
      for (String line : Cli.read(new File(home, "events.log")).split("\n")) {
        assertTrue("an empty event: " + line, line.startsWith("0x10000"));
      }
    }
  }

  @Test
  public void refusesASecondExecuteAndStopsWhenAsked() throws Exception {
    // Holding /slow/ keeps the first crawl in progress while the refusals are tried.
    CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    try (TestSite site = new TestSite()) {
      site.page("/slow/", "<a href=\"next.html\">next</a>").page("/slow/next.html", "next")
          .hold("/slow/", requested, release);
      File home = tmp.getRoot();
      // Asked to stop before any crawl, a task has nothing to forward.
      TaskHostExample.prepare(site.url("/slow/"), home.getPath()).stop(0);
      TaskCrawlerController first = TaskHostExample.prepare(site.url("/slow/"), home.getPath());
      Thread crawl = new Thread(() -> {
        try { first.execute(); } catch (ExecutionFailedException e) { throw new AssertionError(e); }
      });
      crawl.start();
      assertTrue(requested.await(10, TimeUnit.SECONDS));

      try {
        // A brand-new controller is refused as well, so only one crawl may run at a time,
        // whichever controller starts it.
        new TaskCrawlerController().execute();
        fail("a second crawl ran");
      } catch (ExecutionFailedException e) {
        assertTrue(e.getMessage().contains("Cannot execute Crawler sessions concurrently"));
      }
      try {
        first.execute();
        fail("a second crawl ran on the same controller");
      } catch (ExecutionFailedException e) {
        assertTrue(e.getMessage().contains("Cannot execute Crawler sessions concurrently"));
      }
      // After stop, releasing the held request lets the crawl end without following next.html.
      first.stop(0);
      release.countDown();
      // The join is bounded so that a hung crawl fails the isAlive check instead of hanging the
      // test.
      crawl.join(10000);

      assertFalse(crawl.isAlive());
      assertFalse(site.requests.contains("HEAD /slow/next.html"));
      // The crawl's own result still reached its report after the refusals.
      File[] report = new File(STORE, "1").listFiles((folder, name) -> name.endsWith("_statistical.html.gz"));
      try (InputStream in = new GZIPInputStream(new FileInputStream(report[0]))) {
        String table = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(table, table.contains(site.url("/slow/")));
      }
      String events = Cli.read(new File(home, "events.log"));
      assertTrue(events, events.contains("Cannot execute Crawler sessions concurrently."));
      // The stop shows up in the events log as a user interruption.
      assertTrue(events, events.contains("termination status: SESSION_INCOMPLETE | USER_INTERRUPTED"));
    }
  }

  @Test
  public void aFailedExecuteDoesNotBlockTheNextOne() throws Exception {
    // This first controller is built without prepare, so the task home is pointed at the temporary
    // folder by hand.
    System.setProperty("xs.user.dir", tmp.getRoot().getPath());
    try {
      // With no parameters set, execute fails with an "Unanticipated exception" message.
      new TaskCrawlerController().execute();
      fail("a crawl without a root URL ran");
    } catch (ExecutionFailedException e) {
      assertTrue(e.getMessage().startsWith("Unanticipated exception"));
    }
    // prepare() drops start()'s answer, so start() is asked again.
    TaskCrawlerController malformed = TaskHostExample.prepare("notaurl", tmp.getRoot().getPath());
    assertFalse(malformed.start());
    try {
      malformed.execute();
      fail("a crawl with a malformed root URL ran");
    } catch (ExecutionFailedException e) {
      assertTrue(e.getMessage().startsWith("Unanticipated exception"));
    }
    try (TestSite site = new TestSite()) {
      site.page("/", "root");
      TaskHostExample.prepare(site.url("/"), tmp.getRoot().getPath()).execute();
      // A single entry in the statistical log shows that the two failed runs wrote nothing there
      // and left the next crawl free to run.
      assertEquals(1, Cli.entries(new File(tmp.getRoot(), "logs/statistical.log")).size());
    }
  }

  @Test
  public void runsWithoutItsSettingsBundle() throws Exception {
    URL classes = TaskCrawlerController.class.getProtectionDomain().getCodeSource().getLocation();
    // With the platform loader as parent, the application class path is out of reach, so classes
    // load only from the compiled classes folder. findResource also hides every resource whose
    // name starts with "siteinvestigator".
    ClassLoader withoutSettings = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader()) {
      public URL findResource(String name) {
        return name.startsWith("siteinvestigator") ? null : super.findResource(name);
      }
    };
    // The class comes from the other loader, so it can only be reached by reflection, and the
    // failure arrives wrapped in InvocationTargetException.
    Object task = withoutSettings.loadClass(TaskCrawlerController.class.getName()).getConstructor().newInstance();
    try {
      task.getClass().getMethod("execute").invoke(task);
      fail("a crawl without a root URL ran");
    } catch (InvocationTargetException e) {
      // The exception class also belongs to the new loader and differs from the one imported here,
      // so only the names can be compared.
      assertEquals(ExecutionFailedException.class.getName(), e.getCause().getClass().getName());
    }
  }
}
