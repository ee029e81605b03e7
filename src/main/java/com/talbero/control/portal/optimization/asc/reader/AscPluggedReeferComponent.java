package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prevents reefer moves from being scheduled from plugged reefers.
 */
public class AscPluggedReeferComponent extends AbstractAscModelReaderComponent {

  // ------------------------------------------------------------------------
  // OVERRIDABLE METHODS
  // ------------------------------------------------------------------------

  protected
  @Override
  void doRun(IAscModelReaderContext inContext) throws BizViolation {
    // Errors are logged rather than rethrown, so a failure while issuing disconnects does not
    // abort the rest of the reader run.
    try {
      doIssueDisconnectOrdersForReefers();
    } catch (Exception e) {
      LOGGER.error(prependClassName("while issuing disconnect orders"), e);
    }
  }

  protected
  @Override
  Logger getLogger() {
    return LOGGER;
  }

  /**
   * Handles two groups of plugged reefer moves: moves that are already blocked, excluded or
   * deferred only get disconnect orders, while accepted moves are first deferred and then get
   * disconnect orders where needed.
   */
  protected
  @SuppressWarnings("unchecked")
  void doIssueDisconnectOrdersForReefers() {

    //Find all of the moves that are blocked/excluded/deferred and issue disconnect orders for them
    for (ICandidateMove move : _candidateMoves.filter(Predicates.or(CandidateMoveState.BLOCKED,
                                                                    CandidateMoveState.EXCLUDED, CandidateMoveState.DEFERRED))) {

      //See if this is the move we are checking
      if (move.getUfvGkey() != null && move.isUfvPluggedReefer()) {

        //Get the WI
        WorkInstruction wi = move.getWorkInstruction();
        // This is only used to decide whether to disconnect; the unit disconnected is always the
        // move's own unit, not the related WI's.
        WorkInstruction relatedWi = null;

        //If no WI, fall back to the related WI
        if (wi == null) {

          // A move without a WI and without a related WI is skipped with no disconnect.
          Serializable relatedWiGkey = move.getAscMoveEntity().getAscmoveRelatedWiGkey();
          if (relatedWiGkey == null) {
            LOGGER.debug(move.getDisplayName() + " Null WI for move " + move.getUfvGkey() + " - no disconnect");
            continue;
          }

          LOGGER.debug(move.getDisplayName() + " Null WI but found related WI for move " + move.getUfvGkey());
          //Get the related WI
          relatedWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, relatedWiGkey);

        }

        //See if the WI's reefer is ready to be disconnected
        if (wi != null && doesMoveNeedReeferDisconnect(wi)) {

          LOGGER.debug(move.getDisplayName() + " Plugged reefer - Issuing disconnect order");

          //Issue the disconnect order
          issueReeferDisconnect(wi.getWiUfv().getUfvUnit());

        } else if (relatedWi != null && move.isUfvPluggedReefer()) {

          LOGGER.debug(move.getDisplayName() + " Plugged reefer - Issuing disconnect order");

          //There is no WI for the given reefer, but we have a related WI
          issueReeferDisconnect(move.getUfv().getUfvUnit());

        }

      }

    }

