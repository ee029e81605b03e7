package com.talbero.road.business.model;

import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's trucking company (a business unit): only what this module calls. */
public class TruckingCompany extends ScopedBizUnit {

    /** @return the stored trucking company with the given id, made when there is none */
    @NotNull
    public static TruckingCompany findOrCreateTruckingCompany(@NotNull final String inId) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("TruckingCompany"))) {
            if (inId.equals(((TruckingCompany) found).getBzuId())) {
                return (TruckingCompany) found;
            }
        }
        TruckingCompany company = new TruckingCompany();
        company.setBzuId(inId);
        HibernateApi.getInstance().save(company);
        return company;
    }
}
