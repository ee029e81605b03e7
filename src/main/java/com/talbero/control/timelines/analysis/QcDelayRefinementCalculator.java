/*
 * Refines the QC main delays of each crane. calculate() hands one task per QC name to the
 * controller. Each task reads the crane's delay, full-cycle, main-crane, platform-capacity and
 * AGV-count timelines and builds a new delay timeline in which some delays are split into a
 * waiting part and a remaining part. Tasks only collect their results in a shared copy-on-write
 * list, and the manager's timelines are replaced on the calling thread after invokeAll returns.
 * Container timelines are searched backward for the platform put or AVDR event before a load, and
 * the crane timeline is searched forward for the next fetch's tandem flag.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.base.Predicate;
import com.google.common.collect.Range;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.BasicTimeline;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.model.TwoDateInterval;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Splits the QC main delays of each crane into finer categories (waiting for a container, an AGV or platform space)
 * and replaces the crane's delay timeline with the refined one.
 */
public class QcDelayRefinementCalculator {
  public static final TypedKey<Boolean> ENABLED = TypedKey.booleanKey(QcDelayRefinementCalculator.class.getName() + "ENABLED");

  private final TimelineController _controller;
  private final ITimelineManager _timelineManager;
  private final Collection<ITimeline> _replacements;
  private final Range<Integer> _lessThanTwo = Range.lessThan(2);
  private final Range<Integer> _lessThanOne = Range.lessThan(1);

  public QcDelayRefinementCalculator(TimelineController inController) {
    _controller = inController;
    _timelineManager = inController.getTimelineManager();
    _replacements = new CopyOnWriteArrayList<>();
  }

  public void calculate() {
    // Returns without any work when the ENABLED resource resolves to false.
    if (!_controller.findResource(ENABLED, true)) {
      return;
    }
    Collection<String> qcNames = _timelineManager.getQcNames();
    Collection<Runnable> tasks = new ArrayList<>(qcNames.size());
    for (String s : qcNames) {
      // Each task appends its result to _replacements, a copy-on-write list, so concurrent appends
      // need no extra locking.
      tasks.add(() -> processCrane(s));
    }

    // Tasks are handed over with a one-minute limit, and the replacements are applied only after
    // this call returns.
    _controller.invokeAll(tasks, 1, TimeUnit.MINUTES);

    // Each rebuilt delay timeline replaces the crane's existing one in the manager.
    _replacements.forEach(_timelineManager::replace);
  }

  protected void processCrane(String inQcName) {
    processMainCrane(inQcName);
  }

