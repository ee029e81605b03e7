package com.talbero.framework.quartz;

import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's background job: only what this module calls; the host's scheduler is not part of this build. */
public final class BackgroundQuartzJob {

    private BackgroundQuartzJob() {
    }

    /** Schedules a task to run in the background. */
    public static void scheduleTask(@NotNull final IBackgroundTask inTask, @NotNull final UserContext inUserContext, final long inTimeoutMillis) {
        throw new UnsupportedOperationException("host scheduler is not available");
    }
}
