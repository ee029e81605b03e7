package com.talbero.carina.diagnostic.api;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's diagnostic facade: only what this module calls. */
public interface HQLBizFacade {
    /** Runs a groovy script as the given user; errors go to the collector. */
    void executeGroovy(UserContext inUserContext, MessageCollector inMessageCollector, String inScript);
}
