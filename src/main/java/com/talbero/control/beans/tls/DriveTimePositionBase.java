/*
 * Abstract JAXB base type with no fields, used where a field must accept any of the drive-time
 * position kinds.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the positions between which the TLS reports or is asked for drive times.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimePositionBase", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // Listing the subclasses registers them with any JAXB context built for the base, so a
    // base-typed field is written and read as its concrete class via xsi:type.
    DriveTimeFixedStackPosition.class,
    DriveTimeDynamicStackPosition.class,
    DriveTimeSTSPosition.class
})
public abstract class DriveTimePositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
