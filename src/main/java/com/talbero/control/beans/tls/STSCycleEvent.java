/*
 * Builds the XML message reporting a QC's planned cycle: the QCID followed by any number of
 * repeated Discharge and then Load elements, each one an STSCycleInformation. Callers fill the
 * lists through the getters, while JAXB reads and writes the list fields directly.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Event sent to the TLS with the work planned for a QC in the coming period: one entry per
 * group of discharge moves and one per group of load moves.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "qcid",
    "discharge",
    "load"
})
@XmlRootElement(name = "STSCycleEvent", namespace = "kalmar.com/SN4/messages")
public class STSCycleEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "QCID", namespace = "", required = true)
    protected String qcid;
    // Repeated elements with no wrapper: each list entry becomes one Discharge element, and a null
    // or empty list writes none.
    @XmlElement(name = "Discharge", namespace = "")
    protected List<STSCycleInformation> discharge;
    @XmlElement(name = "Load", namespace = "")
    protected List<STSCycleInformation> load;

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
     * Returns the live list of discharge groups; it is created empty on first use, so adding to it
     * changes this bean.
     *
     * @return the list, never null
     */
    public List<STSCycleInformation> getDischarge() {
        // Creating the list here means callers never see null, and two calls return the same list.
        if (discharge == null) {
            discharge = new ArrayList<STSCycleInformation>();
        }
        return discharge;
    }

    /**
     * Returns the live list of load groups; it is created empty on first use, so adding to it
     * changes this bean.
     *
     * @return the list, never null
     */
    public List<STSCycleInformation> getLoad() {
        // Load elements are always marshalled after all Discharge elements, whatever order the
        // lists were filled in.
        if (load == null) {
            load = new ArrayList<STSCycleInformation>();
        }
        return load;
    }

}
