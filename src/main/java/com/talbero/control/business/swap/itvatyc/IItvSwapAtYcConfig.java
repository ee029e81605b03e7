package com.talbero.control.business.swap.itvatyc;

/**
 * Settings of the ITV swap at a yard crane.
 */
public interface IItvSwapAtYcConfig {
	/** @return whether aht twin swap at yc enabled */
	boolean isAhtTwinSwapAtYcEnabled();

	/** @return whether asc initiated aht swap enabled */
	boolean isAscInitiatedAhtSwapEnabled();

	/** @return the aht swap at yc move time threshold secs */
	int getAhtSwapAtYcMoveTimeThresholdSecs();
}
