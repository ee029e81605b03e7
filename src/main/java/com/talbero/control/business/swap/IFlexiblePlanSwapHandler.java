package com.talbero.control.business.swap;

import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * Defines the method(s) needed to handle a given plan-swap - from swap-request to the influence on WI data.
 */
public interface IFlexiblePlanSwapHandler {
    /**
     * Looking up the load handler by this id only works if the bean is registered under exactly
     * this name.
     */
    String LOAD_HANDLER_BEAN_ID = "loadPlanSwapHandler";

    /**
     * Handles the swap-sequence for a load WI scenario.
     *
     * @param inWi            WorkInstruction for which a swap is desired
     * @param inOrientation   spreader orientation for the swap
     * @return true if a swap sequence was found and handled
     */
    boolean computeAndHandlePlanSwaps(@NotNull WorkInstruction inWi, @NotNull SpreaderOrientation inOrientation);

    /**
     * Calculates the correction sequence and handles it.
     *
     * @param inWi For which a correction swap is sought
     * @return true if a correction swap is accepted and handled internally
     */
    boolean computeAndHandleCorrectionSwap(@NotNull WorkInstruction inWi);
}
