package com.talbero.workflow.business;

/** Stand-in for the host platform's workflow manager bean: this module only names its logger. */
public class WorkflowManagerPea {
}
