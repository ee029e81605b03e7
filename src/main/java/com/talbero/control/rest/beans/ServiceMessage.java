/*
 * Binds the service-message XML element to Java through JAXB field access, carrying its key and
 * value as two string attributes.
 */
package com.talbero.control.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the service-message element: the answer of a service call, a key and a value.
 * <p/>
 * <pre>
 * &lt;element name="service-message">
 *   &lt;complexType>
 *     &lt;attribute name="key" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "service-message")
public class ServiceMessage {

    /**
     * Both fields map to attributes, not child elements; a null field gives no attribute when
     * marshalled, and a missing attribute leaves it null.
     */
    @XmlAttribute(name = "key")
    protected String key;
    @XmlAttribute(name = "value")
    protected String value;

    /**
     * Gets the value of the key property.
     *
     * @return the key, possibly null
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     *
     * @param value the key
     */
    public void setKey(String value) {
        // The parameter is named value but sets the key field.
        this.key = value;
    }

    /**
     * Gets the value of the value property.
     *
     * @return the value, possibly null
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value the value
     */
    public void setValue(String value) {
        // The parameter shadows the field of the same name, so the assignment needs this.
        this.value = value;
    }
}
