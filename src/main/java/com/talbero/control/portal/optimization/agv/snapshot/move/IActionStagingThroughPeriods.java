package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.Map;

/**
 * The drive stage an action type is in during each period.
 */
public interface IActionStagingThroughPeriods extends IIndexableObject {

    /**
     * @return the drive stage per period
     */
    Map<IPeriod, IAhtDriveStage> getPeriodDriveStage();
}
