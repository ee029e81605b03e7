package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Filter the candidate work instructions to the ones that are feasible and ready to be scheduled.
 */
public class FilterMovesComponent extends AbstractAshPrioritySchedulerDataProviderComponent {

  @Override
  protected void doRun() {
    IAshPrioritySchedulerModel model = getModel();
    filterMovesNotReadyForScheduling(model.getCandidateWiMap(), model.getWiReadyForScheduling());
  }

  @Override
  protected boolean shouldRun() {
    return !getModel().getCandidateWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
  }

  /**
   * Put only the container moves that are ready for scheduling. Infeasible twins, partially identified twins and
   * identified but not decked twins are ignored. Discharge moves are always ready; other moves must be ready themselves
   * and, unless carried as a single, their twin companion must be ready as well.
   */
  protected void filterMovesNotReadyForScheduling(@NotNull Multimap<PointOfWork, WorkInstruction> inCandidateMovesMap, @NotNull Multimap<PointOfWork, WorkInstruction> inMovesReadyForSchedulingMap) {
    ITwinCompanionProvider twinCompanionProvider = getModel().getTwinCompanionProvider();
    Set<WorkInstruction> movesReadyForScheduling = new HashSet<>();
    // Records, per work instruction key, whether a twin half seen earlier in the pass was ready
    // (true) or not (false). Singles are never recorded.
    Map<Serializable, Boolean> twinCompanionReadinessMap = new HashMap<>();

    // Do this in separate loop to filter out moves that doesn't have it twin companion or whose twin companion is not decked yet
    for (PointOfWork pow : inCandidateMovesMap.keySet()) {
      for (WorkInstruction wi : inCandidateMovesMap.get(pow)) {
        // Exclusions are checked before readiness, so a skipped twin half never enters the
        // readiness map and its companion is left waiting.
        if (twinCompanionProvider.isInfeasibleTwin(wi.getWiGkey())) {
          continue;
        } else if (isPartiallyIdentifiedDischargeTwin(wi)) {
          LOGGER.trace("Move is part of partially identified twin pair, will be ignored: " + wi.describeWi());
          continue;
        } else if (isIdentifiedButNotDeckedDischargeTwin(wi)) {
          LOGGER.trace("Move is part of identified but not decked twin pair, will be ignored: " + wi.describeWi());
          continue;
        }

        // At this point, the twins will only be put if they have it other half and that both twins are ready for scheduling or the move is a single
        // Move needs to "know" if its twin companion is ready so we can filter it
        if (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())) {
          movesReadyForScheduling.add(wi);
        } else {
          considerMoveIfReadyForScheduling(movesReadyForScheduling, twinCompanionReadinessMap, wi);
        }
      }
    }

