package com.talbero.control.portal.parking;

import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.IDataProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Data provider of the parking decker: finds the parking spot of an AGV for a solve context.
 */
public interface IParkingDeckerDataProvider extends IDataProvider {

    /**
     * Works out the parking spot of the AGV of the solve context.
     *
     * @return the completion event carrying the result
     */
    ParkingSpotCompletionEvent calculateSolveContext(@NotNull ParkingDeckerSolveContext inContext) throws BizViolation;

    /**
     * @return the drive time manager the decker uses
     */
    IDriveTimeManager getDriveTimeManager() throws BizViolation;
}
