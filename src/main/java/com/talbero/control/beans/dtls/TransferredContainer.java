package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Transferred container
 * 
 * <p>Java class for TransferredContainer complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TransferredContainer">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Container" type="{kalmar.com/common/types}Container"/>
 *         &lt;element name="ParallelSpreaderPosition" type="{kalmar.com/common/enums}CardinalDirectionEnum" minOccurs="0"/>
 *         &lt;element name="PerpendicularSpreaderPosition" type="{kalmar.com/common/enums}CardinalDirectionEnum" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferredContainer", namespace = "kalmar.com/common/types", propOrder = {
    "container",
    "parallelSpreaderPosition",
    "perpendicularSpreaderPosition"
})
public class TransferredContainer
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Container is required. The two spreader positions are optional (minOccurs 0), so null is a
    // normal value for them and the element is then omitted.
    @XmlElement(name = "Container", required = true)
    protected Container container;
    // XmlSchemaType string makes the enum travel as its text value rather than as a nested
    // element.
    @XmlElement(name = "ParallelSpreaderPosition")
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum parallelSpreaderPosition;
    // Both positions use the same CardinalDirectionEnum, and nothing here ties them together. Any
    // combination is accepted, including one set and the other null.
    @XmlElement(name = "PerpendicularSpreaderPosition")
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum perpendicularSpreaderPosition;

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
     * Gets the value of the parallelSpreaderPosition property.
     * 
     * @return
     *     possible object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public CardinalDirectionEnum getParallelSpreaderPosition() {
        return parallelSpreaderPosition;
    }

    /**
     * Sets the value of the parallelSpreaderPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public void setParallelSpreaderPosition(CardinalDirectionEnum value) {
        this.parallelSpreaderPosition = value;
    }

    /**
     * Gets the value of the perpendicularSpreaderPosition property.
     * 
     * @return
     *     possible object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public CardinalDirectionEnum getPerpendicularSpreaderPosition() {
        return perpendicularSpreaderPosition;
    }

    /**
     * Sets the value of the perpendicularSpreaderPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public void setPerpendicularSpreaderPosition(CardinalDirectionEnum value) {
        this.perpendicularSpreaderPosition = value;
    }

}
