/*
 * Gathers statistics over every timeline of type ASC_FULL_MOVES. The constructor snapshots those
 * timelines and records each interval type they contain. It then counts interval types per unit id
 * and builds two capacity models. Container counts and capacity models are computed once in the
 * constructor, while the per-purpose counts are recomputed on every call. Those count methods use
 * the recorded type set as a filter, so a timeline passed in from elsewhere is counted only for
 * types that also occur in the ASC timelines.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.collect.EnumMultiset;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.BasicCapacityModel;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AscMoveCountCalculator {
  private final TimelineController _controller;
  private final ITimelineManager _timelineManager;
  private final List<ITimeline> _timelines;
  private final Set<IntervalType> _waMoveType;
  private final Map<String, Multiset<IntervalType>> _containerCount;
  private BasicCapacityModel _productiveMoveCapacityModel;
  private BasicCapacityModel _unProductiveMoveCapacityModel;

  public AscMoveCountCalculator(TimelineController inController) {
    _controller = inController;
    _timelineManager = _controller.getTimelineManager();
    // Lists.newArrayList copies the timelines into a new list, so later additions to the manager's
    // collection do not change what is analysed here.
    _timelines = Lists.newArrayList(_timelineManager.ofType(TimelineType.ASC_FULL_MOVES));
    // Filled with every interval type that appears in any ASC timeline, and later used as the
    // filter for the purpose counts.
    _waMoveType = EnumSet.noneOf(IntervalType.class);

    for (ITimeline timeline : _timelines) {
      for (IInterval i : timeline) {
        _waMoveType.add(i.getIntervalType());
      }
    }

    _containerCount = new HashMap<>();
    // Both calculations iterate _timelines, so they must run after it is assigned.
    calculateContainerCount();
    calculateAscMoveCapacityModel();
  }

  /**
   * Classifies each interval by its start event's move purpose: TRANSFER_IN and TRANSFER_OUT go to
   * the productive model, every other purpose to the unproductive one. Each interval adds one at
   * its start time and removes one at its end time, and build() is called only after all intervals
   * of all timelines have been added.
   */
  private void calculateAscMoveCapacityModel() {
    _productiveMoveCapacityModel = new BasicCapacityModel(100);
    _unProductiveMoveCapacityModel = new BasicCapacityModel(100);

    for (ITimeline t : _timelines) {
      String waId = t.getLabel();
      BasicCapacityModel waMoveActivityModel = new BasicCapacityModel(100);

      for (IInterval i : t) {
        if (i.getStartEvent().getWaMovePurpose().equals(WaMovePurposeEnum.TRANSFER_IN) || i.getStartEvent()
                                                                                           .getWaMovePurpose()
                                                                                           .equals(WaMovePurposeEnum.TRANSFER_OUT)) {
          _productiveMoveCapacityModel.increment(i.getStartTime().getTime());
          _productiveMoveCapacityModel.decrement(i.getEndTime().getTime());
        } else {
          _unProductiveMoveCapacityModel.decrement(i.getEndTime().getTime());
          _unProductiveMoveCapacityModel.increment(i.getStartTime().getTime());
        }
      }
    }

    _productiveMoveCapacityModel.build();
    _unProductiveMoveCapacityModel.build();
  }

  /**
   * Maps the unit id of each interval's start event to a multiset of the interval types seen for
   * that unit, skipping intervals whose start event has no unit id. Example: a unit with two
   * intervals of one type and one of another maps to counts 2 and 1.
   */
  private void calculateContainerCount() {
    for (ITimeline t : _timelines) {
      for (IInterval i : t) {
        String c = i.getStartEvent().getEventUnitId();
        if (c == null) {
          continue;
        }
        IntervalType movePurpose = i.getIntervalType();
        Multiset<IntervalType> cc = _containerCount.get(c);

        // The first interval seen for a unit creates its multiset.
        if (cc == null) {
          cc = HashMultiset.create();
          _containerCount.put(c, cc);
        }

        cc.add(movePurpose);
      }
    }
  }

  /**
   * Counts the given timeline's intervals per type, keeping only types found in the ASC timelines.
   */
  public Multiset<IntervalType> getWaMovePurposeCount(ITimeline inTimeline) {
    Multiset<IntervalType> countMap = EnumMultiset.create(IntervalType.class);
    for (IInterval i : inTimeline) {
      if (_waMoveType.contains(i.getIntervalType())) {
        countMap.add(i.getIntervalType());
      }
    }
    return countMap;
  }

  public Multiset<IntervalType> getWaMovePurposeTimeCount(ITimeline inTimeline) {
    Multiset<IntervalType> countMap = HashMultiset.create();
    for (IInterval i : inTimeline) {
      if (_waMoveType.contains(i.getIntervalType())) {
        // Adds the duration in whole seconds as the count, truncated by integer division: an
        // interval of 2500 ms adds 2, and one under 1000 ms adds nothing.
        countMap.add(i.getIntervalType(), (int) (i.getDurationMillis()) / 1000);
      }
    }
    return countMap;
  }

  /**
   * Sums the per-timeline counts over all ASC timelines.
   */
  public Multiset<IntervalType> getTotalWaMovePurposeCount() {
    Multiset<IntervalType> countMap = EnumMultiset.create(IntervalType.class);
    for (ITimeline t : _timelines) {
      countMap.addAll(getWaMovePurposeCount(t));
    }
    return countMap;
  }

  public Multiset<IntervalType> getTotalWaMovePurposeTimeCount() {
    Multiset<IntervalType> countMap = HashMultiset.create();
    for (ITimeline t : _timelines) {
      countMap.addAll(getWaMovePurposeTimeCount(t));
    }
    return countMap;
  }

  /**
   * Returns the map itself rather than a copy, so callers share it with this object.
   */
  public Map<String, Multiset<IntervalType>> getContainerCount() {
    return _containerCount;
  }

  public Set<IntervalType> getAscMoveTypes() {
    return _waMoveType;
  }

  public List<ITimeline> getTimelines() {
    return _timelines;
  }

  public ICapacityModel getProductiveMoveCapacityModel() {
    return _productiveMoveCapacityModel;
  }

  public ICapacityModel getUnProductiveMoveCapacityModel() {
    return _unProductiveMoveCapacityModel;
  }

}
