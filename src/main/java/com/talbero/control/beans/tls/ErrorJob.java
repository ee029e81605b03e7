package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean ErrorJob.
 */
public class ErrorJob extends ErrorBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
