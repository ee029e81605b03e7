package com.talbero.argo.business.model;

/** Stand-in for the host platform's N4EntityScoper (the host's entity scoper bean): only what this module calls. */
public class N4EntityScoper extends com.talbero.framework.persistence.scope.EntityScoper {

    /** Host operation getScopeCoordinates; not available outside the host platform. */
    public com.talbero.framework.util.scope.ScopeCoordinates getScopeCoordinates(final com.talbero.argo.business.atoms.ScopeEnum inScope, final java.io.Serializable inYrdGkey) {
        throw new UnsupportedOperationException("getScopeCoordinates needs the host platform");
    }

    /** Host operation registerCriteria; not available outside the host platform. */
    public void registerCriteria(final Object inEntityClass, final Object inFacilityField, final Object inComplexField, final Object inOperatorField) {
        throw new UnsupportedOperationException("registerCriteria needs the host platform");
    }

    /** Host operation getMostSpecificSupportedScopeEnum; not available outside the host platform. */
    @Override
    public com.talbero.framework.configuration.IScopeEnum getMostSpecificSupportedScopeEnum() {
        throw new UnsupportedOperationException("getMostSpecificSupportedScopeEnum needs the host platform");
    }

    /** Host operation getScopeEnum; not available outside the host platform. */
    @Override
    public com.talbero.framework.configuration.IScopeEnum getScopeEnum(final int inScopeLevel) {
        throw new UnsupportedOperationException("getScopeEnum needs the host platform");
    }

    /** Host operation getScopeCoordinates; not available outside the host platform. */
    @Override
    public com.talbero.framework.util.scope.ScopeCoordinates getScopeCoordinates(final com.talbero.framework.configuration.IScopeEnum inScopeLevel,
                                                                                final java.io.Serializable inScopeKey) {
        throw new UnsupportedOperationException("getScopeCoordinates needs the host platform");
    }

    /** Host operation getScopeNodeEntity; not available outside the host platform. */
    @Override
    public com.talbero.framework.persistence.scope.ScopeNodeEntity getScopeNodeEntity(final com.talbero.framework.util.scope.ScopeCoordinates inScopeCoordinates) {
        throw new UnsupportedOperationException("getScopeNodeEntity needs the host platform");
    }
}
