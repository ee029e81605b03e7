package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean JobInformation.
 */
public class JobInformation extends JobInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
