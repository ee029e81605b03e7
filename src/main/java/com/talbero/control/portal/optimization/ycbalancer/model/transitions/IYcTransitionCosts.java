package com.talbero.control.portal.optimization.ycbalancer.model.transitions;

import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;

/**
 * Interface for getting transition costs between yc-balancer blocks.
 *
 */
public interface IYcTransitionCosts {

	/**
	 * Transition cost indicator signifying it is illegal to move from the source to the destination.
	 */
	int ILLEGAL_TRANSITION = -1;


	/**
	 * Retrieves the transition costs for a transtainer to go from one block to another block.
	 *
	 * @param inCrane Transtainer.
	 * @param inFromBlock Source block.
	 * @param inToBlock Destination block.
	 * @return Transition cost to go from one block to another.
	 */
	int getTransitionCost(IYcBalancerCrane inCrane, IYcBalancerBlock inFromBlock, IYcBalancerBlock inToBlock);


	/**
	 * This value is used to "scale" solver inputs/outputs appropriately.  The transition cost between blocks
	 * is expected to be less than the maximum possible value.
	 *
	 * @return Maximum expected transition cost.
	 */
	int getMaxTransitionCost();

	/**
	 * Sets the value used to "scale" solver inputs/outputs appropriately.
	 *
	 * @param inMaxTransitionCost Maximum expected transition cost between two blocks.
	 */
	void setMaxTransitionCost(int inMaxTransitionCost);

}
