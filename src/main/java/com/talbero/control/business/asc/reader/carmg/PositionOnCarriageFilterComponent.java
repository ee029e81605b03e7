package com.talbero.control.business.asc.reader.carmg;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * This class will defer a pair of moves for a truck seeded with 2 inbound moves if either of the moves has a UFV
 * without a populated posSlotOnCarriage field.
 */
public class PositionOnCarriageFilterComponent extends AbstractAscModelReaderComponent  {

    /**
     * This method will defer the inbound moves on a truck that do not have the fields populated.
     * @param inContext IAscModelReaderContext
     * @throws BizViolation parent class.
     */
    @Override
    protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
        //All inbound UTR moves on all trucks
        final Iterable<ICandidateMove> utrMoves = inContext.getCandidateMoves()
                .filter(move -> isInboundUtrMove(move));

        //Group the moves by truck
        Multimap<Che, ICandidateMove> groupMovesByTruck = Multimaps.index(utrMoves, move -> getTruckChe(move));
        //For every truck maybe defer the moves on that truck.
        for (Collection<ICandidateMove> movesOnTruck : groupMovesByTruck.asMap().values()) {
            // Multimaps.index throws if getTruckChe returns null for any move, so every inbound
            // UTR move must resolve to a truck.
            maybeDefer(movesOnTruck);
        }
    }

    /**
     * Defer the moves if a UFV does not have position slot on carriage populated
     * @param inMoves  Moves on one truck; only a collection of exactly 2 moves may be deferred.
     */
    protected void maybeDefer(Collection<ICandidateMove> inMoves) {
        // A single move, or three or more, is never deferred. The test suite relies on this for
        // single receivals.
        if (inMoves.size() != 2) {
            //Only twin carries are checked; any other number of moves on a truck is left alone.
            return;
        }

        boolean allUfvsHavePositionOnCarriage = true;
        for (ICandidateMove move : inMoves) {
            // One UFV without posSlotOnCarriage is enough to defer both moves of the pair.
            if (move.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage() == null) {
                allUfvsHavePositionOnCarriage = false;
                break;
            }
        }

        if (!allUfvsHavePositionOnCarriage) {
            for (ICandidateMove m : inMoves) {
                // Both moves are deferred together, so one twin is never dispatched without the
                // other.
                m.setStateDeferred("inbound twin carry, ufv is missing posSlotOnCarriage", m.getStartWaypoint());
            }
        }
    }

    protected boolean isInboundUtrMove(ICandidateMove inCandidateMove) {
        return inCandidateMove.isAccepted() &&
               inCandidateMove.isWiInbound() &&
                !inCandidateMove.isOngoingMove() && //skip moves that are already in progress
               inCandidateMove.isTransportTypeUtr();
    }

    protected Che getTruckChe(ICandidateMove inCandidateMove) {
        // This expects every inbound UTR move to have a related UTR work instruction with an ITV
        // work assignment.
        WorkInstruction utrWi = inCandidateMove.getRelatedUtrWi();
        WorkAssignment wa = utrWi.getWiItvWorkAssignment();
        return wa.getWorkassignmentChe();
    }

    /**
     * log4j logger
     *
     * @return logger for {@link PositionOnCarriageFilterComponent}
     */
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(PositionOnCarriageFilterComponent.class);
}
