package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean JobEvent.
 */
public class JobEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

}
