package com.talbero.argo.business.model;

/** Stand-in for the host platform's ArgoLock: only what this module calls. */
public class ArgoLock extends com.talbero.framework.persistence.HibernatingEntity {
    private boolean _lockIsLocked;

    /** @return the LockIsLocked value held. */
    public boolean getLockIsLocked() {
        return _lockIsLocked;
    }

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }
}
