package com.talbero.control.business.pushrate;

import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Map;

/**
 * Calculates the push rate offsets of work instructions.
 */
public interface IPushRateOffsetCalculator {
    /** Calculates the wi push rate offset. */
    Map<WorkInstruction, Long> calculateWiPushRateOffset();

    /** Calculates the base offset. */
    Long calculateBaseOffset();
}
