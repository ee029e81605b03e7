package com.talbero.argo.business.model;

/** Stand-in for the host platform's Facility: only what this module calls. */
public class Facility extends com.talbero.framework.persistence.HibernatingEntity {
    private com.talbero.argo.business.model.Complex _fcyComplex;
    private Long _fcyGkey;
    private String _fcyId;
    private com.talbero.argo.business.reference.RoutingPoint _fcyRoutingPoint;

    /** @return the FcyComplex value held. */
    public com.talbero.argo.business.model.Complex getFcyComplex() {
        return _fcyComplex;
    }

    /** @return the FcyGkey value held. */
    public Long getFcyGkey() {
        return _fcyGkey;
    }

    /** @return the FcyId value held. */
    public String getFcyId() {
        return _fcyId;
    }

    /** @return the FcyRoutingPoint value held. */
    public com.talbero.argo.business.reference.RoutingPoint getFcyRoutingPoint() {
        return _fcyRoutingPoint;
    }

    /** @return the primary key: the FcyGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _fcyGkey;
    }

    /** Host operation findFacility; not available outside the host platform. */
    public static com.talbero.argo.business.model.Facility findFacility(final String inArg0, final com.talbero.argo.business.model.Complex inCpx) {
        throw new UnsupportedOperationException("findFacility needs the host platform");
    }

    /** Host operation hydrate; not available outside the host platform. */
    public static com.talbero.argo.business.model.Facility hydrate(final java.io.Serializable inScopeLevelCoord) {
        throw new UnsupportedOperationException("hydrate needs the host platform");
    }
}
