package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's EcAlarm: only what this module calls. */
public class EcAlarm extends com.talbero.framework.persistence.HibernatingEntity {

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }
}
