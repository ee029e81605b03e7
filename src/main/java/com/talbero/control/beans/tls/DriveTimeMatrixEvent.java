package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean DriveTimeMatrixEvent.
 */
public class DriveTimeMatrixEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

}
