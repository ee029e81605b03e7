package com.talbero.optimization.portal.solver.events;

/**
 * Stand-in for the optimisation library's problem solver event listener: a solver hands each event of type E
 * to {@link #onEvent(Object)}, on its own thread when the listener is asynchronous.
 *
 * @param <E> the type of event listened to
 */
public abstract class ProblemSolverEventListener<E> {

    /**
     * @param inAsynchronous true if the events are to be delivered on a thread of their own
     */
    protected ProblemSolverEventListener(final boolean inAsynchronous) {
        _asynchronous = inAsynchronous;
    }

    /**
     * @return true if the events are delivered on a thread of their own
     */
    public boolean isAsynchronous() {
        return _asynchronous;
    }

    /**
     * Receives one event.
     *
     * @param inEvent the event
     */
    public abstract void onEvent(E inEvent);

    /**
     * Receives one solver event whose type the caller knows only as a solver event: it is handed to
     * {@link #onEvent(Object)} as an event of type E; an event that listener method cannot take fails with a
     * ClassCastException.
     *
     * @param inEvent the event
     */
    @SuppressWarnings("unchecked")
    public void onEvent(final IProblemSolverEvent inEvent) {
        onEvent((E) inEvent);
    }

    private final boolean _asynchronous;
}
