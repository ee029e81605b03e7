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
    "query"
})
@XmlRootElement(name = "DriveTimeRequest", namespace = "kalmar.com/TOS/messages")
public class DriveTimeRequest
    extends Request
    implements Serializable
{

    // A root element holding the queries to evaluate. Entries may be any registered subclass of
    // DriveTimeQueryBase.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "Query", required = true)
    protected List<DriveTimeQueryBase> query;

    /**
     * Gets the value of the query property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the query property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getQuery().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DriveTimeQueryBase }
     * 
     * 
     */
    public List<DriveTimeQueryBase> getQuery() {
        // Created on first access, so the getter never returns null. The schema requires at least
        // one Query, but an empty list writes no Query element.
        if (query == null) {
            query = new ArrayList<DriveTimeQueryBase>();
        }
        return this.query;
    }

}
