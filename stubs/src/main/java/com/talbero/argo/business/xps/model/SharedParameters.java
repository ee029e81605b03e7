package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's SharedParameters: only what this module calls. */
public class SharedParameters {

    /** Host operation getDefaultStrategyName; not available outside the host platform. */
    public static String getDefaultStrategyName() {
        throw new UnsupportedOperationException("getDefaultStrategyName needs the host platform");
    }
}
