/*
 * Splits twinned candidate work instructions into single moves when the pair cannot be carried
 * together. doRun takes the model's candidate moves, times the pass at debug level, and for each
 * move looks up a twin gkey and then the twin's candidate move. A pair is split when, for the
 * primary move's kind, the two bin positions may need horizontal transfer, or when the CHE pool
 * cannot lift the pair's combined weight or weight difference. Splitting clears the companion key
 * on both moves and removes the twin link from the shared model.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.reader.AbstractHtSchedulerDataProviderComponent;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StraddleTwinFeasibilityComponent extends AbstractHtSchedulerDataProviderComponent {

    @Override
    protected void doRun() {
        final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        Collection<IHtCandidateMove> candidateMoves = getModel().getCandidateWiMap().values();
        checkStraddleTwinFeasibility(candidateMoves);
        ct.reportInterval("StraddleTwinFeasibilityComponent");
    }

    @Override
    protected boolean shouldRun() {
        // Both the candidate map and the set of CHEs ready for scheduling must be non-empty.
        return !getModel().getCandidateWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
    }

    protected void checkStraddleTwinFeasibility(@NotNull Collection<IHtCandidateMove> inWiList) {
        IHtSchedulerModel model = getModel();

        for (IHtCandidateMove htCandidateMove : inWiList) {
            // A null twin key means the move is not twinned; a non-null key can still miss in the
            // model's move lookup.
            Long twinGkey = model.getTwinWiGkey(htCandidateMove.getWiGkey());
            IHtCandidateMove twinWi = twinGkey != null ? model.getMove(twinGkey) : null;
            // A twin key with no matching candidate move is only logged, and the move is left
            // untouched.
            if (twinGkey != null && twinWi == null) {
                LOGGER.warn(htCandidateMove.describeWi() + " twinned with wi gkey " + twinGkey + " but no IHtCandidateMove exists for the twin wi");
            }

            if (twinWi != null) {
                // The block check runs first and the weight check runs after it on the same pair.
                scheduleTwinWisToOrFromDifferentBlocksAsSingles(htCandidateMove, twinWi);

                scheduleIneligibleTwinWisAsSingles(htCandidateMove, twinWi);
            }
        }
    }

    protected void scheduleTwinWisToOrFromDifferentBlocksAsSingles(@NotNull IHtCandidateMove inMove,
                                                                   @NotNull IHtCandidateMove inTwinMove) {
        // Only the primary move's kind is consulted; YardMove is in both lists, so a yard move is
        // checked at both ends and may be cleared twice.
        if (CHECK_TO_POSITION_MOVE_KINDS.contains(inMove.getWiMoveKind())) {
            if (shouldScheduleTwinAsSingles(inMove.getToPosition().getPosBinGkey(), inTwinMove.getToPosition().getPosBinGkey())) {
                clearTwinCompanionWiGkeys(inMove, inTwinMove);
                LOGGER.debug("Twin WorkInstructions " + inMove.getPrimaryEqId() + " and " +
                        inTwinMove.getPrimaryEqId() + " are planned to different blocks, scheduling them as single moves.");
            }
        }
        if (CHECK_FROM_POSITION_MOVE_KINDS.contains(inMove.getWiMoveKind())) {
            if (shouldScheduleTwinAsSingles(inMove.getFromPosition().getPosBinGkey(), inTwinMove.getFromPosition().getPosBinGkey())) {
                clearTwinCompanionWiGkeys(inMove, inTwinMove);
                LOGGER.debug("Twin WorkInstructions " + inMove.getPrimaryEqId() + " and " +
                        inTwinMove.getPrimaryEqId() + " are planned from different blocks, scheduling them as single moves.");
            }
        }
    }

    protected void scheduleIneligibleTwinWisAsSingles(@NotNull IHtCandidateMove inMove,
                                                      @NotNull IHtCandidateMove inTwinMove) {
        // Example: 12000 kg and 9000 kg give a combined 21000 kg and a difference of 3000 kg.
        Double ctrWeightOfTwinsInKg = Double.sum(inMove.getUnitGoodsAndCtrWtKg(), inTwinMove.getUnitGoodsAndCtrWtKg());
        Double ctrTwinDiffWgtInKg = Math.abs(inMove.getUnitGoodsAndCtrWtKg() - inTwinMove.getUnitGoodsAndCtrWtKg());

        // The pair stays twinned only if a twin-capable CHE exists and both figures are within the
        // pool limits.
        if(!canAnyCheInPoolExecuteTwinMove(ctrTwinDiffWgtInKg, ctrWeightOfTwinsInKg)) {
            clearTwinCompanionWiGkeys(inMove, inTwinMove);
            LOGGER.debug("Twin WorkInstructions " + inMove.getPrimaryEqId() + " and " +
                    inTwinMove.getPrimaryEqId() + " cannot be performed by any Che in the pool, scheduling them as single moves.");
        }
    }

    protected boolean shouldScheduleTwinAsSingles(@NotNull Long inPrimaryMoveBinGkey, @NotNull Long inTwinMoveBinGkey) {
        // A true result from the data accessor means the two bins may need a horizontal transfer,
        // which the caller treats as a reason to split the pair.
        return getDataAccessor().mayTwinPositionsRequireHorizontalTransfer(inPrimaryMoveBinGkey, inTwinMoveBinGkey);
    }

    protected boolean canAnyCheInPoolExecuteTwinMove(@NotNull Double inTwinDiffWgtInKg, @NotNull Double inCtrWeightInKg) {
        // Limits are inclusive: compareTo returns at most 0 when equal. With a 20000 kg capacity,
        // a combined 21000 kg fails.
        return getModel().getHtChePool().getExistsTwinLiftCapableChe()
                && inCtrWeightInKg.compareTo(getModel().getHtChePool().getMaxWeightCapacityInKg()) <= 0
                && inTwinDiffWgtInKg.compareTo(getModel().getHtChePool().getMaxTwinDiffWgtInKg()) <= 0;
    }

    protected void clearTwinCompanionWiGkeys(@NotNull IHtCandidateMove inMove, @NotNull IHtCandidateMove inTwinMove) {
        // Both moves and the model's twin map are cleared together, so the pair stays consistent
        // on either side.
        inMove.clearTwinCompanionWiGkey();
        inTwinMove.clearTwinCompanionWiGkey();
        getModel().removeTwinWis(inMove.getWiGkey(), inTwinMove.getWiGkey());
    }

    /**
     * VeslDisch is checked only at the destination and VeslLoad only at the source; other move
     * kinds skip the block check.
     */
    private static final List<WiMoveKindEnum> CHECK_TO_POSITION_MOVE_KINDS = ImmutableList.of(WiMoveKindEnum.YardMove,
            WiMoveKindEnum.VeslDisch);
    private static final List<WiMoveKindEnum> CHECK_FROM_POSITION_MOVE_KINDS = ImmutableList.of(WiMoveKindEnum.YardMove,
            WiMoveKindEnum.VeslLoad);
    private static final Logger LOGGER = Logger.getLogger(StraddleTwinFeasibilityComponent.class);
}
