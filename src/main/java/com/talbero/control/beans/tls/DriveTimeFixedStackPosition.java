package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean DriveTimeFixedStackPosition.
 */
public class DriveTimeFixedStackPosition extends DriveTimePositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
