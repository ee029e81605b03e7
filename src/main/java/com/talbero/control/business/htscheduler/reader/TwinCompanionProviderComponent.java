/*
 * Pairs each candidate move of the scheduler model with its twin companion, collects the pairs as
 * a two-way map of work instruction gkeys and hands that map to the model in one call after the
 * loop. doRun reads the candidates from the model's candidate map and times the pass, and
 * shouldRun skips it when there are no candidates or no ches ready for scheduling. In an
 * auto-truck pool, pairs with infeasible door directions are split on both moves. A companion
 * missing from the model, or any failure while pairing, goes to handleNullTwinCompanionLookup.
 */
package com.talbero.control.business.htscheduler.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.autotruck.AutoTruckTwinFeasibilityComponent;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Fills in twin companion data for the candidate moves of the HtScheduler model.
 */
public class TwinCompanionProviderComponent extends AbstractHtSchedulerDataProviderComponent {

  @Override
  protected void doRun() {
    final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    final Collection<IHtCandidateMove> candidateMoves = getModel().getCandidateWiMap().values();
    initTwinCompanionData(candidateMoves);
    ct.reportInterval("TwinCompanionProviderComponent");
  }

  @Override
  protected boolean shouldRun() {
    return !getModel().getCandidateWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
  }

  /**
   * Pairs the given moves with their twin companions and registers the pairs on the model.
   *
   * @param inWiList List of work instructions to assign twin information to.
   */
  protected void initTwinCompanionData(@NotNull Collection<IHtCandidateMove> inWiList) {
    Map<Long, Long> twinMap = new HashMap<>();
    IHtSchedulerModel model = getModel();
    for (IHtCandidateMove move : inWiList) {
      try {
        Long wiGkey = move.getWiGkey();
        Long twinCompanionWiGkey = move.getTwinCompanionWiGkey();
        // The containsKey check skips a move that was already paired when its companion was
        // visited first; for A twinned with B, visiting A stores A->B and B->A, so B is skipped
        // later.
        if (twinCompanionWiGkey != null && !twinMap.containsKey(wiGkey)) {
          IHtCandidateMove twinMove = model.getMove(twinCompanionWiGkey);
          if (twinMove == null) {
            handleNullTwinCompanionLookup(move, twinCompanionWiGkey);
            LOGGER.info("Could not find twin companion(WorkInstruction[" + twinCompanionWiGkey + "]) of " + move.describeWi() + " in the HtScheduler model");
          } else {
            if (model.isAutoTruckPool()) {
              AutoTruckTwinFeasibilityComponent feasibilityComponent = new AutoTruckTwinFeasibilityComponent(wiGkey, twinMove.getWiGkey());
              if (!feasibilityComponent.doTwinsHaveFeasibleDoorDirections()) {
                LOGGER.debug("Infeasible door direction not considering as twins " + move.describeWi() + " " + twinMove.describeWi());
                // Clearing both moves means the companion, when it is visited, has no companion
                // gkey and is not paired from its side either.
                move.clearTwinCompanionWiGkey();
                twinMove.clearTwinCompanionWiGkey();
                continue;
              }
            }
            // A companion already in the map was paired with some other move, so no entry is added
            // for the current move.
            if (twinMap.containsKey(twinCompanionWiGkey)) {
              IHtCandidateMove unexpectedTwin = model.getMove(twinMap.get(twinCompanionWiGkey));
              LOGGER.warn("Move=" + twinMove.describeWi() + " is twinned with Move=" + unexpectedTwin.describeWi() +
                      " instead of expected Move=" + move.describeWi() + " Treating expected move as a single");
            } else {
              twinMap.put(wiGkey, twinCompanionWiGkey);
              twinMap.put(twinCompanionWiGkey, wiGkey);
              // Dispatch order feasibility is updated only for pairs that enter the map.
              updateTwinDispatchOrderFeasibility(move, twinMove);
            }
          }
        }
      } catch (Exception e) {
        // Any exception in the loop body is handled like a missing companion, so the move is made
        // single or dropped and the pass continues with the next move.
        handleNullTwinCompanionLookup(move, move.getTwinCompanionWiGkey());
        LOGGER.warn("Error while trying to initialize twin companion data for move " + move.describeWi(), e);
      }
    }
    // Each pair appears as two entries, one per direction.
    model.addTwinWis(twinMap);
  }

  protected void updateTwinDispatchOrderFeasibility(@NotNull IHtCandidateMove inPrimaryMove,
                                                    @NotNull IHtCandidateMove inTwinMove) {
    // Whether racks are configured is passed on with both moves.
    getDataAccessor().updateTwinDispatchOrderFeasibility(inPrimaryMove, inTwinMove, getConfigProvider().haveRacks());
  }

  protected void handleNullTwinCompanionLookup(@NotNull IHtCandidateMove inMove, Long inTwinCompanionGkey) {
    // A move without a companion gkey needs no handling.
    if (inTwinCompanionGkey == null) {
      return;
    }
    // Discharge moves stay in the model and are scheduled as singles; moves of any other kind are
    // removed from the candidates.
    if (WiMoveKindEnum.VeslDisch.equals(inMove.getWiMoveKind())) {
      LOGGER.warn(String.format(
              "Discharge move %s has companion with gkey %s but is not found on model, will be scheduled as single",
              inMove.getPrimaryEqId(),
              inTwinCompanionGkey));
      inMove.clearTwinCompanionWiGkey();
    } else {
      LOGGER.warn(String.format(
              "Move %s has companion with gkey %s but is not found on model, will be skipped",
              inMove.describeWi(),
              inTwinCompanionGkey));
      getModel().removeCandidateWi(inMove);
    }
  }

  protected static final Logger LOGGER = Logger.getLogger(TwinCompanionProviderComponent.class);
}
