package com.talbero.argo.business.model;

/** Stand-in for the host platform's SystemEventType: only what this module calls. */
public class SystemEventType extends com.talbero.framework.persistence.HibernatingEntity {

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }

    /** Host operation getEventEnumByExternalId; not available outside the host platform. */
    public static com.talbero.argo.business.atoms.EventEnum getEventEnumByExternalId(final Object inEventTypeExternalId) {
        throw new UnsupportedOperationException("getEventEnumByExternalId needs the host platform");
    }
}
