package com.talbero.workflow.business.extension.handlers;

import com.talbero.workflow.business.api.IWorkflowTaskHandler;

/** Stand-in for the host platform's base of workflow task handlers written as code extensions: this module only extends it. */
public abstract class AbstractWorkflowCallback implements IWorkflowTaskHandler {
}
