package com.talbero.workflow.security;

/** Stand-in for the host platform's workflow privileges: the ones this module uses. */
public enum WorkflowPrivs {
    /** May add workflows. */
    WORKFLOW_ADD
}
