/*
 * Asks for the full drive-time matrix as a root XML element. It adds no members of its own, so its
 * XML holds only what it inherits from Request.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the whole drive-time matrix; it carries only the request ID and timestamp.
 * The TLS answers with a DriveTimeMatrixResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DriveTimeMatrixRequest", namespace = "kalmar.com/SN4/messages")
public class DriveTimeMatrixRequest extends Request implements Serializable {

    /**
     * Keeping the UID fixed lets serialized requests stay readable if fields are added here later.
     */
    private static final long serialVersionUID = 1L;

}
