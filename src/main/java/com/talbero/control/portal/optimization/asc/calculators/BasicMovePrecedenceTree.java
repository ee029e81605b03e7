package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is an implementation of {@link IMovePrecedenceTree} that calculates precedence among moves according to these rules:
 * 1. moves must be executed in sequence for each unit
 * 2. units that are stacked above other units must be moved first
 * 2a. other units stacked above or at the end position of a unit's last move must be moved before that move
 * 3. moves that belong to the same transport are executed in transport sequence
 *
 * This precedence tree ignores precedence constraints whose later move is already in progress.
 *
 */
public class BasicMovePrecedenceTree extends CachedMovePrecedenceTree {

    @Override
    public void setAscModel(IAscModel inModel) {
        // The superclass receives the model before any relation is added.
        super.setAscModel(inModel);

        // add precedence for each unit such that their moves must be executed in list sequence
        for (IAscUnit unit : inModel.getUnits()) {
            List<IAscMove> moves = unit.getMoves();
            // Units with zero or one move add nothing. Moves 1, 2 and 3 give 1 before 2 and 2
            // before 3, and the tree then adds 1 before 3 transitively.
            if (moves.size() > 1) {
                Iterator<IAscMove> it = moves.iterator();
                IAscMove prevMove = it.next();
                while (it.hasNext()) {
                    IAscMove nextMove = it.next();
                    addPrecedenceRelation(prevMove, nextMove);
                    prevMove = nextMove;
                }
            }
        }

        // moving a unit from a stack with another unit stacked above it requires that the top unit is moved first.
        for (IAscMove moveA : inModel.getMoves()) {
            for (IAscMove moveB : inModel.getMoves()) {
                // Move pairs of the same unit are skipped here because the per-unit sequence rule
                // above already orders them.
                if (moveA != moveB && moveA.getUnit() != moveB.getUnit() && moveB.getStartWaypoint().isStackedAbove(moveA.getStartWaypoint())) {
                    addPrecedenceRelation(moveB, moveA);
                }
            }
        }

        // other units that are residing at the same waypoint as a unit's last move must be moved first.
        for (IAscUnit myUnit : inModel.getUnits()) {
            List<IAscMove> movesForMyUnit = myUnit.getMoves();
            if (!movesForMyUnit.isEmpty()) {
                IAscMove lastMove = movesForMyUnit.get(movesForMyUnit.size() - 1);
                for (IAscMove other : inModel.getMoves()) {
                    if ((lastMove != other) && (myUnit != other.getUnit())) {
                        // This test depends only on lastMove, so when it holds every other move is
                        // skipped for this unit.
                        if (lastMove.getEndWaypoint().isInTransferZone()) {
                            continue; // moving a unit INTO a transfer zone is ok with units already in the transfer zone.
                        }

                        // other units which are physically STACKED ABOVE or AT THE SAME spot as the end coordinate of this unit must be moved first
                        if ((lastMove.getEndWaypoint().isStackedAbove(other.getStartWaypoint()))
                                || lastMove.getEndWaypoint().isSameCoordinate(other.getStartWaypoint())) {

                            addPrecedenceRelation(other, lastMove);
                        }
                    }
                }
            }
        }

        /* moves are executed IN SEQUENCE that belong to the same transport */
        for (IAscMove m1 : inModel.getMoves()) {
            for (IAscMove m2 : inModel.getMoves()) {

                // the transport id may be null
                String m1TransportId = m1.getTransportId();
                String m2TransportId = m2.getTransportId();
                // True only when both ids are non-null and equal. A null id never matches, not
                // even another null.
                boolean sameTransportId = m1TransportId != null ? m2TransportId != null ? m1TransportId.equals(m2TransportId) : false : false;
                if (sameTransportId) {
                    // Equal sequences add no relation. Each pair is seen in both orders, but only
                    // the lower-to-higher direction passes this test.
                    if (m1.getTransportSequence() < m2.getTransportSequence()) {
                        addPrecedenceRelation(m1, m2); // m1 required to complete before m2 is started
                    }
                }
            }
        }
    }

    /**
     * Adds a requirement that the first move is executed before the second move.
     * @param inBefore the first move
     * @param inAfter the second move
     */
    @Override
    public void addPrecedenceRelation(@NotNull IMove inBefore, @NotNull IMove inAfter) {
        // A relation whose later move is already in progress is dropped with a warning instead of
        // being added.
        if (inAfter instanceof IAscMove && ((IAscMove)inAfter).isMoveInProgress()) {
            LOGGER.warn("illegal precedence relationship for the going move was ignored: [" + inBefore + " followd by " + inAfter);
        } else {
            super.addPrecedenceRelation(inBefore, inAfter);
        }
    }


    @Override
    protected void handleDetectedCycle(@NotNull IMove inBefore, @NotNull IMove inAfter) {
        // Overrides the base behaviour: the cycle is recorded and the relation is skipped instead
        // of throwing.
        _cycleDetected = true;
        LOGGER.warn("detects cycle in precedence relationships (constraint will not be added) [" + inBefore + " followed by " + inAfter + "]");
    }

    private static final Logger LOGGER = Logger.getLogger(BasicMovePrecedenceTree.class);
}
