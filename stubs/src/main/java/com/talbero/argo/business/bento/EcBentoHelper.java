package com.talbero.argo.business.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;

/** Stand-in for the host platform's equipment-control bento helper bean: only what this module calls. */
public class EcBentoHelper implements IEcBentoHelper {

    /** {@inheritDoc} Not available outside the host platform. */
    @Override
    public BentoNode extractBentoFromMessage(final Message inMessage) {
        throw new UnsupportedOperationException("extractBentoFromMessage needs the host platform");
    }

    /** {@inheritDoc} Not available outside the host platform. */
    @Override
    public Message wrapBentoInMessage(final BentoNode inBento, final int inMessageId) {
        throw new UnsupportedOperationException("wrapBentoInMessage needs the host platform");
    }
}
