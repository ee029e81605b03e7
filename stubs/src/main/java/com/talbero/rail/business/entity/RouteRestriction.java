package com.talbero.rail.business.entity;

import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's route restriction (a limit on a service between two hubs): only what this module calls. */
public class RouteRestriction extends HibernatingEntity {

    private Long _routresGkey;
    private CarrierService _routresOwnerService;
    private RoutingPoint _routresHubA;
    private RoutingPoint _routresHubB;
    private Double _routresHeightLimit;

    /** @return a new stored restriction of the service between the hubs */
    @NotNull
    public static RouteRestriction createRouteRestriction(@Nullable final CarrierService inService, @Nullable final RoutingPoint inHubA,
                                                          @Nullable final RoutingPoint inHubB) {
        RouteRestriction restriction = new RouteRestriction();
        restriction.setRoutresOwnerService(inService);
        restriction.setRoutresHubA(inHubA);
        restriction.setRoutresHubB(inHubB);
        HibernateApi.getInstance().save(restriction);
        return restriction;
    }

    /** Sets the height limit. */
    public void updateRoutresHeightLimit(@Nullable final Double inLimit) {
        setRoutresHeightLimit(inLimit);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _routresGkey;
    }

    /** @return the routres gkey */
    public Long getRoutresGkey() {
        return _routresGkey;
    }

    /** Sets the routres gkey. */
    public void setRoutresGkey(final Long inValue) {
        _routresGkey = inValue;
    }

    /** @return the routres owner service */
    public CarrierService getRoutresOwnerService() {
        return _routresOwnerService;
    }

    /** Sets the routres owner service. */
    public void setRoutresOwnerService(final CarrierService inValue) {
        _routresOwnerService = inValue;
    }

    /** @return the routres hub a */
    public RoutingPoint getRoutresHubA() {
        return _routresHubA;
    }

    /** Sets the routres hub a. */
    public void setRoutresHubA(final RoutingPoint inValue) {
        _routresHubA = inValue;
    }

    /** @return the routres hub b */
    public RoutingPoint getRoutresHubB() {
        return _routresHubB;
    }

    /** Sets the routres hub b. */
    public void setRoutresHubB(final RoutingPoint inValue) {
        _routresHubB = inValue;
    }

    /** @return the routres height limit */
    public Double getRoutresHeightLimit() {
        return _routresHeightLimit;
    }

    /** Sets the routres height limit. */
    public void setRoutresHeightLimit(final Double inValue) {
        _routresHeightLimit = inValue;
    }
}
