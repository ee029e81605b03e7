package com.talbero.optimization.portal.api.ilog;

/** Stand-in for the optimisation library's holder of optional named properties: what this module implements or calls. */
public interface IOptionalProperties {

    /**
     * @param inKey the name of the property
     * @param <T> the type the caller expects
     * @return the value of the property, or null
     */
    <T> T getOptionalProperty(String inKey);

    /**
     * @param inKey the name of the property
     * @param inValue its value
     */
    void setOptionalProperty(String inKey, Object inValue);

    /**
     * @param inKey the name of the property
     * @param inExpectedType the type the value must have
     * @return true if the property is set to a value of the type
     */
    boolean containsOptionalProperty(String inKey, Class<?> inExpectedType);
}
