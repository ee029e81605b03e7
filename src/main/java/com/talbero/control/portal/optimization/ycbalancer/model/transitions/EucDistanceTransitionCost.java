package com.talbero.control.portal.optimization.ycbalancer.model.transitions;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.yard.business.layout.IBlock;

/**
 * {@link IYcTransitionCosts} implementation that uses the euclidean distance between
 * stowage blocks.  Values are interpreted as meters.
 *
 */
public class EucDistanceTransitionCost implements IYcTransitionCosts {


	/**
	 * Default is 1000. Costs are not capped at this value.
	 */
	int _maxTransitionCostMeters = 1_000;


	// ------------------------------------------------------------------------
	// --- Implementation of IYcTransitionCosts interface ---------------------
	// ------------------------------------------------------------------------

	/**
	 * Computes the transition cost between two blocks using the euclidean distance between them,
	 * converted from centimeters to rounded meters.
	 *
	 * @param inCrane Transtainer.
	 * @param inFromBlock Source block.
	 * @param inToBlock Destination block.
	 * @return Transition cost between blocks in meters.
	 */
	@Override
	public int getTransitionCost(IYcBalancerCrane inCrane, IYcBalancerBlock inFromBlock, IYcBalancerBlock inToBlock) {
		IBlock from = inFromBlock.getBlock();
		IBlock to = inToBlock.getBlock();
		double distanceCm = from.distanceTo(to);
		// Distance comes in centimeters and is rounded to whole meters, so 39444 cm gives 394.
		return (int)Math.round(distanceCm / 100);
	}

	/**
	 * @return Value in meters.  Default is 1000.
	 */
	@Override
	public int getMaxTransitionCost() {
		return _maxTransitionCostMeters;
	}

	public void setMaxTransitionCostMeters(int inMeters) {
		// Zero or negative throws IllegalArgumentException. The interface setter goes through this
		// check too.
		Preconditions.checkArgument(inMeters > 0);
		_maxTransitionCostMeters = inMeters;
	}

	@Override
	public void setMaxTransitionCost(int inMaxTransitionCost) {
		setMaxTransitionCostMeters(inMaxTransitionCost);
	}





}
