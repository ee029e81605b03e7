package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Coordinate3D.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Coordinate3D", namespace = "kalmar.com/common/types")
public class Coordinate3D
    extends Coordinate
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    /**
     * Z is a primitive int, so it can never be null. An instance whose Z was never set still
     * writes Z="0".
     */
    @XmlAttribute(name = "Z", required = true)
    protected int z;

    /**
     * Gets the value of the z property.
     * 
     */
    public int getZ() {
        return z;
    }

    /**
     * Sets the value of the z property.
     * 
     */
    public void setZ(int value) {
        this.z = value;
    }

}
