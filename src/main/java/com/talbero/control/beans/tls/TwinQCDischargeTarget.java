package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Target under a QC where two discharged containers are picked up at once as a twin; it carries
 * only the QC data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TwinQCDischargeTarget", namespace = "kalmar.com/SN4/types")
public class TwinQCDischargeTarget extends QCTarget implements Serializable {

    private static final long serialVersionUID = 1L;

}
