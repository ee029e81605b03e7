package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean DriveTimePositionBase.
 */
public abstract class DriveTimePositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
