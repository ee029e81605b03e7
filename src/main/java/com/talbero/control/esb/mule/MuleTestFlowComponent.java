/*
 * Provides a flow step that blocks the calling thread for about seven seconds, logging before and
 * after, then returns an empty collection; an interrupt is logged and the empty collection is
 * still returned.
 */
package com.talbero.control.esb.mule;

import com.talbero.framework.util.BizViolation;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MuleTestFlowComponent {

  @NotNull
  public Collection<Map<String, Object>> processSomething() throws BizViolation {

    try {
      LOGGER.debug(PROCESS_STARTED);
      Thread.sleep(7000);
      LOGGER.debug(PROCESS_COMPLETED);

    } catch (final InterruptedException inE) {
      LOGGER.error("Sleep interrupted", inE);
    }

    return Collections.emptyList();

  }

  private static final Logger LOGGER = Logger.getLogger(MuleTestFlowComponent.class);
  public static final String PROCESS_STARTED = "Process started";
  public static final String PROCESS_COMPLETED = "Process completed";
}
