package com.talbero.control.business.pushrate;

import com.talbero.inventory.business.moves.WorkInstruction;
import java.util.Map;

/**
 * Calculates the push rate offsets of work instructions.
 */
public interface IPushRateOffsetCalculator {
    /** Calculate wi push rate offset. */
    Map<WorkInstruction, Long> calculateWiPushRateOffset();

    /** Calculate base offset. */
    Long calculateBaseOffset();
}
