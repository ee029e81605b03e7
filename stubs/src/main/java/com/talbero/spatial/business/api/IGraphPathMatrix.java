package com.talbero.spatial.business.api;

import com.talbero.spatial.business.model.graph.GraphVertex;

import java.io.Serializable;

/** Stand-in for the host platform's matrix of shortest path distances between the vertices of a graph: only what this module calls. */
public interface IGraphPathMatrix {

    /** The distance reported where there is no path. */
    double NO_PATH_DISTANCE_M = 1.0E8;

    /** @return the key of the graph */
    Serializable getOwningGraphGkey();

    /** @return the matrix index of the vertex with the given key, or -1 when it is not in the matrix */
    int getMatrixIndexForVertexGkey(Serializable inVertexGkey);

    /** @return the shortest distance in metres between the vertices at the given indexes, {@link #NO_PATH_DISTANCE_M} without a path */
    double getNetDistanceMetersFromIndex(int inFromIndex, int inToIndex);

    /** @return the shortest distance in metres between the vertices with the given keys, {@link #NO_PATH_DISTANCE_M} without a path */
    double getNetDistanceM(Serializable inFromVertexGkey, Serializable inToVertexGkey);

    /** @return the shortest distance in metres between the vertices, {@link #NO_PATH_DISTANCE_M} without a path */
    double getNetDistanceM(GraphVertex inFromVertex, GraphVertex inToVertex);

    /** Logs the distances of the matrix. */
    void logNetPathMatrixContents();
}
