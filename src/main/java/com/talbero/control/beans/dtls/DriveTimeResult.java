package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for DriveTimeResult complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeResult", namespace = "kalmar.com/TOS/job/types")
public class DriveTimeResult
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    /**
     * Both values are attributes of the Result element. DriveTimeQueryID is required by the
     * schema.
     */
    @XmlAttribute(name = "DriveTimeQueryID", required = true)
    protected String driveTimeQueryID;
    /**
     * DriveTime is typed xsd:dateTime, so it holds a point in time rather than a duration. It is
     * optional, and null leaves the attribute out.
     */
    @XmlAttribute(name = "DriveTime")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar driveTime;

    /**
     * Gets the value of the driveTimeQueryID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDriveTimeQueryID() {
        return driveTimeQueryID;
    }

    /**
     * Sets the value of the driveTimeQueryID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDriveTimeQueryID(String value) {
        this.driveTimeQueryID = value;
    }

    /**
     * Gets the value of the driveTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDriveTime() {
        return driveTime;
    }

    /**
     * Sets the value of the driveTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDriveTime(XMLGregorianCalendar value) {
        this.driveTime = value;
    }

}
