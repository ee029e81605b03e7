package com.talbero.control.business.ash.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.autoshuttle.IAutoShuttleSchedulerConfigurationProvider;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Excludes dispatchable moves that are not yet ready to be scheduled. Twins are treated as a pair:
 * both go in together or neither does.
 */
public class MoveReadinessComponent implements IMoveReadinessComponent {

  /**
   * {@inheritDoc}
   */
  @Override
  public void excludeMovesIfNotReady(@NotNull AhtProblemSnapshot inSnapshot) {
    // With prefetch on, this component excludes no move at all.
    if (isPrefetchEnabled(inSnapshot)) {
      return;
    }

    dropMovesNotReadyForScheduling(inSnapshot);
  }

  /**
   * Exclude dispatchable moves that are not ready for scheduling. Ready for scheduling is defined as for:
   * 1) Discharge moves - always considered ready
   * 2) Other moves - an active ITV work assignment exists, the underlying container is at the waterside transfer
   * point, or the ASC has dispatched or completed the transfer out
   * 3) Twins moves - both TWIN companions are ready as defined above
   * <p>
   * Move is defined as not ready for scheduling if none of the above applies.
   *
   * @param inSnapshot moves
   */
  protected void dropMovesNotReadyForScheduling(@NotNull AhtProblemSnapshot inSnapshot) {
    List<IAhtMove> movesReadyForScheduling = new ArrayList<>();
    Map<Serializable, Boolean> twinCompanionReadinessMap = new HashMap<>();
    Map<Serializable, IAhtMove> twinCompanionMap = new HashMap<>();

    // The first pass only collects ready moves. Exclusion waits for the second pass because a
    // twin's readiness is known only once both companions have been seen.
    for (IAhtMove move : inSnapshot.getMoves()) {
      if (!move.isDispatchable()) {
        continue;
      }

      // Discharge moves skip all readiness and twin checks, even when twinned.
      if (isDischarge(move)) {
        movesReadyForScheduling.add(move);
        continue;
      }

      considerMoveIfReadyForScheduling(movesReadyForScheduling, twinCompanionReadinessMap, twinCompanionMap, move);
    }

    // Only dispatchable moves are excluded; non-dispatchable ones keep their current state.
    for (IAhtMove move : inSnapshot.getMoves()) {
      if (!move.isDispatchable()) {
        continue;
      }

      // A twin whose companion is absent or not dispatchable is never added to the ready list, so
      // it is excluded here.
      if (!movesReadyForScheduling.contains(move)) {
        move.excludeMove("Move not ready for scheduling, set to excluded!");
      }
    }
  }

  /**
   * Calculates if a move can be considered for scheduling.
   */
  protected void considerMoveIfReadyForScheduling(List<IAhtMove> inMovesReadyForScheduling,
                                                  Map<Serializable, Boolean> inTwinCompanionReadinessMap,
                                                  Map<Serializable, IAhtMove> inTwinCompanionMap,
                                                  IAhtMove inMove) {
    if (isReadyForScheduling(inMove)) {
      if (inMove.getRelatedMoveKeys().isEmpty()) {
        // Single move
        inMovesReadyForScheduling.add(inMove);
      } else {
        processTwinReadiness(inMovesReadyForScheduling, inTwinCompanionReadinessMap, inTwinCompanionMap, inMove);
      }
    } else if (!inMove.getRelatedMoveKeys().isEmpty()) {
      // Twin move not ready, mark it as not ready for its companion
      inTwinCompanionReadinessMap.put(inMove.getGkey(), Boolean.FALSE);
    }
  }

  /**
   * Returns true if the move has a job gkey or its WI has an active ITV (current) WA.
   */
  protected boolean hasActiveItvWorkAssignment(@NotNull IAhtMove inAhtMove) {
    // A job gkey counts as ready without hydrating the WI.
    if (inAhtMove.getJobGKey() != null) {
      return true;
    } else {
      WorkInstruction wi = WorkInstruction.hydrate(inAhtMove.getGkey());
      WorkAssignment itvWa = wi.getWiItvWorkAssignment();
      // An aborted or rejected ITV WA does not count.
      return itvWa != null && !itvWa.isWorkAssignmentAbortedOrRejected();
    }
  }

  /**
   * Adds candidate move(s) to the list if not already present.
   */
  protected void addToReadyMovesListIfNotPresent(List<IAhtMove> inMovesReadyForScheduling, IAhtMove... inCandidateMoves) {
    for (IAhtMove move : inCandidateMoves) {
      if (!inMovesReadyForScheduling.contains(move)) {
        inMovesReadyForScheduling.add(move);
      }
    }
  }

