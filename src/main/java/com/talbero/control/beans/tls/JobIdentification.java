package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean JobIdentification.
 */
public class JobIdentification implements Serializable {

    private static final long serialVersionUID = 1L;

}
