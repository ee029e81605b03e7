package com.talbero.control.business.swap;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of Load swap sequence validator.
 * <p>
 * Every swap in a sequence must have a linked swap candidate and pass the core swap check. Twinned planned moves
 * must be swapped as a whole twin with the twin companion of the swap candidate.
 */
public class BasicLoadPlanSwapValidator implements IFlexiblePlanSwapValidator {

    /**
     * Validates the swap-sequence for a load swapping.
     * DB flags from the original sequence are not changed, as this is just a validation.
     *
     * @param inSwaps swaps to validate
     */
    @Override
    public boolean validatePlanSwapSequence(@NotNull List<FlexiblePlanSwap> inSwaps) {
        // Shared checks run first. They also refresh every WI, so the twin checks below read
        // current state. An empty list passes here and skips the loop, so it is accepted.
        boolean isValid = validateSwapSequence(inSwaps);
        if (!isValid) {
            return false;
        }

        for (FlexiblePlanSwap swap : inSwaps) {
            WorkInstruction wi = swap.getPlannedMove();
            WorkInstruction twinWi = wi.getTwinCompanion();

            // Never null here, because validateSwapSequence rejects any swap without a candidate.
            WorkInstruction swapWi = swap.getSwapCandidate();
            WorkInstruction swapTwinWi = swapWi.getTwinCompanion();

            // Validate WI-specific swap eligibility
            if (FlexiblePlanSwapUtils.isBeyondSwappableStage(swapWi)) {
                LOGGER.error(String.format("Move stage (%s) of swap candidate %s) is not suitable for load swapping",
                        swapWi.getWiMoveStage(), swapWi.describeWi()));
                return false;
            }

            // Validate 1-lift - 2-lift slot: a twinned planned move needs a twinned swap candidate
            if (wi.isTwinLiftAtQCIntended() && twinWi != null) {
                // A twin already past the swappable stage can no longer move together with this
                // WI, so the pair cannot be swapped as a whole.
                if (FlexiblePlanSwapUtils.isBeyondSwappableStage(twinWi)) {
                    LOGGER.error("The plan " + ControlUtils.describeWi(wi) + " has already been swapped as part of handling of its twin " + ControlUtils.describeWi(twinWi));
                    return false;
                }
                // The candidate must have its own twin that is still swappable. Otherwise the else
                // branch rejects the swap.
                if (swapTwinWi != null && !FlexiblePlanSwapUtils.isBeyondSwappableStage(swapTwinWi)) {
                    // The twin of the planned move must be swapped with the twin of the swap candidate
                    FlexiblePlanSwap twinSwap = findSwapFor(inSwaps, twinWi);
                    // The twin's swap must be in the same list. A missing entry or one without a
                    // candidate fails.
                    if (twinSwap != null && twinSwap.getSwapCandidate() != null) {
                        // Twins must map crosswise as a pair: if A goes to X, then twin(A) must go
                        // to twin(X).
                        if (!twinSwap.getSwapCandidate().equals(swapTwinWi)) {
                            LOGGER.error("The twinned move " + ControlUtils.describeWi(twinWi) + " is not swapped as a whole twin with swap candidate" + ControlUtils.describeWi(swapWi));
                            return false;
                        }
                    } else {
                        LOGGER.error("The twin companion swap for " + ControlUtils.describeWi(twinWi) + " is missing in the swap sequence");
                        return false;
                    }
                } else {
                    LOGGER.error("The swap candidate " + ControlUtils.describeWi(swapWi) + " is not part of an incomplete twin pair and can't be swapped with twinned" + ControlUtils.describeWi(wi));
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Validates the correction-swap sequence.
     * Ensures that a swap candidate beyond the swappable stage has not already been lifted off into a stack block.
     *
     * @param inSwaps swaps to validate
     */
    @Override
    public boolean validateCorrectionSwapSequence(@NotNull List<FlexiblePlanSwap> inSwaps) {
        boolean isValid = validateSwapSequence(inSwaps);
        if (!isValid) {
            return false;
        }

        for (FlexiblePlanSwap swap : inSwaps) {
            WorkInstruction swapWi = swap.getSwapCandidate();
            if (FlexiblePlanSwapUtils.isBeyondSwappableStage(swapWi)) {
                // Only candidates past the swappable stage have their position checked.
                // Earlier-stage candidates pass without it.
                LocPosition pos = swapWi.getWiUfv().getUfvLastKnownPosition();
                if (pos.getPosBin() == null) {
                    LOGGER.error("Swap candidate's " + ControlUtils.describeWi(swapWi) + " last known position does not have valid bin ");
                    return false;
                }
                // A last-known bin that is a stack block means the container is already in the
                // yard.
                if (AbstractBin.isBinInstanceOf(pos.getPosBin(), StackBlock.class)) {
                    LOGGER.error("Swap candidate " + ControlUtils.describeWi(swapWi) + " already lifted off platform");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Accept valid sequences of swaps. An empty sequence is valid.
     * Fails when a swap has no linked candidate, the core swap check fails, a twin reference is swapped,
     * or a QC-handled twinned move is not swapped with the next WI in work queue sequence.
     */
    private static boolean validateSwapSequence(@NotNull List<FlexiblePlanSwap> inSwaps) {
        // An empty list is accepted, so both public validators return true for it.
        if (inSwaps.isEmpty()) {
            LOGGER.info("Empty swap plan: nothing to validate");
            return true;
        }

        for (FlexiblePlanSwap swap : inSwaps) {
            WorkInstruction wi = swap.getPlannedMove();
            WorkInstruction swapWi = swap.getSwapCandidate();

            if (swapWi == null) {
                LOGGER.error("Non-linked load swaps are not supported yet");
                return false;
            }

            // Refresh both WIs to validate against their current state
            HibernateApi.getInstance().refresh(wi);
            HibernateApi.getInstance().refresh(swapWi);

            // Check if a swap is feasible between target and candidate containers
            boolean eligible = FlexiblePlanSwapUtils.coreSwapCheck(wi, swapWi);
            if (!eligible) {
                LOGGER.error(String.format("Core swap check failed for (%s) with (%s) ", ControlUtils.describeWi(wi), ControlUtils.describeWi(swapWi)));
                return false;
            }

            // Validate Swap sequence for 1-lift-2-lift feasibility
            WorkInstruction twinWi = wi.getTwinCompanion();
            // Tandem-set members skip the twin-reference and work-queue order checks.
            if (twinWi != null && !wi.isPartOfTandemSet()) {
                // Twin reference flags must not be part of the swap values
                Object twinRef = swap.getSwapValuesForPlannedMove().get(FlexiblePlanSwapAttribute.TWIN_REF);
                // Any non-null TWIN_REF value fails, whatever its content.
                if (twinRef != null) {
                    LOGGER.error("Swapping twin reference flags is not allowed for " + ControlUtils.describeWi(swapWi));
                    return false;
                }

                if (FlexiblePlanSwapUtils.isHandledByQc(wi)) {
                    // The swap candidate should be the same WI as next in WQ sequence
                    WorkInstruction nextWiInSeq = wi.getWiWorkQueue().getNextLoadWiInSequence(wi.getWiCarrierLocId());
                    // Either the next load WI or its twin is accepted. With no next WI, both
                    // comparisons are against null and the non-null candidate fails.
                    if (!Objects.equals(swapWi, nextWiInSeq) && !Objects.equals(swapWi, nextWiInSeq != null ? nextWiInSeq.getTwinCompanion() : null)) {
                        LOGGER.error("The swap candidate " + ControlUtils.describeWi(swapWi) + " for the first WI the swap sequence " + ControlUtils.describeWi(wi) + " must be the next WI in WQ sequence");
                        return false;
                    } else if (wi.getWiSequence() < swapWi.getWiSequence()) {
                        LOGGER.error("The swap candidate " + ControlUtils.describeWi(swapWi) + " has higher sequence number than the first WI in the swap sequence" + ControlUtils.describeWi(wi));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the first swap whose planned move equals the WI, or null. The linear scan makes the
     * caller's loop quadratic in list size.
     */
    private static FlexiblePlanSwap findSwapFor(@NotNull List<FlexiblePlanSwap> inPlanSwaps, @NotNull WorkInstruction inWorkInstruction) {
        for (FlexiblePlanSwap swap : inPlanSwaps) {
            if (swap.getPlannedMove().equals(inWorkInstruction)) {
                return swap;
            }
        }
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(BasicLoadPlanSwapValidator.class);
}
