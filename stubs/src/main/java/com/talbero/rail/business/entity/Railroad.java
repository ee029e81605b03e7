package com.talbero.rail.business.entity;

import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's railroad (a business unit): only what this module calls. */
public class Railroad extends ScopedBizUnit {

    private String _bzuName;

    /** @return the stored railroad with the given id, made with the given name when there is none */
    @NotNull
    public static Railroad findOrCreateRailroad(@NotNull final String inId, @NotNull final String inName) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Railroad"))) {
            if (inId.equals(((Railroad) found).getBzuId())) {
                return (Railroad) found;
            }
        }
        Railroad railroad = new Railroad();
        railroad.setBzuId(inId);
        railroad.setBzuName(inName);
        HibernateApi.getInstance().save(railroad);
        return railroad;
    }

    /** Sets the life cycle state. */
    public void setLifeCycleState(final LifeCycleStateEnum inState) {
        setBzuLifeCycleState(inState);
    }

    /** Sets the bzu name. */
    public void setBzuName(final String inValue) {
        _bzuName = inValue;
    }
}
