package com.talbero.optimization.portal.solver.events;

import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the optimisation library's solve status event: a value holder of what is set. */
public class SolveStatusEvent implements ISolveStatusEvent {

    /**
     * @param inMessages the messages gathered during the solve
     * @param inSolveStatusCode the status code of the solve
     * @param inCompletionEvent the completion event of the solve strategy
     */
    public SolveStatusEvent(final MessageCollector inMessages, final SolveStatusCode inSolveStatusCode,
                            final ISolveCompletionEvent inCompletionEvent) {
        _messages = inMessages;
        _solveStatusCode = inSolveStatusCode;
        _completionEvent = inCompletionEvent;
    }

    /** {@inheritDoc} */
    @Override
    public SolveStatusCode getSolveStatusCode() {
        return _solveStatusCode;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSuccess() {
        return SolveStatusCode.SUCCESS == _solveStatusCode;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFailure() {
        return !isSuccess();
    }

    /** {@inheritDoc} */
    @Override
    public MessageCollector getMessages() {
        return _messages;
    }

    /** {@inheritDoc} */
    @Override
    public ISolveCompletionEvent getCompletionEvent() {
        return _completionEvent;
    }

    /** {@inheritDoc} */
    @Override
    public long getRuntimeMillis() {
        return _runtimeMillis;
    }

    /**
     * @param inRuntimeMillis how long the solve ran, in milliseconds
     */
    public void setRuntimeMillis(final long inRuntimeMillis) {
        _runtimeMillis = inRuntimeMillis;
    }

    private final MessageCollector _messages;
    private final SolveStatusCode _solveStatusCode;
    private final ISolveCompletionEvent _completionEvent;
    private long _runtimeMillis;
}
