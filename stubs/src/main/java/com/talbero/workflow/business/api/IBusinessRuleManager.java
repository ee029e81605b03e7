package com.talbero.workflow.business.api;

import com.talbero.workflow.business.model.ResourceGroup;

import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's business rule manager: only what this module calls. */
public interface IBusinessRuleManager {

    /** Fires the rules of the stored group on the facts, with the globals. */
    void execute(ResourceGroup inResourceGroup, List<Object> inFacts, Map<String, Object> inGlobals);

    /** Fires the rules of the resources on the facts, with the globals. */
    void execute(IResources inResources, List<Object> inFacts, Map<String, Object> inGlobals);
}
