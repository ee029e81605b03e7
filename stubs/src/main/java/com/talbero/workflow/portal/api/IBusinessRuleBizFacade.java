package com.talbero.workflow.portal.api;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.api.IResources;

import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's business rule facade: only what this module calls. */
public interface IBusinessRuleBizFacade {

    /** Fires the rules of the resources on the facts, with the globals; problems go to the collector. */
    void execute(UserContext inUserContext, MessageCollector inMessageCollector, IResources inResources, List<Object> inFacts,
                 Map<String, Object> inGlobals);
}
