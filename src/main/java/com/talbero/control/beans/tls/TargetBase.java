/*
 * Common abstract type for every job step target, so a field typed TargetBase can hold any of the
 * listed kinds. It has no state of its own.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the targets of job steps: where a CHE picks or grounds one or more containers, or
 * where it parks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TargetBase", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // Lists the subclasses so that a JAXB context built from TargetBase knows them. The QC load
    // targets inherit this reach through QCTarget.
    SingleTarget.class,
    SingleTwinBuildTarget.class,
    TwinTarget.class,
    QCTarget.class,
    ParkTarget.class
})
public abstract class TargetBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
