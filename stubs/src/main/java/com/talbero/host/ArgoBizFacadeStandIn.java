/*
 * Answers every lookup by scanning all yards in the in-memory store. A scope matches only when all
 * four ids equal the stored ones, and a null id matches only a stored null. A facility's yard is
 * the first one stored, with no check that it is active.
 */
package com.talbero.host;

import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Operator;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in for the host platform's business facade (bean {@code argoBizFacade}): it resolves scopes from the
 * operators, complexes, facilities and yards held by the in-memory persistence stand-in. A scope that names no
 * stored yard resolves to null.
 */
public class ArgoBizFacadeStandIn implements IArgoBizFacade {

    @Override
    @Nullable
    public ScopeCoordinates getScopeCoordinates(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inOutMessageCollector,
                                                @Nullable final String inOperatorId, @Nullable final String inComplexId,
                                                @Nullable final String inFacilityId, @Nullable final String inYardId) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Yard"))) {
            Yard yard = (Yard) found;
            Facility facility = yard.getYrdFacility();
            Complex complex = facility == null ? null : facility.getFcyComplex();
            Operator operator = complex == null ? null : complex.getCpxOperator();
            if (operator != null && Objects.equals(inYardId, yard.getYrdId()) && Objects.equals(inFacilityId, facility.getFcyId())
                    && Objects.equals(inComplexId, complex.getCpxId()) && Objects.equals(inOperatorId, operator.getOprId())) {
                ScopeCoordinates scope = new ScopeCoordinates(new Serializable[]{operator.getOprGkey(), complex.getCpxGkey(),
                        facility.getFcyGkey(), yard.getYrdGkey()});
                scope.setBusinessCoords(new String[]{inOperatorId, inComplexId, inFacilityId, inYardId});
                return scope;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public Serializable getActiveYardForFacility(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inOutMessageCollector,
                                                 @Nullable final Serializable inFacilityGkey) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Yard"))) {
            Yard yard = (Yard) found;
            if (yard.getYrdFacility() != null && Objects.equals(inFacilityGkey, yard.getYrdFacility().getFcyGkey())) {
                return yard.getYrdGkey();
            }
        }
        return null;
    }

    @Override
    @Nullable
    public String[] resolveBusinessCoordinates(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inOutMessageCollector) {
        ScopeCoordinates scope = inUserContext.getScopeCoordinate();
        return scope == null || scope.isScopeGlobal() ? null : scope.getBusinessCoords().split("/");
    }
}
