package com.talbero.optimization.rise.util.graph;

import java.util.Collection;

/** Stand-in for the optimisation library's directed graph: only what this module calls. */
public interface DirectedGraph<T> {

    /** Adds the edge from one node to another, adding the nodes as needed. */
    void addEdge(T inFrom, T inTo);

    /** @return whether a path of one or more edges leads from one node to the other */
    boolean isConnected(T inFrom, T inTo);

    /** @return a new collection of every node reachable from the node, the node itself not included unless on a cycle */
    Collection<T> findAllReachableNodes(T inNode);

    /** @return a new collection of every node from which the node is reachable */
    Collection<T> findAllPrecedingNodes(T inNode);

    /** @return the number of edges that end at the node */
    int getInDegree(T inNode);

    /** @return the nodes with an edge to the node */
    Collection<T> getIncomingNodes(T inNode);

    /** @return the nodes that the node has an edge to */
    Collection<T> getOutgoingNodes(T inNode);

    /** @return whether the graph holds the edge from one node straight to the other */
    boolean containsEdge(T inFrom, T inTo);
}
