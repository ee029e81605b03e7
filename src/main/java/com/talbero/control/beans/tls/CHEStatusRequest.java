/*
 * Request bean carrying only the CHE ID, written as an unqualified CHEID element inside the
 * namespaced root; JAXB binds the field directly.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the current state of one CHE; the TLS answers with a CHEStatusResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cheid"
})
@XmlRootElement(name = "CHEStatusRequest", namespace = "kalmar.com/SN4/messages")
public class CHEStatusRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required in the schema, but setCHEID accepts null and nothing here checks it; an ID left
    // null marshals with no CHEID element.
    @XmlElement(name = "CHEID", namespace = "", required = true)
    protected String cheid;

    /**
     * Gets the ID of the CHE.
     *
     * @return the ID of the CHE, or null when not set
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the ID of the CHE.
     *
     * @param inValue the ID of the CHE
     */
    public void setCHEID(final String inValue) {
        cheid = inValue;
    }

}
