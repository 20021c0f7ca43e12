// Stand-in for the event server's client proxy, which can't be had: appends each event as one line
// to <xs.user.dir>/events.log instead of sending it to the server.
package com.syrerio.xtela.core.framework.event;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;

public class EventDispatcherProxy implements EventDispatcher {

  private File eventLog;

  public EventDispatcherProxy() throws MalformedURLException {
    eventLog = new File(System.getProperty("xs.user.dir"), "events.log");
  }

  public synchronized void notify(String eventType, int priority, String endpointID, String location,
                                  String timeStamp, String recordID, String taskConstraintsID, String message)
      throws IOException {
    try (PrintWriter out = new PrintWriter(new FileWriter(eventLog, true))) {
      out.println(eventType + " priority=" + priority + " endpoint=" + endpointID + " location=" + location
                  + " time=" + timeStamp + " record=" + recordID + " constraints=" + taskConstraintsID + " " + message);
    }
  }
}
