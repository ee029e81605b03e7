package com.talbero.workflow.portal;

import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's sender of an event to a workflow process: only what this module calls. */
public interface IWorkflowEventSender {

    /** Sends the event. @return the messages of the sending */
    MessageCollector send();
}