  /**
   * Builds the refined list by first appending each delay unchanged. When a refinement applies, it
   * removes that last entry and appends the pieces in time order; the removal is correct only
   * because the delay was the last element added. A crane without a delay timeline produces no
   * replacement, and a missing cycle, capacity or count timeline leaves the affected delays
   * unchanged.
   */
  private void processMainCrane(String inQcName) {
    ITimeline qcDelays = _timelineManager.findTimelineMaybeNull(inQcName, TimelineType.QC_MAIN_DELAY);
    ITimeline qcCycles = _timelineManager.findTimelineMaybeNull(inQcName, TimelineType.QC_MAIN_FULL_CYCLES);
    ICapacityModel platformCapacity = getPlatformCapacity(inQcName);
    ICapacityModel dischargeAgvCounts = getDischargeAgvsAtQcCounts(inQcName);
    if (qcDelays == null) {
      return;
    }

    List<IInterval> copy = new ArrayList<>(qcDelays.size());
    for (IInterval delay : qcDelays) {
      IInterval qcFullCycle;
      copy.add(delay);

      if (delay.getIntervalType() == IntervalType.QC_DELAY_UNLADEN_LOAD) {
        // The full cycle containing the delay's start decides whether the load came via the
        // platform or directly from an AGV.
        qcFullCycle = qcCycles == null ? null : qcCycles.findIntervalContaining(delay.getStartTime());
        if (qcFullCycle == null) {
          continue;
        }
        if (qcFullCycle.getIntervalType() == IntervalType.FULL_CYCLE_LOAD_PLATFORM) {
          // delays before a tandem fetch are kept unrefined
          if (isCurrentOrNextFetchTandem(delay.getEndTime(), inQcName)) {
            continue;
          }

          // The time the container was put on the platform before this load. If it is unknown or
          // lies after the delay ends, the delay stays as it is.
          Date precedingPlatformPut = findPrecedingPlatformPutForLoad(qcFullCycle.getEndEvent());
          if (precedingPlatformPut == null || precedingPlatformPut.after(delay.getEndTime())) {
            continue;
          }

          copy.remove(copy.size() - 1);

          // Example: a delay from 10:00 to 10:05 with a put at 10:02 becomes a wait for the
          // container from 10:00 to 10:02 and a container-ready delay from 10:02 to 10:05. A put
          // before 10:00 makes the whole delay container-ready. A put exactly at the start yields
          // only the ready part, and a put exactly at the end yields only the wait part.
          if (precedingPlatformPut.before(delay.getStartTime())) {
            copy.add(new TwoDateInterval(IntervalType.QC_DELAY_CONTAINER_READY_ON_PLATFORM, delay.getStartTime(), delay.getEndTime()));
          } else {
            if (delay.getStartTime().before(precedingPlatformPut)) {
              copy.add(new TwoDateInterval(IntervalType.QC_WAIT_FOR_CONTAINER_ON_PLATFORM, delay.getStartTime(), precedingPlatformPut));
            }
            if (precedingPlatformPut.before(delay.getEndTime())) {
              copy.add(new TwoDateInterval(IntervalType.QC_DELAY_CONTAINER_READY_ON_PLATFORM, precedingPlatformPut, delay.getEndTime()));
            }
          }

        } if (qcFullCycle.getIntervalType() == IntervalType.FULL_CYCLE_LOAD_DIRECT) {
          // Same split as in the platform case, but around the last AVDR event of the loaded
          // container.
          Date precedingAvdr = findPrecedingAvdr(qcFullCycle.getEndEvent());
          if (precedingAvdr == null || precedingAvdr.after(delay.getEndTime())) {
            continue;
          }

          copy.remove(copy.size() - 1);

          if (precedingAvdr.before(delay.getStartTime())) {
            copy.add(new TwoDateInterval(IntervalType.QC_DELAY_CONTAINER_READY_ON_AGV, delay.getStartTime(), delay.getEndTime()));
          } else {
            if (delay.getStartTime().before(precedingAvdr)) {
              copy.add(new TwoDateInterval(IntervalType.QC_WAIT_FOR_LADEN_AGV, delay.getStartTime(), precedingAvdr));
            }
            if (precedingAvdr.before(delay.getEndTime())) {
              copy.add(new TwoDateInterval(IntervalType.QC_DELAY_CONTAINER_READY_ON_AGV, precedingAvdr, delay.getEndTime()));
            }
          }
        }
      }

      if (delay.getIntervalType() == IntervalType.QC_DELAY_UNLADEN_DSCH) {
        qcFullCycle = qcCycles == null ? null : qcCycles.findIntervalContaining(delay.getStartTime());
        if (qcFullCycle == null) {
          continue;
        }
        if (dischargeAgvCounts != null && qcFullCycle.getIntervalType() == IntervalType.FULL_CYCLE_DSCH_DIRECT) {
          // Time from the delay start until at least one discharge AGV is at the crane. A value
          // that is not positive leaves the delay unchanged.
          long millis = dischargeAgvCounts.getMillisElapsedUntilOccupancyMatches(delay.getStartTime().getTime(), Range.atLeast(1));

          if (millis > 0) {
            copy.remove(copy.size() - 1);

            Date startDate = delay.getStartTime();
            // The wait part is capped at the delay end. Example: a 60 s delay with 20 s until an
            // AGV arrives becomes 20 s of QC_WAIT_FOR_UNLADEN_AGV and 40 s of the original type,
            // while 90 s until arrival turns the whole delay into waiting.
            Date middleDate = new Date(Long.min(startDate.getTime() + millis, delay.getEndTime().getTime()));
            Date endDate = delay.getEndTime();

            copy.add(new TwoDateInterval(IntervalType.QC_WAIT_FOR_UNLADEN_AGV, startDate, middleDate));

            if (middleDate.before(endDate)) {
              copy.add(new TwoDateInterval(IntervalType.QC_DELAY_UNLADEN_DSCH, middleDate, endDate));
            }
          }
        }
        if (platformCapacity != null && qcFullCycle.getIntervalType() == IntervalType.FULL_CYCLE_DSCH_PLATFORM) {
          // a tandem move needs an empty platform
          Predicate<Integer> p = isCurrentOrNextFetchTandem(delay.getEndTime(), inQcName) ? _lessThanOne : _lessThanTwo;
          // Time from the delay start until platform occupancy falls within the chosen limit.
          long millis = platformCapacity.getMillisElapsedUntilOccupancyMatches(delay.getStartTime().getTime(), p);

          if (millis > 0) {
            copy.remove(copy.size() - 1);

            Date startDate = delay.getStartTime();
            Date middleDate = new Date(Long.min(startDate.getTime() + millis, delay.getEndTime().getTime()));
            Date endDate = delay.getEndTime();

            copy.add(new TwoDateInterval(IntervalType.QC_WAIT_FOR_PLATFORM_SPACE, startDate, middleDate));

            if (middleDate.before(endDate)) {
              copy.add(new TwoDateInterval(IntervalType.QC_DELAY_UNLADEN_DSCH, middleDate, endDate));
            }
          }
        }
      }

      // Laden direct discharge delays are split the same way around the first time an AGV is at
      // the crane, and the remainder keeps the laden type.
      if (dischargeAgvCounts != null && delay.getIntervalType() == IntervalType.QC_DELAY_LADEN_DSCH_DIRECT) {
        long millis = dischargeAgvCounts.getMillisElapsedUntilOccupancyMatches(delay.getStartTime().getTime(), Range.atLeast(1));

        if (millis > 0) {
          copy.remove(copy.size() - 1);

          Date startDate = delay.getStartTime();
          Date middleDate = new Date(Long.min(startDate.getTime() + millis, delay.getEndTime().getTime()));
          Date endDate = delay.getEndTime();

          copy.add(new TwoDateInterval(IntervalType.QC_WAIT_FOR_UNLADEN_AGV, startDate, middleDate));

          if (middleDate.before(endDate)) {
            copy.add(new TwoDateInterval(IntervalType.QC_DELAY_LADEN_DSCH_DIRECT, middleDate, endDate));
          }
        }
      }
      // Laden platform discharge delays get the same platform-space split, and the remainder keeps
      // the laden platform type.
      if (platformCapacity != null && delay.getIntervalType() == IntervalType.QC_DELAY_LADEN_DSCH_PLATFORM) {
        // a tandem move needs an empty platform
        Predicate<Integer> p = isCurrentOrNextFetchTandem(delay.getStartTime(), inQcName) ? _lessThanOne : _lessThanTwo;
        long millis = platformCapacity.getMillisElapsedUntilOccupancyMatches(delay.getStartTime().getTime(), p);

        if (millis > 0) {
          copy.remove(copy.size() - 1);

          Date startDate = delay.getStartTime();
          Date middleDate = new Date(Long.min(startDate.getTime() + millis, delay.getEndTime().getTime()));
          Date endDate = delay.getEndTime();

          copy.add(new TwoDateInterval(IntervalType.QC_WAIT_FOR_PLATFORM_SPACE, startDate, middleDate));

          if (middleDate.before(endDate)) {
            copy.add(new TwoDateInterval(IntervalType.QC_DELAY_LADEN_DSCH_PLATFORM, middleDate, endDate));
          }
        }
      }
    }

    // Added even when nothing was split, so every crane with a delay timeline gets a fresh copy.
    _replacements.add(copyTimeline(qcDelays, copy));
  }

