package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean DriveTimeSTSPosition.
 */
public class DriveTimeSTSPosition extends DriveTimePositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
