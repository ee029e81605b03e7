/*
 * Every setting is a default method, so an implementation with no body takes all five defaults.
 * The master switch is on, while both load-specific switches are off. A busy worker delivering a
 * load therefore gets no new load or discharge unless an implementation overrides those methods.
 */
package com.talbero.control.portal.optimization.agv.model;

/**
 * Settings of dispatching a busy worker (one still carrying out a move) to its next move. Each
 * setting has a default, so a configuration need only override the ones it changes.
 */
public interface IAhtDispatchToBusyConfiguration {

    /**
     * @return whether busy workers may be dispatched at all; on by default
     */
    default boolean isDispatchToBusyEnabled() {
        return true;
    }

    /**
     * @return whether a worker delivering a load may be dispatched to another load; off by default
     */
    default boolean isDispatchToBusyLoadToLoadEnabled() {
        return false;
    }

    /**
     * @return whether a worker delivering a load may be dispatched to a discharge; off by default
     */
    default boolean isDispatchToBusyLoadToDischargeEnabled() {
        return false;
    }

    /**
     * @return how long, in seconds, a quay crane may be without activity and still count as recently
     * active; 240 by default
     */
    default int getQcActivityTimeoutInSeconds() {
        // 240 seconds is four minutes. A crane idle for 300 seconds is past this limit, while one
        // idle for 200 seconds is within it.
        return 240;
    }

    /**
     * @return the highest work queue sequence a load may have for its worker to be dispatched while
     * busy; 1 by default, so only the first load of a work queue qualifies
     */
    default int getTopNthLoadD2BSequenceLimit() {
        // With a limit of 3, loads at sequence 1, 2 and 3 qualify and the load at sequence 4 does
        // not.
        return 1;
    }
}
