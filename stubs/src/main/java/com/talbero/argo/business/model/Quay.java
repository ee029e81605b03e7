package com.talbero.argo.business.model;

/** Stand-in for the host platform's Quay: only what this module calls. */
public class Quay extends com.talbero.framework.persistence.HibernatingEntity {
    private Long _prtlGkey;
    private com.talbero.argo.business.model.Facility _quayFacility;

    /** @return the PrtlGkey value held. */
    public Long getPrtlGkey() {
        return _prtlGkey;
    }

    /** @return the QuayFacility value held. */
    public com.talbero.argo.business.model.Facility getQuayFacility() {
        return _quayFacility;
    }

    /** @return the primary key: the PrtlGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _prtlGkey;
    }

    /** Host operation findOrCreateQuay; not available outside the host platform. */
    public static com.talbero.argo.business.model.Quay findOrCreateQuay(final com.talbero.argo.business.model.Facility inFacility, final String inQuayName) {
        throw new UnsupportedOperationException("findOrCreateQuay needs the host platform");
    }
}
