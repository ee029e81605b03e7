package com.talbero.workflow.portal.api;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's workflow facade: only what this module calls. */
public interface IWorkflowBizFacade {

    /** @return the ids of the processes of the name for the named entity with the key; problems go to the collector */
    List<Serializable> lookupNamedWorkflowInstancesBy(UserContext inUserContext, MessageCollector inMessageCollector, String inEntityName,
                                                      Serializable inEntityGkey, String inProcessName);

    /** @return the ids of the active processes of the named entity with the key; problems go to the collector */
    List<Serializable> lookupActiveWorkflowInstancesBy(UserContext inUserContext, MessageCollector inMessageCollector, String inEntityName,
                                                       Serializable inEntityGkey);

    /** @return the id of the process started from the resources with the parameters; problems go to the collector */
    Serializable startProcessInstance(UserContext inUserContext, MessageCollector inMessageCollector, IResources inResources, String inProcessName,
                                      Map<String, Object> inParameters);

    /** @return the stored group of the resources that applies at the user's scope, or null */
    ResourceGroup findEffectiveScopedResourceGroup(UserContext inUserContext, IResources inResources);

    /** @return whether all the processes with the ids are active */
    Boolean verifyWorkflowProcessesAreActive(UserContext inUserContext, MessageCollector inMessageCollector, List<Long> inProcessIds);

    /** @return whether all the processes with the ids are complete */
    Boolean verifyWorkflowProcessesAreComplete(UserContext inUserContext, MessageCollector inMessageCollector, List<Long> inProcessIds);
}
