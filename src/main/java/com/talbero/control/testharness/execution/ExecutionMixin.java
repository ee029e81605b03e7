package com.talbero.control.testharness.execution;

import com.talbero.argo.testharness.N4TestMixin;

/**
 * Shortcut for anyone who uses the test harness already.
 */
public interface ExecutionMixin extends N4TestMixin {

    default WorkflowExecution execute( final Long inWaGkey ) {
        // The harness's yard user is the context for the new execution.
        return WorkflowExecution.create( harness().getUserForYard(), inWaGkey );
    }

}
