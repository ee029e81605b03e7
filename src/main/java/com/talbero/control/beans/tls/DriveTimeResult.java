package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean DriveTimeResult.
 */
public class DriveTimeResult implements Serializable {

    private static final long serialVersionUID = 1L;

}
