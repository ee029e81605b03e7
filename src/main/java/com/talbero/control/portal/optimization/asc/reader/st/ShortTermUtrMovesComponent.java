/*
 * Turns queried work instructions into imminent ASC moves for containers exchanged between the
 * main stowage block and vehicles in the transfer zone. doRun takes the candidates from the
 * superclass query and attaches an AscMove entity to each one. maybeInclude then decides inclusion
 * and, only when it includes a move, sets its start and end waypoints. Only included moves get
 * their entity fields filled and are accepted. Direction is read back from the end waypoint, and
 * it drives the transfer type, the purpose and the interchange time.
 */
package com.talbero.control.portal.optimization.asc.reader.st;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ShortTermUtrMovesComponent extends AbstractWorkInstructionComponent {

  /**
   * Identifier returned by getComponentId for this component.
   */
  private static final String COMPONENT_ID = "UTR_MOVE_COMPONENT_ID";
  private static final Logger LOGGER = Logger.getLogger(ShortTermUtrMovesComponent.class);

  @Override
  protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
    //AbstractWorkInstructionComponent already queries all the instructions for us.
    Iterable<ICandidateMove> allCandidates = getCandidateMovesFromWiQuery();

    // Every candidate gets its AscMove entity attached before the inclusion check, so excluded
    // moves also carry one; only included moves are filled in and accepted.
    for (ICandidateMove m : allCandidates) {
      WorkInstruction wi = m.getWorkInstruction();
      AscMove ascMove = findOrCreateAscMove(wi);
      m.setAscMoveEntity(ascMove);
      maybeInclude(m);
      if (m.isIncluded()) {
        // updateAscMoveFields and isInbound dereference both waypoints, so a missing one must fail
        // here rather than as a null dereference deeper down.
        assertNotNull("must have start waypoint", m.getStartWaypoint());
        assertNotNull("must have end waypoint", m.getEndWaypoint());
        updateAscMoveFields(m);
        acceptCandidateMove(m);
      }
    }
  }

  /**
   * The destination test runs first, so a move with both ends in the stowage block takes the
   * inbound branch. Each exclusion records a reason and leaves the waypoints unset.
   */
  protected void maybeInclude(final ICandidateMove inMove) throws BizViolation {
    final WorkInstruction wi = inMove.getWorkInstruction();
    final LocPosition wiToPosition = inMove.getWiToPositionCached();
    final LocPosition wiFromPosition = inMove.getWiFromPositionCached();

    if (inMove.isWiDestinationInStowageBlock()) {
      //In this case, the WI destination is within the stowage block,
      //but the source may or may not be in the stowage block.
      //The move is included only if the container is already in the transfer zone.
      final UnitFacilityVisit ufv = wi.getWiUfv();

      // Without a visit there is no physical position to start from, so the move cannot be
      // planned.
      if (ufv == null) {
        inMove.setStateExcluded("work instruction does not have a ufv (null)");
        return;
      } else {
        final LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
        if (ufvLastKnownPosition == null) {
          inMove.setStateExcluded("ufv last known position is null");
          return;
        } else {
          // If the container still stands outside the transfer zone, for example on a vehicle that
          // has not yet arrived, the move waits for a later run.
          if (!isUfvInTransferZone(ufv)) {
            inMove.setStateExcluded("container is not in transfer zone: " + ufvLastKnownPosition.getPosName());
            return;
          } else {
            inMove.setStateIncluded("inbound move, container is ready in exchange lane");

            // The start is where the container actually stands, not the work instruction's
            // from-position.
            inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(ufvLastKnownPosition));

            // The end is the planned slot in the block, taken from the cached to-position.
            inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(wiToPosition));
          }
        }
      }
    } else if (inMove.isWiOriginInStowageBlock()) {      //So this is the REVERSE; the container is going FROM the stowage block
      //onto the assigned chassis, which must be in the transfer zone.
      final String wiAssignedChassis = wi.getWiAssignedChassId();
      // Outbound moves need a known chassis to deliver onto; without one there is no end point.
      if (wiAssignedChassis == null) {
        inMove.setStateExcluded("wiAssignedChassis is null");
        return;
      }
      // The active chassis visit is looked up from its unit digits, so the chassis position used
      // below is where it currently is.
      final UnitManager um = (UnitManager) Roastery.getBean("unitManager");
      final UnitFacilityVisit chassisUfv = um.findActiveUfvForUnitDigits(wiAssignedChassis);
      // No return is needed on this path because nothing follows the if/else.
      if (chassisUfv == null) {
        inMove.setStateExcluded("cannot active ufv for chassis " + wiAssignedChassis);
      } else {

        final LocPosition chassisLastKnownPosition = chassisUfv.getUfvLastKnownPosition();
        if (chassisLastKnownPosition == null) {
          inMove.setStateExcluded("chassis last known position is null: " + chassisUfv);
          return;
        } else if (!isUfvInTransferZone(chassisUfv)) {
          inMove.setStateExcluded("chassis is not present in the transfer zone: " + chassisLastKnownPosition.getPosName());
          return;
        } else {
          inMove.setStateIncluded("outbound move, chassis is ready in exchange lane");

          // The container is still in the block, so the start is the WI from-position and the end
          // is where the chassis actually stands.
          inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wiFromPosition));

          inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(chassisLastKnownPosition));
        }
      }
    } else {
      //no from or to is in the stowage block
      inMove.setStateExcluded("neither end point of the work instruction is in the main stowage block");
      return;
    }
  }

  /**
   * Requires both waypoints to be set. Every move from this component is marked IMMINENT, and the
   * waypoint bin gkeys are cast to Long, so waypoints must carry Long keys.
   */
  protected void updateAscMoveFields(final ICandidateMove inMove) {
    WorkInstruction wi = inMove.getWorkInstruction();
    AscMove ascMove = inMove.getAscMoveEntity();

    ascMove.setAscmoveYard(_yard);
    ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
    ascMove.setAscmoveWorkInstructionGkey(wi.getWiGkey());
    ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);

    IAscWaypoint startWaypoint = inMove.getStartWaypoint();
    ascMove.setAscmoveOriginYardStackGkey((Long) startWaypoint.getBinGkey());

    // Tier indexes are widened to long to match the entity fields.
    ascMove.setAscmoveOriginTier((long) startWaypoint.getCoordinates().getTierIndex());

    IAscWaypoint endWaypoint = inMove.getEndWaypoint();
    ascMove.setAscmoveDestYardStackGkey((Long) endWaypoint.getBinGkey());
    ascMove.setAscmoveDestTier((long) endWaypoint.getCoordinates().getTierIndex());

    ControlHorizTransferTypeEnum transferType = findTransferType(inMove);
    ascMove.setAscmoveTransferType(transferType);

    WaMovePurposeEnum movePurpose = findMovePurpose(inMove);
    ascMove.setAscmovePurpose(movePurpose);

    Date transferTime = findTransferTime(inMove);
    ascMove.setAscmoveInterchangeTime(transferTime);

    // New or refreshed moves always start as not initiated.
    ascMove.setAscmoveIsInitiated(Boolean.FALSE);
  }

  @NotNull
  protected ControlHorizTransferTypeEnum findTransferType(final ICandidateMove inMove) {
    final WorkInstruction wi = inMove.getWorkInstruction();
    ControlHorizTransferTypeEnum transferType;
    //inbound with carry complete - asynchronous; otherwise synchronous
    if (isInbound(inMove) && WiMoveStageEnum.CARRY_COMPLETE.equals(wi.getWiMoveStage())) {
      transferType = ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
    } else {
      transferType = ControlHorizTransferTypeEnum.SYNC_SOFT;
    }
    return transferType;
  }

  /**
   * The estimate falls back in order: the ITV-based estimate, then the ready-inbound default if
   * the unit is already in the zone (inbound only), then the unknown-case default. The result is
   * therefore never null, provided the defaults are not.
   */
  protected Date findTransferTime(final ICandidateMove inMove) {
    final WorkInstruction ascWi = inMove.getWorkInstruction();
    Date transferTime = null;
    if (isInbound(inMove)) {
      //Estimate interchange time for the inbound.
      transferTime = findTransferTimeForInboundItv(ascWi);
      // Inbound with no ITV estimate but the unit already in the zone, so the transfer can happen
      // now.
      if (transferTime == null && isUfvInTransferZone(ascWi.getWiUfv())) {
        LOGGER.debug("findTransferTime for inbound move: unit is already in transfer zone, transfer may proceed immediately: " +
            ascWi);
        transferTime = getDefaultTransferTimeForReadyInboundMove();
      }
    } else {
      //Estimate interchange time for the outbound.
      transferTime = findTransferTimeForOutboundItv(ascWi);
    }
    // The last fallback covers outbound moves without an estimate and inbound moves not yet in the
    // zone; it is logged as a warning.
    if (transferTime == null) {
      transferTime = getDefaultTransferTimeForUnknownCases();
      LOGGER.warn("transfer time estimate was null, using default value of: " + transferTime);
    }
    return transferTime;
  }

  protected WaMovePurposeEnum findMovePurpose(final ICandidateMove inMove) {
    // Inbound maps to TRANSFER_IN and everything else to TRANSFER_OUT, matching isInbound.
    return (isInbound(inMove)) ? (WaMovePurposeEnum.TRANSFER_IN) : (WaMovePurposeEnum.TRANSFER_OUT);
  }

  /**
   * Direction is taken from the end waypoint, so it is only valid after maybeInclude has set
   * waypoints.
   */
  protected boolean isInbound(final ICandidateMove inMove) {
    return inMove.getEndWaypoint().isInMainStowageBlock();
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Override
  protected String getComponentId() {
    return COMPONENT_ID;
  }
}
