/*
 * Facility fields are held in memory. findFacility scans Operator.stored("Facility"), matching the
 * id by equals and the complex by reference identity, while hydrate goes through HibernateApi.get
 * by key.
 */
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

    /** Keeps the FcyComplex value. */
    public void setFcyComplex(final com.talbero.argo.business.model.Complex inValue) {
        _fcyComplex = inValue;
    }

    /** Keeps the FcyGkey value. */
    public void setFcyGkey(final Long inValue) {
        _fcyGkey = inValue;
    }

    /** Keeps the FcyId value. */
    public void setFcyId(final String inValue) {
        _fcyId = inValue;
    }

    /** @return the primary key: the FcyGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _fcyGkey;
    }

    /** @return the stored facility with the id in the complex, or null */
    public static com.talbero.argo.business.model.Facility findFacility(final String inFcyId, final com.talbero.argo.business.model.Complex inCpx) {
        for (Object found : Operator.stored("Facility")) {
            Facility facility = (Facility) found;
            if (java.util.Objects.equals(inFcyId, facility.getFcyId()) && facility.getFcyComplex() == inCpx) {
                return facility;
            }
        }
        return null;
    }

    /** @return the stored facility with the key, or null */
    public static com.talbero.argo.business.model.Facility hydrate(final java.io.Serializable inScopeLevelCoord) {
        return com.talbero.framework.persistence.HibernateApi.getInstance().get(Facility.class, inScopeLevelCoord);
    }
}
