/*
 * Adds only ContainerLength to the QC data inherited from QCTarget, and JAXB writes it after the
 * five QCTarget elements.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Target under a QC where one discharged container is picked up: the QC data and the length of
 * the container in mm.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleQCDischargeTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "containerLength"
})
public class SingleQCDischargeTarget extends QCTarget implements Serializable {

    // Java serialization version for this target type.
    private static final long serialVersionUID = 1L;

    // A primitive long, so it is always written and defaults to 0 when never set; no unit
    // conversion or range check is applied.
    @XmlElement(name = "ContainerLength", required = true)
    protected long containerLength;

    /**
     * Gets the length of the container in mm.
     *
     * @return the length of the container in mm
     */
    public long getContainerLength() {
        return containerLength;
    }

    /**
     * Sets the length of the container in mm.
     *
     * @param inValue the length of the container in mm
     */
    public void setContainerLength(final long inValue) {
        containerLength = inValue;
    }

}
