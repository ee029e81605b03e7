package com.talbero.framework.quartz;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;

/** Stand-in for the host platform's scheduler helper: only what this module calls; the host's scheduler is not part of this build. */
public final class QuartzHelper {

    private QuartzHelper() {
    }

    /** @return the jobs in the scheduler */
    public static Collection<QuartzJobDetail> getAllScheduledJobs(final boolean inIncludeSystemJobs) {
        throw new UnsupportedOperationException("host scheduler is not available");
    }

    /** @return the job of the given name and group, or null */
    public static QuartzJobDetail getQuartzJobDetail(@NotNull final String inJobName, @Nullable final String inGroupName) {
        throw new UnsupportedOperationException("host scheduler is not available");
    }

    /** @return whether a job of the given name is scheduled */
    public static boolean isJobScheduled(@NotNull final String inJobName, @Nullable final String inGroupName, final boolean inCheckAllNodes,
                                         @Nullable final Set<String> inGroupNames, @Nullable final String inNodeName) {
        throw new UnsupportedOperationException("host scheduler is not available");
    }

    /** Deletes the job of the given name and group. */
    public static void deletedJob(@NotNull final String inJobName, @Nullable final String inGroupName) {
        throw new UnsupportedOperationException("host scheduler is not available");
    }
}
