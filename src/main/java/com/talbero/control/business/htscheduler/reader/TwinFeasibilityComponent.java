package com.talbero.control.business.htscheduler.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.autotruck.AutoTruckTwinFeasibilityComponent;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A component that is used to check then set flag for twin collect separately.
 *
 */
public class TwinFeasibilityComponent extends AbstractHtSchedulerDataProviderComponent {

  /**
   * The check is timed and reported at DEBUG level under this class's simple name.
   */
  @Override
  protected void doRun() {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    Collection<IHtCandidateMove> candidateMoves = getModel().getCandidateWiMap().values();
    checkTwinFeasibility(candidateMoves);
    ct.reportInterval(TwinFeasibilityComponent.class.getSimpleName());
  }

  @Override
  protected boolean shouldRun() {
    // Only run if we have candidate moves and ChEs ready for scheduling
    return !getModel().getCandidateWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
  }

  /**
   * Filter twins from inWiList for those that should be collected separately
   * @param inWiList List of candidate move objects
   */
  protected void checkTwinFeasibility(@NotNull Collection<IHtCandidateMove> inWiList) {
    // Holds WI gkeys of both moves of every pair marked separate. It starts empty and is handed to
    // the model once the loop ends.
    Set<Long> twinWisToBeCollectedSeparately = new HashSet<>();

    IHtSchedulerModel model = getModel();
    for (IHtCandidateMove move : inWiList) {
      // Moves without a twin get no lookup. A twin gkey with no move in the model is only logged,
      // and that pair is skipped.
      Long twinWiGkey = model.getTwinWiGkey(move.getWiGkey());
      IHtCandidateMove twinMove = twinWiGkey != null ? model.getMove(twinWiGkey) : null;
      if (twinWiGkey != null && twinMove == null) {
        LOGGER.warn(move.describeWi() + " twinned with wi gkey " + twinWiGkey + " but no IHtCandidateMove exists for the twin wi");
      }

      if (twinMove != null) {
        findTwinWisToBeCollectedSeparately(move, twinMove, model, twinWisToBeCollectedSeparately);
      }
    }

    // The model receives the whole set in one call, and the set may be empty.
    model.addTwinWisToBeCollectedSeparately(twinWisToBeCollectedSeparately);
  }

  protected void findTwinWisToBeCollectedSeparately(
      @NotNull IHtCandidateMove inMove,
      @NotNull IHtCandidateMove inTwinMove,
      @NotNull IHtSchedulerModel inModel,
      @NotNull Set<Long> inTwinWisToBeCollectedSeparately) {
    Long wiGkey = inMove.getWiGkey();
    // With an auto truck pool the auto truck twin feasibility decides; if it says the twins
    // should be executed separately, both moves are marked to be collected separately.
    if (inModel.isAutoTruckPool() && !inTwinWisToBeCollectedSeparately.contains(wiGkey)) {
      if (shouldExecuteAutoTruckTwinsSeparately(wiGkey, inTwinMove.getWiGkey())) {
        inTwinWisToBeCollectedSeparately.add(wiGkey);
        inTwinWisToBeCollectedSeparately.add(inTwinMove.getWiGkey());
        LOGGER.debug("Marking " + inMove.describeWi() + " and " + inTwinMove.describeWi() + " to be collected separately by auto truck");
      }
    } else {
      // Each pair is visited once from each side. If the first visit marked it, the second visit
      // finds its own gkey already in the set and does not ask again.
      if (!inTwinWisToBeCollectedSeparately.contains(wiGkey)
          && shouldCollectTwinsSeparately(inMove, inTwinMove)) {
        inTwinWisToBeCollectedSeparately.add(wiGkey);
        inTwinWisToBeCollectedSeparately.add(inTwinMove.getWiGkey());
      }
    }
  }

  /**
   * Check twin feasibility. Only vessel load and yard moves are checked with the data accessor;
   * other moves are never collected separately. Returns true, if the two moves should be executed separately
   *
   * @param inPrimaryMove    One move.
   * @param inTwinMove The other move.
   * @return True, if the twin moves should be executed separately.
   */
  protected boolean shouldCollectTwinsSeparately(@NotNull IHtCandidateMove inPrimaryMove, @NotNull IHtCandidateMove inTwinMove) {
    // Only the primary move's kind is checked, and the accessor is never called for other kinds. A
    // mixed pair can still be marked when the visit starts from its load or yard move.
    return (WiMoveKindEnum.VeslLoad.equals(inPrimaryMove.getWiMoveKind())
        || WiMoveKindEnum.YardMove.equals(inPrimaryMove.getWiMoveKind()))
        && getDataAccessor().shouldCollectTwinsSeparately(inPrimaryMove, inTwinMove);
  }

  /**
   * Should the specified twin work instructions be executed separately if we're scheduling via auto truck pool.
   *
   * @param inWiGkey     WI gkey.
   * @param inTwinWiGkey Twin WI gkey.
   * @return True if we should execute the two WIs separately.
   */
  protected boolean shouldExecuteAutoTruckTwinsSeparately(@NotNull Long inWiGkey, @NotNull Long inTwinWiGkey) {
    // A new auto truck feasibility component is built for every pair checked.
    AutoTruckTwinFeasibilityComponent feasibilityComponent = new AutoTruckTwinFeasibilityComponent(inWiGkey, inTwinWiGkey);
    return feasibilityComponent.shouldExecuteTwinsSeparately();
  }

  private static final Logger LOGGER = Logger.getLogger(TwinFeasibilityComponent.class);
}
