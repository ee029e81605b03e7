package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of the location answer. Container is written first, then Position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "container",
    "position"
})
@XmlRootElement(name = "ContainerLocationResponse", namespace = "kalmar.com/TOS/messages")
public class ContainerLocationResponse
    extends Response
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Both children are required by the schema, but the setters accept null and JAXB then omits
    // the element. Readers should therefore check for null.
    @XmlElement(name = "Container", required = true)
    protected Container container;
    // Declared as PositionBase. When set to a subclass instance that JAXB knows, it is written
    // with that subclass's xsi:type.
    @XmlElement(name = "Position", required = true)
    protected PositionBase position;

    /**
     * Gets the value of the container property.
     * 
     * @return
     *     possible object is
     *     {@link Container }
     *     
     */
    public Container getContainer() {
        return container;
    }

    /**
     * Sets the value of the container property.
     * 
     * @param value
     *     allowed object is
     *     {@link Container }
     *     
     */
    public void setContainer(Container value) {
        this.container = value;
    }

    /**
     * Gets the value of the position property.
     * 
     * @return
     *     possible object is
     *     {@link PositionBase }
     *     
     */
    public PositionBase getPosition() {
        return position;
    }

    /**
     * Sets the value of the position property.
     * 
     * @param value
     *     allowed object is
     *     {@link PositionBase }
     *     
     */
    public void setPosition(PositionBase value) {
        this.position = value;
    }

}
