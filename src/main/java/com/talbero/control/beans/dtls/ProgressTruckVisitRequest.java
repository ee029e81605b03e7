/*
 * Root request message carrying one truck visit, typed by its base class so that any subtype bound
 * in the JAXB context can be sent.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "truckVisit"
})
@XmlRootElement(name = "ProgressTruckVisitRequest", namespace = "kalmar.com/TOS/extension")
public class ProgressTruckVisitRequest
    extends Request
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Marked required in the mapping, yet the setter accepts null, which leaves the element out.
    @XmlElement(name = "TruckVisit", namespace = "kalmar.com/TOS/extension", required = true)
    protected TruckVisitBase truckVisit;

    
    public TruckVisitBase getTruckVisit() {
        return truckVisit;
    }

    
    public void setTruckVisit(TruckVisitBase value) {
        this.truckVisit = value;
    }

}
