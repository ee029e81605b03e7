/*
 * Plain JAXB bean for one drive-time query, written as ID, CHEID and Position elements in that
 * propOrder. JAXB reads and writes the fields directly through field access. The getters and
 * setters pass references through without any checks.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One query of a DriveTimeRequest: when could the CHE reach the position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeQuery", namespace = "kalmar.com/SN4/types", propOrder = {
    "id",
    "cheid",
    "position"
})
public class DriveTimeQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    // ID and CHEID are marked required only for the schema. A null value is simply left out when
    // marshalled, and nothing here rejects it.
    @XmlElement(name = "ID", required = true)
    protected String id;
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;
    // The field is declared as the abstract base, so the concrete position class is chosen at
    // runtime and written with an xsi:type.
    @XmlElement(name = "Position", required = true)
    protected DriveTimePositionBase position;

    /**
     * Gets the ID of the query, repeated in its result.
     *
     * @return the ID of the query, repeated in its result, or null when not set
     */
    public String getID() {
        return id;
    }

    /**
     * Sets the ID of the query, repeated in its result.
     *
     * @param inValue the ID of the query, repeated in its result
     */
    public void setID(final String inValue) {
        id = inValue;
    }

    /**
     * Gets the ID of the CHE.
     *
     * @return the ID of the CHE, or null when not set
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the ID of the CHE.
     *
     * @param inValue the ID of the CHE
     */
    public void setCHEID(final String inValue) {
        cheid = inValue;
    }

    /**
     * Gets the position to reach.
     *
     * @return the position to reach, or null when not set
     */
    public DriveTimePositionBase getPosition() {
        return position;
    }

    /**
     * Sets the position to reach.
     *
     * @param inValue the position to reach
     */
    public void setPosition(final DriveTimePositionBase inValue) {
        position = inValue;
    }

}
