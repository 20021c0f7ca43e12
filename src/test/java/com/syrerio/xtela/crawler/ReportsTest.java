package com.syrerio.xtela.crawler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerio.xtela.crawler.examples.ReportsExample;
import com.syrerio.xtela.crawler.examples.TaskHostExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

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
    Cli.delete(TaskCrawlerControllerTest.STORE);
    try (TestSite older = new TestSite(); TestSite newer = new TestSite()) {
      older.page("/", "older");
      newer.page("/", "<a href=\"gone.html\">gone</a>");
      TaskHostExample.prepare(older.url("/"), tmp.getRoot().getPath()).execute();
      Thread.sleep(20);
      TaskHostExample.prepare(newer.url("/"), tmp.getRoot().getPath()).execute();

      String listed = reports();
      String ascending = listed.substring(listed.indexOf("earliest first"), listed.indexOf("newest first"));
      String descending = listed.substring(listed.indexOf("newest first"), listed.indexOf("Violations"));
      assertTrue(listed, ascending.indexOf(older.url("/")) < ascending.indexOf(newer.url("/")));
      assertTrue(listed, descending.indexOf(newer.url("/")) < descending.indexOf(older.url("/")));
      String tables = listed.substring(listed.indexOf("Violations"));
      assertTrue(tables, tables.contains("Response Code</font></td>"));
      assertTrue(tables, tables.contains(">" + newer.url("/gone.html") + "</a>"));
      assertFalse(tables, tables.contains(older.url("/")));

      assertTrue(reports("1").contains("Deleted the reports of task 1"));
      assertFalse(new File(TaskCrawlerControllerTest.STORE, "1").exists());
    }
  }
}
