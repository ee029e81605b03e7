package com.talbero.inventory.business.units;

import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.reference.RoutingPoint;

/** Stand-in for the host platform's routing of a unit: values kept as set. */
public class Routing {

    private RoutingPoint _rtgPOD1;
    private RoutingPoint _rtgProjectedPOD;
    private RoutingPoint _rtgPOL;
    private CarrierVisit _rtgDeclaredCv;

    /** @return a new routing with nothing set */
    public static Routing createEmptyRouting() {
        return new Routing();
    }

    /** @return the first port of discharge */
    public RoutingPoint getRtgPOD1() {
        return _rtgPOD1;
    }

    /** Sets the first port of discharge. */
    public void setRtgPOD1(final RoutingPoint inPoint) {
        _rtgPOD1 = inPoint;
    }

    /** @return the projected port of discharge */
    public RoutingPoint getRtgProjectedPOD() {
        return _rtgProjectedPOD;
    }

    /** Sets the projected port of discharge. */
    public void setRtgProjectedPOD(final RoutingPoint inPoint) {
        _rtgProjectedPOD = inPoint;
    }

    /** @return the port of loading */
    public RoutingPoint getRtgPOL() {
        return _rtgPOL;
    }

    /** Sets the port of loading. */
    public void setRtgPOL(final RoutingPoint inPoint) {
        _rtgPOL = inPoint;
    }

    /** Sets the declared carrier visit. */
    public void setRtgDeclaredCv(final CarrierVisit inCv) {
        _rtgDeclaredCv = inCv;
    }
}
