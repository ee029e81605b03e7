package com.talbero.argo.business.security;

/** Stand-in for the host platform's ArgoSecRole: only what this module calls. */
public class ArgoSecRole extends com.talbero.security.business.user.SecRole {
    private Object _argroleOperator;

    /** Keeps the ArgroleOperator value. */
    public void setArgroleOperator(final Object inValue) {
        _argroleOperator = inValue;
    }

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }

    /** Host operation addPrivilege; not available outside the host platform. */
    public void addPrivilege(final com.talbero.workflow.security.WorkflowPrivs inWorkflowPrivs) {
        throw new UnsupportedOperationException("addPrivilege needs the host platform");
    }

    /** Host operation findOrCreateSecRole; not available outside the host platform. */
    public static com.talbero.argo.business.security.ArgoSecRole findOrCreateSecRole(final String inUserRoleName) {
        throw new UnsupportedOperationException("findOrCreateSecRole needs the host platform");
    }
}
