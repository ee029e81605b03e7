/*
 * Wraps an RTG candidate move as a truck sequence move. The candidate's carry WI and inbound flag
 * go to the superclass, while the unit visit and the transfer bay index are read from the
 * candidate itself. The factory builds moves in linked pairs so each side can reach its twin.
 */
package com.talbero.control.business.trucksequencing;

import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Extension of WiTruckSequenceMove that uses a RtgCandidateMove as its backing
 * candidate.
 */
@SuppressWarnings("serial")
public class RtgCandidateSequenceMove extends WiTruckSequenceMove {

    protected IRtgCandidateMove _backingCandidate;
    private static final Logger LOGGER = Logger.getLogger(RtgCandidateSequenceMove.class);

    protected RtgCandidateSequenceMove(IRtgCandidateMove inBackingCandidate) {
        // The candidate's carry WI becomes the backing WI, so the superclass's WI-based logic
        // works on the WI the candidate carries.
        super(inBackingCandidate.getCarryWi(), inBackingCandidate.isInbound());
        _backingCandidate = inBackingCandidate;
    }

    /**
     * Factory method for {@link RtgCandidateSequenceMove} to create the main moves and their twins together
     */
    public static RtgCandidateSequenceMove rtgCandidateSequenceMoveFactory(IRtgCandidateMove inBackingCandidate,
                                                                           IRtgCandidateMove inBackingTwin) {
        RtgCandidateSequenceMove mainMove = new RtgCandidateSequenceMove(inBackingCandidate);
        RtgCandidateSequenceMove twinMove = new RtgCandidateSequenceMove(inBackingTwin);
        mainMove._twinMove = twinMove;
        twinMove._twinMove = mainMove;
        return mainMove;
    }

    public IRtgCandidateMove getBackingCandidate() {
        return _backingCandidate;
    }

    @Override
    public UnitFacilityVisit getUfv() {
        return _backingCandidate.getUfv();
    }

    @Override
    public Optional<Long> getTransferBayIndex() {
        // Returns empty rather than failing when the candidate has no transfer zone coordinate;
        // otherwise returns the coordinate's first bay index, widened to long.
        ICoordinate tzCoord = _backingCandidate.getTransferZoneCoordinate();
        if (tzCoord == null) {
            LOGGER.warn("No transfer zone coordinate found for " + _backingCandidate);
            return Optional.empty();
        }
        return Optional.of((long) tzCoord.getFirstBayIndex());
    }
}
