package com.talbero.road.business.model;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's truck visit statistics (its stage records): only what this module calls. */
public class TruckVisitStats extends HibernatingEntity {

    private Long _tvstatGkey;
    private List<TruckVisitStage> _tvstatStages;

    @Override
    public Serializable getPrimaryKey() {
        return _tvstatGkey;
    }

    /** @return the tvstat gkey */
    public Long getTvstatGkey() {
        return _tvstatGkey;
    }

    /** Sets the tvstat gkey. */
    public void setTvstatGkey(final Long inValue) {
        _tvstatGkey = inValue;
    }

    /** @return the tvstat stages */
    public List<TruckVisitStage> getTvstatStages() {
        return _tvstatStages;
    }
}
