package com.talbero.control.esb.api;

import com.talbero.control.esb.JmsPollingTask;

import java.util.Collection;

/**
 * Starts, stops and restarts the threads that poll JMS queues.
 */
public interface IJmsPollingThreadInitializer {

    /**
     * Stops the polling threads and starts them again.
     */
    void restartJmsPollingThreads();

    /**
     * Stops the polling threads.
     */
    void stopJmsPollingThreads();

    /**
     * @return whether polling threads are to be started
     */
    boolean isStartPollingThreads();

    /**
     * Sets whether polling threads are to be started.
     */
    void setStartPollingThreads(boolean inStart);

    /**
     * @return the polling tasks that run
     */
    Collection<JmsPollingTask> getRunningTasks();
}
