/*
 * Turns a swap strategy's list of plan swaps for one work instruction into persisted field
 * changes. The list is split into cascades, and each cascade is checked by the validator and, if
 * valid, written onto its WIs and flushed. Load swaps try a fallback strategy when the primary one
 * throws, while correction swaps use only the primary strategy. The strategy and validator are set
 * through setters and used without null checks, so both must be set before either compute method
 * runs.
 */
package com.talbero.control.business.swap;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default implementation of the {@code IFlexiblePlanSwapHandler}. Delegates to a implementation
 * of {@code IFlexiblePlanSwapStrategy} to perform tasks based on {@code WorkInstruction} and tandem
 * orientation on the QC. Once a sequence of {@code FlexiblePlanSwap} objects are returned by the
 * strategy, this handler uses a implementation of {@code IFlexiblePlanSwapValidator} to verify the
 * legality of the sequence taking into account the constraints of partner WIs. If valid, the values
 * are persisted on to the WIs, otherwise a violation is thrown specifying the offending WI.
 */
public class BasicFlexiblePlanSwapHandler implements IFlexiblePlanSwapHandler {

    private static final Logger LOGGER = Logger.getLogger(BasicFlexiblePlanSwapHandler.class);

    private IFlexiblePlanSwapStrategy _strategy;
    /**
     * Optional; used only after the primary strategy throws a BizViolation, and skipped when it
     * has the same class as the primary.
     */
    private IFlexiblePlanSwapStrategy _fallbackStrategy;
    private IFlexiblePlanSwapValidator _validator;

    @Override
    public boolean computeAndHandlePlanSwaps(@NotNull WorkInstruction inWorkInstruction,
                                             @Nullable SpreaderOrientation inSpreaderOrientation) {
        boolean swapSuccessful;
        try {
            // An empty swap list gives false without an exception, so the fallback is not tried
            // then; only a thrown BizViolation leads to it.
            swapSuccessful = computeAndHandlePlanSwapsTask(inWorkInstruction, inSpreaderOrientation, _strategy);
            if (swapSuccessful) {
                LOGGER.info("Successfully executed the swap sequence for " + ControlUtils.describeWi(inWorkInstruction));
            }
        } catch (BizViolation inBizViolation) {
            // If the violation came from a later cascade, earlier cascades are already persisted
            // and flushed, and the fallback works on top of those changes.
            LOGGER.error("Flexible plan swap using strategy " + _strategy.getClass() + " failed for " +
                    ControlUtils.describeWi(inWorkInstruction) + " with " + inBizViolation.getLocalizedMessage(), inBizViolation);
            if (_fallbackStrategy != null && _fallbackStrategy.getClass() != _strategy.getClass()) {
                try {
                    LOGGER.info("Attempting to fallback on base swap strategy...");
                    if (computeAndHandlePlanSwapsTask(inWorkInstruction, inSpreaderOrientation, _fallbackStrategy)) {
                        return true;
                    }
                } catch (BizViolation inViolation) {
                    LOGGER.debug("Not performing load swap for " + ControlUtils.describeWi(inWorkInstruction) +
                            " due to " + inViolation.getLocalizedMessage(), inViolation);
                }
            }
            // Reached when there is no usable fallback, or when the fallback returns false or
            // throws.
            LOGGER.debug("Not performing load swap for " + ControlUtils.describeWi(inWorkInstruction));
            return false;
        }
        return swapSuccessful;
    }

    @Override
    public boolean computeAndHandleCorrectionSwap(@NotNull WorkInstruction inWorkInstruction) {
        try {
            // Correction swaps have no fallback; a violation from the strategy or the correction
            // validator simply yields false.
            List<FlexiblePlanSwap> swaps = _strategy.calculateCorrectionSwapSequence(inWorkInstruction);
            if (swaps.isEmpty()) {
                return false;
            }
            performCascades(swaps, true);
        } catch (BizViolation inBizViolation) {
            LOGGER.debug("Not performing correction swap for " + ControlUtils.describeWi(inWorkInstruction) +
                    " due to " + inBizViolation.getLocalizedMessage(), inBizViolation);
            return false;
        }
        return true;
    }

    protected boolean computeAndHandlePlanSwapsTask(@NotNull WorkInstruction inWorkInstruction,
                                                    @Nullable SpreaderOrientation inSpreaderOrientation,
                                                    @NotNull IFlexiblePlanSwapStrategy inSwapStrategy) throws BizViolation {

        List<FlexiblePlanSwap> swaps = inSwapStrategy.calculatePlanSwapSequence(inWorkInstruction, inSpreaderOrientation);
        // An empty list means no swap applies, so nothing is validated or written.
        if (swaps.isEmpty()) { // Invalid -- even if non-null
            return false;
        }
        performCascades(swaps, false);
        return true;
    }

