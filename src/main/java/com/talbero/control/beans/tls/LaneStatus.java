/*
 * Holds the reported state of one backreach lane: its ID, its availability and the containers
 * currently in it. JAXB fills the three fields directly through field access. There are getters
 * but no setters, so values come only from unmarshalling or from adding to the container list,
 * which the getter creates on demand and hands out live. The nested Availability enum types the
 * availability field and is bound to its own schema type in the enums namespace.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Status of one backreach lane of a QC: its availability and the containers in it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LaneStatus", namespace = "kalmar.com/SN4/types", propOrder = {
    "laneID",
    "availability",
    "container"
})
public class LaneStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required for the schema but held as a String, so a message without LaneID leaves it null
    // when unmarshalled without validation.
    @XmlElement(name = "LaneID", required = true)
    protected String laneID;
    @XmlElement(name = "Availability", required = true)
    @XmlSchemaType(name = "string")
    protected LaneStatus.Availability availability;
    // Zero or more Container elements. The list keeps document order, and a lane with no
    // containers leaves the field null until getContainer is called.
    @XmlElement(name = "Container")
    protected List<ReportingContainerIdentification> container;

    /**
     * Gets the ID of the lane.
     *
     * @return the ID of the lane, or null when not set
     */
    public String getLaneID() {
        return laneID;
    }

    /**
     * Gets the availability of the lane.
     *
     * @return the availability of the lane, or null when not set
     */
    public LaneStatus.Availability getAvailability() {
        return availability;
    }

    /**
     * Returns the live list of containers in the lane; it is created empty on first use, so adding
     * to it changes this bean.
     *
     * @return the list, never null
     */
    public List<ReportingContainerIdentification> getContainer() {
        if (container == null) {
            container = new ArrayList<ReportingContainerIdentification>();
        }
        return container;
    }

    /**
     * Availability of a backreach lane. No literal is known to this module yet.
     */
    @XmlType(name = "LaneAvailabilityEnum", namespace = "kalmar.com/SN4/enums")
    @XmlEnum
    public enum Availability {
        /**
         * The semicolon ends an empty constant list, so Availability has no instances and the
         * availability field can only hold null. Adding a constant means giving it an XmlEnumValue
         * literal and passing the same literal to the constructor.
         */
        ;

        /** The exact XML literal of the constant. */
        private final String value;

        /**
         * Runs only for declared constants, so with none it is never called; each constant added
         * would pass its XML literal here.
         */
        Availability(final String inValue) {
            value = inValue;
        }

        /**
         * Returns the XML literal; name() gives the Java constant instead.
         *
         * @return the literal
         */
        public String value() {
            return value;
        }

    }

}
