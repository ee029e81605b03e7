package com.talbero.workflow.portal;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;

/**
 * Stand-in for the host platform's sender of an event to a workflow process, which retries failed sends: only what
 * this module calls. Signalling a process needs the host's workflow engine, which is not part of this build.
 */
public class RetryingWorkflowEventSender implements IWorkflowEventSender {

    private final UserContext _userContext;
    private final String _eventType;
    private final IBusEvent _event;
    private final Serializable _processId;

    /** Creates a sender of the event of the type to the process with the id, in the user context. */
    public RetryingWorkflowEventSender(final UserContext inUserContext, final String inEventType, final IBusEvent inEvent, final Serializable inProcessId) {
        _userContext = inUserContext;
        _eventType = inEventType;
        _event = inEvent;
        _processId = inProcessId;
    }

    /** @throws UnsupportedOperationException always: there is no workflow engine outside the host */
    @Override
    public MessageCollector send() {
        throw new UnsupportedOperationException("sending " + _eventType + " to workflow process " + _processId + " needs the host workflow engine");
    }
}
