package com.talbero.workflow;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/** Stand-in for the host platform's workflow message keys: the ones this module uses. */
public final class WorkflowPropertyKeys {

    /** A workflow process instance could not be started. */
    public static final PropertyKey WORKFLOW_CANNOT_START_PROCESS_INSTANCE = PropertyKeyFactory.valueOf("WORKFLOW_CANNOT_START_PROCESS_INSTANCE");

    /** An event that the workflow does not support could not be sent. */
    public static final PropertyKey WORKFLOW_CANNOT_SEND_UNSUPPORTED_EVENT = PropertyKeyFactory.valueOf("WORKFLOW_CANNOT_SEND_UNSUPPORTED_EVENT");

    /** A business rule could not be fired. */
    public static final PropertyKey WORKFLOW_CANNOT_FIRE_RULE = PropertyKeyFactory.valueOf("WORKFLOW_CANNOT_FIRE_RULE");

    private WorkflowPropertyKeys() {
    }
}
