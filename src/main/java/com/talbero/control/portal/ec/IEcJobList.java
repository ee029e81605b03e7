package com.talbero.control.portal.ec;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A CHE's state together with its wait-for-crane value and its target jobs.
 */
public interface IEcJobList extends IEcChe {

    /**
     * @return the wait-for-crane value
     */
    @NotNull
    String getWaitForCrane();

    /**
     * @return the CHE's target jobs
     */
    @NotNull
    List<IEcTargetJob> getJobs();
}
