package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean Job.
 */
public class Job implements Serializable {

    private static final long serialVersionUID = 1L;

}