  /**
   * Processes twin move(s) readiness.
   */
  protected void processTwinReadiness(List<IAhtMove> inMovesReadyForScheduling,
                                      Map<Serializable, Boolean> inTwinCompanionReadinessMap,
                                      Map<Serializable, IAhtMove> inTwinCompanionMap,
                                      IAhtMove inMove) {
    // Only the first related key is read, so this handles pairs. Example: A is seen first and
    // ready, so it is stored TRUE and nothing is added; then B is ready and both are added. If A
    // was not ready, B finds FALSE and neither is added. If B is not ready, B is stored FALSE and
    // A is never added.
    Serializable twinCompanionGkey = Iterables.get(inMove.getRelatedMoveKeys(), 0);
    if (!inTwinCompanionReadinessMap.containsKey(twinCompanionGkey)) {
      // No other companion read, mark current companion as ready
      inTwinCompanionReadinessMap.put(inMove.getGkey(), Boolean.TRUE);
      inTwinCompanionMap.put(inMove.getGkey(), inMove);
    } else if (Boolean.TRUE.equals(inTwinCompanionReadinessMap.get(twinCompanionGkey))) {
      // Adds both companions together; the presence check keeps either from being listed twice.
      addToReadyMovesListIfNotPresent(inMovesReadyForScheduling, inMove, inTwinCompanionMap.get(twinCompanionGkey));
    } else {
      LOGGER.debug("Twin companion is either still on vessel or in stow block, not ready for scheduling: " + inMove);
    }
  }

  /**
   * Returns true if move is ready for scheduling.
   */
  protected boolean isReadyForScheduling(IAhtMove inAhtMove) {
    // Checked in order: an ITV WA, then the container at the waterside transfer point, then an ASC
    // transfer-out.
    if (hasActiveItvWorkAssignment(inAhtMove)) {
      return true;
    }

    WorkInstruction wi = WorkInstruction.hydrate(inAhtMove.getGkey());
    UnitFacilityVisit ufv = wi != null ? wi.getWiUfv() : null;
    LocPosition ufvPos = ufv != null ? ufv.getUfvLastKnownPosition() : null;
    boolean ctrPosIsWatersideTz = ufvPos != null && ufvPos.isWatersideTransferPoint();
    boolean isMoveReady =  ctrPosIsWatersideTz || isAscDispatchedOrCompletedToMoveCtrToTz(wi);

    if (!isMoveReady) {
      LOGGER.debug("Container still in stow block, not ready for scheduling: " + inAhtMove);
    }

    return isMoveReady;
  }

  /**
   * Returns true if move is of kind discharge.
   */
  protected boolean isDischarge(IAhtMove inAhtMove) {
    // Compared by move kind name key; every other kind, load included, goes through the readiness
    // checks.
    return "DSCH".equals(inAhtMove.getMoveKind().getNameKey());
  }

  /**
   * Returns true if move is of kind load.
   */
  protected boolean isLoad(IAhtMove inAhtMove) {
    return "LOAD".equals(inAhtMove.getMoveKind().getNameKey());
  }

  /**
   * Returns true if the work instruction has a container at the waterside transfer zone or the ASC has
   * dispatched or completed the transfer out.
   */
  protected boolean isReadyAtWatersideTzOrAscDispatched(@NotNull WorkInstruction inWi) {
    // Same rule as isReadyForScheduling without the ITV WA check; the WI must be non-null.
    UnitFacilityVisit ufv = inWi.getWiUfv();
    LocPosition ufvPos = ufv != null ? ufv.getUfvLastKnownPosition() : null;
    boolean ctrPosIsWatersideTz = ufvPos != null && ufvPos.isWatersideTransferPoint();
    boolean isMoveReady =  ctrPosIsWatersideTz || isAscDispatchedOrCompletedToMoveCtrToTz(inWi);

    if (!isMoveReady) {
      LOGGER.debug("Container still in stow block, not ready for scheduling: " + inWi.describeWi());
    }

    return isMoveReady;
  }

  /**
   * A load WI can also be considered as ready if the ASC has dispatched or has completed a move.
   */
  protected boolean isAscDispatchedOrCompletedToMoveCtrToTz(WorkInstruction inWorkInstruction) {
    // The ASC leg is the previous WI. ACCEPTED counts as dispatched. A missing previous WI or WA
    // means not ready.
    WorkInstruction ascWi = inWorkInstruction.getPreviousWorkInstruction();
    WorkAssignment ascWa = ascWi != null ? ascWi.getWiCheWorkAssignment() : null;
    return ascWa != null &&
        WaMovePurposeEnum.TRANSFER_OUT.equals(ascWa.getWorkassignmentMovePurposeEnum()) &&
        (WaStatusEnum.ACCEPTED.equals(ascWa.getWorkassignmentStatusEnum()) ||
        WaStatusEnum.COMPLETED.equals(ascWa.getWorkassignmentStatusEnum()));
  }

  /**
   * Returns true if prefetching instructions to the ASH is enabled.
   */
  protected boolean isPrefetchEnabled(@NotNull AhtProblemSnapshot inSnapshot) {
    return getConfigProvider(inSnapshot).isPrefetchEnabled();
  }

  /**
   * Returns the configuration provider from the given AHT problem snapshot.
   */
  protected IAutoShuttleSchedulerConfigurationProvider getConfigProvider(@NotNull AhtProblemSnapshot inSnapshot) {
    // The cast throws ClassCastException if the snapshot holds a provider of another type.
    return (IAutoShuttleSchedulerConfigurationProvider) inSnapshot.getConfigProvider();
  }

  protected static final Logger LOGGER = Logger.getLogger(MoveReadinessComponent.class);
}
