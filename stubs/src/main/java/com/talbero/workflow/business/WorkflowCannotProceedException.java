package com.talbero.workflow.business;

import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.io.Serializable;

/** Stand-in for the host platform's violation that stops a workflow from going on: only what this module calls. */
public class WorkflowCannotProceedException extends BizViolation {

    /** Creates the violation with the given message key and parameters. */
    public WorkflowCannotProceedException(final PropertyKey inMessageKey, final Serializable[] inParms) {
        super(inMessageKey, null, null, null, inParms);
    }
}
