/*
 * Binds the crane-instructions XML element to Java through JAXB field access: each
 * crane-instruction child becomes one CraneInstructionType in the list, in document order.
 */
package com.talbero.control.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the crane-instructions element: the crane instructions of a work queue.
 * <p/>
 * <pre>
 * &lt;element name="crane-instructions">
 *   &lt;complexType>
 *     &lt;sequence>
 *       &lt;element name="crane-instruction" type="{}CraneInstructionType" maxOccurs="unbounded" minOccurs="0"/>
 *     &lt;/sequence>
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"craneInstruction"})
@XmlRootElement(name = "crane-instructions")
public class CraneInstructions {

    // Stays null until read through getCraneInstruction or filled by unmarshalling; both null and
    // an empty list give no child elements.
    @XmlElement(name = "crane-instruction")
    protected List<CraneInstructionType> craneInstruction;

    /**
     * Gets the live list of the crane instructions; add to it to add an instruction.
     *
     * @return the crane instructions, never null
     */
    public List<CraneInstructionType> getCraneInstruction() {
        // Created on first read so callers can always add to the returned list; there is no
        // setter, so outside unmarshalling this is the only way to fill it.
        if (craneInstruction == null) {
            craneInstruction = new ArrayList<CraneInstructionType>();
        }
        return this.craneInstruction;
    }
}
