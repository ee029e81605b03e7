/*
 * Binds a container position on a rail car as five required child elements written in propOrder:
 * the train, rake, rail car and well identifiers, then the door orientation. The Tentative
 * attribute is inherited from PositionBase.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Position on a rail car, given by train, rake, rail car and well, with the door orientation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RailCarPosition", namespace = "kalmar.com/common/types", propOrder = {
    "trainID",
    "rakeID",
    "railCarID",
    "wellID",
    "doorOrientation"
})
public class RailCarPosition
    extends PositionBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // All four identifiers are plain strings marked required, but the setters still accept null,
    // which drops the element on output.
    @XmlElement(name = "TrainID", required = true)
    protected String trainID;
    @XmlElement(name = "RakeID", required = true)
    protected String rakeID;
    @XmlElement(name = "RailCarID", required = true)
    protected String railCarID;
    @XmlElement(name = "WellID", required = true)
    protected String wellID;
    // Written as the enum's string form.
    @XmlElement(name = "DoorOrientation", required = true)
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum doorOrientation;

    
    public String getTrainID() {
        return trainID;
    }

    
    public void setTrainID(String value) {
        this.trainID = value;
    }

    
    public String getRakeID() {
        return rakeID;
    }

    
    public void setRakeID(String value) {
        this.rakeID = value;
    }

    
    public String getRailCarID() {
        return railCarID;
    }

    
    public void setRailCarID(String value) {
        this.railCarID = value;
    }

    
    public String getWellID() {
        return wellID;
    }

    
    public void setWellID(String value) {
        this.wellID = value;
    }

    
    public CardinalDirectionEnum getDoorOrientation() {
        return doorOrientation;
    }

    
    public void setDoorOrientation(CardinalDirectionEnum value) {
        this.doorOrientation = value;
    }

}
