package com.talbero.road.business.model;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the host platform's truck visit stage record (when a truck visit entered and left a gate stage): only what this module calls. */
public class TruckVisitStage extends HibernatingEntity {

    private Long _tvstageGkey;
    private String _tvstageId;
    private Date _tvstageStart;
    private Date _tvstageEnd;

    @Override
    public Serializable getPrimaryKey() {
        return _tvstageGkey;
    }

    /** @return the tvstage gkey */
    public Long getTvstageGkey() {
        return _tvstageGkey;
    }

    /** Sets the tvstage gkey. */
    public void setTvstageGkey(final Long inValue) {
        _tvstageGkey = inValue;
    }

    /** @return the tvstage start */
    public Date getTvstageStart() {
        return _tvstageStart;
    }

    /** @return the tvstage end */
    public Date getTvstageEnd() {
        return _tvstageEnd;
    }
}
