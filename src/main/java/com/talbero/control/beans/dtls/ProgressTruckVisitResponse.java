/*
 * Root response message returning two strings in this order, both in the extension namespace: the
 * truck identification and the truck visit ID. Neither value is checked or derived here; callers
 * fill both through the setters.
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
    "truckIdentification",
    "truckVisitID"
})
@XmlRootElement(name = "ProgressTruckVisitResponse", namespace = "kalmar.com/TOS/extension")
public class ProgressTruckVisitResponse
    extends Response
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Both elements are marked required, but a null string is simply omitted on output, so a
    // response needs both set.
    @XmlElement(name = "TruckIdentification", namespace = "kalmar.com/TOS/extension", required = true)
    protected String truckIdentification;
    @XmlElement(name = "TruckVisitID", namespace = "kalmar.com/TOS/extension", required = true)
    protected String truckVisitID;

    
    public String getTruckIdentification() {
        return truckIdentification;
    }

    
    public void setTruckIdentification(String value) {
        this.truckIdentification = value;
    }

    
    public String getTruckVisitID() {
        return truckVisitID;
    }

    
    public void setTruckVisitID(String value) {
        this.truckVisitID = value;
    }

}
