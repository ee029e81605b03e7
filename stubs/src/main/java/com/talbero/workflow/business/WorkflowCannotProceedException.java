package com.talbero.workflow.business;

import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.io.Serializable;

/**
 * Stand-in for the host platform's failure that stops a workflow from going on: only what this module calls.
 * The module throws it from methods that declare no checked exception, so it is unchecked.
 */
public class WorkflowCannotProceedException extends BizFailure {

    /** Creates the failure with the given message key and parameters. */
    public WorkflowCannotProceedException(final PropertyKey inMessageKey, final Serializable[] inParms) {
        super(inMessageKey, null, (Object[]) inParms);
    }
}
