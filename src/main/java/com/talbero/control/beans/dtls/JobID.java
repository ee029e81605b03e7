package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for JobID complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="JobID">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="JobVersion" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobID", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "value"
})
public class JobID
    implements Serializable
{

    // The identifier is the element's text content, and JobVersion is an attribute on that same
    // element.
    private final static long serialVersionUID = 1L;
    @XmlValue
    protected String value;
    // unsignedInt runs from 0 to 4294967295, which exceeds int, so long is used. Being primitive,
    // it defaults to 0 when the attribute is absent and is always written, so 0 cannot be told
    // apart from missing.
    @XmlAttribute(name = "JobVersion", required = true)
    @XmlSchemaType(name = "unsignedInt")
    protected long jobVersion;

    /**
     * Gets the value of the value property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the jobVersion property.
     *
     */
    public long getJobVersion() {
        return jobVersion;
    }

    /**
     * Sets the value of the jobVersion property.
     *
     */
    public void setJobVersion(long value) {
        this.jobVersion = value;
    }

}
