package com.talbero.argo.business.reference;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/** Stand-in for the host platform's routing point base (persisted fields): only what this module calls. */
public abstract class RoutingPointHbr extends HibernatingEntity {

    private Long _pointGkey;
    private String _pointId;
    private UnLocCode _pointUnLoc;

    /** @return the primary key */
    public Long getPointGkey() {
        return _pointGkey;
    }

    /** Sets the primary key. */
    public void setPointGkey(final Long inPointGkey) {
        _pointGkey = inPointGkey;
    }

    /** @return the id */
    public String getPointId() {
        return _pointId;
    }

    /** Sets the id. */
    public void setPointId(final String inPointId) {
        _pointId = inPointId;
    }

    /** @return the UN location code of the point */
    public UnLocCode getPointUnLoc() {
        return _pointUnLoc;
    }

    /** Sets the UN location code of the point. */
    public void setPointUnLoc(final UnLocCode inPointUnLoc) {
        _pointUnLoc = inPointUnLoc;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _pointGkey;
    }
}
