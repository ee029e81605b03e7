package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean JobInformationBase.
 */
public abstract class JobInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
