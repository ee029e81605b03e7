package com.talbero.argo.business.reference;

import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/** Stand-in for the host platform's scoped business unit entity: only what this module calls. */
public class ScopedBizUnit extends HibernatingEntity {

    private Long _bzuGkey;
    private String _bzuId;
    private LifeCycleStateEnum _bzuLifeCycleState;

    /** @return the primary key */
    public Long getBzuGkey() {
        return _bzuGkey;
    }

    /** Sets the primary key. */
    public void setBzuGkey(final Long inBzuGkey) {
        _bzuGkey = inBzuGkey;
    }

    /** @return the id */
    public String getBzuId() {
        return _bzuId;
    }

    /** Sets the id. */
    public void setBzuId(final String inBzuId) {
        _bzuId = inBzuId;
    }

    /** @return the life cycle state */
    public LifeCycleStateEnum getBzuLifeCycleState() {
        return _bzuLifeCycleState;
    }

    /** Sets the life cycle state. */
    public void setBzuLifeCycleState(final LifeCycleStateEnum inBzuLifeCycleState) {
        _bzuLifeCycleState = inBzuLifeCycleState;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _bzuGkey;
    }
}
