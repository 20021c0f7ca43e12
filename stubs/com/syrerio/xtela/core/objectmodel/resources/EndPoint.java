// Stand-in for the platform database's EndPoint record, which can't be had: sync() reads the name
// from the endpoints.properties table kept beside this file.
package com.syrerio.xtela.core.objectmodel.resources;

import com.syrerio.xtela.core.objectmodel.kernel.DBNoSuchElementException;
import com.syrerio.xtela.core.objectmodel.kernel.DBSyncException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class EndPoint {

  private String id;
  private String name = "";

  public EndPoint(String id) {
    this.id = id;
  }

  public void sync() throws DBSyncException, DBNoSuchElementException {
    ResourceBundle table;
    try {
      table = ResourceBundle.getBundle("com.syrerio.xtela.core.objectmodel.resources.endpoints");
    } catch (MissingResourceException e) {
      throw new DBSyncException("No endpoint table: " + e.getMessage());
    }
    try {
      name = table.getString(id);
    } catch (MissingResourceException e) {
      throw new DBNoSuchElementException("No endpoint with id " + id);
    }
  }

  public String getName() {
    return name;
  }
}
