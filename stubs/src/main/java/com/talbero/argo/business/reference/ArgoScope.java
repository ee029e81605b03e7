package com.talbero.argo.business.reference;

import com.talbero.framework.util.scope.ScopeCoordinates;

/** Stand-in for the host platform's scope levels: only the levels this module uses. */
public final class ArgoScope {

    /** The scope level of a facility. */
    public static final Long FACILITY = ScopeCoordinates.SCOPE_LEVEL_3;

    /** The scope level of a yard. */
    public static final Long YARD = ScopeCoordinates.SCOPE_LEVEL_4;

    private ArgoScope() {
    }
}
