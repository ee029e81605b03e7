package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.Map;

/**
 * How much an action type counts towards the prime mover count of each period.
 */
public interface IActionContributionToPMCount extends IIndexableObject {

    /**
     * @return the contribution per period
     */
    Map<IPeriod, Double> getPeriodContribution();
}
