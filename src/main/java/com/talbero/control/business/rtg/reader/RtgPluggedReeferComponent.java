/*
 * Blocks included candidate moves whose unit is a plugged-in reefer and requests that the reefer
 * be unpowered. doRun asks the base class for moves in the INCLUDED state. For each plugged one,
 * it first blocks the move with the reefer message key, then clears the unit's want-powered flag
 * and stamps the request time with the model's reference date.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.inventory.business.units.Unit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Move should be blocked if a reefer is currently plugged in. The corresponding
 * disconnect order is also issued.
 */
public class RtgPluggedReeferComponent extends AbstractRtgDataProviderComponent {

    private static final Logger LOGGER = Logger.getLogger(RtgPluggedReeferComponent.class);

    @Override
    protected void doRun() {
        for (IRtgCandidateMove move : getCandidateMoves(IRtgCandidateMove.State.INCLUDED)) {
            if (isReeferCurrentlyPluggedIn(move)) {
                blockMove(move);
                issueReeferDisconnect(move);
            }
        }
    }

    protected boolean isReeferCurrentlyPluggedIn(@NotNull IRtgCandidateMove inMove) {
        Unit unit = inMove.getUfv().getUfvUnit();
        return unit.isReeferPlugged();
    }

    protected void  blockMove(@NotNull IRtgCandidateMove inMove) {
        inMove.setStateBlocked(Level.DEBUG, createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_REEFER_STILL_PLUGGED));
    }

    protected void issueReeferDisconnect(@NotNull IRtgCandidateMove inMove) {
        Unit unit = inMove.getUfv().getUfvUnit();

        // Boolean.TRUE.equals treats a null flag like FALSE, so such a unit is left untouched and
        // no time is stamped; a unit already set to unpowered keeps its earlier request time.
        if (Boolean.TRUE.equals(unit.getUnitWantPowered())) {
            unit.updateWantPowered(Boolean.FALSE);
            unit.updateUnitPowerRqstTime(getRtgModel().getReferenceDate());
        }
    }

}
