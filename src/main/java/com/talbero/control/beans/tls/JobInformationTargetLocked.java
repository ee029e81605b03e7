package com.talbero.control.beans.tls;

import java.io.Serializable;

/**
 * TLS message bean JobInformationTargetLocked.
 */
public class JobInformationTargetLocked extends JobInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
