package com.talbero.xpscache.esb.message;

/**
 * Stand-in for the host platform's message client helper: only what this module calls. Without the host's
 * message bus all messages share a single group.
 */
public class ClientHelper {

    /** The number of message groups: one, as there is no host message bus to spread them over. */
    private static final long NUMBER_OF_MESSAGE_GROUPS = 1L;

    /**
     * @return the number of message groups that messages are spread over
     */
    public static long getNumberOfMessageGroups() {
        return NUMBER_OF_MESSAGE_GROUPS;
    }
}
