package com.talbero.yard.business;

import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.IPositionable;

import java.io.Serializable;
import java.util.Comparator;

/** Stand-in for the host platform's comparator of the transfer claims on a stack: only what this module calls or overrides. The order needs the host's claim rules and fails with UnsupportedOperationException. */
public class StatefulTransferClaimComparator implements Comparator<IPositionable> {

    private final Serializable _stackGkey;
    private final Serializable _uyvGkey;

    /** Creates the comparator for the stack and the unit yard visit that claims it. */
    public StatefulTransferClaimComparator(final Serializable inStackGkey, final Serializable inUyvGkey) {
        _stackGkey = inStackGkey;
        _uyvGkey = inUyvGkey;
    }

    @Override
    public int compare(final IPositionable inFirst, final IPositionable inSecond) {
        throw new UnsupportedOperationException("compare needs the host platform's services");
    }

    /** @return the ITV work instruction of the positionable's unit yard visit, or null */
    protected WorkInstruction findItvInstruction(final IPositionable inPositionable) {
        throw new UnsupportedOperationException("findItvInstruction needs the host platform's services");
    }

    /** @return the unit yard visit of the positionable */
    protected UnitYardVisit getUyvFor(final IPositionable inPositionable) {
        throw new UnsupportedOperationException("getUyvFor needs the host platform's services");
    }

    /** @return whether a dispatch of the positionable's move is underway or has just completed */
    public boolean determineIfDispatchUnderwayOrJustCompleteFor(final IPositionable inPositionable) {
        throw new UnsupportedOperationException("determineIfDispatchUnderwayOrJustCompleteFor needs the host platform's services");
    }

    /** @return whether the positionable's unit is in the same lane as the stack */
    public boolean isUfvInSameLane(final IPositionable inPositionable) {
        throw new UnsupportedOperationException("isUfvInSameLane needs the host platform's services");
    }

    /** @return whether the ITV of the positionable's move is in the same lane as the stack */
    public boolean isAgvInSameLane(final IPositionable inPositionable) {
        throw new UnsupportedOperationException("isAgvInSameLane needs the host platform's services");
    }
}
