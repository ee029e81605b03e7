/*
 * Provides one boolean check that writes a debug log line and then returns true on every call.
 */
package com.talbero.control.esb.mule;

import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;

@SuppressWarnings("MethodMayBeStatic")
public class MuleReverseEngineeringTestsBean {

  public boolean isTestFilterUsingBeanFilter() {
    boolean result = false;
    LogUtils.forceLogAtDebug(LOGGER, String.format("returning(%s)", result));
    return true;
  }

  private static final Logger LOGGER = Logger.getLogger(MuleReverseEngineeringTestsBean.class);
}
