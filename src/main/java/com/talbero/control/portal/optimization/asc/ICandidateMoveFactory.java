package com.talbero.control.portal.optimization.asc;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

/**
 * Creates candidate moves for the ASC scheduler.
 */
public interface ICandidateMoveFactory {

    /**
     * Creates a candidate move.
     */
    ICandidateMove createCandidateMove(AscMove inAscMove, String inCreationReason, CandidateMoveState inInitState);

    /**
     * Creates a candidate move.
     */
    ICandidateMove createCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason);

    /**
     * Creates a candidate move.
     */
    ICandidateMove createCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason, CandidateMoveState inInitState);

    /**
     * Creates a candidate move.
     */
    ICandidateMove createCandidateMove(UnitFacilityVisit inUfv, String inCreationReason, CandidateMoveState inInitState);

    /**
     * Creates a candidate move.
     */
    ICandidateMove createCandidateMove(String inCreationReason, CandidateMoveState inInitState);

}
