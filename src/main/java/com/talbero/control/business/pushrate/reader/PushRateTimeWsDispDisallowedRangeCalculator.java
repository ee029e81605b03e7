/*
 * Builds a map from work shift primary key to a set of offset ranges, in seconds from the model's
 * reference time, during which dispatch is not allowed, and stores that map on the model. It
 * starts from the ranges that the dispatch-stopped offset provider reports as blocked. Then, for
 * each work shift of the model's WIs, it adds a leading range [0, n), where n is the longer of the
 * wait until work starts and the start offset configured for the shift's owner POW. TreeRangeSet
 * merges connected ranges added to the same shift.
 */
package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Table;
import com.google.common.collect.TreeRangeSet;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the time ranges in which each work shift is not available for dispatch.
 */
public class PushRateTimeWsDispDisallowedRangeCalculator extends AbstractPushRateTimeGeneratorDataProviderComponent {
	@Override
	protected void doRun() {
		getPushRateModel().putValue(IPushRateTimeGeneratorModel.WS_DISP_DISALLOWED_RANGES, initializeDispatchDisallowedRangesForWs());
	}


	protected Map<Long, RangeSet<Long>> initializeDispatchDisallowedRangesForWs() {
		// Entries are added to this map and put back into it, so the provider's result must accept
		// puts.
		Map<Long, RangeSet<Long>> dispDisallowedRangesForWs = getDispatchStoppedRangeForWsCa();

		Map<Long, Range<Long>> timeToWorkShiftStartTime = getTimeRangeToWsStartTime();

		for(Map.Entry<Long, Range<Long>> entry : timeToWorkShiftStartTime.entrySet()) {
			Long wsPkey = entry.getKey();
			// A shift with no blocked ranges gets a fresh set. An existing set is added to
			// directly, and connected ranges coalesce: for example, [0,600) plus [300,900) becomes
			// [0,900).
			RangeSet<Long> disallowedRangeInShift = dispDisallowedRangesForWs.getOrDefault(wsPkey, TreeRangeSet.create());
			disallowedRangeInShift.add(entry.getValue());
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("The work shift pkey = " + wsPkey + " has the following time range blocked for dispatch " + disallowedRangeInShift);
			}
			// Required for the getOrDefault case, where the new set is not in the map yet; for an
			// existing set, this just stores the same object again.
			dispDisallowedRangesForWs.put(wsPkey, disallowedRangeInShift);
		}

		return dispDisallowedRangesForWs;
	}



	protected Map<Long, RangeSet<Long>> getDispatchStoppedRangeForWsCa() {
		Date refDate = getPushRateModel().getReferenceTime();
		return getPushRateModel().getDispatchStoppedOffsetForCaProvider().getFixedOffsetInSecsBlockedForDispatch(refDate);
	}

	/**
	 * If the work of a shift starts 1 hour from now, push rate cannot be calculated for that first hour.
	 * <p>
	 * So for each work shift the range [0, max(seconds to work start, configured start offset)) is added to the exclude list.
	 * If the work start time is already past, the seconds to work start are 0.
	 */

	protected Map<Long, Range<Long>> getTimeRangeToWsStartTime() {
		List<WorkInstruction> wis = getPushRateModel().getWisForPushRateOffsetCalculation();
		// The set collapses shifts shared by many WIs, and WIs without a work shift are skipped.
		Set<WorkShift> shifts = wis.stream().map(this::getWiWqWs).filter(ws -> ws != null).collect(Collectors.toSet());
		Map<Long, Range<Long>> offsetToWsStartTime = new HashMap<>();
		for(WorkShift ws : shifts) {
			long timeToWsStartTime = getSecsToWorkStartTime(ws);
			ws.getWorkshiftOwnerPow();
			int configuredTimeToStart = getConfiguredStartOffsetForPow(ws.getWorkshiftOwnerPow());
			// A shift whose work has already started and which has no configured offset gets no
			// entry, so it keeps only its dispatch-stopped ranges. Example: work starts in 1800 s
			// with a configured 600 gives [0,1800); work already started (0) with a configured 900
			// gives [0,900).
			if(timeToWsStartTime <= 0 && configuredTimeToStart <= 0) {
				continue;
			}
			offsetToWsStartTime.put(ws.getWorkshiftPkey(), Range.closedOpen(0L, Math.max(timeToWsStartTime ,configuredTimeToStart)));
		}
		return offsetToWsStartTime;
	}

	protected int getConfiguredStartOffsetForPow(@NotNull PointOfWork inPow) {
		List<WorkInstruction> wis = getPushRateModel().getWisInPowForPushRateOffsetCalculation(inPow);
		WiMoveKindEnum wiMoveKindEnum = WiMoveKindEnum.YardMove;
		// Yard POWs always use the YardMove column; other POWs take the move kind that
		// getFirstWiMoveKindEnum derives from the POW's WIs.
		if (!PushrateOffsetUtils.isYardPow(inPow.getPointofworkPushRateStrategyTypeEnum())) {
			wiMoveKindEnum = getFirstWiMoveKindEnum(wis);
		}

		Table<String, WiMoveKindEnum, Integer> powStartOffsetTable = getPushRateTimeGeneratorConfigProvider().getPostAdjustmentOffset();
		int adjustmentCount = getPushRateModel().getEquivalentAhtMovesToAdjust(inPow);

		// The configured offset applies only when the model reports zero equivalent AHT moves to
		// adjust for this POW. Otherwise, or when the table has no cell for this POW name and move
		// kind, the result is 0.
		if(adjustmentCount == 0 && powStartOffsetTable.contains(inPow.getPointofworkName(), wiMoveKindEnum)) {
			Integer startOffset = powStartOffsetTable.get(inPow.getPointofworkName(), wiMoveKindEnum);
			LOGGER.debug("Start offset for " + wiMoveKindEnum + " for " + inPow + " configured as " + startOffset);
			// A cell that is present but null also yields 0.
			return startOffset == null ? 0 : startOffset;
		}
		return 0;
	}



	@Nullable
	protected WorkShift getWiWqWs(@NotNull WorkInstruction inWi) {
		return getPushRateModel().getWiWqWs(inWi);
	}

	/**
	 * Seconds from the reference time until the shift's dispatch start time; a missing start time
	 * yields 0.
	 */
	protected long getSecsToWorkStartTime(@NotNull WorkShift inWs) {
		Date refTime = getPushRateModel().getReferenceTime();
		Date workStartTime = getPushRateModel().getDispatchStartTimeForWorkShift(inWs);

		if(workStartTime == null) {
			return 0l;
		}

		// The start time is truncated to whole minutes before subtracting, and a start already in
		// the past clamps to 0. Example: reference 10:00:00 and start 10:05:42 truncate to
		// 10:05:00, giving 300 seconds.
		Date startTime = DateUtils.truncate(workStartTime, Calendar.MINUTE);
		return TimeUnit.MILLISECONDS.toSeconds(Math.max(startTime.getTime() - refTime.getTime(), 0));
	}

	private static final Logger LOGGER = Logger.getLogger(PushRateTimeWsDispDisallowedRangeCalculator.class);
}
