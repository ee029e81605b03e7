package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.BasicPrecedenceTree;
import com.talbero.control.portal.optimization.IPrecedenceTree;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the time spacing (in seconds) between moves along the main trolley or any other trolleys as appropriate. The
 * primary types of relationships are: Precedence Relationships: the minimum space b/w moves in all cases Direct Precedence
 * Relationships: sequential moves that can be co-dependant if needed.
 **/
public class BasicQcMoveRelations implements IQcMoveRelations, Serializable {

    /**
     * This makes move1 and move2 follow a relative spacing in time units( seconds) caused due to the move relationship on a
     * shared trolley, or on the last trolley of move1 and the first trolley of move2.
     *
     * @param inMove1
     * @param inMove2
     * @param inDuration defaults to 1 when null
     */
    @Override
    public QcMoveRelation createRelation(IQcMove inMove1, IQcMove inMove2, @Nullable Integer inDuration) {

        QcMoveFlow flow1 = inMove1.getMoveFlow();
        QcMoveFlow flow2 = inMove2.getMoveFlow();
        // Spacing defaults to one second when no duration is given.
        int duration = (inDuration != null) ? inDuration : 1;

        if (flow1.isSameDirection(flow2)) {
            QcMoveState sharedTrolley = null;

            for (QcMoveState trolley : flow1.trolleys()) {
                // skip trolleys that flow2 doesn't contain
                if (!flow2.contains(trolley)) {
                    continue;
                }

                sharedTrolley = trolley;
                // For moves in the same direction, the relation goes on a trolley both flows use.
                // MAIN wins when shared; otherwise the last shared trolley in flow1's trolley
                // order is used. Flows sharing PORTAL and MAIN therefore relate on MAIN.
                if (QcMoveState.MAIN.equals(sharedTrolley)) {
                    break;    // no need to check any other trolleys.
                }
            }

            if (sharedTrolley != null) {
                return createRelation(inMove1, sharedTrolley, inMove2, sharedTrolley, duration);
            }
        }

        // With opposite directions or no shared trolley, move1's last trolley is spaced against
        // move2's first trolley.
        return createRelation(inMove1, flow1.lastTrolley(), inMove2, flow2.firstTrolley(), duration);
    }

    /**
     * Represents move precedence relationships
     *
     * @param inRelation
     */
    @Override
    public void addPrecedence(QcMoveRelation inRelation) {
        // A relation that would close a cycle is logged and dropped, not thrown.
        if (!isCycleDetected(inRelation)) {
            LOGGER.debug("adding precedence: " + inRelation);
            _precedence.add(inRelation);
        }
    }

    /**
     * Holds the sequential ordering of two moves co-dependently such that one follows the other in time units on a given trolley.
     * A move may be directly before at most one move and directly after at most one move.
     *
     * @param inRelation
     */
    @Override
    public void addDirectPrecedence(QcMoveRelation inRelation) {
        if (!isCycleDetected(inRelation)) {
            // Each move may be directly before at most one move and directly after at most one
            // move. A second claim on either side throws IllegalStateException.
            if (_directBefore.add(inRelation.getMove1()) && _directAfter.add(inRelation.getMove2())) {
                _directPrecedence.add(inRelation);
                LOGGER.debug("adding direct precedence: " + inRelation);
            } else {
                throw new IllegalStateException("an existing direct precedence relationship conflicts with " + inRelation);
            }
        }
    }

    @Override
    public List<QcMoveRelation> getPrecedenceRelations() {
        // Read-only views over the live lists, so later additions show through.
        return Collections.unmodifiableList(_precedence);
    }

    @Override
    public List<QcMoveRelation> getDirectPrecedenceRelations() {
        return Collections.unmodifiableList(_directPrecedence);
    }

    /**
     * Returns a new Move Relationship object.
     *
     * @param inMove1
     * @param inTrolley1
     * @param inMove2
     * @param inTrolley2
     * @param inDuration
     * @return new QcMoveRelation Object
     */
    protected QcMoveRelation createRelation(IQcMove inMove1, QcMoveState inTrolley1, IQcMove inMove2, QcMoveState inTrolley2,
                                            int inDuration) {
        return new QcMoveRelation(inMove1, inTrolley1, inMove2, inTrolley2, inDuration);
    }

    protected boolean isCycleDetected(QcMoveRelation inRelation) {
        try {
            // Adding the edge is a side effect of the check, so an accepted relation stays
            // recorded. Precedence and direct precedence relations share this checker, so together
            // they must stay acyclic.
            _cycleChecker.addPrecedenceRelation(inRelation.getMove1(), inRelation.getMove2());
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage(), e);
            return true;
        }
        return false;
    }


    private final List<QcMoveRelation> _precedence = new LinkedList<QcMoveRelation>();
    private final List<QcMoveRelation> _directPrecedence = new LinkedList<QcMoveRelation>();
    private final Set<IQcMove> _directBefore = new HashSet<IQcMove>();
    private final Set<IQcMove> _directAfter = new HashSet<IQcMove>();
    private final IPrecedenceTree<IQcMove> _cycleChecker = new BasicPrecedenceTree<IQcMove>();

    private static final Logger LOGGER = Logger.getLogger(BasicQcMoveRelations.class);
}
