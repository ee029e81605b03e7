package com.talbero.control.portal.ec;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CHE's state with its target jobs, rehandle jobs, the TTs available in its area and one
 * optional dispatched container.
 */
public interface IEcTargetPackage extends IEcChe {

    /**
     * @return the target jobs
     */
    @NotNull
    List<IEcTargetJob> getTargetJobs();

    /**
     * @return the rehandle jobs
     */
    @NotNull
    List<IEcRehandleJob> getRehandleJobs();

    /**
     * @return the ids of the TTs available in the area
     */
    @NotNull
    List<String> getAvailableTtsInArea();

    /**
     * @return the other laden container of the dispatched TT, or null
     */
    @Nullable
    String getDispatchedTtOtherLadenContainer();
}
