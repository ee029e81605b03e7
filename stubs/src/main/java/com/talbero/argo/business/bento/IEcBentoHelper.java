package com.talbero.argo.business.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;

/** Stand-in for the host platform's equipment-control bento helper contract: only what this module calls. */
public interface IEcBentoHelper {

    /**
     * @param inMessage the message received
     * @return the bento the message carries
     */
    BentoNode extractBentoFromMessage(Message inMessage);

    /**
     * @param inBento the bento to send
     * @param inMessageId the message id
     * @return a message that carries the bento
     */
    Message wrapBentoInMessage(BentoNode inBento, int inMessageId);
}
