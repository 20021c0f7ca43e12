/*
 * Checks the report store as read by ReportsExample and SessionToken. One test runs two real
 * crawls through TaskHostExample, then reads back the date-ordered listing and the tables and
 * deletes the reports. The other writes a session and a gzipped statistics file by hand and reads
 * one page of it back.
 */
package com.syrerio.xtela.crawler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerio.xtela.crawler.examples.ReportsExample;
import com.syrerio.xtela.crawler.examples.TaskHostExample;
import com.syrerio.xtela.crawler.reporting.SessionToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * ReportsExample prints to System.out, so its output is captured in a buffer. The finally block
   * restores the original stream even if main throws.
   */
  private String reports(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      ReportsExample.main(args);
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  public void listsTheSessionsByDateAndPrintsAndDeletesTheirReports() throws Exception {
    // Both crawls are stored as task 1, so the store is emptied to make the listing hold exactly
    // these two sessions.
    Cli.delete(TaskCrawlerControllerTest.STORE);
    try (TestSite older = new TestSite(); TestSite newer = new TestSite()) {
      older.page("/", "older");
      newer.page("/", "<a href=\"gone.html\">gone</a>");
      TaskHostExample.prepare(older.url("/"), tmp.getRoot().getPath()).execute();
      // The short sleep gives the two sessions different start times, which the date orders depend
      // on.
      Thread.sleep(20);
      TaskHostExample.prepare(newer.url("/"), tmp.getRoot().getPath()).execute();

      String listed = reports();
      // The slices run between the headings that ReportsExample prints, so renaming those headings
      // breaks these indexOf bounds.
      String ascending = listed.substring(listed.indexOf("earliest first"), listed.indexOf("newest first"));
      String descending = listed.substring(listed.indexOf("newest first"), listed.indexOf("Violations"));
      assertTrue(listed, ascending.indexOf(older.url("/")) < ascending.indexOf(newer.url("/")));
      assertTrue(listed, descending.indexOf(newer.url("/")) < descending.indexOf(older.url("/")));
      String tables = listed.substring(listed.indexOf("Violations"));
      assertTrue(tables, tables.contains("Response Code</font></td>"));
      assertTrue(tables, tables.contains(">" + newer.url("/gone.html") + "</a>"));
      // The tables belong to the newest session only, so the older site's URL must not appear in
      // them.
      assertFalse(tables, tables.contains(older.url("/")));

      assertTrue(reports("1").contains("Deleted the reports of task 1"));
      // Deleting task 1 removes its whole folder from the store.
      assertFalse(new File(TaskCrawlerControllerTest.STORE, "1").exists());
    }
  }

  @Test
  public void printsAWholeStatisticsPageThatCrossesACacheBlock() throws Exception {
    File workdir = tmp.getRoot();
    SessionToken written = new SessionToken();
    written.setTokenId("long");
    assertTrue(written.persistState(workdir));
    try (PrintWriter rows = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(
        new FileOutputStream(new File(workdir, "long_statistical.html.gz")))))) {
      // 1200 rows numbered 0 to 1199. A page starting at 999 with 100 rows covers 999 through
      // 1098.
      for (int i = 0; i < 1200; i++) {
        rows.print("<tr>" + i + "</tr>\n");
      }
    }
    SessionToken session = SessionToken.readState(workdir, "long");
    StringWriter page = new StringWriter();
    assertTrue(session.printStatistics(new PrintWriter(page), "999", "100"));
    String rows = page.toString();
    assertTrue(rows, rows.startsWith("<tr>999</tr>") && rows.endsWith("<tr>1098</tr>"));
    // Rows remain after 1098, so the end of the pages has not been reached.
    assertFalse(session.getEndOfPages());
  }
}
