/*
 * Decides, for each candidate move from the work-instruction query, whether it joins the
 * short-term ASC schedule, and fills in its start and end waypoints and a transfer time stored
 * under TRANSFER_TIME_PROPERTY. maybeInclude sends each move to one of four handlers by direction
 * and by whether the transfer zone is its origin or destination. Moves outside the block, and
 * outbound transfer-zone moves whose AGV is not dispatched, become ASC initiated moves: they carry
 * an AscInitiatedMoveInfo built from a window of 15 seconds either side of a planned time, either
 * directly or through the transfer zone decker. Included direct moves are accepted at once, while
 * initiated ones wait until all direct moves are accepted so the covering check can see them. On
 * acceptance, transfer type, purpose, initiated flag and interchange time are derived from the
 * stored properties.
 */
package com.talbero.control.business.asc.reader.st;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.business.asc.reader.AscInitiatedMoveInfo;
import com.talbero.control.business.asc.reader.AscSchedulerAgvUtil;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ShortTermAgvMovesComponent extends AbstractWorkInstructionComponent {

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    // Holds included initiated moves so they are accepted only after every direct move in this run
    // has been accepted.
    List<ICandidateMove> includedInitiatedMoves = new ArrayList<>();
    for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
      // Runs before maybeInclude, whose handlers for moves outside the block and for undispatched
      // AGVs test the move's ASC move entity.
      findAndSetExistingAscMove(m);
      maybeInclude(m);
      if (m.isIncluded()) {
        if (isInitiated(m)) {
          //parked moves are processed after all direct moves have been processed so that we can properly detect if we are covering another move or not
          includedInitiatedMoves.add(m);
        } else {
          acceptMove(m);
        }
      }
    }
    // By this point every included direct move is in the ACCEPTED state, which
    // isMoveCoveringAcceptedMove depends on.
    maybeAcceptInitiatedMoves(includedInitiatedMoves);
  }

  /**
   * Initiated moves accepted inside this loop do not affect later iterations, because the covering
   * check ignores initiated moves, so the list order does not change the outcome.
   */
  protected void maybeAcceptInitiatedMoves(List<ICandidateMove> inMoves) {
    for (ICandidateMove initiatedMove : inMoves) {
      //check if we are covering another move
      AscInitiatedMoveInfo info = (AscInitiatedMoveInfo) initiatedMove.getOptionalProperty(INITIATED_MOVE_INFO);
      // Short-circuiting means info is dereferenced only for outbound moves; the move is excluded
      // only if its transfer point is synchronous and it sits above an accepted direct move.
      if (initiatedMove.isWiOutbound() &&
        !isAsynchronousTP(info.getLocPosition()) && isMoveCoveringAcceptedMove(initiatedMove)) {
        //dont accept this move, it will be converted to a rehandle move
        initiatedMove.setStateExcluded("outbound asc initiated move planned to direct tp and covers another move, rehandle instead");
      } else {
        acceptMove(initiatedMove);
      }
    }
  }

  /**
   * The asserted waypoints and transfer time are what the include handlers set; updateMoveFields
   * must run before acceptCandidateMove so the accepted move already carries its derived fields.
   */
  protected void acceptMove(ICandidateMove inMove) {
    assertTrue("candidate move should be included", inMove.isIncluded());
    assertNotNull("must have start waypoint", inMove.getStartWaypoint());
    assertNotNull("must have end waypoint", inMove.getEndWaypoint());
    // updateMoveFields casts this property to Date, so it must be present with that type.
    assertTrue("transfer time must be specified", inMove.containsOptionalProperty(TRANSFER_TIME_PROPERTY, Date.class));
    updateMoveFields(inMove);
    acceptCandidateMove(inMove);
  }

  /**
   * The info property is set by the undispatched outbound handler and by both deck methods, in the
   * deck methods even on paths that later exclude the move.
   */
  protected boolean isInitiated(ICandidateMove inMove) {
    return inMove.containsOptionalProperty(INITIATED_MOVE_INFO, AscInitiatedMoveInfo.class);
  }

  /**
   * Four cases: inbound from the transfer zone, inbound from outside the block, outbound to the
   * transfer zone, outbound to outside the block; anything else only gets an audit error and its
   * state is left unchanged.
   */
  protected void maybeInclude(ICandidateMove inMove) {
    if (inMove.isWiInbound()) {
      if (inMove.isWiOriginInTransferZone()) {
        handleInboundMoveFromTransferZone(inMove);
      } else {
        handleInboundMoveOriginOutsideBlock(inMove);
      }
    } else if (inMove.isWiOutbound()) {
      if (inMove.isWiDestinationInTransferZone()) {
        handleOutboundMoveToTransferZone(inMove);
      } else {
        handleOutboundMoveDestinationOutsideBlock(inMove);
      }
    } else {
      //this is not expected to happen
      inMove.addAuditMessage(Level.ERROR, "expected work instruction to be either inbound or outbound");
    }
  }

  /**
   * Transfer time is resolved in order: the ITV estimate, then the ready-move default if the unit
   * already sits in the transfer zone, then the default for unknown cases with a WARN audit;
   * waypoints come from the cached work instruction positions.
   */
  protected void handleInboundMoveFromTransferZone(ICandidateMove inMove) {
    WorkInstruction ascWi = inMove.getWorkInstruction();
    WorkInstruction agvWi = inMove.getRelatedAgvWi();
    LocPosition fromPos = inMove.getWiFromPositionCached();
    LocPosition toPos = inMove.getWiToPositionCached();

    Date transferTime = findTransferTimeForInboundItv(agvWi, inMove);

    //sometimes, we can have containers already in the TZ
    //take a relaxed approach to these moves:
    //1. assume the transfer is ready to go now
    //2. use the default transfer time for a ready inbound move
    if (transferTime == null && isUfvInTransferZone(ascWi.getWiUfv())) {
      inMove.addAuditMessage("handleInboundMoveFromTransferZone: unit is already in transfer zone, transfer may proceed immediately");
      transferTime = getDefaultTransferTimeForReadyInboundMove();
    }

    if (transferTime == null) {
      transferTime = getDefaultTransferTimeForUnknownCases();
      inMove.addAuditMessage(Level.WARN,
        "transfer time estimate was null, using default value of: " + transferTime);
    } else {
      inMove.addAuditMessage("transfer time: " + transferTime);
    }

    inMove.setStateIncluded("handleInboundMoveToTransferZone");
    inMove.setOptionalProperty(TRANSFER_TIME_PROPERTY, transferTime);
    inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(fromPos));
    inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(toPos));
  }

  /**
   * A failure while checking dispatch is downgraded to the not-dispatched path instead of aborting
   * the whole run.
   */
  protected void handleOutboundMoveToTransferZone(ICandidateMove inMove) {
    WorkInstruction agvWi = inMove.getRelatedAgvWi();

    boolean isAgvDispatched = false;
    try {
      isAgvDispatched = isRelatedAgvWorkAssignmentDispatched(agvWi, inMove);
    } catch (Exception e) {
      inMove.addAuditMessage(Level.WARN, "exception encountered, move will be treated as if agv is not dispatched: " + e);
    }

    if (isAgvDispatched) {
      handleOutboundMoveToTransferZoneAgvDispatched(inMove);
    } else {
      handleOutboundMoveToTransferZoneAgvNotDispatched(inMove);
    }
  }

  /**
   * Same fallback as the inbound transfer-zone case, but without the shortcut for a unit already
   * in the zone.
   */
  protected void handleOutboundMoveToTransferZoneAgvDispatched(ICandidateMove inMove) {
    WorkInstruction agvWi = inMove.getRelatedAgvWi();
    LocPosition fromPos = inMove.getWiFromPositionCached();
    LocPosition toPos = inMove.getWiToPositionCached();

    Date transferTime = findTransferTimeForOutboundItv(agvWi, inMove);

    if (transferTime == null) {
      transferTime = getDefaultTransferTimeForUnknownCases();
      inMove.addAuditMessage(Level.WARN, "transfer time estimate was null, using default value of: " + transferTime);
    } else {
      inMove.addAuditMessage("transfer time: " + transferTime);
    }

    inMove.setStateIncluded("handleOutboundMoveToTransferZoneAgvDispatched");
    inMove.setOptionalProperty(TRANSFER_TIME_PROPERTY, transferTime);
    inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(fromPos));
    inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(toPos));
  }

  /**
   * Builds the initiated info directly at the transfer-zone destination without calling the
   * decker.
   */
  protected void handleOutboundMoveToTransferZoneAgvNotDispatched(ICandidateMove inMove) {
    //only moves managed by the imminent scheduler are handled here
    if (!isMoveAllowedOnImminentSchedule(inMove)) {
      inMove.setStateExcluded("handleOutboundMoveToTransferZoneAgvNotDispatched: move is not managed by imminent scheduler");
      return;
    }

    WorkInstruction agvWi = inMove.getRelatedAgvWi();
    LocPosition fromPos = inMove.getWiFromPositionCached();
    LocPosition toPos = inMove.getWiToPositionCached();

    Date transferTime = null;
    try {
      // The planned fetch time comes from the AGV work instruction and its estimated move time; a
      // null result or an exception excludes the move.
      transferTime = new AscSchedulerAgvUtil().getAgvPlannedFetchTime(agvWi, agvWi.getWiEstimatedMoveTime());
      if (transferTime == null) {
        inMove.setStateExcluded("planned fetch time was null");
        return;
      }
    } catch (Exception e) {
      LOGGER.warn("exception while calculating planned fetch time", e);
      inMove.setStateExcluded("exception while calculating planned fetch time: " + e);
      return;
    }

    // The window is centred on the fetch time; a time of 1,000,000 ms gives a window from 985,000
    // to 1,015,000 ms.
    AscInitiatedMoveInfo info = createInitiatedInfoForLocPosition(toPos, transferTime);

    inMove.setOptionalProperty(INITIATED_MOVE_INFO, info);
    inMove.addAuditMessage("handleOutboundMoveToTransferZoneAgvNotDispatched: agv has not been dispatched, move will be marked as asc initiated");
    inMove.setStateIncluded("handleOutboundMoveToTransferZoneAgvNotDispatched");
    inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(fromPos));
    inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(toPos));
    // Set last because findTransferTimeForInitiatedMove reads the INITIATED_MOVE_INFO stored
    // above.
    inMove.setOptionalProperty(TRANSFER_TIME_PROPERTY, findTransferTimeForInitiatedMove(inMove));
  }

  /**
   * Creates a fixed-width window of 30 seconds around inTime and a slot choice for the given
   * position, then records that position on the info for later waypoint use; inTime must be
   * non-null.
   */
  protected AscInitiatedMoveInfo createInitiatedInfoForLocPosition(LocPosition inLocPosition, Date inTime) {
    //time window of 15 seconds either side of the given time
    Date windowStart = new Date(inTime.getTime() - TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));
    Date windowEnd = new Date(inTime.getTime() + TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));
    QueueTimeWindow queueTimeWindow = new QueueTimeWindow(windowStart, windowEnd);
    LOGGER.debug("Time window created for asc initiated move [start=" + windowStart + "; end=" + windowEnd + "]");

    //default score and row index, with the slot name and tier of the given position
    String chosenSlot = inLocPosition.getPosSlot();
    Serializable yardStackGkey = inLocPosition.getPosBin().getAbnGkey();
    long slotTier = inLocPosition.getPosTier();
    // A fixed score of 100 and row index of -1 are used, since no decker ran to produce real ones.
    long slotScore = 100;
    long rowIndex = -1;
    SlotChoiceCompletionEvent completionEvent = new SlotChoiceCompletionEvent(chosenSlot, yardStackGkey, slotScore, rowIndex,
      slotTier);
    // The null third argument means no updated reservation, so findTransferTimeForInitiatedMove
    // falls back to the input window end when the info reports no updated window.
    AscInitiatedMoveInfo info = new AscInitiatedMoveInfo(completionEvent,
      queueTimeWindow,
      null);
    info.setLocPosition(inLocPosition);
    return info;
  }

  /**
   * The decker chooses the transfer-zone slot; the end waypoint is that slot and the start is the
   * work instruction's origin.
   */
  protected void handleOutboundMoveDestinationOutsideBlock(ICandidateMove inMove) {
    //only moves managed by the imminent scheduler are handled here
    if (!isMoveAllowedOnImminentSchedule(inMove)) {
      inMove.setStateExcluded("handleOutboundMoveDestinationOutsideBlock: move is not managed by the imminent dispatch scheduler");
      return;
    }

    deckOutboundMove(inMove);

    // deckOutboundMove marks the move included only on full success; every failure path excludes
    // it, so the info is guaranteed here.
    if (inMove.isIncluded()) {
      AscInitiatedMoveInfo moveInfo = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
      inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(moveInfo.getLocPosition()));
      inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached()));
      inMove.setOptionalProperty(TRANSFER_TIME_PROPERTY, findTransferTimeForInitiatedMove(inMove));
    }
  }

  /**
   * False when the move has no ASC move entity.
   */
  protected boolean isMoveAllowedOnImminentSchedule(ICandidateMove inMove) {
    return inMove.hasAscMoveEntity() && inMove.getAscMoveEntity().isManagedByImminentDispatchScheduler();
  }

  /**
   * Mirror of the outbound case: the decked slot becomes the start waypoint and the work
   * instruction's destination the end.
   */
  protected void handleInboundMoveOriginOutsideBlock(ICandidateMove inMove) {
    //only moves managed by the imminent scheduler are handled here
    if (!isMoveAllowedOnImminentSchedule(inMove)) {
      inMove.setStateExcluded("handleInboundMoveOriginOutsideBlock:  move is not managed by the imminent dispatch scheduler");
      return;
    }

    deckInboundMove(inMove);

    if (inMove.isIncluded()) {
      AscInitiatedMoveInfo moveInfo = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
      inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(moveInfo.getLocPosition()));
      inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached()));
      inMove.setOptionalProperty(TRANSFER_TIME_PROPERTY, findTransferTimeForInitiatedMove(inMove));
    }
  }

  /**
   * Reads INITIATED_MOVE_INFO and TRANSFER_TIME_PROPERTY, so both must already be set by the
   * include handlers.
   */
  protected void updateMoveFields(ICandidateMove inMove) {
    inMove.setTransferType(findTransferType(inMove));
    inMove.setMovePurpose(findMovePurpose(inMove));
    inMove.setAscInitiatedMove(isInitiated(inMove));
    inMove.setTransportInterchangeTime((Date) inMove.getOptionalProperty(TRANSFER_TIME_PROPERTY));
  }

  /**
   * Prefers the decker's updated reservation end over the end of the requested window; callers
   * invoke it only after INITIATED_MOVE_INFO is set, and a null result fails the assertion.
   */
  protected Date findTransferTimeForInitiatedMove(@NotNull ICandidateMove inMove) {
    Date transferTime = null;
    AscInitiatedMoveInfo info = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
    if (info.hasUpdatedWindow()) {
      transferTime = info.getUpdatedWindow().getReservationEnd();
    } else {
      transferTime = info.getInputWindow().getEnd();
    }

    inMove.addAuditMessage("transfer time for ASC initiated move is " + transferTime);
    assertNotNull("any accepted asc initiated move should have an end time for the time window: " + inMove, transferTime);

    return transferTime;
  }

  protected WaMovePurposeEnum findMovePurpose(ICandidateMove inMove) {
    return isInbound(inMove) ? WaMovePurposeEnum.TRANSFER_IN : WaMovePurposeEnum.TRANSFER_OUT;
  }

  protected boolean isInbound(ICandidateMove inMove) {
    return inMove.isWiInbound();
  }

  /**
   * The transfer-zone side is the start waypoint for inbound moves and the end waypoint for
   * outbound ones; asynchronous inbound gives ASYNC_PUT_HARD, asynchronous outbound
   * ASYNC_FETCH_SOFT, and any synchronous case SYNC_SOFT.
   */
  @NotNull
  protected ControlHorizTransferTypeEnum findTransferType(ICandidateMove inMove) {
    if (isInbound(inMove)) {
      IAscWaypoint tzWaypoint = inMove.getStartWaypoint();
      boolean isAsync = isAsynchronousTP(tzWaypoint);
      if (isAsync) {
        return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
      } else {
        return ControlHorizTransferTypeEnum.SYNC_SOFT;
      }
    } else {
      IAscWaypoint tzWaypoint = inMove.getEndWaypoint();
      boolean isAsync = isAsynchronousTP(tzWaypoint);
      if (isAsync) {
        return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
      } else {
        return ControlHorizTransferTypeEnum.SYNC_SOFT;
      }
    }
  }

  /**
   * Asks the transfer zone decker for a slot for this one outbound work instruction in the main
   * stowage block, using a window of 15 seconds either side of the planned fetch time and an
   * asynchronous transfer type request; any exception excludes the move.
   */
  private void deckOutboundMove(ICandidateMove inMove) {
    assertFalse("work instruction should not already be split", inMove.isWiDestinationInAscBlock());
    assertTrue("work instruction must be outbound", inMove.isWiOutbound());

    WorkInstruction outboundWi = inMove.getWorkInstruction();
    AbstractBin fromPos = inMove.getWiFromPositionCached().getPosBin();

    try {
      Date adjustedEmt = new AscSchedulerAgvUtil().getAgvPlannedFetchTime(outboundWi, inMove.getWiEstimatedMoveTime());
      if (adjustedEmt == null) {
        //in this state, we cannot determine a time window for the decker so exit here
        inMove.setStateExcluded("planned fetch time could not be calculated " + outboundWi);
        return;
      }
      Date windowStart = new Date(adjustedEmt.getTime() - TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));
      Date windowEnd = new Date(adjustedEmt.getTime() + TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));
      QueueTimeWindow queueTimeWindow = new QueueTimeWindow(windowStart, windowEnd);

      inMove.addAuditMessage("time window created for asc initiated move [start=" + windowStart + "; end=" + windowEnd + "]");

      // Counted before invoke, so attempts that throw are still included in the count.
      _tzDeckerInvocationCount++;

      TransferZoneDeckerInvoker tzDecker = new TransferZoneDeckerInvoker(
        Arrays.asList(outboundWi),
        _mainStowageBlock.getBlockName(),
        _mainStowageBlock,
        queueTimeWindow,
        fromPos == null ? null : fromPos.getAbnGkey(),
        QueueServerClass.getAsynchronousTransferTypeRequest(false),
        null,
        null,
        null);

      tzDecker.setDeckAsTwins(false);
      tzDecker.setTpReservationRequired(false);
      tzDecker.setTransferringIntoBlock(false);
      tzDecker.setHardTzPreference(false);

      SlotChoiceCompletionEvent slotChoice = tzDecker.invoke(false);

      if (slotChoice == null) {
        inMove.setStateExcluded("transfer zone decker slot choice is null");
        return;
      }
      if (slotChoice.isFailedToDeck()) {
        inMove.setStateExcluded("transfer zone failed to deck " + outboundWi);
        return;
      }
      //find the updated reservation for this work instruction, if any
      QueueJob updatedReservation = null;
      // If several reservations match the work instruction key, the last one wins; none leaves it
      // null.
      for (QueueJob updatedReservationCandidate : slotChoice.getUpdatedReservations()) {
        if (outboundWi.getWiGkey().equals(updatedReservationCandidate.getClientKey())) {
          updatedReservation = updatedReservationCandidate;
        }
      }

      Date updatedReservationStart = updatedReservation == null ? null : updatedReservation.getReservationStart();
      Date updatedReservationEnd = updatedReservation == null ? null : updatedReservation.getReservationEnd();
      inMove.addAuditMessage("decked to tz=" + slotChoice.getChosenSlotName() +
        "; updated start=" + updatedReservationStart +
        "; updated end=" + updatedReservationEnd + "]");

      // Stored before the position is resolved, so a move excluded below still reports isInitiated
      // as true.
      AscInitiatedMoveInfo ascInitiatedMoveInfo = new AscInitiatedMoveInfo(slotChoice, queueTimeWindow, updatedReservation);
      inMove.setOptionalProperty(INITIATED_MOVE_INFO, ascInitiatedMoveInfo);

      LocPosition locPosition = convertSlotChoiceToLocPosition(outboundWi, ascInitiatedMoveInfo.getSlotChoice());
      if (locPosition == null) {
        inMove.setStateExcluded("cannot resolve loc position: " + ascInitiatedMoveInfo.getSlotChoice());
        return;
      }

      ascInitiatedMoveInfo.setLocPosition(locPosition);
      inMove.setStateIncluded("deckOutboundMove asc initiated move decked to " + slotChoice.getChosenSlotName());
    } catch (Exception e) {
      String message = "failed in deckOutboundMove(): " + outboundWi + "; " + e;
      LOGGER.error(message, e);
      inMove.setStateExcluded(message);
    }
  }

  /**
   * Inbound counterpart of deckOutboundMove: it uses the planned put time, a synchronous transfer
   * type request, transfer into the block and no origin bin key.
   */
  private void deckInboundMove(ICandidateMove inMove) {
    assertFalse("work instruction should not be split", inMove.isWiOriginInAscBlock());
    assertTrue("work instruction must be inbound", inMove.isWiInbound());

    WorkInstruction inboundWi = inMove.getWorkInstruction();
    AscInitiatedMoveInfo ascInitiatedMoveInfo = null;

    try {
      Date adjustedEmt = new AscSchedulerAgvUtil().getAgvPlannedPutTime(inboundWi, inboundWi.getWiEstimatedMoveTime());
      if (adjustedEmt == null) {
        //in this state, we cannot determine a time window for the decker so exit here
        inMove.setStateExcluded("planned put time could not be calculated " + inboundWi);
        return;
      }
      Date windowStart = new Date(adjustedEmt.getTime() - TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));
      Date windowEnd = new Date(adjustedEmt.getTime() + TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));
      QueueTimeWindow queueTimeWindow = new QueueTimeWindow(windowStart, windowEnd);


      inMove.addAuditMessage("time windows passed to tz decker [start=" + windowStart + "; end=" + windowEnd + "]");

      _tzDeckerInvocationCount++;

      TransferZoneDeckerInvoker tzDecker = new TransferZoneDeckerInvoker(
        Arrays.asList(inboundWi),
        _mainStowageBlock.getBlockName(),
        _mainStowageBlock,
        queueTimeWindow,
        null,
        QueueServerClass.getSynchronousTransferTypeRequest(false),
        null,
        null,
        null);

      tzDecker.setDeckAsTwins(false);
      tzDecker.setTpReservationRequired(false);
      tzDecker.setTransferringIntoBlock(true);
      tzDecker.setHardTzPreference(false);

      SlotChoiceCompletionEvent slotChoice = tzDecker.invoke(false);

      if (slotChoice == null) {
        inMove.setStateExcluded("transfer zone decker slot choice is null");
        return;
      }
      if (slotChoice.isFailedToDeck()) {
        inMove.setStateExcluded("transfer zone failed to deck " + inboundWi);
        return;
      }

      //find the updated reservation for this work instruction, if any
      QueueJob updatedReservation = null;
      for (QueueJob updatedReservationCandidate : slotChoice.getUpdatedReservations()) {
        if (inboundWi.getWiGkey().equals(updatedReservationCandidate.getClientKey())) {
          updatedReservation = updatedReservationCandidate;
        }
      }

      Date updatedReservationStart = updatedReservation == null ? null : updatedReservation.getReservationStart();
      Date updatedReservationEnd = updatedReservation == null ? null : updatedReservation.getReservationEnd();
      inMove.addAuditMessage("decked to tz=" + slotChoice.getChosenSlotName() +
        "; updated start=" + updatedReservationStart +
        "; updated end=" + updatedReservationEnd + "]");

      ascInitiatedMoveInfo = new AscInitiatedMoveInfo(slotChoice, queueTimeWindow, updatedReservation);
      inMove.setOptionalProperty(INITIATED_MOVE_INFO, ascInitiatedMoveInfo);

      LocPosition locPosition = convertSlotChoiceToLocPosition(inboundWi, slotChoice);
      if (locPosition == null) {
        inMove.setStateExcluded("cannot resolve loc position: " + slotChoice);
        return;
      }

      ascInitiatedMoveInfo.setLocPosition(locPosition);
      inMove.setStateIncluded("deckInboundMove asc initiated move decked to: " + slotChoice);
    } catch (Throwable t) {
      String message = "failed in deckInboundMove(): " + inboundWi + "; " + t;
      LOGGER.error(message, t);
      inMove.setStateExcluded(message);
    }
  }

  /**
   * True only when the move starts in the stowage block and its start waypoint is stacked above
   * the start of some accepted move that is not initiated.
   */
  protected boolean isMoveCoveringAcceptedMove(ICandidateMove inMove) {
    if (inMove.isWiOriginInStowageBlock()) {
      for (ICandidateMove otherMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
        if (inMove.getStartWaypoint().isStackedAbove(otherMove.getStartWaypoint())) {
          if (!isInitiated(otherMove)) {
            return true;
          }
        }
      }
    }
    return false;
  }


  @Override
  protected String getComponentId() {
    return COMPONENT_ID;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  public int getTzDeckerInvocationCount() {
    return _tzDeckerInvocationCount;
  }

  /**
   * Never reset in this class, so it accumulates across runs on the same instance.
   */
  private int _tzDeckerInvocationCount = 0;

  /**
   * Key of the AscInitiatedMoveInfo; its presence is what marks a move as initiated.
   */
  private static final String INITIATED_MOVE_INFO = "INITIATED_MOVE_INFO";
  private static final String TRANSFER_TIME_PROPERTY = "TRANSFER_TIME_PROPERTY";
  private static final String COMPONENT_ID = "AGV_MOVE_COMPONENT";
  private static final Logger LOGGER = Logger.getLogger(ShortTermAgvMovesComponent.class);
}