  /**
   * Walks the container's timeline backward from the crane's put time and returns the timestamp of
   * the first end event that is a platform put of a load by the same crane, matched on move kind,
   * event code, equipment, sub type and position. Returns null if the unit id, the container
   * timeline or such an event is missing.
   */
  protected Date findPrecedingPlatformPutForLoad(IEvent inMainCranePut) {
    String unitId = inMainCranePut.getEventUnitId();
    if (unitId == null) {
      return null;
    }

    ITimeline unitTimeline = _timelineManager.findTimelineMaybeNull(unitId, TimelineType.CONTAINER);
    if (unitTimeline == null) {
      return null;
    }

    ListIterator<IInterval> it = unitTimeline.listIterator(inMainCranePut.getEventTimestamp());
    while (it.hasPrevious()) {
      IInterval i = it.previous();
      IEvent e = i.getEndEvent();

      if ("LOAD".equals(e.getEventMoveKind()) &&
          "QCPL".equals(e.getEventCode()) &&
          inMainCranePut.getEventChe().equals(e.getEventChe()) &&
          e.getEceventSubType() == 2 &&
          e.getEventOperationalPosId().contains("QCPLATFORM")) {
        return e.getEventTimestamp();
      }
    }

    return null;
  }

  /**
   * Walks the container's timeline backward from the crane's put time and returns the timestamp of
   * the nearest end event with code AVDR, or null if there is none.
   */
  protected Date findPrecedingAvdr(IEvent inMainCranePut) {
    String unitId = inMainCranePut.getEventUnitId();
    if (unitId == null) {
      return null;
    }

    ITimeline unitTimeline = _timelineManager.findTimelineMaybeNull(unitId, TimelineType.CONTAINER);
    if (unitTimeline == null) {
      return null;
    }

    ListIterator<IInterval> it = unitTimeline.listIterator(inMainCranePut.getEventTimestamp());
    while (it.hasPrevious()) {
      IInterval i = it.previous();
      IEvent e = i.getEndEvent();

      if ("AVDR".equals(e.getEventCode())) {
        return e.getEventTimestamp();
      }
    }

    return null;
  }

