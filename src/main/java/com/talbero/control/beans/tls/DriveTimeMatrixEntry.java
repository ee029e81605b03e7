package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean DriveTimeMatrixEntry.
 */
public class DriveTimeMatrixEntry implements Serializable {

    private static final long serialVersionUID = 1L;

}
