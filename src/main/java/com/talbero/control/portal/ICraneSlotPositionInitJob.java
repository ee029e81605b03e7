/*
 * Job, found under BEAN_ID, that loads slot positions for all active cranes in one yard.
 */
package com.talbero.control.portal;

import java.io.Serializable;

public interface ICraneSlotPositionInitJob {

  String BEAN_ID = "craneSlotPositionInitJob";
  void loadCraneSlotPositionForAllActiveCranesInYard(Serializable inYardKey);
}