  /**
   * Walks the crane's main timeline forward from the given date and returns the tandem flag of the
   * first interval whose start event is QCFL with sub type 1. Returns false when there is no
   * timeline or no such event.
   */
  protected boolean isCurrentOrNextFetchTandem(Date inDate, String inQc) {
    ITimeline qcTimeline = _timelineManager.findTimelineMaybeNull(inQc, TimelineType.QC_MAIN_CRANE);
    if (qcTimeline == null) {
      return false;
    }

    ListIterator<IInterval> it = qcTimeline.listIterator(inDate);
    while (it.hasNext()) {
      IInterval i = it.next();
      IEvent e = i.getStartEvent();

      if ("QCFL".equals(e.getEventCode()) && e.getEceventSubType() == 1) {
        return e.getEventIsTandemMove();
      }
    }

    return false;
  }

  private ICapacityModel getPlatformCapacity(String inQcName) {
    ITimeline timeline = _timelineManager.findTimelineMaybeNull(inQcName, TimelineType.QC_PLATFORM_CAPACITY);
    return timeline == null ? null : timeline.getCapacityModel();
  }

  private ICapacityModel getDischargeAgvsAtQcCounts(String inQcName) {
    ITimeline timeline = _timelineManager.findTimelineMaybeNull(inQcName, TimelineType.DSCH_AGVS_AT_QC);
    return timeline == null ? null : timeline.getCapacityModel();
  }

  /**
   * The copy keeps the label, type and equipment id of the original and takes the intervals in
   * list order.
   */
  private BasicTimeline copyTimeline(ITimeline inTimeline, List<IInterval> inIntervals) {
    BasicTimeline copy = new BasicTimeline(inTimeline.getLabel(), inTimeline.getTimelineType());
    copy.setEquipmentId(inTimeline.getEquipmentId());
    inIntervals.forEach(copy::addInterval);
    return copy;
  }
}
