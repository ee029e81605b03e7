package com.talbero.control.business.asc;

import java.util.List;

/**
 * The arguments of a remote process and how long to wait for it to complete.
 */
public interface IRemoteProcessConfiguration {
    /** @return the arguments */
    List<String> getArguments();

    /** @return the time to wait for process completion */
    long getTimeToWaitForProcessCompletion();
}
