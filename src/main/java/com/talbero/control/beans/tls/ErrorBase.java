package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean ErrorBase.
 */
public abstract class ErrorBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
