/*
 * Holds one container's data for JAXB, which reads and writes the fields directly because access
 * is FIELD, so the getters and setters play no part in binding. Elements are written in the
 * propOrder sequence, and every mapped field has to appear in that list. The ID and name are typed
 * identification objects that each carry their value as an XML attribute. All other members are
 * boxed, so any of them can be absent from the XML.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Identification and properties of one container: ID and name, ISO code, size, weight and
 * out-of-gauge flags. Sizes are in mm, weights in kg.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Container", namespace = "kalmar.com/SN4/types", propOrder = {
    "id",
    "name",
    "isoCode",
    "length",
    "height",
    "width",
    "weight",
    "overWide",
    "overHeight",
    "measuredWeight"
})
public class Container implements Serializable {

    // Fixing the UID stops Java serialization from deriving one from the class shape. Streams
    // written before a field is added then still read, with the new field left null.
    private static final long serialVersionUID = 1L;

    // required=true only marks the element mandatory in the generated schema; setID itself accepts
    // null. Because ContainerID holds its value as an attribute, a set ID is written as an ID
    // element that carries an ID attribute.
    @XmlElement(name = "ID", required = true)
    protected ContainerID id;
    @XmlElement(name = "Name", required = true)
    protected ContainerName name;
    @XmlElement(name = "ISOCode")
    protected String isoCode;
    // A null Long is left out of the XML entirely, while a primitive would always be written, as 0
    // when never set. This applies to length, height, width and weight alike.
    @XmlElement(name = "Length")
    protected Long length;
    @XmlElement(name = "Height")
    protected Long height;
    @XmlElement(name = "Width")
    protected Long width;
    @XmlElement(name = "Weight")
    protected Long weight;
    // Boolean keeps three states: null omits the element, which is not the same as sending false.
    @XmlElement(name = "OverWide")
    protected Boolean overWide;
    @XmlElement(name = "OverHeight")
    protected Boolean overHeight;
    // Stored apart from weight, and neither setter reads or changes the other field, so both can
    // be sent with different values.
    @XmlElement(name = "MeasuredWeight")
    protected Long measuredWeight;

    /**
     * Gets the container ID.
     *
     * @return the container ID, or null when not set
     */
    public ContainerID getID() {
        return id;
    }

    /**
     * Sets the container ID.
     *
     * @param inValue the container ID
     */
    public void setID(final ContainerID inValue) {
        id = inValue;
    }

    /**
     * Gets the container name.
     *
     * @return the container name, or null when not set
     */
    public ContainerName getName() {
        return name;
    }

    /**
     * Sets the container name.
     *
     * @param inValue the container name
     */
    public void setName(final ContainerName inValue) {
        name = inValue;
    }

    /**
     * Sets the ISO code.
     *
     * @param inValue the ISO code, null to leave it out
     */
    public void setISOCode(final String inValue) {
        isoCode = inValue;
    }

    /**
     * Sets the length in mm.
     *
     * @param inValue the length in mm, null to leave it out
     */
    public void setLength(final Long inValue) {
        length = inValue;
    }

    /**
     * Sets the height in mm.
     *
     * @param inValue the height in mm, null to leave it out
     */
    public void setHeight(final Long inValue) {
        height = inValue;
    }

    /**
     * Sets the width in mm.
     *
     * @param inValue the width in mm, null to leave it out
     */
    public void setWidth(final Long inValue) {
        width = inValue;
    }

    /**
     * Sets the weight in kg.
     *
     * @param inValue the weight in kg, null to leave it out
     */
    public void setWeight(final Long inValue) {
        weight = inValue;
    }

    /**
     * Sets the flag telling whether the container is over wide.
     *
     * @param inValue the flag telling whether the container is over wide, null to leave it out
     */
    public void setOverWide(final Boolean inValue) {
        overWide = inValue;
    }

    /**
     * Sets the flag telling whether the container is over high.
     *
     * @param inValue the flag telling whether the container is over high, null to leave it out
     */
    public void setOverHeight(final Boolean inValue) {
        overHeight = inValue;
    }

    /**
     * Gets the measured weight in kg.
     *
     * @return the measured weight in kg, or null when not set
     */
    public Long getMeasuredWeight() {
        return measuredWeight;
    }

    /**
     * Sets the measured weight in kg.
     *
     * @param inValue the measured weight in kg, null to leave it out
     */
    public void setMeasuredWeight(final Long inValue) {
        measuredWeight = inValue;
    }

}
