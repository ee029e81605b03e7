package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

/**
 * The penalties for allocating a visit early, late or not at all, and the preferred resource group and period of a visit.
 */
public interface IAllocationPenaltyCalculator extends IZupCalculator
{

	/**
	 * Returns the early allocation penalty.
	 */
	Number getEarlyAllocationPenalty(IZupVisit inVisit, IZupResourceGroup inResourceGroup);

	/**
	 * Returns the late allocation penalty.
	 */
	Number getLateAllocationPenalty(IZupVisit inVisit, IZupResourceGroup inResourceGroup);

	/**
	 * Returns the unallocated penalty.
	 */
	Number getUnallocatedPenalty(IZupVisit inVisit);

	/**
	 * Returns the preferred resource ranking.
	 */
	Number getPreferredResourceRanking(IZupVisit inVisit, IZupResourceGroup inResourceGroup);

	/**
	 * Returns the preferred allocation period.
	 */
	IZupPeriod getPreferredAllocationPeriod(IZupVisit inVisit, IZupResourceGroup inResourceGroup);

}
