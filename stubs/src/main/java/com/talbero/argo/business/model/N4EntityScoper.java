package com.talbero.argo.business.model;

/** Stand-in for the host platform's N4EntityScoper: only what this module calls. */
public class N4EntityScoper {

    /** Host operation getScopeCoordinates; not available outside the host platform. */
    public com.talbero.framework.util.scope.ScopeCoordinates getScopeCoordinates(final com.talbero.argo.business.atoms.ScopeEnum inScope, final java.io.Serializable inYrdGkey) {
        throw new UnsupportedOperationException("getScopeCoordinates needs the host platform");
    }

    /** Host operation registerCriteria; not available outside the host platform. */
    public void registerCriteria(final Object inArg0, final Object inControlCompoundField, final Object inControlCompoundField2, final Object inControlCompoundField3) {
        throw new UnsupportedOperationException("registerCriteria needs the host platform");
    }
}
