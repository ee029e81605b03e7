package com.talbero.optimization.rise.util.graph;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for the optimisation library's directed graph kept as maps of outgoing and incoming edges: only what this module calls. */
public class MultimapDirectedGraph<T> implements DirectedGraph<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean _acyclic;
    private final Map<T, Set<T>> _outgoing = new HashMap<>();
    private final Map<T, Set<T>> _incoming = new HashMap<>();

    /**
     * @param inAcyclic whether an edge that would close a cycle is rejected
     */
    protected MultimapDirectedGraph(final boolean inAcyclic) {
        _acyclic = inAcyclic;
    }

    /** @return an empty graph that rejects, with an IllegalStateException, any edge that would close a cycle */
    public static <T> MultimapDirectedGraph<T> createAcyclic() {
        return new MultimapDirectedGraph<>(true);
    }

    @Override
    public void addEdge(final T inFrom, final T inTo) {
        if (_acyclic && (inFrom.equals(inTo) || isConnected(inTo, inFrom))) {
            throw new IllegalStateException("edge " + inFrom + " -> " + inTo + " would close a cycle");
        }
        _outgoing.computeIfAbsent(inFrom, k -> new LinkedHashSet<>()).add(inTo);
        _incoming.computeIfAbsent(inTo, k -> new LinkedHashSet<>()).add(inFrom);
    }

    @Override
    public boolean isConnected(final T inFrom, final T inTo) {
        return findAllReachableNodes(inFrom).contains(inTo);
    }

    @Override
    public Collection<T> findAllReachableNodes(final T inNode) {
        return walk(inNode, _outgoing);
    }

    @Override
    public Collection<T> findAllPrecedingNodes(final T inNode) {
        return walk(inNode, _incoming);
    }

    private Collection<T> walk(final T inNode, final Map<T, Set<T>> inEdges) {
        Set<T> reached = new LinkedHashSet<>();
        Deque<T> open = new ArrayDeque<>(inEdges.getOrDefault(inNode, Collections.emptySet()));
        while (!open.isEmpty()) {
            T node = open.poll();
            if (reached.add(node)) {
                open.addAll(inEdges.getOrDefault(node, Collections.emptySet()));
            }
        }
        return reached;
    }

    @Override
    public int getInDegree(final T inNode) {
        return _incoming.getOrDefault(inNode, Collections.emptySet()).size();
    }

    @Override
    public Collection<T> getIncomingNodes(final T inNode) {
        return new LinkedHashSet<>(_incoming.getOrDefault(inNode, Collections.emptySet()));
    }

    @Override
    public Collection<T> getOutgoingNodes(final T inNode) {
        return new LinkedHashSet<>(_outgoing.getOrDefault(inNode, Collections.emptySet()));
    }

    @Override
    public boolean containsEdge(final T inFrom, final T inTo) {
        return _outgoing.getOrDefault(inFrom, Collections.emptySet()).contains(inTo);
    }
}
