package com.syrerio.xtela.crawler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the command-line crawler in a JVM of its own, as its users start it, and reads its files.
 */
public class Cli {

  public final int exitCode;
  public final String out;

  private Cli(int exitCode, String out) {
    this.exitCode = exitCode;
    this.out = out;
  }

  public static Cli run(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "com.syrerio.xtela.crawler.controllers.CLICrawlerController"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    return new Cli(process.waitFor(), out);
  }

  public static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
  }

  /** Deletes a file or a folder with all it holds. */
  public static void delete(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    file.delete();
  }

  /** The history log's NUL-ended entries. */
  public static List<String> entries(File historyLog) throws Exception {
    return Arrays.asList(read(historyLog).split("\0"));
  }

  /** The one history entry whose request line names the path. */
  public static String entry(File historyLog, String path) throws Exception {
    String found = null;
    for (String each : entries(historyLog)) {
      if (each.contains(" " + path + " http/")) {
        if (found != null) throw new AssertionError("two entries for " + path);
        found = each;
      }
    }
    return found;
  }
}