    // Add the ones that are feasible from the map created earlier
    for (PointOfWork pow : inCandidateMovesMap.keySet()) {
      for (WorkInstruction wi : inCandidateMovesMap.get(pow)) {
        if (movesReadyForScheduling.contains(wi)) {
          inMovesReadyForSchedulingMap.put(pow, wi);
        }
      }
    }
  }

  /**
   * Twins that are partially identified are not allowed to schedule.
   *
   * @param inWi Work Instruction to check if it is a partially identified twin
   * @return true if it is partially identified twin, otherwise false
   */
  protected boolean isPartiallyIdentifiedDischargeTwin(WorkInstruction inWi) {
    return getModel().getTwinCompanionProvider().isPartiallyIdentifiedTwin(inWi.getWiGkey());
  }

  /**
   * Twins that have their two halves linked but not yet decked are not allowed to schedule.
   *
   * @param inWi Work Instruction to check if it is an identified but not decked twin
   * @return true if the twin is identified but not decked, otherwise false
   */
  protected boolean isIdentifiedButNotDeckedDischargeTwin(WorkInstruction inWi) {
    return getModel().getTwinCompanionProvider().isIdentifiedButNotDeckedTwin(inWi.getWiGkey());
  }

  /**
   * A half that is not ready is recorded as false so that its companion, if seen later, is not
   * added either.
   */
  protected void considerMoveIfReadyForScheduling(Set<WorkInstruction> inMovesReadyForScheduling, Map<Serializable, Boolean> inTwinCompanionReadinessMap, WorkInstruction inWi) {
    ITwinCompanionProvider twinCompanionProvider = getTwinCompanionProvider();

    if (isReadyForScheduling(inWi)) {
      if (twinCompanionProvider.isSingle(inWi.getWiGkey()) || twinCompanionProvider.shouldBeCarriedAsSingle(inWi.getWiGkey())) {
        // If move is identified as single or a twin being carried as a single, schedule regardless of whether its twin is ready or not
        inMovesReadyForScheduling.add(inWi);
      } else {
        processTwinReadiness(inMovesReadyForScheduling, inTwinCompanionReadinessMap, inWi);
      }
    } else if (!twinCompanionProvider.isSingle(inWi.getWiGkey())) {
      inTwinCompanionReadinessMap.put(inWi.getPrimaryKey(), false);
    }
  }

  /**
   * If an active ITV work assignment exists, then this move does not need to be "ready" since it is already moving
   *
   * @param inWi Work Instruction to check
   * @return true if the ITV work assignment exists and is not aborted or rejected, otherwise false
   */
  protected boolean hasActiveItvWorkAssignment(@NotNull WorkInstruction inWi) {
    WorkAssignment itvWa = inWi.getWiItvWorkAssignment();
    return itvWa != null && !itvWa.isWorkAssignmentAbortedOrRejected();
  }

  protected void processTwinReadiness(Set<WorkInstruction> inMovesReadyForScheduling, Map<Serializable, Boolean> inTwinCompanionReadinessMap, WorkInstruction inWi) {
    Serializable twinCompanionGkey = getTwinCompanionProvider().getTwinCompanionGkey(inWi.getWiGkey());

    // Order decides the outcome: the first half seen only records itself as ready, and the second
    // half adds both when the first was ready. If the first was not ready, neither is added. A
    // first half whose companion is not a candidate is never added.
    if (!inTwinCompanionReadinessMap.containsKey(twinCompanionGkey)) {
      inTwinCompanionReadinessMap.put(inWi.getPrimaryKey(), true);
    } else if (Boolean.TRUE.equals(inTwinCompanionReadinessMap.get(twinCompanionGkey))) {
      // We've seen the twin companion and is also ready so both components of the pair should be included
      inMovesReadyForScheduling.add(inWi);
      inMovesReadyForScheduling.add(getTwinCompanionProvider().getTwinCompanion(inWi.getWiGkey()));
    } else {
      LOGGER.debug("Twin companion is either still on vessel or in stow block, not ready for scheduling: " + inWi.describeWi());
    }
  }

  /**
   * A move is ready for scheduling if it has an active ITV work assignment, its unit is at a waterside transfer point,
   * or the previous move has a transfer out work assignment that is accepted or completed.
   *
   * @param inWi Work Instruction to check
   * @return true if the move is ready for scheduling, otherwise false
   */
  protected boolean isReadyForScheduling(WorkInstruction inWi) {
    // A move whose ITV already holds an assignment that is not aborted or rejected counts as ready
    // regardless of container position.
    if (hasActiveItvWorkAssignment(inWi)) {
      return true;
    }

    UnitFacilityVisit ufv = inWi.getWiUfv();
    LocPosition ufvPos = ufv != null ? ufv.getUfvLastKnownPosition() : null;
    boolean ctrPosIsWatersideTz = ufvPos != null && ufvPos.isWatersideTransferPoint();

    boolean isMoveReady = ctrPosIsWatersideTz || isAscDispatchedOrCompletedToMoveCtrToTz(inWi);
    if (!isMoveReady) {
      LOGGER.debug("Container still in stow block, not ready for scheduling: " + inWi.describeWi());
    }

    return isMoveReady;
  }

  /**
   * Same position and transfer-out test as isReadyForScheduling, without the active ITV assignment
   * shortcut.
   */
  protected boolean isReadyAtWatersideTzOrAscDispatched(@NotNull WorkInstruction inWi) {
    UnitFacilityVisit ufv = inWi.getWiUfv();
    LocPosition ufvPos = ufv != null ? ufv.getUfvLastKnownPosition() : null;
    boolean ctrPosIsWatersideTz = ufvPos != null && ufvPos.isWatersideTransferPoint();

    boolean isMoveReady = ctrPosIsWatersideTz || isAscDispatchedOrCompletedToMoveCtrToTz(inWi);
    if (!isMoveReady) {
      LOGGER.debug("Container still in stow block, not ready for scheduling: " + inWi.describeWi());
    }

    return isMoveReady;
  }

  protected boolean isAscDispatchedOrCompletedToMoveCtrToTz(WorkInstruction inWorkInstruction) {
    // Readiness here comes from the previous move: its CHE assignment must be a transfer out that
    // is accepted or completed. A missing previous move or assignment, or any other purpose or
    // status, gives false.
    WorkInstruction ascWi = inWorkInstruction.getPreviousWorkInstruction();
    WorkAssignment ascWa = ascWi != null ? ascWi.getWiCheWorkAssignment() : null;
    return ascWa != null && WaMovePurposeEnum.TRANSFER_OUT.equals(ascWa.getWorkassignmentMovePurposeEnum())
            && (WaStatusEnum.ACCEPTED.equals(ascWa.getWorkassignmentStatusEnum()) || WaStatusEnum.COMPLETED.equals(ascWa.getWorkassignmentStatusEnum()));
  }

  protected ITwinCompanionProvider getTwinCompanionProvider() {
    return getModel().getTwinCompanionProvider();
  }

  protected static final Logger LOGGER = Logger.getLogger(FilterMovesComponent.class);


}
