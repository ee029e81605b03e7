package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean ContainerUpdateInfo.
 */
public class ContainerUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

}
