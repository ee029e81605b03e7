package com.talbero.inventory.business.units;

/** Stand-in for the host platform's writer of planning-system values into a unit's visit. */
public class XpwContainer {

    private final UnitYardVisit _uyv;

    /** Creates the writer of the yard visit's unit. */
    public XpwContainer(final UnitYardVisit inUyv) {
        _uyv = inUyv;
    }

    /** Sets the housekeeping future slot of the visit. */
    public void setContainersparcsHousekeepingFutureSlot(final String inSlot) {
        _uyv.getUyvUfv().setUfvHousekeepingFutureSlot(inSlot);
    }
}
