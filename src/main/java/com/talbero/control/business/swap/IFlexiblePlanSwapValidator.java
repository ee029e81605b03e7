package com.talbero.control.business.swap;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Defines the validations that a swap sequence (original or corrected) must undergo before they are accepted and executed.
 */
public interface IFlexiblePlanSwapValidator {

    /**
     * Validate the load-plan-swap sequence.
     *
     * @param inSwaps swaps to validate
     */
    boolean validatePlanSwapSequence(@NotNull List<FlexiblePlanSwap> inSwaps);

    /**
     * Validate the load correction-swap sequence.
     *
     * @param inSwaps swaps to validate
     */
    boolean validateCorrectionSwapSequence(@NotNull List<FlexiblePlanSwap> inSwaps);

}
