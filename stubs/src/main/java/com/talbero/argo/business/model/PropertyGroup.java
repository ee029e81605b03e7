package com.talbero.argo.business.model;

/** Stand-in for the host platform's PropertyGroup: only what this module calls. */
public class PropertyGroup extends com.talbero.framework.persistence.HibernatingEntity {
    private final String _name;

    /** Keeps the group's name. */
    public PropertyGroup(final String inName) {
        _name = inName;
    }


    private java.util.List<PersistentProperty> _properties;

    /** @return the Properties value held. */
    public java.util.List<PersistentProperty> getProperties() {
        return _properties;
    }

    /** Keeps the Properties value. */
    public void setProperties(final java.util.List<PersistentProperty> inValue) {
        _properties = inValue;
    }

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }

    /** Host operation fromJsonArray; not available outside the host platform. */
    public static com.talbero.argo.business.model.PropertyGroup fromJsonArray(final Object inAsJsonArray) {
        throw new UnsupportedOperationException("fromJsonArray needs the host platform");
    }
}
