/*
 * Converts the door direction of a rail-load AGV work instruction into the string used for a rail
 * transfer zone. An absent, UNKNOWN or ANY direction gives "NA" before the destination is
 * examined. Otherwise the destination bin is required, the direction is converted as a supported
 * non-compass value or resolved against the bin's block as a cardinal one, and the result is
 * combined with the bin's closeness to the track plan.
 */
package com.talbero.control.esb.autodb.util;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import org.jetbrains.annotations.NotNull;

public class AgvToRailDoorDirectionUtil {
  public static String findRailLoadDoorDirectionFromAgvWi (@NotNull final WorkInstruction inRailLoadAgvWi) {
    DoorDirectionEnum agvWiDoorDirection = inRailLoadAgvWi.getWiDoorDirection();
    DoorDirectionCommon.logValue("agvWiDoorDirection", agvWiDoorDirection);
    // "NA" means no door requirement, which differs from the reason-tagged unknown returned when
    // data is missing.
    if (agvWiDoorDirection == null || DoorDirectionEnum.UNKNOWN.equals(agvWiDoorDirection) ||
            DoorDirectionEnum.ANY.equals(agvWiDoorDirection)) {
      DoorDirectionCommon.logValue("Returning NA, Since rail load agvWi DoorDirection is: ",agvWiDoorDirection);
      return "NA";
    }
    LocPosition agvWiToPosition = inRailLoadAgvWi.getWiToPosition();
    DoorDirectionCommon.logValue("agvWiToPosition", agvWiToPosition);
    if (null == agvWiToPosition) {
      return DoorDirectionUtil.getUnknownDoorDirection("agvWiToPosition is null");
    }
    AbstractBin railTzdAbsStackBin = agvWiToPosition.getPosBin();
    DoorDirectionCommon.logValue("railTzdAbsStackBin", railTzdAbsStackBin);
    if (null == railTzdAbsStackBin) {
      return DoorDirectionUtil.getUnknownDoorDirection("railTzdAbsStackBin is null");
    }
    // Both continuing branches assign this value, so the null start value never reaches the
    // helper.
    String doorDirectionAsString = null;
    boolean isSupportedNonCompassDoorDirection = DoorDirectionUtil.isSupportedNonCompassDoorDirection(agvWiDoorDirection);
    if (isSupportedNonCompassDoorDirection) {
      doorDirectionAsString = DoorDirectionUtil.getAutoDbDoorDirectionFromN4DoorDirectionEnum(agvWiDoorDirection);
    } else if (InventoryControlUtils.isCardinalDoorDirection(agvWiDoorDirection)) {
      DoorDirectionEnum doorDirectionEnum =
              DoorDirectionUtil.getDoorDirectionUsingBlock(agvWiDoorDirection, railTzdAbsStackBin);
      doorDirectionAsString = DoorDirectionUtil.getAutoDbDoorDirectionFromN4DoorDirectionEnum(doorDirectionEnum);
    } else {
      return DoorDirectionUtil.getUnknownDoorDirection("unsupported AGV WI door direction for rail TZ");
    }
    DoorDirectionCommon.logValue("doorDirectionAsString", doorDirectionAsString);

    return findStringRailDoorDirectionString(railTzdAbsStackBin, doorDirectionAsString);
  }


  /**
   * Same logic as the ASC variant: "UNKNOWN" short-circuits, otherwise the track-plan closeness
   * and the direction decide the result.
   */
  @NotNull
  private static String findStringRailDoorDirectionString(@NotNull final AbstractBin inAbsStackBin,
                                                          @NotNull final String inDoorDirectionAsString) {
    if ("UNKNOWN".equals(inDoorDirectionAsString)) {
      return DoorDirectionUtil.getUnknownDoorDirection("could not determine the door direction for the TP");
    }
    BooleanTriStateEnum isStackBinCloserToTrackPlan = DoorDirectionUtil.isStackBinCloserToTrackPlan(inAbsStackBin);
    DoorDirectionCommon.logValue("isStackBinCloserToTrackPlan", isStackBinCloserToTrackPlan);
    return DoorDirectionUtil.getAgvRailDoorDirectionString(isStackBinCloserToTrackPlan, inDoorDirectionAsString);
  }
}
