package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root request naming one or more moves plus an optional CHEID. All ContainerMoveID elements are
 * written first, then CHEID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerMoveID",
    "cheid"
})
@XmlRootElement(name = "ContainerMoveRefinementRequest", namespace = "kalmar.com/TOS/messages")
public class ContainerMoveRefinementRequest
    extends Request
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Repeated element: each list entry becomes one ContainerMoveID element, in list order. An
    // empty list writes none, even though the element is marked required.
    @XmlElement(name = "ContainerMoveID", required = true)
    protected List<String> containerMoveID;
    // Optional. A null value omits the CHEID element.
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
        // Created lazily, so the returned list is never null. There is no setter, so IDs are added
        // through this live reference.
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
