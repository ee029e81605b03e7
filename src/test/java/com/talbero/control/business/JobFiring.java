/*
 * Runs a Quartz job from a test and blocks until it has run. fire stores the job durably under a
 * key equal to its class name, then hands awaitRun a firing that triggers it once. awaitRun
 * registers a one-shot job listener for that key, runs the firing, waits on a latch, and returns
 * the run's context or rethrows its exception. fire then waits for the run's trigger to disappear
 * before returning.
 */
package com.talbero.control.business;

import org.jetbrains.annotations.NotNull;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Fires one of the module's jobs on the Quartz scheduler of the module's start and waits for its run. */
public final class JobFiring {

    private JobFiring() {
    }

    /** What makes a job run. */
    public interface Firing {
        /** Starts the job. */
        void fire() throws Exception;
    }

    /**
     * Stores the job under the key the start registers it with, its parameters in its job detail (where the module's
     * job details carry them), fires it once and waits for it to finish.
     * @return the context the job ran with
     */
    @NotNull
    public static JobExecutionContext fire(@NotNull final Scheduler inScheduler, @NotNull final Class<? extends Job> inJob,
                                           @NotNull final JobDataMap inParms) throws Exception {
        // The key is the class name in the default group. Because addJob is called with replace
        // set to true, firing the same class again replaces the stored job and its data.
        final JobKey key = new JobKey(inJob.getName());
        inScheduler.addJob(JobBuilder.newJob(inJob).withIdentity(key).usingJobData(inParms).storeDurably().build(), true);
        // triggerJob starts an immediate one-off run. awaitRun registers its listener before
        // calling the firing, so the run cannot be missed.
        final JobExecutionContext context = awaitRun(inScheduler, key, () -> inScheduler.triggerJob(key));
        // the store keeps a stateful job's data and then drops the run's trigger, both after the listeners heard of the
        // run: wait for that, or the next firing's data can be overwritten with this run's
        for (int i = 0; i < 500 && !inScheduler.getTriggersOfJob(key).isEmpty(); i++) {
            Thread.sleep(10);
        }
        return context;
    }

    /**
     * Fires a job through the given firing and waits for the first run of the job of the given key on the scheduler.
     * @return the context the job ran with
     */
    @NotNull
    public static JobExecutionContext awaitRun(@NotNull final Scheduler inScheduler, @NotNull final JobKey inKey,
                                               @NotNull final Firing inFiring) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // Holds the context and the exception from the scheduler's thread. The latch's countDown
        // and await make these writes visible to the waiting thread.
        final Object[] outcome = new Object[2];
        // nanoTime gives each call its own listener name, so removing the listener afterwards
        // cannot remove another call's listener.
        final String listener = "done-" + System.nanoTime();
        inScheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return listener;
            }

            @Override
            public void jobWasExecuted(final JobExecutionContext inContext, final JobExecutionException inException) {
                // Only the first run is recorded; later runs of the same key are ignored.
                if (done.getCount() > 0) {
                    outcome[0] = inContext;
                    outcome[1] = inException;
                    done.countDown();
                }
            }
        }, KeyMatcher.keyEquals(inKey));
        try {
            inFiring.fire();
            // Waits at most 20 seconds. A job that never runs fails the caller with an
            // AssertionError naming the key.
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError(inKey + " did not run");
            }
        } finally {
            // The listener is removed even when the firing throws or the wait times out, so it
            // cannot stay on a scheduler that later tests share.
            inScheduler.getListenerManager().removeJobListener(listener);
        }
        if (outcome[1] != null) {
            // A failed job reaches the caller as the JobExecutionException Quartz passed to the
            // listener.
            throw (JobExecutionException) outcome[1];
        }
        return (JobExecutionContext) outcome[0];
    }
}
