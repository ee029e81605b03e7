package com.talbero.control.portal.optimization.qc;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QcUtils {

	/**
	 * This will return the estimated move time for a QC with the input push rate.
	 *
	 * @param inPushRate         the push rate as reported by the QC
	 * @param inReferenceEmt the reference move time. Set this to now i.e. system time, or the Emt/Edt of the previous move
	 * @return estimated move time
	 */
	public static Date calculateEstimatedMoveTime(@Nullable Long inPushRate, @NotNull Date inReferenceEmt) {
		int pushRate = QcUtils.calculateCycleTime(inPushRate);
		// For example, a push rate of 30 gives a cycle of 120 s, so the result is two minutes
		// after the reference.
		return DateUtils.addSeconds(inReferenceEmt, pushRate);
	}

	/**
	 * This will return the estimated move cycle time based on the push rate.
	 * If the push rate is 0, then it will return cycle time of 36000 sec.
	 *
	 * @param inPushRate  the push rate as reported by the QC
	 * @return estimated cycle time in seconds
	 */
	public static int calculateCycleTime(@Nullable Long inPushRate) {
		int pushRate;
		//Push rate is moves per hour so here we use 3600 not 60.
		if (inPushRate != null && inPushRate > 0) {
			// The division is done on longs before the Double wrap, so it truncates. For example,
			// 7 moves/h gives 514 s, not 514.28. Rates above 3600 give 0 s.
			pushRate = new Double(3600 / inPushRate).intValue();
		}
		else {
			// push rate of 0 indicates that QC is doing nothing atm so lets give it a high cycle time
			pushRate = ZERO_PUSH_RATE_CYCLE_TIME;
		}
		return pushRate;
	}

	/**
	 * 36000 s is ten hours.
	 */
	private static final int ZERO_PUSH_RATE_CYCLE_TIME = 36000;
}
