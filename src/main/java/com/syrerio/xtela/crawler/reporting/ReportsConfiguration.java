/*
 * Locates the reports base directory from the BASEDIR key of the "server" resource bundle and
 * manages a work directory beneath it, creating it on demand and deleting numbered report
 * directories inside it.
 */
package com.syrerio.xtela.crawler.reporting;

import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ReportsConfiguration {
  private File workDir;
  private File msDir;
  private String fileseparator;

  public ReportsConfiguration() {
    StringBuffer baseDir = new StringBuffer();

    try {
      ResourceBundle serverProps = ResourceBundle.getBundle("server");
      baseDir.append(serverProps.getString("BASEDIR"));
    } catch (MissingResourceException mre) {
      mre.printStackTrace(System.err);
      // Without the bundle or key, the base falls back to the current directory.
      baseDir.append(".");
    }

    fileseparator = System.getProperty("file.separator");
    msDir = new File(baseDir.toString());
    workDir = new File(baseDir.toString());
  }

  public File getWorkDir() {
    if(workDir.exists()==false) {
      // mkdir makes only the last path level.
      workDir.mkdir();
    } else if (workDir.isDirectory() == false) {
      throw new ConfigurationException(ConfigurationException.BASEDIR_NONEXISTANT);
    }
    return workDir;
  }

  public void setRelativeWorkDir(String relativeDir) {
    // Resolved against the fixed base, not the current work directory, so repeated calls do not
    // nest.
    workDir = new File(this.msDir, relativeDir);
  }

  public void deleteReports(String reports) {
    if (reports != null || reports == "") {
      // Only space-separated names that parse as integers are deleted: "12 abc 7" removes 12 and 7
      // under the work directory.
      StringTokenizer st = new StringTokenizer(reports, " ");
      while (st.hasMoreTokens()) {
        String report = st.nextToken().trim();
        try {
          new Integer(report);
          this.deleteDirectory(report);
        } catch (NumberFormatException formatException) {
          // the transform failed, it must not be a valid report
        }
      }
    }
  }

  private void deleteDirectory(String dir) {
    try {
      File tDir = new File(this.workDir, dir);
      String temp = new StringBuffer().append(tDir.toString()).append(fileseparator).toString();
      String[] files = tDir.list();
      // Entries are deleted one level deep; the directory delete that follows succeeds only if all
      // of them went.
      for (int i=0; i < files.length; i++) {
        (new File(new StringBuffer().append(temp).append(files[i]).toString())).delete();
        }
      tDir.delete();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

}
