/*
 * JAXB root bean for a drive-time request: one root element in the messages namespace holding any
 * number of DriveTimeQuery children in list order. It adds only the query list to what Request
 * carries.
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
 * Request asking the TLS when CHEs could reach positions; answered by a DriveTimeResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "driveTimeQuery"
})
@XmlRootElement(name = "DriveTimeRequest", namespace = "kalmar.com/SN4/messages")
public class DriveTimeRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L;

    // The children are unqualified under a qualified root. There is no setter, so queries are
    // added to the list that the getter returns.
    @XmlElement(name = "DriveTimeQuery", namespace = "")
    protected List<DriveTimeQuery> driveTimeQuery;

    /**
     * Gets the live list of queries; changes to it change this bean.
     *
     * @return the list, never null
     */
    public List<DriveTimeQuery> getDriveTimeQuery() {
        // Because the list is created lazily, a request with no queries marshals with no
        // DriveTimeQuery elements, and unmarshalling such a request still gives an empty list, not
        // null.
        if (driveTimeQuery == null) {
            driveTimeQuery = new ArrayList<DriveTimeQuery>();
        }
        return driveTimeQuery;
    }

}
