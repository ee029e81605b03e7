package com.talbero.control.business.api;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the job step projection provider of a work assignment and the drive time manager of a
 * horizontal transport vehicle.
 */
public interface IJobStepProjectionsProviderWrapper {

    /** Inits jsp provider. */
    @Nullable IAhtJobStepProjectionsProvider initJspProvider(@NotNull WorkAssignment inWorkAssignment);

    /** Resolves drive time manager. */
    IDriveTimeManager resolveDriveTimeManager(@NotNull Che inItv);
}
