/*
 * Each static operation throws UnsupportedOperationException whatever its argument, so callers
 * fail when run against this stub.
 */
package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's ChePool: only what this module calls. */
public class ChePool extends ChePoolHbr {
    /** Host operation getDistinctAutoCheKindsInPool; not available outside the host platform. */
    public static java.util.Collection<com.talbero.argo.business.atoms.CheKindEnum> getDistinctAutoCheKindsInPool(final com.talbero.argo.business.xps.model.ChePool inPool) {
        throw new UnsupportedOperationException("getDistinctAutoCheKindsInPool needs the host platform");
    }

    /** Host operation getDistinctMannedCheKindsInPool; not available outside the host platform. */
    public static java.util.Collection<com.talbero.argo.business.atoms.CheKindEnum> getDistinctMannedCheKindsInPool(final com.talbero.argo.business.xps.model.ChePool inPool) {
        throw new UnsupportedOperationException("getDistinctMannedCheKindsInPool needs the host platform");
    }

    /** Host operation hydrate; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.ChePool hydrate(final java.io.Serializable inAgvPoolGkey) {
        throw new UnsupportedOperationException("hydrate needs the host platform");
    }
}
