package com.talbero.control.business.decking.rail;

import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Result of a rail transfer zone decking run, by work instruction.
 */
public interface IRailTransferZoneDeckerCompletionEvent extends ISolveCompletionEvent {
	/** @return whether it is fail to deck */
	boolean isFailToDeck(@NotNull Long inWiGkey);

	/** @return whether it is failed to deck due to timeout */
	boolean isFailedToDeckDueToTimeout(@NotNull Long inWiGkey);

	/** @return the chosen slot */
	String getChosenSlot(@NotNull Long inWiGkey);

	/** @return the chosen stack gkey */
	Long getChosenStackGkey(@NotNull Long inWiGkey);

	/** @return the chosen tier index */
	Long getChosenTierIndex(@NotNull Long inWiGkey);
}
