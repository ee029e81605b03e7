package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.util.InventoryUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Gets the list of candidate moves feasible for scheduling.
 *
 * <p>The algorithm will iterate through all load moves including twin moves and exclude moves that exceed backreach capacity
 *
 * @see DischargeCandidateMovesComponent
 */
public class LoadCandidateMovesComponent extends AbstractAshPrioritySchedulerDataProviderComponent {

  @Override
  protected void doRun() {
    IAshPrioritySchedulerModel model = getModel();
    findBackreachFeasibleMoves(model.getWiMap(), model.getCandidateWiMap());
    logWis(model.getCandidateWiMap(), "LoadCandidateMovesComponent:");
  }

  @Override
  protected boolean shouldRun() {
    return !getModel().getWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
  }

  protected void findBackreachFeasibleMoves(@NotNull Multimap<PointOfWork, WorkInstruction> inAllMovesMap, @NotNull Multimap<PointOfWork, WorkInstruction> inFeasibleMovesMap) {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    // Available lanes are keyed by point-of-work gkey. A point of work missing from the map gets
    // null, which admits no new unscheduled moves and is never decremented.
    Map<Long, Long> availableLaneMap = findBackreachAvailability();
    ct.reportInterval("LoadCandidateMovesComponent:findBackreachOccupancy");
    prioritizeAndExcludeMoves(inAllMovesMap, availableLaneMap, inFeasibleMovesMap);
    ct.reportInterval("LoadCandidateMovesComponent:prioritizeAndExcludeMoves");
  }

  protected void prioritizeAndExcludeMoves(@NotNull Multimap<PointOfWork, WorkInstruction> inMoveMap, @NotNull Map<Long, Long> inAvailableLaneMap,
                                           @NotNull Multimap<PointOfWork, WorkInstruction> inFeasibleMovesMap) {
    // Shared across all points of work; holds gkeys of companions of twins already admitted.
    Set<Long> twinCompanionGkeySet = new HashSet<>();
    for (PointOfWork pow : inMoveMap.keySet()) {
      Long availableBrLanes = inAvailableLaneMap.get(pow.getPointofworkGkey());
      LOGGER.debug(pow.getPointofworkName() + " has " + availableBrLanes + " empty lanes");

      for (WorkInstruction wi : inMoveMap.get(pow)) {
        final WiMoveKindEnum moveKindEnum = InventoryUtil.getEffectiveMoveKind(wi.getWiMoveKind(), wi.getWiToPosition());
        if (!WiMoveKindEnum.VeslLoad.equals(moveKindEnum)) {
          // Move is not a load so continue
          continue;
        }
        boolean isMoveNotYetScheduled = isMoveNotYetScheduled(wi);

        // Without free lanes, unscheduled moves are left out of the feasible list unless their twin was already admitted
        if (availableBrLanes != null && availableBrLanes > 0L || !isMoveNotYetScheduled
            || isWiPartOfTwinPairAdmittedAtBackreachAlready(wi, twinCompanionGkeySet)) {
          // Sufficient capacity, or move is already scheduled, or move is a twin-move that is already admitted
          if (isMoveNotYetScheduled) {
            inFeasibleMovesMap.put(pow, wi);
          }
          if (!TwinWithEnum.NONE.equals(wi.getWiTwinWith()) && !isWiPartOfTwinPairAdmittedAtBackreachAlready(wi, twinCompanionGkeySet)) {
            // If this is a twin move, then track its companion ID
            // We need to do this outside the isMoveNotYetScheduled check because this needs the keep the twin companions
            // untracked if they have already shown up on the list
            trackTwinCompanion(wi, twinCompanionGkeySet);
          }
          // Only make an adjustment if the twin is counted for the first time
          if (availableBrLanes != null && !isWiPartOfTwinPairAdmittedAtBackreachAlready(wi, twinCompanionGkeySet)) {
            // Lanes can drop below zero when scheduled moves exceed capacity. Any count of zero or
            // less blocks further unscheduled moves.
            availableBrLanes--;
          }
        }
      }
    }
  }

  protected Map<Long, Long> findBackreachAvailability() {
    return getCraneInventoryProvider().
        getAvailableBackreachLaneCount(getModel().getPowGkeys(), true, getConfigProvider().shouldAdjustBackreachAvailability());
  }

  protected void trackTwinCompanion(WorkInstruction inWi, Set<Long> inTwinCompanionGkeys) {
    // If the twin companion cannot be found, nothing is tracked and the other half must find a
    // free lane itself.
    WorkInstruction twinWi = inWi.getTwinCompanion();
    if (twinWi != null) {
      inTwinCompanionGkeys.add(twinWi.getWiGkey());
    }
  }

  protected void logLaneAvailability(@NotNull Long inPowGkey, Long inAvailableBrLanes) {
    PointOfWork pow = PointOfWork.hydrate(inPowGkey);
    LOGGER.debug(pow.getPointofworkName() + " has " + inAvailableBrLanes + " empty lanes");
  }

  protected WorkInstruction getWi(@NotNull IAhtMove inMove) {
    return WorkInstruction.hydrate(inMove.getMoveGkey());
  }

  protected boolean isWiPartOfTwinPairAdmittedAtBackreachAlready(@NotNull WorkInstruction inWi, Set<Long> inTwinCompanionGkeySet) {
    return inTwinCompanionGkeySet.contains(inWi.getWiGkey());
  }

  private static final Logger LOGGER = Logger.getLogger(LoadCandidateMovesComponent.class);
}
