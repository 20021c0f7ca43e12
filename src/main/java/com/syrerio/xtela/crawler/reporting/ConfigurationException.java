package com.syrerio.xtela.crawler.reporting;

/**
 * Unchecked, so getWorkDir can throw it without declaring it. The constants are message texts for
 * the String constructor.
 */
public class ConfigurationException extends RuntimeException {
  /**
   * The BASEDIR was not set in the "server.properties" file.
   */
  public static final String BASEDIR_NOT_SET = "The BASEDIR was not set in the \"server.properties\" file, or the file does not exist.";

  /**
   * The Site Investigator reports directory does not exist.
   */
  public static final String BASEDIR_NONEXISTANT = "The Site Investigator reports directory does not exist.";

  public ConfigurationException() {
    super();
  }
  public ConfigurationException(String message) {
    super(message);
  }
}
