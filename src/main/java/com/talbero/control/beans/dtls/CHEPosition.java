package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 The position for CHEs.
 *             
 * 
 * <p>Java class for CHEPosition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CHEPosition">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}PositionBase">
 *       &lt;sequence>
 *         &lt;element name="CHEID" type="{kalmar.com/common/types}CHEID"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHEPosition", namespace = "kalmar.com/common/types", propOrder = {
    "cheid"
})
public class CHEPosition
    extends PositionBase
    implements Serializable {

    // Changing this makes previously serialized instances unreadable.
    private final static long serialVersionUID = 1L;
    // Inherited PositionBase elements are written first, then CHEID, since propOrder here covers
    // only this subclass's field.
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;

    /**
     * Gets the value of the cheid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCHEID() {
        // Field access binds cheid directly, so this accessor's name has no effect on the XML.
        return cheid;
    }

    /**
     * Sets the value of the cheid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCHEID(String value) {
        this.cheid = value;
    }

}
