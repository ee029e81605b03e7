/*
 * Abstract root of the position types, carrying only the optional Tentative attribute that every
 * subtype shares.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionBase", namespace = "kalmar.com/common/types")
@XmlSeeAlso({
    // Naming the subclasses here lets a JAXB context built from this base bind them too, so a
    // field typed PositionBase can hold any of them.
    QCPosition.class,
    TruckPosition.class,
    ChassisPosition.class,
    StackPosition.class,
    SlotPosition.class,
    RailCarPosition.class,
    FailedToDeckPosition.class,
    NoPosition.class,
    CHEPosition.class,
    QCSlotPosition.class
})
public abstract class PositionBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "Tentative")
    protected Boolean tentative;

    
    // Collapses the three-state field: an absent attribute (null) reads as false, so callers
    // cannot tell it apart from an explicit false.
    public boolean isTentative() {
        if (tentative == null) {
            return false;
        } else {
            return tentative;
        }
    }

    
    public void setTentative(Boolean value) {
        this.tentative = value;
    }

}