    /**
     * A new cascade starts whenever a swap's planned move already appears, as planned move or
     * candidate, in the current one. For swaps S0(A,B), S1(C,D), S2(B,E): S0 and S1 add A, B, C
     * and D. At S2, B is present, so subList(0,2) is handled, the list resets and prevIndex
     * becomes 2. After the loop, subList(2,3) holds S2 alone. Cascades run in list order, so a
     * failing cascade stops all later ones.
     */
    private void performCascades(List<FlexiblePlanSwap> inPlanSwaps, boolean inCorrectionSwap) throws BizViolation {
        int currIndex = 0;
        int prevIndex = 0;
        // Split the swaps into cascades and validate and persist each one
        List<WorkInstruction> currentCascade = new ArrayList<>();
        for (FlexiblePlanSwap swap : inPlanSwaps) {
            if (currentCascade.contains(swap.getPlannedMove())) {
                handleCascade(inPlanSwaps.subList(prevIndex, currIndex), inCorrectionSwap);
                currentCascade.clear();
                prevIndex = currIndex;
            }
            currentCascade.add(swap.getPlannedMove());
            if (swap.getSwapCandidate() != null) {
                currentCascade.add(swap.getSwapCandidate());
            }
            currIndex++;
        }
        // Handles the last open cascade; with an empty input, subList(0,0) is empty and
        // handleCascade does nothing.
        handleCascade(inPlanSwaps.subList(prevIndex, currIndex), inCorrectionSwap);
    }

    /**
     * The whole cascade is validated before any value is written, so an invalid cascade changes no
     * WI; the violation names the first swap's planned move.
     */
    private void handleCascade(List<FlexiblePlanSwap> inCascade, boolean inCorrectionSwap) throws BizViolation {
        if (!inCascade.isEmpty()) {
            WorkInstruction firstWi = inCascade.get(0).getPlannedMove();
            boolean isValid;
            if (inCorrectionSwap) {
                isValid = _validator.validateCorrectionSwapSequence(inCascade);
            } else {
                isValid = _validator.validatePlanSwapSequence(inCascade);
            }
            if (isValid) {
                for (FlexiblePlanSwap swap : inCascade) {
                    persistSwapValues(swap);
                }

                // Flushes this cascade's changes before the next cascade is validated and written.
                HibernateApi.getInstance().flush();
            } else {
                throw BizViolation.create(ControlPropertyKeys.FLEXIBLE_PLAN_SWAP_INFEASIBLE, null, firstWi.describeWi());
            }
        }
    }

    /**
     * Assign the computed {@code FlexiblePlanSwap} values for each of the swapped {@code WorkInstructions}
     *
     * @param inSwap Swap containing values to persist to each WI
     */
    protected void persistSwapValues(FlexiblePlanSwap inSwap) {
        // Each attribute is mapped to its metafield by the swap itself; candidate values are
        // written only when a candidate exists.
        Map<FlexiblePlanSwapAttribute, Object> primeEntries = inSwap.getSwapValuesForPlannedMove();
        Map<FlexiblePlanSwapAttribute, Object> dualEntries = inSwap.getSwapValuesForSwapCandidateMove();

        for (Map.Entry<FlexiblePlanSwapAttribute, Object> entry : primeEntries.entrySet()) {
            MetafieldId field = inSwap.getMetafield(entry.getKey());
            inSwap.getPlannedMove().setFieldValue(field, entry.getValue());
        }

        if (inSwap.getSwapCandidate() != null) {
            for (Map.Entry<FlexiblePlanSwapAttribute, Object> entry : dualEntries.entrySet()) {
                MetafieldId field = inSwap.getMetafield(entry.getKey());
                inSwap.getSwapCandidate().setFieldValue(field, entry.getValue());
            }
        }
    }

    public void setStrategy(IFlexiblePlanSwapStrategy inStrategy) {
        _strategy = inStrategy;
    }

    public void setValidator(IFlexiblePlanSwapValidator inValidator) {
        _validator = inValidator;
    }

    /**
     * Strategy to use when the primary strategy fails.
     *
     * @param inFallbackStrategy the fallback strategy to use
     */
    public void setFallbackStrategy(IFlexiblePlanSwapStrategy inFallbackStrategy) {
        _fallbackStrategy = inFallbackStrategy;
    }
}
