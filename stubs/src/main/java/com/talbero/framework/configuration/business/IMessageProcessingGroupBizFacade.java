package com.talbero.framework.configuration.business;

import com.talbero.framework.business.atoms.InboundMessageTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's message processing group facade: only what this module calls. */
public interface IMessageProcessingGroupBizFacade {

    /** @return whether this node may process messages of the given type */
    boolean isCurrentNodeAllowedToProcessMessage(UserContext inUserContext, MessageCollector inMessageCollector, InboundMessageTypeEnum inMessageType);
}
