/*
 * Reads one wrapped instruction's horizon, mapping null to -1.
 */
package com.talbero.inventory.business.moves;

/** Stand-in for the host platform's reader of work-instruction values for the planning system: each call reads the live field. */
public class XprWorkInstruction {

    private static final long NO_HORIZON = -1L;

    private final WorkInstruction _wi;

    /** Creates the reader of the instruction. */
    public XprWorkInstruction(final WorkInstruction inWi) {
        _wi = inWi;
    }

    /** @return the estimated-move-time horizon in minutes; -1 where none is set */
    public Long getWorkinstructionEmtTimeHorizonMin() {
        Long horizon = _wi.getWiEmtTimeHorizonMin();
        return horizon == null ? NO_HORIZON : horizon;
    }
}
