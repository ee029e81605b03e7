package com.talbero.inventory.business.units.handler;

import com.talbero.inventory.business.moves.WorkInstruction;

/** Stand-in for the host platform's hatch-clerk data of a discharge message: values kept as set. */
public class HatchClerkData {

    private WorkInstruction _eventWorkInstruction;

    /** Creates empty data. */
    public HatchClerkData() {
    }

    /** @return the work instruction of the event */
    public WorkInstruction getEventWorkInstruction() {
        return _eventWorkInstruction;
    }

    /** Sets the work instruction of the event. */
    public void setEventWorkInstruction(final WorkInstruction inWi) {
        _eventWorkInstruction = inWi;
    }
}
