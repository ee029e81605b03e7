/*
 * Every method has a default, so an implementation may override none of them. The three setting
 * checks read CONTROL_AHT_SWAP_AT_YC again on every call instead of caching it. Their answers can
 * therefore change between calls when the setting changes.
 */
package com.talbero.control.business.swap.itvatyc;

import com.talbero.argo.ContextHelper;
import com.talbero.control.ControlConfig;

/**
 * Settings of the swap of an ITV's outbound move at a yard crane. Whether the swap is allowed at all, and its strategy,
 * come from the setting CONTROL_AHT_SWAP_AT_YC; the other values are false and 0 unless an implementation gives them.
 */
public interface IItvSwapAtYcConfig {

	/**
	 * @return whether the setting CONTROL_AHT_SWAP_AT_YC, read in the user context of the thread, allows the swap
	 */
	default boolean isAhtSwapAtYcEnabled() {
		// Compares against DO_NOT_ALLOW and negates the result, so any other value of the setting
		// counts as enabled, including the two strategy values.
		return !ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo(ControlConfig.CONTROL_AHT_SWAP_AT_YC_DO_NOT_ALLOW,
				ContextHelper.getThreadUserContext());
	}

	/**
	 * @return whether the setting CONTROL_AHT_SWAP_AT_YC, read in the user context of the thread, is CANCEL_CURRENT_AHT_WA
	 */
	default boolean isCancelAhtWaSwapStrategy() {
		// Each strategy check tests for one value only, so both strategy checks are false when the
		// setting holds neither value, e.g. DO_NOT_ALLOW.
		return ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo(ControlConfig.CONTROL_AHT_SWAP_AT_YC_CANCEL_CURRENT_AHT_WA,
				ContextHelper.getThreadUserContext());
	}

	/**
	 * @return whether the setting CONTROL_AHT_SWAP_AT_YC, read in the user context of the thread, is REUSE_CURRENT_AHT_WA
	 */
	default boolean isReuseAhtWaSwapStrategy() {
		return ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo(ControlConfig.CONTROL_AHT_SWAP_AT_YC_REUSE_CURRENT_AHT_WA,
				ContextHelper.getThreadUserContext());
	}

	/**
	 * @return whether a twin may be swapped at the yard crane
	 */
	default boolean isAhtTwinSwapAtYcEnabled() {
		// Twin swaps, ASC initiated swaps and the two time limits stay off or at 0 unless an
		// implementation overrides them.
		return false;
	}

	/**
	 * @return whether the move of an ASC initiated move may be swapped
	 */
	default boolean isAscInitiatedAhtSwapEnabled() {
		return false;
	}

	/**
	 * @return how many seconds from now the move time of a move may be for it to be swapped
	 */
	default int getAhtSwapAtYcMoveTimeThresholdSecs() {
		return 0;
	}

	/**
	 * @return the timeout of a load swap at an ASC, in seconds
	 */
	default int getAhtLoadSwapAtAscTimeoutSeconds() {
		return 0;
	}
}
