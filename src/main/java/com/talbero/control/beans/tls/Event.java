package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean Event.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

}
