/*
 * Common abstract type for container positions. It holds no data of its own and lets fields typed
 * PositionBase carry any of its subclasses.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the positions of containers: in a stack slot, on a chassis or under a QC.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionBase", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // XmlSeeAlso registers these three subclasses with the JAXB context so that xsi:type values
    // naming them can be read back; a new position class must be listed here too.
    ChassisPosition.class,
    QCPosition.class,
    SlotPosition.class
})
public abstract class PositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
