/*
 * Contract for the component that lists ASC transfer point names by type, either for one ASC or
 * across all of them, and optionally only those seen as racks.
 */
package com.talbero.control.timelines.model.transferzone;

import com.talbero.control.timelines.control.ITimelineComponent;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Collection;

/**
 * Manages ASC transfer zone areas.
 */
public interface ITransferZoneManager extends ITimelineComponent {

  TypedKey<ITransferZoneManager> KEY = TypedKey.forClass(ITransferZoneManager.class);

  Collection<String> getTpNames(String inAscName, AscTransferPointType inTransferPointType, boolean inRacksOnly);

  Collection<String> getTpNames(AscTransferPointType inTransferPointType, boolean inRacksOnly);

  /**
   * The label is derived by appending a fixed suffix, so "TP1" becomes "TP1_RACK_OCCUPANCY".
   */
  static String getTpRackOccupancyLabel(String inTpLabel) {
    return inTpLabel + "_RACK_OCCUPANCY";
  }

  static String getTpAgvWaitLabel(String inTpLabel) {
    return inTpLabel +"_AGV_WAIT";
  }

  @Override
  default TypedKey<ITransferZoneManager> getComponentKey() {
    return KEY;
  }
}
