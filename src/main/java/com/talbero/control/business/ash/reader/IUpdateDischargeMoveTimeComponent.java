package com.talbero.control.business.ash.reader;

import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Updates the move times of the discharge moves of a snapshot.
 */
public interface IUpdateDischargeMoveTimeComponent {
	/** Updates the discharge move times. */
	void updateDischargeMoveTimes(@NotNull AhtProblemSnapshot inAhtProblemSnapshot);
}
