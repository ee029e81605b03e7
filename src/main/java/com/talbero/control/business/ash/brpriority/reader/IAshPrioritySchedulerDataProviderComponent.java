package com.talbero.control.business.ash.brpriority.reader;

import org.jetbrains.annotations.NotNull;

/**
 * One step of the data provider of the ASH backreach priority scheduler.
 */
public interface IAshPrioritySchedulerDataProviderComponent {
    /** Runs this step over the context. */
    void run(@NotNull IAshPrioritySchedulerDataProviderContext inContext);
}
