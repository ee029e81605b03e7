package com.talbero.control.business.swap;

import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Validates load swaps.
 */
public interface IFlexibleLoadSwapValidator {
    /** Validates the swaps. */
    void validateSwaps(@NotNull List<FlexiblePlanSwap> inSwaps, @NotNull IFlexibleLoadSwapConfiguration inSwapConfig) throws BizViolation;

    /** Validates the core swap rules. */
    void validateCoreSwapRules(@NotNull IFlexibleLoadSwapConfiguration inConfig, WorkInstruction inWi, WorkInstruction inSwapCandidate) throws BizViolation;
}
