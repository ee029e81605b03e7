package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean DriveTimeQuery.
 */
public class DriveTimeQuery implements Serializable {

    private static final long serialVersionUID = 1L;

}
