/*
 * Carries one string key and its value as the Key and Value elements of an XML type. JAXB accesses
 * the fields directly and writes them in propOrder, key first, then value. Both elements are
 * required by the schema, yet the setters store whatever they get, null included, without
 * checking.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CustomAttribute complex type: a key and its value, such as the N4UfvGkey a
 * container update carries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomAttribute", namespace = "kalmar.com/common/types", propOrder = {
    "key",
    "value"
})
public class CustomAttribute
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Starts null until setKey is called; the required flag is a schema rule, not a check made by
    // this class.
    @XmlElement(name = "Key", required = true)
    protected String key;
    // Also null until set, and holds any string, including an empty one.
    @XmlElement(name = "Value", required = true)
    protected String value;

    /**
     * Gets the value of the key property.
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     */
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Gets the value of the value property.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     */
    public void setValue(String value) {
        this.value = value;
    }

}
