package com.talbero.spatial.business.model.graph;

import com.talbero.spatial.business.api.IGraphPathMatrix;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's graph path matrix: the shortest distances between all vertices of a graph,
 * worked out (Floyd-Warshall) from the graph's stored vertices and paths each time the matrix is read, so that it
 * follows changes to the graph.
 */
public class GraphPathMatrix implements IGraphPathMatrix {

    private static final Logger LOGGER = Logger.getLogger(GraphPathMatrix.class);

    private final Graph _graph;

    /** Creates the matrix of the given graph. */
    public GraphPathMatrix(@NotNull final Graph inGraph) {
        _graph = inGraph;
    }

    @Override
    public Serializable getOwningGraphGkey() {
        return _graph.getPrimaryKey();
    }

    @Override
    public int getMatrixIndexForVertexGkey(final Serializable inVertexGkey) {
        Integer index = inVertexGkey == null ? null : indexByVertexGkey(GraphVertex.findVerticesOfGraph(_graph)).get(inVertexGkey);
        return index == null ? -1 : index;
    }

    @Override
    public double getNetDistanceMetersFromIndex(final int inFromIndex, final int inToIndex) {
        double[][] distances = computeDistances();
        if (inFromIndex < 0 || inToIndex < 0 || inFromIndex >= distances.length || inToIndex >= distances.length) {
            return NO_PATH_DISTANCE_M;
        }
        return distances[inFromIndex][inToIndex];
    }

    @Override
    public double getNetDistanceM(final Serializable inFromVertexGkey, final Serializable inToVertexGkey) {
        return getNetDistanceMetersFromIndex(getMatrixIndexForVertexGkey(inFromVertexGkey), getMatrixIndexForVertexGkey(inToVertexGkey));
    }

    @Override
    public double getNetDistanceM(final GraphVertex inFromVertex, final GraphVertex inToVertex) {
        return getNetDistanceM(inFromVertex == null ? null : inFromVertex.getPrimaryKey(), inToVertex == null ? null : inToVertex.getPrimaryKey());
    }

    @Override
    public void logNetPathMatrixContents() {
        Map<Serializable, Integer> indexes = indexByVertexGkey(GraphVertex.findVerticesOfGraph(_graph));
        double[][] distances = computeDistances();
        for (Map.Entry<Serializable, Integer> from : indexes.entrySet()) {
            for (Map.Entry<Serializable, Integer> to : indexes.entrySet()) {
                LOGGER.info("net distance " + from.getKey() + " -> " + to.getKey() + ": " + distances[from.getValue()][to.getValue()]);
            }
        }
    }

    @NotNull
    private static Map<Serializable, Integer> indexByVertexGkey(@NotNull final List<GraphVertex> inVertices) {
        Map<Serializable, Integer> indexes = new HashMap<>();
        for (int i = 0; i < inVertices.size(); i++) {
            indexes.put(inVertices.get(i).getPrimaryKey(), i);
        }
        return indexes;
    }

    @NotNull
    private double[][] computeDistances() {
        List<GraphVertex> vertices = GraphVertex.findVerticesOfGraph(_graph);
        Map<Serializable, Integer> indexes = indexByVertexGkey(vertices);
        int size = vertices.size();
        double[][] distances = new double[size][size];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                distances[i][j] = i == j ? 0.0 : NO_PATH_DISTANCE_M;
            }
        }
        for (GraphPath path : GraphPath.findPathsOfGraph(_graph)) {
            Integer from = path.getGreFromVertex() == null ? null : indexes.get(path.getGreFromVertex().getPrimaryKey());
            Integer to = path.getGreToVertex() == null ? null : indexes.get(path.getGreToVertex().getPrimaryKey());
            if (from != null && to != null && path.getGreDirectDistanceM() != null && path.getGreDirectDistanceM() < distances[from][to]) {
                distances[from][to] = path.getGreDirectDistanceM();
            }
        }
        for (int k = 0; k < size; k++) {
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    if (distances[i][k] < NO_PATH_DISTANCE_M && distances[k][j] < NO_PATH_DISTANCE_M && distances[i][k] + distances[k][j] < distances[i][j]) {
                        distances[i][j] = distances[i][k] + distances[k][j];
                    }
                }
            }
        }
        return distances;
    }
}
