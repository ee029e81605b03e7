package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerMoveStatusBase complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ContainerMoveStatusBase">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ContainerMoveID" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *         &lt;element name="CHEID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerMoveStatusBase", namespace = "kalmar.com/TOS/move/types", propOrder = {"containerMoveID", "cheid"})
@XmlSeeAlso({
    // Subtypes named here become known to any JAXBContext built from this base, which is how an
    // xsi:type on MoveStatus resolves. A new subtype must be added to this list.
    ContainerMoveStatus.class,
    ContainerMoveRejected.class,
    ContainerMoveInterrupted.class,
    ContainerMoveWaiting.class
})
public abstract class ContainerMoveStatusBase implements Serializable{

    private final static long serialVersionUID = 1L;
    // The schema sets no minOccurs, so at least one ContainerMoveID is expected in XML. The list
    // may still be empty in memory.
    @XmlElement(name = "ContainerMoveID", required = true)
    protected List<String> containerMoveID;
    // This element is optional; when it is null, CHEID is left out on marshal.
    @XmlElement(name = "CHEID")
    protected String cheid;

    /**
     * Gets the value of the containerMoveID property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the containerMoveID property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContainerMoveID().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getContainerMoveID() {
        // Lazy creation means this never returns null, and the list returned is the field itself.
        if (containerMoveID == null) {
            containerMoveID = new ArrayList<String>();
        }
        return this.containerMoveID;
    }

    /**
     * Gets the value of the cheid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCHEID() {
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
