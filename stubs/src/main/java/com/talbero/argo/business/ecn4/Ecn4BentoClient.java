package com.talbero.argo.business.ecn4;

import com.talbero.argo.business.model.Yard;
import com.talbero.community.message.Message;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's client that sends bento messages to the yard's equipment control server: only
 * what this module calls. The connection to that server is the host's, so sending fails here.
 */
public final class Ecn4BentoClient {

    private Ecn4BentoClient() {
    }

    /**
     * Sends the message and waits for the answer.
     *
     * @param inMessage the message
     * @param inYard the yard whose server gets it
     * @return the answer
     */
    @Nullable
    public static Message processWithResponse(final Message inMessage, @Nullable final Yard inYard) {
        throw new UnsupportedOperationException("the equipment control server connection needs the host platform");
    }

    /**
     * Sends the message without waiting for an answer.
     *
     * @param inMessage the message
     * @param inYard the yard whose server gets it
     */
    public static void processWithNoResponse(final Message inMessage, @Nullable final Yard inYard) {
        throw new UnsupportedOperationException("the equipment control server connection needs the host platform");
    }
}
