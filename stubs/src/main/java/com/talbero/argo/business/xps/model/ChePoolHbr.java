package com.talbero.argo.business.xps.model;

import com.talbero.framework.persistence.HibernatingEntity;

/** Stand-in for the host platform's generated persistent base of ChePool: its fields, only what this module calls. */
public abstract class ChePoolHbr extends HibernatingEntity {

    private Long _poolGkey;
    private String _poolName;
    private Long _poolPkey;
    private com.talbero.argo.business.model.Yard _poolYard;

    /** @return the PoolGkey value held. */
    public Long getPoolGkey() {
        return _poolGkey;
    }

    /** @return the PoolName value held. */
    public String getPoolName() {
        return _poolName;
    }

    /** Keeps the PoolName value. */
    public void setPoolName(final String inValue) {
        _poolName = inValue;
    }

    /** Keeps the PoolPkey value. */
    public void setPoolPkey(final Long inValue) {
        _poolPkey = inValue;
    }

    /** @return the PoolYard value held. */
    public com.talbero.argo.business.model.Yard getPoolYard() {
        return _poolYard;
    }

    /** Keeps the PoolYard value. */
    public void setPoolYard(final com.talbero.argo.business.model.Yard inValue) {
        _poolYard = inValue;
    }

    /** @return the primary key: the PoolGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _poolGkey;
    }
}
