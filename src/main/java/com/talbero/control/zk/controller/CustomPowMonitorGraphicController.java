/*
 * Keeps a per-point-of-work count of completed WIs, broken into 15-minute intervals, and sends it
 * to the client on each poll on top of the base monitor data. createPointOfWorkViewModel attaches
 * a count model to every point of work it builds, seeding eight random intervals when the shift is
 * in its first two hours. Each poll first runs the base polling, moves the shift start to now once
 * 240 minutes have passed, and then changes each map in place. It then sends every count model
 * under UPDATE_COMPLETED_WI_COUNT. The shift start is the shared state that both the seeding and
 * the polling measure from.
 */
package com.talbero.control.zk.controller;

import com.talbero.control.presentation.ui.view.AscMoveViewModel;
import com.talbero.control.presentation.ui.view.JobStatusViewModel;
import com.talbero.control.presentation.ui.view.PointOfWorkViewModel;
import com.talbero.control.presentation.ui.view.ProductivityViewModel;
import com.talbero.control.presentation.ui.view.WorkQueueViewModel;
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
    List<CompletedWiCountViewModel> powsWiCompleted = getCompletedWiCountViewModels();
    // The list is built by the helper, which has already run the base polling, so the base
    // messages go out before this one.
    sendData(CustomOutboundMessageType.UPDATE_COMPLETED_WI_COUNT.toString(), powsWiCompleted);
  }

  @NotNull
  private List<CompletedWiCountViewModel> getCompletedWiCountViewModels() {
    super.sendPollingData();
    List<CompletedWiCountViewModel> powsWiCompleted = new ArrayList<>();
    // Only entries built by createPointOfWorkViewModel below are CustomPointOfWorkViewModel
    // instances; the instanceof check skips any others.
    List<PointOfWorkViewModel> pointOfWorkViewModels = getPointOfWorkViewData();
    TimeZone timeZone = TimeZone.getTimeZone("PST");
    Date now = new Date();
    // 16 * 15 is 240 minutes, sixteen 15-minute intervals; once the rounded distance reaches that,
    // the shift start is moved to now.
    if (DateUtil.roundDifferenceInMinutesMinusDaysAndHours(now, getShiftStartTime(), timeZone) >= 16 * 15) {
      resetShiftStartTime();
    }
    Random random = new Random();
    // Minutes since shift start, taken after any reset. Example: 137 fails the quarter-hour test
    // (137 % 15 = 2), so the last value grows; 135 passes (135 % 15 = 0), so a new interval is
    // added.
    double minuteDifference = DateUtil.roundDifferenceInMinutesMinusDaysAndHours(getShiftStartTime(), now, timeZone);
    for (PointOfWorkViewModel pointOfWorkViewModel : pointOfWorkViewModels) {
      if (pointOfWorkViewModel instanceof CustomPointOfWorkViewModel) {
        CompletedWiCountViewModel wiCountViewModel = ((CustomPointOfWorkViewModel) pointOfWorkViewModel).getCompletedWiCount();
        // Past the first 120 minutes, on each quarter-hour mark, a fresh value of 0 to 2 is
        // written at key size() + 1. Otherwise the last value, if any, grows by 0 to 2.
        if (minuteDifference > 120 && (int) minuteDifference % 15 == 0) {
          // Keys must run 1..n with no gaps, as generateCompletedWiCountMap creates them; with 8
          // entries the new key is 9.
          wiCountViewModel.getIntervalToWiCountMap().put(wiCountViewModel.getIntervalToWiCountMap().size() + 1, random.nextInt(3));
        } else if (!wiCountViewModel.getIntervalToWiCountMap().isEmpty()) {
          Map<Integer, Integer> intervalWiMap = wiCountViewModel.getIntervalToWiCountMap();
          // get(size()) finds the highest key only under that 1..n numbering; the sum is written
          // back under the same key.
          Integer lastValue = intervalWiMap.get(intervalWiMap.size()) + random.nextInt(3);
          wiCountViewModel.getIntervalToWiCountMap().put(intervalWiMap.size(), lastValue);
        }
        powsWiCompleted.add(wiCountViewModel);
      }
    }
    return powsWiCompleted;
  }

  /**
   * Moves the shift start to now and polls again, so the counts are re-sent measured from the new
   * start.
   */
  private void resetShiftStartTime() {
    setShiftStartTime(new Date());
    sendPollingData();
  }


  /**
   * Adds a completed-WI count model to the base point-of-work data. The model is fixed at
   * construction, and polling changes its map in place through the getter.
   */
  private static class CustomPointOfWorkViewModel extends PointOfWorkViewModel {
    private final CompletedWiCountViewModel _completedWiCount;

    CustomPointOfWorkViewModel(long inGkey, @NotNull String inName, long inTargetRate, long inCurrentRate, long inAverageRate,
                               WorkQueueViewModel inCurrentWq, WorkQueueViewModel inNextWq, List<JobStatusViewModel> inJobStatusesViewModels,
                               ProductivityViewModel inProductivityViewModel, List<AscMoveViewModel> inAscMoves,
                               CompletedWiCountViewModel inCompletedWiCount) {
      super(inGkey, inName, inTargetRate, inCurrentRate, inAverageRate, inCurrentWq, inNextWq, inJobStatusesViewModels, inProductivityViewModel, inAscMoves);
      _completedWiCount = inCompletedWiCount;
    }

    public CompletedWiCountViewModel getCompletedWiCount() {
      return _completedWiCount;
    }
  }

  /**
   * Payload for one point of work: its gkey, the interval length in minutes, the formatted shift
   * start and a map from 1-based interval number to count. Only the map has a getter.
   */
  private static class CompletedWiCountViewModel extends StringCompressibleModel {
    private long _powGkey;
    private int _intervalInMinutes;
    private String _startTime;
    private Map<Integer, Integer> _intervalToWiCountMap;

    public Map<Integer, Integer> getIntervalToWiCountMap() {
      return _intervalToWiCountMap;
    }

    CompletedWiCountViewModel() {
      // Starts with an empty insertion-ordered map; createPointOfWorkViewModel replaces it with
      // the sorted map from generateCompletedWiCountMap.
      _intervalToWiCountMap = new LinkedHashMap<>();
    }

    CompletedWiCountViewModel(long inPowGkey, int inIntervalInMinutes, String inStartTime, Map<Integer, Integer> inIntervalToWiCountMap) {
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
  }

  @Override
  @NotNull
  protected PointOfWorkViewModel createPointOfWorkViewModel(Long inPowGkey, String inPowName, Long inTargetRate, Long inCurrentRate,
                                                            Long inAverageRate, WorkQueueViewModel inCurrentWq, WorkQueueViewModel inNextWq,
                                                            List<JobStatusViewModel> inJobStatuseViewModels) {
    CompletedWiCountViewModel viewModel = new CompletedWiCountViewModel();
    Random random = new Random();
    Map<Integer, Integer> intervalToWiCountMap = generateCompletedWiCountMap(random);
    viewModel.setIntervalToWiCountMap(intervalToWiCountMap);
    viewModel.setPowGkey(inPowGkey);
    // 15 matches the quarter-hour step that polling uses to add a new interval.
    viewModel.setIntervalInMinutes(15);
    viewModel.setStartTime(_dateFormat.format(getShiftStartTime()));
    // Null rates become 0 in the view model, but getProductivity gets the raw values; the ASC move
    // list is always empty here.
    return new CustomPointOfWorkViewModel(inPowGkey, inPowName, inTargetRate != null ? inTargetRate : 0, inCurrentRate != null ? inCurrentRate : 0,
            inAverageRate != null ? inAverageRate : 0, inCurrentWq, inNextWq, inJobStatuseViewModels, getProductivity(inTargetRate, inCurrentRate),
            Collections.emptyList(), viewModel);
  }

  @NotNull
  private Map<Integer, Integer> generateCompletedWiCountMap(@NotNull Random inRandom) {
    Map<Integer, Integer> intervalToWiCountMap = new TreeMap<>();
    TimeZone timeZone = TimeZone.getTimeZone("PST");
    Date now = new Date();
    // Two hours after shift start; when seeded, the map covers those first 120 minutes as eight
    // 15-minute slots.
    Date exactStartTime = DateUtils.addHours(getShiftStartTime(), 2);
    // Seeds only when the three DateUtil differences between now and that point stay within
    // bounds: at most 1 day, at most 24 hours and under 120 minutes. Otherwise the map starts
    // empty, and polling adds key 1 at the next quarter-hour mark past 120 minutes.
    if (DateUtil.differenceInTruncatedDays(now, exactStartTime, timeZone) <= 1
            && DateUtil.differenceInHoursMinusDays(now, exactStartTime, timeZone) <= 24
            && DateUtil.roundDifferenceInMinutesMinusDaysAndHours(now, exactStartTime, timeZone) < 120) {
      for (int i = 0; i < 8; i++) {
        // nextInt(13) yields 0 to 12, so each of keys 1 to 8 gets a count from 3 to 15.
        intervalToWiCountMap.put(i + 1, inRandom.nextInt(13) + 3);
      }
    }
    return intervalToWiCountMap;
  }

  /**
   * The constant's name, from toString, is the message type sent with the count list.
   */
  protected enum CustomOutboundMessageType {
    UPDATE_COMPLETED_WI_COUNT;
  }
}
