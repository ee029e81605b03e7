/*
 * Carries a QC stop notice as an XML message, bound field by field by JAXB, with the root element
 * in the messages namespace and the unqualified children QCID then Position in propOrder order.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Event by which the TLS reports that a QC stopped working: the QC and its position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "qcid",
    "position"
})
@XmlRootElement(name = "QCStoppedOperationEvent", namespace = "kalmar.com/SN4/messages")
public class QCStoppedOperationEvent extends Event implements Serializable {

    // Java serialization version; old serialized instances deserialize only while this value
    // matches.
    private static final long serialVersionUID = 1L;

    // Unqualified because of the empty namespace; a null value omits the element even though the
    // schema marks it required.
    @XmlElement(name = "QCID", namespace = "", required = true)
    protected String qcid;
    @XmlElement(name = "Position", namespace = "", required = true)
    protected QCPosition position;

    /**
     * Gets the ID of the QC.
     *
     * @return the ID of the QC, or null when not set
     */
    public String getQCID() {
        return qcid;
    }

    /**
     * Sets the ID of the QC.
     *
     * @param inValue the ID of the QC
     */
    public void setQCID(final String inValue) {
        qcid = inValue;
    }

    /**
     * Sets the position of the QC.
     *
     * @param inValue the position of the QC
     */
    public void setPosition(final QCPosition inValue) {
        position = inValue;
    }

}
