package com.talbero.argo.business.model;

/** Stand-in for the host platform's PersistentProperty: only what this module calls. */
public class PersistentProperty extends com.talbero.framework.persistence.HibernatingEntity {
    private final String _label;
    private final String _description;
    private final String _units;
    private final boolean _editable;
    private final Object[] _choices;

    /** Keeps the property's key, value, type and description. */
    public PersistentProperty(final String inKey, final java.io.Serializable inValue, final String inType, final boolean inEditable,
                              final String inLabel, final String inDescription, final String inUnits, final Object[] inChoices) {
        _key = inKey;
        _value = inValue;
        _type = inType;
        _editable = inEditable;
        _label = inLabel;
        _description = inDescription;
        _units = inUnits;
        _choices = inChoices.clone();
    }


    private String _key;
    private String _type;
    private Object _value;

    /** @return the Key value held. */
    public String getKey() {
        return _key;
    }

    /** @return the Type value held. */
    public String getType() {
        return _type;
    }

    /** @return the Value value held. */
    public Object getValue() {
        return _value;
    }

    /** Keeps the Value value. */
    public void setValue(final Object inValue) {
        _value = inValue;
    }

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }
}
