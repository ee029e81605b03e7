package com.talbero.spatial.business.model.graph;

import com.talbero.spatial.business.api.IGraphPathMatrix;
import com.talbero.spatial.business.api.IGraphPathMatrixManager;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's graph path matrix manager: keeps a matrix per graph until the graph is dropped (the matrices read their graph live). */
public class GraphPathMatrixManager implements IGraphPathMatrixManager {

    private final Map<Object, IGraphPathMatrix> _matrices = new HashMap<>();

    @Override
    public synchronized IGraphPathMatrix getGraphPathMatrix(final AbstractBin inBinModel, final String inGraphName) {
        Graph graph = Graph.findGraph(inBinModel, inGraphName);
        if (graph == null) {
            return null;
        }
        return _matrices.computeIfAbsent(graph.getPrimaryKey(), inKey -> new GraphPathMatrix(graph));
    }

    @Override
    public synchronized void dropGraph(final AbstractBin inBinModel, final String inGraphName) {
        Graph graph = Graph.findGraph(inBinModel, inGraphName);
        if (graph != null) {
            _matrices.remove(graph.getPrimaryKey());
        }
    }
}