    //Defer all accepted plugged reefer moves and issue disconnects where needed
    for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {

      // Moves from the first loop are not revisited here, because this loop only takes moves that
      // are still accepted.
      if (move.isUfvPluggedReefer()) {

        //Moves for plugged reefers are not scheduled
        LOGGER.debug(" Plugged reefer - deferring");
        // Deferral happens before any WI lookup, so every accepted plugged reefer is deferred even
        // when the continue below skips the disconnect.
        move.setStateDeferred("Plugged reefers will not be scheduled", move.getStartWaypoint());

        //Issue the disconnects if we have a WI
        WorkInstruction wi = move.getWorkInstruction();
        WorkInstruction relatedWi = null;

        //If no WI, fall back to the related WI
        if (wi == null) {

          // As in the first loop, the WI falls back to the related WI; with neither, only the
          // disconnect is skipped.
          Serializable relatedWiGkey = move.getAscMoveEntity().getAscmoveRelatedWiGkey();
          if (relatedWiGkey == null) {
            LOGGER.debug(move.getDisplayName() + " Null WI for move " + move.getUfvGkey() + " - no disconnect");
            continue;
          }

          LOGGER.debug(move.getDisplayName() + " Null WI but found related WI for move " + move.getUfvGkey());
          //Get the related WI
          relatedWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, relatedWiGkey);

        }

        //See if the WI's reefer is ready to be disconnected
        if (wi != null && doesMoveNeedReeferDisconnect(wi)) {

          LOGGER.debug(move.getDisplayName() + " Plugged reefer - Issuing disconnect order");

          //Issue the disconnect order
          issueReeferDisconnect(wi.getWiUfv().getUfvUnit());

        } else if (relatedWi != null && move.isUfvPluggedReefer()) {

          LOGGER.debug(move.getDisplayName() + " Plugged reefer - Issuing disconnect order");

          //There is no WI for the given reefer, but we have a related WI
          issueReeferDisconnect(move.getUfv().getUfvUnit());

        }

      }

    }

  }

  protected
  @Override
  void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    // Must run before doRun, which reads the collection stored here.
    _candidateMoves = inContext.getCandidateMoves();
  }

  /**
   * Determines if it is time for the specified reefer scheduled to be moved to have its refridgeration unit disconnected
   */
  protected
  boolean doesMoveNeedReeferDisconnect(@NotNull WorkInstruction inWorkInstruction) {

    boolean result = false;

    UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
    if (ufv != null) {

      Unit unit = ufv.getUfvUnit();
      // Units that are not reefers, or are not powered, are never disconnected. Gate is checked
      // first, then yard, and every other kind of move is treated as vessel or rail.
      if (unit.isReefer() && unit.getUnitIsPowered()) {
        if (inWorkInstruction.isGateMove()) {
          result = isGateMoveReadyForDisconnect(inWorkInstruction);
        } else if (inWorkInstruction.isYardMove()) {
          result = isYardMoveReadyForDisconnect(inWorkInstruction);
        } else {
          result = isVesselOrRailMoveReadyForDisconnect(inWorkInstruction);
        }
      }
    } else {
      LOGGER.debug("WI " + inWorkInstruction.getPrimaryEqId() + " has no UFV");
    }

    LOGGER.debug(inWorkInstruction.getPrimaryEqId() + " will be disconnected? " + result);

    return result;

  }

  //Looks up the Truck Visit Details for the WI's truck visit
  @Nullable
  private TruckVisitDetails getTvDetails(WorkInstruction inWi) {
    // A WI with no truck visit gives no details, so its gate move is never ready.
    if (inWi.getWiTvGkey() == null) {
      return null;
    } else {
      CarrierVisit truckVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, inWi.getWiTvGkey());
      if (truckVisit != null) {
        // This is null when the truck visit cannot be found.
        return (TruckVisitDetails) Roastery.getHibernateApi().get(TruckVisitDetails.class, truckVisit.getCvCvd().getCvdGkey());
      }
      return null;
    }
  }


  /**
   * Checks if this gate move is ready to be disconnected
   */
  protected
  boolean isGateMoveReadyForDisconnect(@NotNull WorkInstruction inWorkInstruction) {

    boolean returnVal = false;

    //Let's get the truck visit details for this truck
    TruckVisitDetails truckVisitDetails = getTvDetails(inWorkInstruction);

    //If the next stage is yard and the truck visit status is OK - then return true
    if (truckVisitDetails != null &&
        truckVisitDetails.getTvdtlsNextStageId() != null &&
        TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus()) &&
        "yard".equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {

      returnVal = true;

    }


    return (returnVal);

  }

  /**
   * Checks if this yard move is ready to be disconnected
   */
  protected
  boolean isYardMoveReadyForDisconnect(@NotNull WorkInstruction inWorkInstruction) {

    boolean returnVal = false;

    //See how soon the move will occur
    if (isMoveEMTWithinWindow(inWorkInstruction, getNumMinutesLookaheadForYardMoves())) {

      //The EMT is within the look ahead window
      returnVal = true;

    } else if (inWorkInstruction.getWiCheWorkAssignment() != null || inWorkInstruction.getWiItvWorkAssignment() != null) {

      //Equipment is already assigned, so issue the disconnect order
      returnVal = true;

    }

    return (returnVal);

  }

  /**
   * Gets the yard work look ahead time in minutes
   */
  protected
  int getNumMinutesLookaheadForYardMoves() {

    return 90;

  }

  /**
   * Checks if this vessel or rail move is ready to be disconnected
   */
  protected
  boolean isVesselOrRailMoveReadyForDisconnect(@NotNull WorkInstruction inWorkInstruction) {

    boolean returnVal = false;

    //Check the EMT window
    if (isMoveEMTWithinWindow(inWorkInstruction, getNumMinutesLookaheadForVesselMoves())) {

      //The EMT is within the look ahead window
      returnVal = true;

    } else if (inWorkInstruction.getWiCheWorkAssignment() != null || inWorkInstruction.getWiItvWorkAssignment() != null) {

      //Equipment is already assigned, so issue the disconnect order
      returnVal = true;

    }

    return (returnVal);

  }

  /**
   * Gets the vessel work look ahead time in minutes
   */
  protected
  int getNumMinutesLookaheadForVesselMoves() {

    return  90;

  }

  /**
   * Checks if this move's EMT is within the given window.
   */
  protected
  boolean isMoveEMTWithinWindow(@NotNull WorkInstruction inWorkInstruction, int inNumMinutes) {

    boolean returnVal = false;

    //Need to check EMT
    Date wiEmt = inWorkInstruction.getWiEstimatedMoveTime();
    Date now = new Date();
    // The window is in milliseconds, for example 90 minutes gives now + 5,400,000. A past EMT also
    // counts, and a null EMT never does. The product is computed in int, so inNumMinutes must stay
    // below 35,791.
    if (wiEmt != null && wiEmt.before(new Date(now.getTime() + 60000 * inNumMinutes))) {
      returnVal = true;
    }

    return returnVal;

  }

  /**
   * Issue the reefer disconnect for the specified reefer
   */
  protected
  void issueReeferDisconnect(@NotNull Unit inUnit) {

    // Failures are logged only at debug level, so one unit's failure does not stop the loops from
    // processing other moves.
    try {

      LOGGER.debug("  Issuing disconnect order for " + inUnit.getUnitId());
      // Both of the last two arguments are set to FALSE, while the current powered flag is passed
      // through unchanged.
      inUnit.updateOnPowerStatus(inUnit.getUnitIsPowered(), Boolean.FALSE, Boolean.FALSE);
      LOGGER.debug("   New power status: " + inUnit.getUnitIsPowered());

    } catch (Exception e) {

      LOGGER.debug("Error issuing reefer disconnect for " + inUnit.getUnitId() + ": " + e.getMessage());

    }

  }

  // ------------------------------------------------------------------------
  // DATA MEMBERS
  // ------------------------------------------------------------------------

  private static final Logger LOGGER = Logger.getLogger(AscPluggedReeferComponent.class);

  private ICandidateMoveCollection _candidateMoves;
}
