// Stand-in for the platform's file upload adapter, which can't be had: stores the files in the
// report store <BASEDIR>/<task id>/ (BASEDIR from the "server" bundle) and writes one line per
// stored file into the batch stream.
package com.syrerio.xtela.core.appsupport;

import com.syrerio.xtela.core.framework.wmi.WmiException;
import com.syrerio.xtela.core.uploader.BatchOutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class FileUploadOutputStreamAdapter {

  private String taskId;
  private BatchOutputStream stream;

  public FileUploadOutputStreamAdapter(String taskId, BatchOutputStream stream) {
    this.taskId = taskId;
    this.stream = stream;
  }

  public void writeFiles(File[] files) throws IOException, WmiException {
    File store;
    try {
      store = new File(ResourceBundle.getBundle("server").getString("BASEDIR"), taskId);
    } catch (MissingResourceException e) {
      throw new WmiException("No report store: " + e.getMessage());
    }
    if (!store.isDirectory() && !store.mkdirs()) {
      throw new IOException("Cannot create " + store);
    }
    for (int i = 0; i < files.length; i++) {
      File stored = new File(store, files[i].getName());
      Files.copy(files[i].toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
      stream.write((stored.getPath() + "\n").getBytes());
    }
  }
}
