package com.talbero.control.testharness.execution;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

/**
 * API used by test cases to 'drive' the workflow of a Work Assignment.  In general, a WorkAssignment is first dispatched
 * by a test case and an instance of this API is retrieved.  The workflow (assuming implemented) can then be 'advanced'
 * and the state of the system be inspected or verified by the client.
 */
public interface WorkflowExecution {

    /**
     * Creates and configures an instance of the API, given the database primary key of a WorkAssignment.  This assumes
     * that the WorkAssignment has been dispatched and is ready for workflow execution.
     * @param inUserContext A valid context for this call.
     * @param inWaGkey Database primary key of a valid, dispatched WorkAssignment.
     * @return A fully configured and ready-to-use instance of the API.
     */
    static WorkflowExecution create( final UserContext inUserContext, final Long inWaGkey ) {
        // Delegates to WorkflowResolver. It loads the work assignment, asserts that it exists and
        // has status UNKNOWN, and picks the handler list and optional abort handler from the move
        // purpose, CHE kind and job type. An unmatched combination throws
        // UnsupportedOperationException. Each call returns a new instance, and because advancePast
        // and complete consume handlers, an instance steps through its workflow only once.
        return WorkflowResolver.createExecution( inUserContext, inWaGkey );
    }

    /**
     * Advances through all task handlers in the workflow, up to and including the first handler of the given type.
     * @param inHandlerClass Handler type, present in the unfinished workflow of the WorkAssignment.
     * @return 'this', for chaining.
     */
    WorkflowExecution advancePast( Class<? extends IWorkflowTaskHandler> inHandlerClass );

    /**
     * Triggers the processing of an abort task handler.
     * @return this, for chaining
     */
    WorkflowExecution abort();

    /**
     * Finishes the workflow execution immediately by firing the remaining handlers in order - an initial caller may 
     * need to use {@link #next(IWorkflowTaskHandler)} if necessary, given the current state of the test case.
     * @return this, for chaining
     */
    WorkflowExecution complete();

    /**
     * Fires the given handler immediately.  This is useful if client needs to override some
     * handler (like an 'abort') that is not stubbed into the implementation.
     *
     * @param inHandler Handler that will be fired immediately.
     * @return this, for chaining
     */
    WorkflowExecution next( IWorkflowTaskHandler inHandler );

    /**
     * Hard-Codes the results of an implemented workflow emulator for the given metafield and value.
     * @param inMetafield Metafield to override.
     * @param inValue New value for this metafield
     * @return this, for chaining.
     */
    WorkflowExecution override( MetafieldId inMetafield, Object inValue );

    /**
     * Registers the given emulator for use by the workflow logic, rather than relying on the default implementation.
     *
     * @param inEmulator A new emulator - if the overriding of workflow metafield values should be possible from this API.
     * @return this, for chaining.
     */
    WorkflowExecution replaceEmulator( WorkflowEmulator inEmulator );

    /**
     * Accessor to get the primary key of the observed WorkAssignment.
     * @return Non-null database primary key, assuming this API was created correctly.
     */
    Long getWaGkey();
}
