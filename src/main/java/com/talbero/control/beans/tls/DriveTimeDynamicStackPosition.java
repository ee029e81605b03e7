package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean DriveTimeDynamicStackPosition.
 */
public class DriveTimeDynamicStackPosition extends DriveTimePositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
