/*
 * JAXB bean whose string value becomes the text content of its element, and whose update counter
 * becomes a required attribute on that element. For example, value J7 with counter 2 marshals as
 * text J7 carrying updateCounter="2".
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Identification of a job: the job ID as text, with the count of its updates as an attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobIdentification", namespace = "kalmar.com/SN4/types", propOrder = {
    "value"
})
public class JobIdentification implements Serializable {

    private static final long serialVersionUID = 1L;

    // Because of XmlValue, this type cannot have child elements, so any further field added here
    // must be an attribute.
    @XmlValue
    protected String value;
    // An unsignedInt held in a primitive long. It defaults to 0, is always written, and must be
    // kept within 0 to 4294967295 by callers, since the setter stores any value.
    @XmlAttribute(name = "updateCounter", required = true)
    @XmlSchemaType(name = "unsignedInt")
    protected long updateCounter;

    /**
     * Gets the job ID.
     *
     * @return the job ID, or null when not set
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the job ID.
     *
     * @param inValue the job ID
     */
    public void setValue(final String inValue) {
        value = inValue;
    }

    /**
     * Gets the update counter.
     *
     * @return the update counter
     */
    public long getUpdateCounter() {
        return updateCounter;
    }

    /**
     * Sets the update counter.
     *
     * @param inValue the update counter
     */
    public void setUpdateCounter(final long inValue) {
        updateCounter = inValue;
    }

}
