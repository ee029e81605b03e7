package com.talbero.framework.util.property;

/** Stand-in for the host platform's holder of named properties. */
public interface IPropertyHolder {
    /** Sets the named property. */
    void setProperty(String inKey, Object inValue);

    /** @return the named property, or null */
    Object getProperty(String inKey);
}
