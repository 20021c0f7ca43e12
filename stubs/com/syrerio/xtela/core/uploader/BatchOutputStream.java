// Stand-in for the platform's batch upload stream, which can't be had: records written and marked
// here are delivered by appending them to <xs.user.dir>/<service name>.batch instead of uploading
// them to the named service.
package com.syrerio.xtela.core.uploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BatchOutputStream extends OutputStream {

  private File batchFile;
  private ByteArrayOutputStream open = new ByteArrayOutputStream();
  private ByteArrayOutputStream marked = new ByteArrayOutputStream();

  public BatchOutputStream(String serviceName) throws IOException {
    batchFile = new File(System.getProperty("xs.user.dir"), serviceName + ".batch");
  }

  /**
   * The flag asks for delivery in the background; the stand-in always delivers at once.
   */
  public BatchOutputStream(String serviceName, boolean background) throws IOException {
    this(serviceName);
  }

  public synchronized void write(int b) throws IOException {
    open.write(b);
  }

  /**
   * Ends the record written since the last mark; only marked records are delivered.
   */
  public synchronized void markRecord() throws IOException {
    open.writeTo(marked);
    open.reset();
  }

  /**
   * Delivers the marked records; the flag asks to wait for the service, which the stand-in always
   * does.
   */
  public synchronized void flush(boolean wait) throws IOException {
    if (marked.size() > 0) {
      try (OutputStream out = new FileOutputStream(batchFile, true)) {
        marked.writeTo(out);
      }
      marked.reset();
    }
  }

  /**
   * Drops whatever was written and not yet delivered.
   */
  public synchronized void resetFlushAction() {
    open.reset();
    marked.reset();
  }
}
