package com.talbero.rail.business.entity;

import com.talbero.argo.business.model.Operator;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's railcar state (an operator's view of a railcar): only what this module calls. */
public class RailcarState extends HibernatingEntity {

    private Long _rcarsttGkey;
    private Railcar _rcarsttRailcar;
    private Operator _rcarsttOperator;
    private Boolean _rcarsttIsDamaged;

    /** @return the stored state of the railcar for the operator, or null */
    @Nullable
    public static RailcarState findRailcarState(@Nullable final Railcar inRailcar, @Nullable final Operator inOperator) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("RailcarState"))) {
            RailcarState state = (RailcarState) found;
            if (inRailcar != null && inRailcar.equals(state.getRcarsttRailcar()) && (inOperator == null || inOperator.equals(state.getRcarsttOperator()))) {
                return state;
            }
        }
        return null;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _rcarsttGkey;
    }

    /** @return the rcarstt gkey */
    public Long getRcarsttGkey() {
        return _rcarsttGkey;
    }

    /** Sets the rcarstt gkey. */
    public void setRcarsttGkey(final Long inValue) {
        _rcarsttGkey = inValue;
    }

    /** @return the rcarstt railcar */
    public Railcar getRcarsttRailcar() {
        return _rcarsttRailcar;
    }

    /** @return the rcarstt operator */
    public Operator getRcarsttOperator() {
        return _rcarsttOperator;
    }

    /** @return the rcarstt is damaged */
    public Boolean getRcarsttIsDamaged() {
        return _rcarsttIsDamaged;
    }
}
