package com.talbero.argo.business.model;

/** Stand-in for the host platform's GeneralReference: only what this module calls. */
public class GeneralReference extends com.talbero.framework.persistence.HibernatingEntity {

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }

    /** Host operation createOrUpdate; not available outside the host platform. */
    public static com.talbero.argo.business.model.GeneralReference createOrUpdate(final String inArg0, final String inArg1, final Object inArg2, final Object inArg3, final String inArg4, final Object inArg5, final Object inArg6, final Object inArg7, final Object inArg8, final Object inArg9) {
        throw new UnsupportedOperationException("createOrUpdate needs the host platform");
    }

    /** Host operation findUniqueEntryById; not available outside the host platform. */
    public static com.talbero.argo.business.model.GeneralReference findUniqueEntryById(final String inArg0, final String inArg1, final Object inArg2, final Object inArg3) {
        throw new UnsupportedOperationException("findUniqueEntryById needs the host platform");
    }
}
