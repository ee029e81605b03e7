/*
 * Turns work-instruction candidate moves into grand model ASC moves and decides for each one
 * whether the scheduler should consider it. beforeProcess derives an absolute cutoff date from the
 * configured time frame end and the snapshot time. doRun then attaches an ASC move entity to every
 * queried candidate. It accepts imminent-managed moves unchanged and passes the rest to
 * maybeInclude, which routes by whether each endpoint lies in the ASC block. The inbound and
 * outbound handlers compare the estimated move time with the cutoff and choose a transfer-point
 * waypoint, and included moves have their entity fields filled from the waypoints before being
 * accepted.
 */
package com.talbero.control.portal.optimization.asc.reader.gm;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;

public abstract class AbstractGrandModelWorkInstructionComponent extends AbstractWorkInstructionComponent {

  @Override
  protected void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    // _grandModelTimeFrame is the cutoff that both outside-block handlers compare estimated move
    // times against. It depends on _snapshotTime, so it must be computed here before doRun reads
    // it.
    _grandModelTimeFrame = AscSchedulerUtils.getAbsoluteTime(getContext().getConfigProvider().getGrandModelTimeFrameEnd(),
        _snapshotTime);
  }

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
      // todo: move this check into the query
      WorkInstruction wi = m.getWorkInstruction();
      // Every candidate gets an entity before any branching, so both the imminent path and the
      // included path below can read it.
      final AscMove ascMove = findOrCreateAscMove(wi);
      m.setAscMoveEntity(ascMove);
      // moves that are being managed by the imminent scheduler should not be included in
      // the grand model, and they should not be included by the off schedule checker as
      // excluded moves
      if (ascMove.isManagedByImminentDispatchScheduler()) {
        // Accepted without maybeInclude or updateAscMoveFields, so the entity keeps whatever
        // values it already held.
        acceptCandidateMove(m);
        continue;
      }
      // moves managed by the grand model will be either included or excluded depending
      // on if the wiEmt is be within the cutoff time
      maybeInclude(m);
      // Excluded moves fall through with only the reason recorded by maybeInclude, and their
      // entity fields are not touched.
      if (m.isIncluded()) {
        assertNotNull("must have start waypoint", m.getStartWaypoint());
        assertNotNull("must have end waypoint", m.getEndWaypoint());
        // Runs only after both waypoint checks, because updateAscMoveFields dereferences both
        // waypoints.
        updateAscMoveFields(m);
        acceptCandidateMove(m);
      }
    }
  }

  /**
   * Copies the yard, main stowage block, work instruction gkey, and the bin and tier of both
   * waypoints into the entity. It also resets the transfer type, interchange time and initiated
   * flag. Both bin gkeys are cast to Long, so a waypoint with a bin key of another type throws
   * ClassCastException.
   */
  protected void updateAscMoveFields(ICandidateMove inMove) {
    WorkInstruction wi = inMove.getWorkInstruction();
    AscMove ascMove = inMove.getAscMoveEntity();
    ascMove.setAscmoveYard(_yard);
    ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
    ascMove.setAscmoveWorkInstructionGkey(wi.getWiGkey());

    IAscWaypoint startWaypoint = inMove.getStartWaypoint();
    ascMove.setAscmoveOriginYardStackGkey((Long) startWaypoint.getBinGkey());
    ascMove.setAscmoveOriginTier((long) startWaypoint.getCoordinates().getTierIndex());

    IAscWaypoint endWaypoint = inMove.getEndWaypoint();
    ascMove.setAscmoveDestYardStackGkey((Long) endWaypoint.getBinGkey());
    ascMove.setAscmoveDestTier((long) endWaypoint.getCoordinates().getTierIndex());
    ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.UNSPECIFIED);
    // Purpose is decided from the start waypoint alone: a start in the main stowage block gives
    // TRANSFER_OUT and any other start gives TRANSFER_IN, even when both endpoints are inside the
    // block.
    WaMovePurposeEnum movePurposeEnum = startWaypoint.isInMainStowageBlock() ? WaMovePurposeEnum.TRANSFER_OUT : WaMovePurposeEnum.TRANSFER_IN;
    ascMove.setAscmovePurpose(movePurposeEnum);
    ascMove.setAscmoveInterchangeTime(null);
    ascMove.setAscmoveIsInitiated(Boolean.FALSE);
    // This can be null for moves with both endpoints in the block, since only the outside-block
    // handlers reject a missing estimated move time.
    ascMove.setAscmoveHolisticTargetTime(wi.getWiEstimatedMoveTime());
  }

  /**
   * There are three outcomes. If both endpoints are in the block, the move is included immediately
   * with no time check. If the origin is in the block and the destination is outside, the outbound
   * handler runs. If the origin is outside the block, the inbound handler runs whatever the
   * destination is.
   */
  protected void maybeInclude(ICandidateMove inMove) {
    final LocPosition wiToPosition = inMove.getWiToPositionCached();
    final LocPosition wiFromPosition = inMove.getWiFromPositionCached();
    boolean isDestinationInBlock = inMove.isWiDestinationInAscBlock();
    boolean isOriginInBlock = inMove.isWiOriginInAscBlock();

    if (isOriginInBlock) {
      if (isDestinationInBlock) {
        inMove.setStateIncluded("both endpoints of the move are in the block or transfer zones");
        inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wiFromPosition));
        inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(wiToPosition));
      } else {
        getLogger().debug("outbound move, destination outside of asc blocks " + inMove);
        handleOutboundMoveDestinationOutsideBlock(inMove);
      }
    } else {
      getLogger().debug("inbound move, origin outside of asc blocks " + inMove);
      handleInboundMoveOriginOutsideBlock(inMove);
    }
  }

  /**
   * The start waypoint is the origin position, and the end is the closest transfer point to it.
   * Example: with a cutoff of 10:00, a wiEmt of 09:30 is included, but a wiEmt of exactly 10:00 is
   * excluded because before() is strict. A null wiEmt is excluded without any search.
   */
  protected void handleOutboundMoveDestinationOutsideBlock(ICandidateMove inMove) {
    WorkInstruction wi = inMove.getWorkInstruction();
    Date wiEstimatedMoveTime = wi.getWiEstimatedMoveTime();
    // todo: include unplanned moves here, but only moves that are late?
    if (wiEstimatedMoveTime == null) {
      inMove.setStateExcluded("outbound work instruction does not contain an estimated move time");
    } else if (wiEstimatedMoveTime.before(_grandModelTimeFrame)) {
      IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached());
      IAscWaypoint endWaypoint = findMostLikelyTransferZone(inMove, startWaypoint);
      if (endWaypoint == null) {
        inMove.setStateExcluded("cannot locate a suitable transfer point");
      } else {
        inMove.setStateIncluded("estimated move time within grand model time frame, wiEmt=" + wiEstimatedMoveTime);
        inMove.setStartWaypoint(startWaypoint);
        inMove.setEndWaypoint(endWaypoint);
      }
    } else {
      inMove.setStateExcluded("outbound move is not within time frame to be considered by asc scheduler, wiEmt=" + wiEstimatedMoveTime);
    }
  }

  /**
   * Mirror of the outbound handler: the destination becomes the end waypoint and the transfer
   * point found from it becomes the start, using the same strict comparison against
   * _grandModelTimeFrame.
   */
  protected void handleInboundMoveOriginOutsideBlock(ICandidateMove inMove) {
    WorkInstruction wi = inMove.getWorkInstruction();
    Date wiEstimatedMoveTime = wi.getWiEstimatedMoveTime();
    // todo: include unplanned moves here, but only moves that are late?
    if (wiEstimatedMoveTime == null) {
      inMove.setStateExcluded("inbound work instruction does not contain an estimated move time");
    } else if (wiEstimatedMoveTime.before(_grandModelTimeFrame)) {
      IAscWaypoint endWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached());
      IAscWaypoint startWaypoint = findMostLikelyTransferZone(inMove, endWaypoint);
      if (startWaypoint == null) {
        inMove.setStateExcluded("cannot locate a suitable transfer point");
      } else {
        inMove.setStateIncluded("estimated move time within grand model time frame, wiEmt=" + wiEstimatedMoveTime);
        inMove.setStartWaypoint(startWaypoint);
        inMove.setEndWaypoint(endWaypoint);
      }
    } else {
      inMove.setStateExcluded("inbound move is not within time frame to be considered by asc scheduler, wiEmt=" + wiEstimatedMoveTime);
    }
  }

  // todo: this should consider existing usages in the area

  protected IAscWaypoint findMostLikelyTransferZone(ICandidateMove inMove, IAscWaypoint inWaypoint) {
    WorkInstruction wi = inMove.getWorkInstruction();
    WiMoveKindEnum moveKind = wi.getWiMoveKind();
    IAscLayout layout = getContext().getModel().getASCLayout();
    // The result depends on the model's ASC layout and the work instruction's move kind, and both
    // handlers treat a null result as an exclusion.
    return AscSchedulerUtils.findClosestTransferPoint(layout, inWaypoint, moveKind);
  }

  /**
   * Null until beforeProcess runs, so the handlers depend on beforeProcess having run earlier in
   * the same cycle.
   */
  protected Date _grandModelTimeFrame;
}
