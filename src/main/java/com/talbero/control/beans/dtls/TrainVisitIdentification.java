package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TrainVisitIdentification complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TrainVisitIdentification">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}CarrierVisitIdentificationBase">
 *       &lt;attribute name="VisitID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrainVisitIdentification", namespace = "kalmar.com/common/types")
public class TrainVisitIdentification
    extends CarrierVisitIdentificationBase implements Serializable {

    private final static long serialVersionUID = 1L;
    /**
     * Mapped as an XML attribute, not an element. The required flag only marks the schema rule:
     * the field may still be null, and the attribute is then left out.
     */
    @XmlAttribute(name = "VisitID", required = true)
    protected String visitID;
    /**
     * The XML name is ID and the Java field is id. With FIELD access the getter name getID plays
     * no part in binding.
     */
    @XmlAttribute(name = "ID", required = true)
    protected String id;

    /**
     * Gets the value of the visitID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVisitID() {
        return visitID;
    }

    /**
     * Sets the value of the visitID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVisitID(String value) {
        this.visitID = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getID() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setID(String value) {
        this.id = value;
    }

}
