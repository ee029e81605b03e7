package com.talbero.control.business.swap.itvatyc;

/**
 * Swaps an ITV outbound move where it is eligible.
 */
public interface IItvOutboundMoveSwapStrategy {
	/** Initiates the swap if eligible. */
	boolean initiateSwapIfEligible();
}
