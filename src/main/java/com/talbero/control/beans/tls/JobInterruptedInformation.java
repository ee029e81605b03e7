package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean JobInterruptedInformation.
 */
public class JobInterruptedInformation extends JobInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
