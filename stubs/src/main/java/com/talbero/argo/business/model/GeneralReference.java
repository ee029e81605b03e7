/*
 * Holds only a primary key, and createOrUpdate and findUniqueEntryById always throw, so no
 * reference value can be read here.
 */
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
    public static com.talbero.argo.business.model.GeneralReference createOrUpdate(final String inType, final String inId1, final Object inId2, final Object inId3, final String inValue1, final Object inArg5, final Object inArg6, final Object inArg7, final Object inArg8, final Object inArg9) {
        throw new UnsupportedOperationException("createOrUpdate needs the host platform");
    }

    /** Host operation findUniqueEntryById; not available outside the host platform. */
    public static com.talbero.argo.business.model.GeneralReference findUniqueEntryById(final String inType, final String inId1, final Object inId2, final Object inId3) {
        throw new UnsupportedOperationException("findUniqueEntryById needs the host platform");
    }
}
