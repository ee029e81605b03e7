/*
 * Binds an integer X/Y point to and from XML attributes, with JAXB reading and writing the fields
 * directly. Coordinate3D is registered as a subtype, so a JAXB context built from this class also
 * binds it. Instances are plain mutable holders with no checks on the values.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Coordinate complex type: a point given by its X and Y attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Coordinate", namespace = "kalmar.com/common/types")
@XmlSeeAlso({
    // XmlSeeAlso lets JAXB bind Coordinate3D even when only Coordinate is named to the context.
    Coordinate3D.class
})
public class Coordinate
    implements Serializable
{

    // Fixed so the serialized form stays compatible while the fields are unchanged.
    private final static long serialVersionUID = 1L;
    // Required in the schema, but as a primitive int it reads 0 until set, so an unset point is
    // indistinguishable from the origin.
    @XmlAttribute(name = "X", required = true)
    protected int x;
    @XmlAttribute(name = "Y", required = true)
    protected int y;

    /**
     * Gets the value of the x property.
     */
    public int getX() {
        return x;
    }

    /**
     * Sets the value of the x property.
     */
    public void setX(int value) {
        this.x = value;
    }

    /**
     * Gets the value of the y property.
     */
    public int getY() {
        return y;
    }

    /**
     * Sets the value of the y property.
     */
    public void setY(int value) {
        this.y = value;
    }

}
