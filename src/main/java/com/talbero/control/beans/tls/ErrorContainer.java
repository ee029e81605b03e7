package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean ErrorContainer.
 */
public class ErrorContainer extends ErrorBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
