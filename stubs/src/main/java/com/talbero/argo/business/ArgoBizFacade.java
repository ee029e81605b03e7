package com.talbero.argo.business;

/** Stand-in for the host platform's ArgoBizFacade: only what this module calls. */
public class ArgoBizFacade {

    /** Host operation getActiveYardModel; not available outside the host platform. */
    public static com.talbero.spatial.business.model.AbstractBin getActiveYardModel() {
        throw new UnsupportedOperationException("getActiveYardModel needs the host platform");
    }
}
