package com.talbero.spatial.business.model;

import java.io.Serializable;

/** Stand-in for the host platform's reference to a persisted object (its class and key): only what this module calls. */
public class HibernatingObjRef implements Serializable {

    private final Class _entityClass;
    private final Serializable _objGkey;

    /** Creates a reference to the object of the given class with the given key. */
    public HibernatingObjRef(final Class inEntityClass, final Serializable inObjGkey) {
        _entityClass = inEntityClass;
        _objGkey = inObjGkey;
    }

    /** @return the object's class */
    public Class getEntityClass() {
        return _entityClass;
    }

    /** @return the object's key */
    public Serializable getObjGkey() {
        return _objGkey;
    }
}
