/*
 * Groups AGV status timelines into pools keyed by the pool name of each interval's start event,
 * and builds each pool's capacity models. The constructor first fixes the overall start and end
 * dates. It then records each AGV's total-capacity moves between pools and adds every interval to
 * its pool. Only after that does it call buildAll on each pool, so all input is in place before
 * any pool is built.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BasicAgvPoolManager implements IAgvPoolManager {

  private static final Logger LOGGER = Logger.getLogger(BasicAgvPoolManager.class);
  private final Map<String, AgvPool> _agvPoolMap;
  private final ITimelineManager _timelineManager;
  private final TimelineController _controller;
  private Date _startDate;
  private Date _endDate;
  private TimelineType _timelineType = TimelineType.AGV_STATUS;

  public BasicAgvPoolManager(final TimelineController inController) {
    _controller = inController;
    _timelineManager = _controller.getTimelineManager();
    _agvPoolMap = new HashMap<>();
    // Must run first, because createTotalCapacityTimeline counts each AGV into its first pool at
    // _startDate.
    findStartAndEndDate();
    generateChePoolCapacityTimeline();
  }

  public IAgvPool getPool(final String inAgvPoolName) {
    return _agvPoolMap.get(inAgvPoolName);
  }

  private void findStartAndEndDate() {
    List<Date> dates = new ArrayList<>();
    for (ITimeline t : Iterables.filter(_timelineManager, _timelineType)) {
      if (t.size() > 0) {
        dates.add(t.getStart());
        dates.add(t.getEnd());
      }
    }
    // With no non-empty AGV timelines, the dates fall back to the first and last controller
    // events, which needs at least one event.
    if (dates.isEmpty()) {
      List<IEvent> myEvents = _controller.getEvents();
      _startDate = myEvents.get(0).getEventTimestamp();
      _endDate = myEvents.get(myEvents.size() - 1).getEventTimestamp();
    } else {
      // encloseAll spans the smallest and largest dates; e.g. timelines 09:30–10:45 and
      // 10:00–11:00 give 09:30 to 11:00.
      Range<Date> r = Range.encloseAll(dates);
      _startDate = r.lowerEndpoint();
      _endDate = r.upperEndpoint();
    }
  }

  public Date getStartDate() {
    return _startDate;
  }

  public Date getEndDate() {
    return _endDate;
  }

  private AgvPool findOrCreate(String inChePoolId) {
    AgvPool agvPool = _agvPoolMap.get(inChePoolId);
    if (agvPool == null) {
      agvPool = new AgvPool(inChePoolId);
      _agvPoolMap.put(inChePoolId, agvPool);
    }
    return agvPool;
  }

  private void generateChePoolCapacityTimeline() {
    createAgvCapacityTimeline();
    for (AgvPool p : _agvPoolMap.values()) {
      p.buildAll();
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<IAgvPool> iterator() {
    // Generic iterators are invariant, so the AgvPool values iterator is cast through the raw type
    // to present it as Iterator<IAgvPool>.
    return (Iterator<IAgvPool>) (Iterator) _agvPoolMap.values().iterator();
  }

  private void createTotalCapacityTimeline() {
    Date startDate = getStartDate();
    Map<String, AgvPool> agvToPoolMap = new HashMap<>();
    for (ITimeline agvTimeline : Iterables.filter(_timelineManager, _timelineType)) {
      for (IInterval i : agvTimeline) {
        String agvName = agvTimeline.getEquipmentId();

        AgvPool prevPool = agvToPoolMap.get(agvName);

        String currPoolId = i.getStartEvent().getChePoolName();
        AgvPool currentPool = findOrCreate(currPoolId);

        long currTime = i.getStartTime().getTime();
        // An AGV's first interval counts it from the overall start date, not from the interval
        // start; a later interval in another pool moves it at that interval's start. E.g.
        // intervals in P1 at 100, P1 at 200 and P2 at 300 give P1 +1 at the start date, then P2 +1
        // and P1 -1 at 300, so the sum over pools stays constant.
        if (prevPool == null) {
          currentPool.incrementTotalCapacity(startDate.getTime());
          agvToPoolMap.put(agvName, currentPool);
        } else if (!currPoolId.equals(prevPool.getPoolID())) {
          currentPool.incrementTotalCapacity(currTime);
          prevPool.decrementTotalCapacity(currTime);
          agvToPoolMap.put(agvName, currentPool);
        }
      }
    }
  }

  private void createAgvCapacityTimeline() {
    createTotalCapacityTimeline();
    for (ITimeline timeline : Iterables.filter(_timelineManager, _timelineType)) {
      String agvName = timeline.getEquipmentId();
      for (Iterator<IInterval> iter = timeline.iterator(); iter.hasNext(); ) {
        IInterval myInterval = iter.next();
        String chePoolName = myInterval.getStartEvent().getChePoolName();
        AgvPool agvPool = findOrCreate(chePoolName);
        agvPool.add(myInterval);
      }
    }
  }
}
