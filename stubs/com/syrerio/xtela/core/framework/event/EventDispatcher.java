// Stand-in for the event server's dispatcher interface, which can't be had.
package com.syrerio.xtela.core.framework.event;

import com.syrerio.xtela.core.framework.wmi.WmiException;

import java.io.IOException;

public interface EventDispatcher {

  public void notify(String eventType, int priority, String endpointID, String location, String timeStamp,
                     String recordID, String taskConstraintsID, String message) throws WmiException, IOException;
}
