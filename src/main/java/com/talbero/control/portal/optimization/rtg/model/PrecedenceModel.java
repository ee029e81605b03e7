/*
 * Records precedence between items of type T, meaning one must come before another, in two
 * structures kept side by side. An acyclic directed graph answers reachability questions, while a
 * table keyed by (before, after) holds one Relation per direct pair, collecting the relation types
 * given for that pair. addPrecedenceRelation changes both structures, graph first, so a pair the
 * graph rejects never reaches the table. Repeated calls for the same pair add types to the
 * existing Relation instead of creating a new one.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.talbero.optimization.rise.util.graph.DirectedGraph;
import com.talbero.optimization.rise.util.graph.MultimapDirectedGraph;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

public class PrecedenceModel <T> implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(PrecedenceModel.class);

    /**
     * Package-private so tests in the same package can inspect edges directly.
     */
    final DirectedGraph<T> _graph = MultimapDirectedGraph.createAcyclic();
    final Table<T, T, Relation<T>> _table = HashBasedTable.create();

    public void addPrecedenceRelation(T inBefore, T inAfter, String inRelationType) {
        Preconditions.checkNotNull(inBefore);
        Preconditions.checkNotNull(inAfter);
        Preconditions.checkNotNull(inRelationType);
        try {
            // The edge goes in before the table entry; if the graph rejects it, the exception
            // skips addTableEntry and the table gets no relation for this pair.
            _graph.addEdge(inBefore, inAfter);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("adding precedence relation, before=" + inBefore +
                        ", after=" + inAfter +
                        ", relation=" + inRelationType);
            }
            addTableEntry(inBefore, inAfter, inRelationType);
        } catch (IllegalStateException e) {
            LOGGER.warn("cycle detected while adding precedence relation, before=" + inBefore +
                    ", after=" + inAfter +
                    ", relation=" + inRelationType + e);
        }
    }

    private void addTableEntry(T inBefore, T inAfter, String inRelationType) {
        // For a pair seen before, the existing Relation is kept and the new type is added to its
        // set, so a repeated type is stored once.
        Relation<T> relation = _table.get(inBefore, inAfter);
        if (relation == null) {
            relation = new Relation<>(inBefore, inAfter, inRelationType);
            _table.put(inBefore, inAfter, relation);
        } else {
            relation._relationTypes.add(inRelationType);
        }
    }

    public Collection<T> findAllFollowing(T inNode) {
        // Answered by the graph, not by the table of direct relations.
        return _graph.findAllReachableNodes(inNode);
    }

    public DirectedGraph<T> getGraph() {
        // Returns the live graph itself, so edges added through it bypass the table and give no
        // Relation.
        return _graph;
    }

    public boolean hasDirectRelation(T inBefore, T inAfter, String inRelationType) {
        Relation<T> relation = _table.get(inBefore, inAfter);
        return relation != null && relation._relationTypes.contains(inRelationType);
    }

    public Collection<Relation<T>> getAllRelations() {
        // A read-only view over the table's values, holding one entry per distinct (before, after)
        // pair, with later additions visible through it.
        return Collections.unmodifiableCollection(_table.values());
    }

    public boolean isAnyPrecedenceRelation(T inBefore, T inAfter) {
        return _graph.isConnected(inBefore, inAfter);
    }

    public Collection<Relation<T>> getAllRelationsPreceding(T inAfter) {
        // Only direct predecessors of inAfter, taken from the table column; items linked only
        // through a chain are not included. Gives an empty collection when nothing precedes
        // inAfter.
        return _table.column(inAfter).values();
    }

    public static class Relation<T> implements Serializable {

        /**
         * The type set is filled only by constructors and by addTableEntry; callers outside the
         * package see it only through a read-only view.
         */
        final T _before; final T _after; final Set<String> _relationTypes = Sets.newHashSetWithExpectedSize(2);

        /**
         * Leaves the type set empty; the three-argument form adds the first type.
         */
        Relation(T inBefore, T inAfter) {
            _before = Preconditions.checkNotNull(inBefore);
            _after = Preconditions.checkNotNull(inAfter);
        }

        Relation(T inBefore, T inAfter, String inType) {
            this(inBefore, inAfter);
            _relationTypes.add(inType);
        }

        public T getBefore() {
            return _before;
        }

        public T getAfter() {
            return _after;
        }

        public Collection<String> getRelationTypes() {
            return Collections.unmodifiableSet(_relationTypes);
        }
    }
}
