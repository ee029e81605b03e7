package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean ErrorGeneric.
 */
public class ErrorGeneric extends ErrorBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
