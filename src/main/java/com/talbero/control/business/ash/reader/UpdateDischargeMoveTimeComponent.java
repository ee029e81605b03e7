/*
 * Shifts the receive-stage estimated crane move time of each discharge move in a snapshot by a
 * configurable number of seconds; other moves are not changed.
 */
package com.talbero.control.business.ash.reader;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the estimated receive-stage crane move time of discharge moves and shifts it by the given number of seconds
 *
 */
public class UpdateDischargeMoveTimeComponent implements IUpdateDischargeMoveTimeComponent {

	@Override
	public void updateDischargeMoveTimes(@NotNull AhtProblemSnapshot inAhtProblemSnapshot) {
		for (IAhtMove move : inAhtProblemSnapshot.getMoves()) {
			if (isDischarge(move)) {
				Date emt = move.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE);
				// A discharge with no estimate starts from the snapshot time, so every discharge
				// has an estimate after this pass.
				emt = (emt == null) ? inAhtProblemSnapshot.getSnapshotTime() : emt;
				// Example: with the default of -100 seconds, an estimate of 10:00:00 becomes
				// 09:58:20. A positive duration moves the estimate later, and zero leaves it
				// unchanged.
				Date newEmt = new Date(emt.getTime() + TimeUnit.SECONDS.toMillis(getShiftDuration()));
				move.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, newEmt);
			}
		}
	}

	/**
	 * A move counts as a discharge only when its move kind name key is exactly DSCH.
	 */
	protected boolean isDischarge(IAhtMove inAhtMove) {
		return "DSCH".equals(inAhtMove.getMoveKind().getNameKey());
	}

	public long getShiftDuration() {
		return _shiftDuration;
	}

	public void setShiftDuration(long inShiftDuration) {
		_shiftDuration = inShiftDuration;
	}

	/**
	 * Value in seconds; the default is negative, so estimates move earlier unless the setter
	 * changes it.
	 */
	protected long _shiftDuration = -100;
}
