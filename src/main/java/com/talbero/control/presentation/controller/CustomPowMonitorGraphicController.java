/*
 * Sends the point-of-work monitor a series of completed WI counts for each POW, in 15-minute
 * intervals, with every count drawn from java.util.Random. createPointOfWorkModel seeds each POW's
 * series when the base class builds its models. Each poll runs the base polling first, then grows
 * every series and sends all of them in one UPDATE_COMPLETED_WI_COUNT message. The base class
 * holds the shift start time, which dates each series, decides whether seeding happens, and is
 * moved to now once the elapsed-minutes value reaches 240.
 */
package com.talbero.control.presentation.controller;

import com.talbero.control.presentation.ui.view.AscMoveModel;
import com.talbero.control.presentation.ui.view.JobStatusModel;
import com.talbero.control.presentation.ui.view.PointOfWorkModel;
import com.talbero.control.presentation.ui.view.ProductivityModel;
import com.talbero.control.presentation.ui.view.WorkQueueModel;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;
import com.talbero.framework.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public class CustomPowMonitorGraphicController extends PowMonitorGraphicController {

	@Override
	public void realized() {
		super.realized();
	}

	@Override
	protected void sendPollingData() {
		// The base polling runs inside getCompletedWiCountViewModels, before this message is sent.
		List<CompletedWiCountViewModel> powsWiCompleted = getCompletedWiCountViewModels();
		sendData(CustomOutboundMessageType.UPDATE_COMPLETED_WI_COUNT.toString(), powsWiCompleted);
	}

	@NotNull
	private List<CompletedWiCountViewModel> getCompletedWiCountViewModels() {
		super.sendPollingData();
		List<CompletedWiCountViewModel> powsWiCompleted = new ArrayList<>();
		List<PointOfWorkModel> pointOfWorkViewModels = getPointOfWorkViewData();
		TimeZone timeZone = TimeZone.getTimeZone("PST"); //TODO: Use proper timezone
		Date now = new Date();
		// When the value reaches 240 the shift start moves to now, and resetShiftStartTime runs a
		// nested poll. That nested poll measures against a start set moments earlier, so it does
		// not reset again.
		if (DateUtil.roundDifferenceInMinutesMinusDaysAndHours(now, getShiftStartTime(), timeZone) >= 240){
			resetShiftStartTime();
		}
		Random random = new Random();
		// This is measured from the shift start after any reset, so a pass that has just reset
		// works from the new start.
		double minuteDifference = DateUtil.roundDifferenceInMinutesMinusDaysAndHours(getShiftStartTime(), now, timeZone);
		for (PointOfWorkModel pointOfWorkViewModel: pointOfWorkViewModels){
			// Only models built by createPointOfWorkModel carry a series, and other models are
			// left out of the message.
			if(pointOfWorkViewModel instanceof CustomPointOfWorkViewModel){
				CompletedWiCountViewModel wiCountViewModel = ((CustomPointOfWorkViewModel) pointOfWorkViewModel).getCompletedWiCount();
				// Past 120 minutes, on a whole minute divisible by 15 (135.7 truncates to 135, and
				// 135 % 15 == 0), a new interval is appended with a count of 0 to 2. For example,
				// keys 1..8 gain key 9. Every other poll adds 0 to 2 to the newest interval, so an
				// interval's count never drops.
				if(minuteDifference > 120 && (int) minuteDifference % 15 == 0){
					wiCountViewModel.getIntervalToWiCountMap().put(wiCountViewModel.getIntervalToWiCountMap().size() + 1,
							random.nextInt(3));
				}else{
					Map<Integer, Integer> intervalWiMap = wiCountViewModel.getIntervalToWiCountMap();
					if (!intervalWiMap.isEmpty()){
						// Keys run from 1 with no gaps, so the map size is also the newest key: a
						// size of 8 reads key 8 and writes it back increased. An empty series is
						// left alone here.
						Integer lastValue = intervalWiMap.get(intervalWiMap.size()) + random.nextInt(3);
						wiCountViewModel.getIntervalToWiCountMap().put(intervalWiMap.size(), lastValue);
					}
				}
				// This adds the same instance the POW model holds, so each poll's changes carry
				// over to the next poll.
				powsWiCompleted.add(wiCountViewModel);
			}

		}
		return powsWiCompleted;
	}

	private void resetShiftStartTime() {
		setShiftStartTime(new Date());
		sendPollingData();
	}

	@NotNull
	@Override
	protected PointOfWorkModel createPointOfWorkModel(Long inPowGkey, String inPowName, Long inTargetRate, Long inCurrentRate, Long inAverageRate, WorkQueueModel inCurrentWq, WorkQueueModel inNextWq, List<JobStatusModel> inJobStatuseViewModels) {
		// The series is seeded once per POW model, and after that, polls only extend it.
		CompletedWiCountViewModel viewModel = new CompletedWiCountViewModel();
		Random random = new Random();
		Map<Integer, Integer> intervalToWiCountMap = generateCompletedWiCountMap(random);
		viewModel.setIntervalToWiCountMap(intervalToWiCountMap);
		viewModel.setPowGkey(inPowGkey);
		// 15 matches the spacing on which polls append new interval keys.
		viewModel.setIntervalInMinutes(15);
		viewModel.setStartTime(_dateFormat.format(getShiftStartTime()));
		// Null rates show as 0 on the model, but the productivity model is built from the raw
		// rates, nulls included. ASC moves are an empty list.
		return new CustomPointOfWorkViewModel(inPowGkey, inPowName, inTargetRate != null? inTargetRate : 0L,
				inCurrentRate != null? inCurrentRate : 0L, inAverageRate != null? inAverageRate : 0L,	inCurrentWq,
				inNextWq, inJobStatuseViewModels, _workEntitiesModelBuilder.createProductivityModelFromRates(inTargetRate,
				inCurrentRate), Collections.<AscMoveModel>emptyList(), viewModel);
	}

	/**
	 * Seeds 8 intervals of 15 minutes (120 minutes), matching the 2-hour offset below. When the
	 * map is returned empty, polls start the series at key 1 on the first append minute past 120.
	 */
	@NotNull
	private Map<Integer, Integer> generateCompletedWiCountMap(@NotNull Random inRandom) {
		Map<Integer, Integer> intervalToWiCountMap = new TreeMap<>();
		TimeZone timeZone = TimeZone.getTimeZone("PST");
		Date now = new Date();
		//Just initializing to make it for a start time delayed.
		Date exactStartTime = DateUtils.addHours(getShiftStartTime(), 2);
		// If any of the three measures passes its limit, the series is left unseeded.
		if (DateUtil.differenceInTruncatedDays(now, exactStartTime, timeZone) > 1
				|| DateUtil.differenceInHoursMinusDays(now, exactStartTime, timeZone) > 24
				|| DateUtil.roundDifferenceInMinutesMinusDaysAndHours(now, exactStartTime,
				timeZone) >= 120){
			return intervalToWiCountMap;
		}
		for (int i = 0; i < 8; i++){
			// nextInt(13) + 3 gives a count of 3 to 15 for each interval.
			intervalToWiCountMap.put(i + 1, inRandom.nextInt(13) + 3);
		}
		return intervalToWiCountMap;
	}

	protected enum CustomOutboundMessageType{
		UPDATE_COMPLETED_WI_COUNT
	}


	/**
	 * Holds one POW's count series, keyed by interval number starting at 1, along with its POW
	 * key, interval length and formatted shift start.
	 */
	private static class CompletedWiCountViewModel extends StringCompressibleModel {

		public Map<Integer, Integer> getIntervalToWiCountMap() {
			return _intervalToWiCountMap;
		}

		CompletedWiCountViewModel(){
			// The empty insertion-ordered map is replaced by the TreeMap from
			// generateCompletedWiCountMap in createPointOfWorkModel.
			_intervalToWiCountMap = new LinkedHashMap<>();
		}

		CompletedWiCountViewModel(long inPowGkey, int inIntervalInMinutes, String inStartTime, Map<Integer, Integer> inIntervalToWiCountMap){
			_powGkey = inPowGkey;
			_intervalInMinutes = inIntervalInMinutes;
			_startTime = inStartTime;
			_intervalToWiCountMap = inIntervalToWiCountMap;
		}

		public void setPowGkey(long inPowGkey) {
			_powGkey = inPowGkey;
		}

		public void setIntervalInMinutes(int inIntervalInMinutes) {
			_intervalInMinutes = inIntervalInMinutes;
		}

		public void setStartTime(String inStartTime) {
			_startTime = inStartTime;
		}

		public void setIntervalToWiCountMap(Map<Integer, Integer> inIntervalToWiCountMap) {
			_intervalToWiCountMap = inIntervalToWiCountMap;
		}

		private long _powGkey;
		private int _intervalInMinutes;
		private String _startTime;
		private Map<Integer, Integer> _intervalToWiCountMap;
	}

	/**
	 * A point-of-work model that also carries the count series that polls update in place.
	 */
	private static class CustomPointOfWorkViewModel extends PointOfWorkModel {

		CustomPointOfWorkViewModel(long inGkey, @NotNull String inName, long inTargetRate, long inCurrentRate, long inAverageRate,
								   WorkQueueModel inCurrentWq, WorkQueueModel inNextWq, List<JobStatusModel> inJobStatusesViewModels,
								   ProductivityModel inProductivityViewModel, List<AscMoveModel> inAscMoves, CompletedWiCountViewModel inCompletedWiCount){
			super(inGkey, inName, inTargetRate, inCurrentRate, inAverageRate, inCurrentWq, inNextWq, inJobStatusesViewModels, inProductivityViewModel, inAscMoves);
			_completedWiCount = inCompletedWiCount;
		}

		public CompletedWiCountViewModel getCompletedWiCount() {
			return _completedWiCount;
		}

		private final CompletedWiCountViewModel _completedWiCount;
	}
}
