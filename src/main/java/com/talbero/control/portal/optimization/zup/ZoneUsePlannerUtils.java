package com.talbero.control.portal.optimization.zup;

/**
 * Base of the zone use planner's static helpers; it holds no state and is not instantiated.
 */
public class ZoneUsePlannerUtils {

  /**
   * Only subclasses that add static helpers call this.
   */
  protected ZoneUsePlannerUtils() {
  }

}
