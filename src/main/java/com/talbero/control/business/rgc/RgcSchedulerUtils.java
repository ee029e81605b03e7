/*
 * Builds a multi-line text description of one move for logging, with one "Label:value" line per
 * attribute and each line ended by the platform line separator. Every attribute is read behind a
 * null check, so a move with no unit, railcar, worker, waypoint or twin move prints "null" for
 * that field instead of throwing.
 */
package com.talbero.control.business.rgc;

import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;

import org.apache.log4j.Logger;

/**
 * Utility class for RgcScheduler
 */
public class RgcSchedulerUtils {

  /**
   * Describe the move details, one per line, for logging
   *
   * @param inMove RgcMove to describe
   */
  public static String appendMoveDetails(IRgcMove inMove) {
    String moveDetails = "";
    // Taken from the system property, so line breaks match the platform the log is written on.
    final String eol = System.getProperty("line.separator");

    // A move with no unit yields "Unit:null", because concatenating a null String prints the text
    // "null".
    String unit = inMove.getUnit() != null ? inMove.getUnit().getUnitId() : null;
    moveDetails += "Unit:" + unit + eol;

    String railcar = inMove.getRailcar() != null ? inMove.getRailcar().getRailcarId() : null;
    moveDetails += "Railcar:" + railcar + eol;

    String moveKind = inMove.getMoveKind() != null ? inMove.getMoveKind().getNameKey() : null;
    moveDetails += "Move Kind:" + moveKind + eol;

    String che = inMove.getAssignedWorker() != null ? inMove.getAssignedWorker().getNameKey() : null;
    moveDetails += "Assigned Worker:" + che + eol;

    String emt = inMove.getEstimatedMoveTime() != null ? inMove.getEstimatedMoveTime().toString() : null;
    moveDetails += "EMT:" + emt + eol;

    String state = inMove.getMoveState() != null ? inMove.getMoveState() : null;
    moveDetails += "State:" + state + eol;

    String stateReason = inMove.getMoveStateReason() != null ? inMove.getMoveStateReason() : null;
    moveDetails += "State Reason:" + stateReason + eol;

    String startWayPoint = inMove.getStartWaypoint() != null ? inMove.getStartWaypoint().toString() : null;
    moveDetails += "Start Waypoint:" + startWayPoint + eol;

    String endWaypoint = inMove.getEndWaypoint() != null ? inMove.getEndWaypoint().toString() : null;
    moveDetails += "End Waypoint:" + endWaypoint + eol;

    String wiGkey = inMove.getWiGkey() != null ? inMove.getWiGkey().toString() : null;
    moveDetails += "WI Gkey:" + wiGkey + eol;

    String moveInProgress = null;
    // The boolean always maps to TRUE or FALSE, so this line, unlike the others, never prints
    // null.
    if (inMove.isMoveInProgress()) {
      moveInProgress = "TRUE";
    } else {
      moveInProgress = "FALSE";
    }
    moveDetails += "Move in progress:" + moveInProgress + eol;

    // The twin move may be absent, so both it and its unit are checked before reading the unit id.
    String twinUnit = (inMove.getTwinMove() != null && inMove.getTwinMove().getUnit() != null)
        ? inMove.getTwinMove().getUnit().getUnitId() : null;
    moveDetails += "Twin move Unit ID:" + twinUnit + eol;

    // This uses the same guard as the twin unit, so a twin without a WI gkey prints "Twin move WI
    // Gkey:null".
    String twinWiGkey = (inMove.getTwinMove() != null && inMove.getTwinMove().getWiGkey() != null)
        ? inMove.getTwinMove().getWiGkey().toString() : null;
    moveDetails += "Twin move WI Gkey:" + twinWiGkey + eol;

    return moveDetails;
  }

  protected static final Logger LOGGER = Logger.getLogger(RgcSchedulerUtils.class);

}
