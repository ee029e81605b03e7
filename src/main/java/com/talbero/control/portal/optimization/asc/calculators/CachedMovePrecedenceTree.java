package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IMove;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This is an implementation of {@link IMovePrecedenceTree} around a tree-like data structure in memory.
 *
 */
public class CachedMovePrecedenceTree extends AbstractAscCalculator implements IMovePrecedenceTree {


    /**
     * Keyed by move gkey, so two move objects with the same gkey share one node.
     */
    private final Map<Serializable, MoveNode> _nodes;
    protected boolean _cycleDetected;

    /**
     * Creates new instance of the tree.
     */
    public CachedMovePrecedenceTree() {
        _nodes = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<IMove> getAllPrecedingMoves(IMove inMove) {
        // Asking about an unknown move creates an empty node for it, so the result is never null.
        Collection<MoveNode> precedingNodes = findOrCreateNode(inMove)._precedingNodes;
        List<IMove> precedingJobs = new ArrayList<IMove>(precedingNodes.size());
        for (MoveNode n : precedingNodes) {
            precedingJobs.add(n._move);
        }
        return precedingJobs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPrecedenceRelation(IMove inBefore, IMove inAfter) {
        boolean hasPrecedenceRelation = false;
        Collection<MoveNode> precedingNodes = findOrCreateNode(inAfter)._precedingNodes;
        for (MoveNode n : precedingNodes) {
            // The match uses equals, while nodes are looked up by gkey.
            if (n._move.equals(inBefore)) {
                hasPrecedenceRelation = true;
                break;
            }
        }
        return hasPrecedenceRelation;
    }

    /**
     * Adds a requirement that the first move is executed before the second move.
     * @param inBefore the first move
     * @param inAfter the second move
     */
    public void addPrecedenceRelation(@NotNull IMove inBefore, @NotNull IMove inAfter) {
        MoveNode after = findOrCreateNode(inAfter);
        MoveNode before = findOrCreateNode(inBefore);

        // Rejects the relation when inAfter already precedes inBefore, directly or through other
        // moves, or when both are the same node.
        if (checkForCycles(inBefore, inAfter)) {
            handleDetectedCycle(inBefore, inAfter);
        } else {
            after.addPrecedingNode(before);
            for (MoveNode n : _nodes.values()) {
                if (n._precedingNodes.contains(after)) {
                    n.addPrecedingNode(before);
                }
            }
        }
    }

    /**
     * @param inBefore the first move
     * @param inAfter the second move
     * @return true if there is already a precedence relationship in the opposite direction
     */
    protected boolean checkForCycles(@NotNull IMove inBefore, @NotNull IMove inAfter) {
        MoveNode after = findOrCreateNode(inAfter);
        MoveNode before = findOrCreateNode(inBefore);
        return after.checkForCycles(before);
    }


    @Override
    public boolean isCycleDetected() {
        return _cycleDetected;
    }


    protected void handleDetectedCycle(@NotNull IMove inBefore, @NotNull IMove inAfter) {
        // Default behaviour: the cycle is recorded and an exception is thrown, so the relation is
        // never added.
        _cycleDetected = true;
        throw new IllegalStateException(getClass().getSimpleName() + ": a cycle was detected in job precedence relations for " + inBefore + " followed by " + inAfter);
    }

    private MoveNode findOrCreateNode(IMove inMove) {
        MoveNode myNode = _nodes.get(inMove.getGkey());
        if (myNode == null) {
            myNode = new MoveNode(inMove);
            _nodes.put(inMove.getGkey(), myNode);
        }
        return myNode;
    }


    // inner class

    /**
     * This is a single node in a tree.
     */
    private static class MoveNode implements Serializable {
        private final IMove _move;
        private final Set<MoveNode> _precedingNodes;

        MoveNode(IMove inMove) {
            _move = inMove;
            _precedingNodes = new HashSet<>();
        }

        /**
         * @param inPrecedingNode a move node considered to precede this one
         * @return true if a cycle was detected on adding this node as a preceding node
         */
        boolean checkForCycles(MoveNode inPrecedingNode) {
            // The same node means the relation would make a move precede itself.
            boolean cycleDetected = inPrecedingNode == this;

            if (!cycleDetected) {
                for (MoveNode n : inPrecedingNode._precedingNodes) {
                    // The loop does not stop at a hit; the |= keeps any earlier true.
                    cycleDetected |= checkForCycles(n);
                }
            }
            return cycleDetected;
        }

        void addPrecedingNode(MoveNode inPrecedingNode) {
            // Predecessors are copied at the time of the call. Predecessors given to
            // inPrecedingNode later are copied to this node by addPrecedenceRelation.
            _precedingNodes.add(inPrecedingNode);

            // The recursion ends because cycles are rejected before any node is added. The HashSet
            // drops nodes that are already present.
            for (MoveNode n : inPrecedingNode._precedingNodes) {
                addPrecedingNode(n);
            }
        }
    }


}
