package com.talbero.spatial.business.api;

import com.talbero.spatial.business.model.AbstractBin;

/** Stand-in for the host platform's manager of graph path matrices (bean "graphPathMatrixManager"): only what this module calls. */
public interface IGraphPathMatrixManager {

    /** @return the path matrix of the named graph of the bin model, or null when the model has no such graph */
    IGraphPathMatrix getGraphPathMatrix(AbstractBin inBinModel, String inGraphName);

    /** Forgets the path matrix of the named graph of the bin model, so that it is worked out again when next asked for. */
    void dropGraph(AbstractBin inBinModel, String inGraphName);
}
