package com.talbero.control.business.htscheduler.reader;

import org.jetbrains.annotations.NotNull;

/**
 * One step of the data provider of the HT scheduler.
 */
public interface IHtSchedulerDataProviderComponent {
    /** Runs this step over the context. */
    void run(@NotNull IHtSchedulerDataProviderContext inContext);
}
