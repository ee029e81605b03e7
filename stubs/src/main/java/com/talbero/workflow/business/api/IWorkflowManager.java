package com.talbero.workflow.business.api;

import com.talbero.framework.events.eventbus.IBusEvent;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's workflow manager: only what this module calls. */
public interface IWorkflowManager {

    /** @return the ids of the active processes of the named entity with the key */
    List<Serializable> lookupActiveWorkflowInstancesBy(String inEntityName, Serializable inEntityGkey);

    /** @return whether the process with the id waits for the event */
    boolean isProcessWaitingForEvent(IBusEvent inEvent, Long inProcessId);

    /** @return the names of the events the process with the id waits for */
    List<String> getActiveEventsForProcess(Long inProcessId);
}
