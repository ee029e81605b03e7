package com.talbero.argo.business.model;

/** Stand-in for the host platform's ArgoLock: only what this module calls. */
public class ArgoLock extends com.talbero.framework.persistence.HibernatingEntity {
    private final java.util.concurrent.locks.ReentrantLock _heldLock = new java.util.concurrent.locks.ReentrantLock();

    /** @return whether a thread holds this lock */
    public boolean getLockIsLocked() {
        return _heldLock.isLocked();
    }

    /** @return the in-memory lock a thread takes for this lock (the host locks the lock's row) */
    java.util.concurrent.locks.ReentrantLock getHeldLock() {
        return _heldLock;
    }

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }
}
