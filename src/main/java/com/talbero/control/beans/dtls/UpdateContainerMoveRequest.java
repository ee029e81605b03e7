package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request related to the update of a ContainerMove at the TOS level.
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/messages}Request">
 *       &lt;sequence>
 *         &lt;element ref="{kalmar.com/TOS/messages}ContainerMove"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerMove"
})
@XmlRootElement(name = "UpdateContainerMoveRequest", namespace = "kalmar.com/TOS/messages")
public class UpdateContainerMoveRequest
    extends Request implements Serializable {

    // A root element in the TOS messages namespace, so an instance can be marshalled on its own
    // without a JAXBElement wrapper.
    private final static long serialVersionUID = 1L;
    // The XML element is ContainerMove and the Java type is ContainerMoveUpdate. It is required by
    // the schema, yet null is accepted on set, and then no ContainerMove element is written.
    @XmlElement(name = "ContainerMove", required = true)
    protected ContainerMoveUpdate containerMove;

    /**
     * Gets the value of the containerMove property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMoveUpdate }
     *     
     */
    public ContainerMoveUpdate getContainerMove() {
        return containerMove;
    }

    /**
     * Sets the value of the containerMove property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMoveUpdate }
     *     
     */
    public void setContainerMove(ContainerMoveUpdate value) {
        this.containerMove = value;
    }

}
