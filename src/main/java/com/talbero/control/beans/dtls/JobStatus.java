package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for JobStatus complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="JobStatus">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/job/types}JobStatusBase">
 *       &lt;sequence>
 *         &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ETC" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStatus", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "status",
    "etc"
})
public class JobStatus
    extends JobStatusBase
    implements Serializable {

    // This type adds Status and an optional ETC to the JobID and CHEID inherited from
    // JobStatusBase. In output the inherited elements come first, then Status, then ETC.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "Status", required = true)
    @XmlSchemaType(name = "string")
    protected JobStatusEnum status;
    // ETC has minOccurs 0, so null means the element is left out. The accessors are named getETC
    // and setETC, but propOrder must use the lowercase field name etc.
    @XmlElement(name = "ETC")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar etc;

    /**
     * Gets the value of the status property.
     *
     * @return
     *     possible object is
     *     {@link JobStatusEnum }
     *
     */
    public JobStatusEnum getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     *
     * @param value
     *     allowed object is
     *     {@link JobStatusEnum }
     *
     */
    public void setStatus(JobStatusEnum value) {
        this.status = value;
    }

    /**
     * Gets the value of the etc property.
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getETC() {
        return etc;
    }

    /**
     * Sets the value of the etc property.
     *
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setETC(XMLGregorianCalendar value) {
        this.etc = value;
    }

}
