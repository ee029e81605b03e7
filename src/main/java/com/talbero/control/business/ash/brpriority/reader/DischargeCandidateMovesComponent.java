/*
 * Picks the vessel discharge work instructions that are not yet scheduled and whose unit was last
 * seen in the backreach. It copies them, per point of work, from the model's move map into its
 * candidate map. doRun calls findBackreachFeasibleMoves, which times prioritizeAndExcludeMoves at
 * debug level. Each check walks from the work instruction to its unit visit and then to that
 * visit's last known position.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.InventoryUtil;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Gets the list of candidate moves feasible for scheduling.
 *
 * <p>The algorithm will iterate through all discharge moves including twin moves and exclude moves that are already scheduled
 * or not yet in the backreach
 *
 * @see LoadCandidateMovesComponent
 */
public class DischargeCandidateMovesComponent extends AbstractAshPrioritySchedulerDataProviderComponent {

  @Override
  protected void doRun() {
    IAshPrioritySchedulerModel model = getModel();
    findBackreachFeasibleMoves(model.getWiMap(), model.getCandidateWiMap());
    logWis(model.getCandidateWiMap(), "DischargeCandidateMovesComponent:");
  }

  @Override
  protected boolean shouldRun() {
    // The run is skipped when there are no moves or getChesReadyForScheduling is empty, which
    // leaves the candidate map untouched.
    return !getModel().getWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
  }

  protected void findBackreachFeasibleMoves(@NotNull Multimap<PointOfWork, WorkInstruction> inMoveMap, @NotNull Multimap<PointOfWork, WorkInstruction> inFeasibleMovesMap) {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    prioritizeAndExcludeMoves(inMoveMap, inFeasibleMovesMap);
    ct.reportInterval("DischargeCandidateMovesComponent:prioritizeAndExcludeMoves");
  }

  protected void prioritizeAndExcludeMoves(@NotNull Multimap<PointOfWork, WorkInstruction> inMoveMap, @NotNull Multimap<PointOfWork, WorkInstruction> inFeasibleMovesMap) {
    for (PointOfWork pow : inMoveMap.keySet()) {
      for (WorkInstruction wi : inMoveMap.get(pow)) {
		// The move is classified by the effective kind, which is computed from both the stored
		// move kind and the to-position, not from the stored kind alone.
		final WiMoveKindEnum moveKindEnum = InventoryUtil.getEffectiveMoveKind(wi.getWiMoveKind(), wi.getWiToPosition());
		if (!WiMoveKindEnum.VeslDisch.equals(moveKindEnum)) {
          // Move is not a discharge so continue
          continue;
        }
        boolean isMoveNotYetScheduled = isMoveNotYetScheduled(wi);
        // Is container in backreach?
        if (isMoveNotYetScheduled && isContainerInBackreach(wi)) {
          // Entries are added, not replaced, so anything already in the candidate map stays there.
          inFeasibleMovesMap.put(pow, wi);
        }

      }
    }
  }

  protected boolean isContainerInBackreach(@NotNull WorkInstruction inWi) {
    UnitFacilityVisit ufv = inWi.getWiUfv();
    // A work instruction without a unit visit counts as not in the backreach and is left out.
    return ufv != null && isContainerAtBackreach(ufv);
  }

  protected boolean isContainerAtBackreach(@NotNull UnitFacilityVisit inUfv) {
    // A null last known position counts as not in the backreach.
    return inUfv.getUfvLastKnownPosition() != null && inUfv.getUfvLastKnownPosition().isBackReach();
  }

  private static final Logger LOGGER = Logger.getLogger(DischargeCandidateMovesComponent.class);
}
