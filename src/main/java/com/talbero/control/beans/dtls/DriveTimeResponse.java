package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "DriveTimeResponse", namespace = "kalmar.com/TOS/messages")
public class DriveTimeResponse
    extends Response
    implements Serializable
{

    // A root element extending Response, holding one DriveTimeResult per entry.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "Result", required = true)
    protected List<DriveTimeResult> result;

    /**
     * Gets the value of the result property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the result property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DriveTimeResult }
     * 
     * 
     */
    public List<DriveTimeResult> getResult() {
        // Created on first access, so the getter never returns null. An empty list writes no
        // Result element even though the schema marks it required.
        if (result == null) {
            result = new ArrayList<DriveTimeResult>();
        }
        return this.result;
    }

}
