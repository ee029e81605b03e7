/*
 * Builds and holds all timelines for one run, kept in a map sorted by label. init first creates
 * per-event builders for containers, equipment and rack transfer points, and each builder adds its
 * timeline to the map at once. All builders then process the controller's event list in parallel.
 * After that, interval builders derive transfer-zone timelines from the finished set and add them.
 * Name, type and date-range queries read the sorted map, and iterator returns a snapshot of it.
 */
package com.talbero.control.timelines.control;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.AgvStateTimelineBuilder;
import com.talbero.control.timelines.model.AgvTimelineBuilder;
import com.talbero.control.timelines.model.AscFullMoveTimelineBuilder;
import com.talbero.control.timelines.model.AscTimelineBuilder;
import com.talbero.control.timelines.model.BasicTimeline;
import com.talbero.control.timelines.model.BasicTimelineBuilder;
import com.talbero.control.timelines.model.IIntervalTimelineBuilder;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.ITimelineBuilder;
import com.talbero.control.timelines.model.QcTimelineBuilder;
import com.talbero.control.timelines.model.RackOccupancyTimelineBuilder;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.model.TpTimelineBuilder;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.control.timelines.model.chekind.ICheKindManager;
import com.talbero.control.timelines.model.transferzone.AscTransferPointType;
import com.talbero.control.timelines.model.transferzone.ITransferZoneManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class BasicTimelineManager extends AbstractTimelineComponent implements ITimelineManager {

  private static final Logger LOGGER = Logger.getLogger(BasicTimelineManager.class);

  private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Builders are held only until their processing pass; both lists are cleared once that pass has
   * run.
   */
  private final List<ITimelineBuilder> _builders = new LinkedList<>();
  private final List<IIntervalTimelineBuilder> _intervalBuilders = new LinkedList<>();

  /**
   * Labels are unique and kept in sorted order; findTimelineMaybeNull relies on that order to end
   * its prefix search early.
   */
  private final SortedMap<String, ITimeline> _timelines = new TreeMap<>();

  @Override
  protected void init() {
    createUnitTimelines();
    createCheTimelines();
    createRackOccupancyTimelines();

    // The order matters here. processEvents must follow every step that creates builders, because
    // it runs and then clears them. The transfer-zone step comes later because its interval
    // builders read the timelines that the events have filled.
    processEvents();

    createTransferZoneTimelines();

    processIntervals();
  }

  protected void createUnitTimelines() {
    final var events = _controller.getEvents();
    final Set<String> alreadyVisited = new HashSet<>();
    for (final var e : Iterables.filter(events, Timelines.predEventHasUnit())) {
      final var unitId = e.getEventUnitId();
      // Only unit ids without a comma get a timeline of their own.
      if (unitId.contains(",")) {
        continue;
      }
      // Set.add returns false on a repeat, so each unit id gets one builder even when many events
      // name it. Without this check, addTimeline would throw on the duplicate label.
      if (!alreadyVisited.add(unitId)) {
        continue;
      }
      createTimelineForUnit(unitId);
    }
  }

  protected void createTimelineForUnit(final String inUnitId) {
    addBuilder(new BasicTimelineBuilder(inUnitId, TimelineType.CONTAINER, inUnitId)
                   .withFilter(Timelines.predEventUnitContains(inUnitId)));
  }

  protected void createCheTimelines() {
    final var cheKindManager = findResource(ICheKindManager.KEY);
    for (final var k : CheKind.values()) {
      // Every machine name of every CHE kind gets the builders for its kind.
      for (final var che : cheKindManager.getCheNames(k)) {
        createTimelinesForChe(k, che);
      }
    }
  }

  protected void createTimelinesForChe(final CheKind inCheKind, final String inCheName) {
    switch (inCheKind) {
      case QC_SINGLE:
        createTimelinesForSingleTrolleyQc(inCheName);
        break;
      case QC_MAIN:
        createTimelinesForDoubleTrolleyQc(inCheName);
        break;
      case ASC:
        createTimelinesForAsc(inCheName);
        break;
      case AGV:
        createTimelinesForAgv(inCheName);
        break;
      // Any other kind adds no timelines.
      default:
        break;
    }
  }

  protected void createTimelinesForAgv(final String inAgvName) {
    addBuilder(new AgvTimelineBuilder(inAgvName).withFilter(Timelines.predEventCheMatches(inAgvName)));
    // The state builder takes the controller and has no event filter.
    addBuilder(new AgvStateTimelineBuilder(_controller, inAgvName));
  }

  protected void createTimelinesForAsc(final String inAscName) {
    addBuilder(new AscTimelineBuilder(inAscName).withFilter(Timelines.predEventCheMatches(inAscName)));
    addBuilder(new AscFullMoveTimelineBuilder(inAscName).withFilter(Timelines.predEventCheMatches(inAscName)));
  }

  protected void createTimelinesForSingleTrolleyQc(final String inCheName) {
    addBuilder(new QcTimelineBuilder(inCheName, TimelineType.QC_MAIN_CRANE)
                   .withFilter(Timelines.predEventCheMatches(inCheName)));

    // Delay timelines are added directly rather than through a builder, so the event pass leaves
    // them untouched. For QC "QC1" the label is "QC1_MAIN_DELAY".
    final var mainDelayTimeline = new BasicTimeline(inCheName + "_MAIN_DELAY", TimelineType.QC_MAIN_DELAY);
    mainDelayTimeline.setEquipmentId(inCheName);
    addTimeline(mainDelayTimeline);
  }

  protected void createTimelinesForDoubleTrolleyQc(final String inCheName) {
    // A double-trolley QC gets every single-trolley timeline plus a portal crane timeline and a
    // portal delay timeline.
    createTimelinesForSingleTrolleyQc(inCheName);
    addBuilder(new QcTimelineBuilder(inCheName, TimelineType.QC_PORTAL_CRANE)
                   .withFilter(Timelines.predEventCheMatches(inCheName)));
    final var portalDelayTimeline = new BasicTimeline(inCheName + "_PORTAL_DELAY", TimelineType.QC_PORTAL_DELAY);
    portalDelayTimeline.setEquipmentId(inCheName);
    addTimeline(portalDelayTimeline);
  }

  protected void createRackOccupancyTimelines() {
    final var manager = findResource(ITransferZoneManager.KEY);
    // Only WSTP transfer points, requested with the flag set to true, get an occupancy timeline,
    // and it is filtered to events at that location.
    manager.getTpNames(AscTransferPointType.WSTP, true).forEach(this::createRackOccupancyTimeline);
  }

  protected void createRackOccupancyTimeline(final String inTp) {
    addBuilder(new RackOccupancyTimelineBuilder(inTp).withFilter(Timelines.predEventHasLocation(inTp)));
  }

  protected void createTransferZoneTimelines() {
    final var manager = findResource(ITransferZoneManager.KEY);
    // A single interval builder covers all transfer zones; it only runs later, in
    // processIntervals.
    addIntervalBuilder(new TpTimelineBuilder(manager));
  }

  // region Adding builders and timelines
  protected void addBuilder(final ITimelineBuilder inTimelineBuilder) {
    _builders.add(inTimelineBuilder);
    // The builder's timeline is registered when the builder is added, before any events arrive, so
    // a duplicate label fails at this point.
    addTimeline(inTimelineBuilder.getLabel(), inTimelineBuilder.getTimeline());
  }

  protected void addIntervalBuilder(final IIntervalTimelineBuilder inTimelineBuilder) {
    _intervalBuilders.add(inTimelineBuilder);
  }

  @Override
  public void addTimeline(final ITimeline inTimeline) {
    addTimeline(inTimeline.getLabel(), inTimeline);
  }

  protected void addTimeline(final String inLabel, final ITimeline inTimeline) {
    Preconditions.checkNotNull(inLabel);
    Preconditions.checkNotNull(inTimeline);
    // A duplicate label throws IllegalStateException instead of overwriting the existing timeline;
    // replace is the route for swapping one.
    Preconditions.checkState(!_timelines.containsKey(inLabel));
    _timelines.put(inLabel, inTimeline);
  }

  @Override
  public ITimeline getTimeline(final String inLabel) {
    return _timelines.get(inLabel);
  }

  @Override
  public void replace(final ITimeline inTimeline) {
    final var previous = _timelines.put(inTimeline.getLabel(), inTimeline);
    // replace accepts only a label that is already present and throws otherwise.
    Preconditions.checkState(previous != null, "previous timeline does not exist: " + inTimeline.getLabel());
  }

  @Override
  public Iterator<ITimeline> iterator() {
    // Iterating over a copy lets callers add or replace timelines while iterating without hitting
    // a ConcurrentModificationException.
    return Lists.newArrayList(_timelines.values()).iterator();
  }
  // endregion

  // region Processing
  protected void processEvents() {
    final List<IEvent> events = _controller.getEvents();
    // Every builder receives the same event list and runs as a separate task through the
    // controller, with a two-minute limit. Clearing afterwards means a second call processes
    // nothing.
    _controller.invokeAll(Lists.transform(_builders, b -> () -> b.processEvents(events)), 2, TimeUnit.MINUTES);
    _builders.clear();
  }

  protected void processIntervals() {
    // Interval builders read the live values view holding every timeline built so far. Their
    // outputs are added only after all of them finish, so no interval builder sees another's
    // results.
    _controller.invokeAll(Lists.transform(_intervalBuilders, b -> () -> b.processIntervals(_timelines.values())), 2, TimeUnit.MINUTES, false);
    // The outputs go through addTimeline, so a label that clashes with an existing timeline
    // throws.
    _intervalBuilders.forEach(b -> b.getTimelines().forEach(this::addTimeline));
    _intervalBuilders.clear();
  }
  // endregion

  // region name accessors
  @Override
  public Set<String> getQcNames() {
    // QC names come from main-crane timelines, which both single- and double-trolley QCs have.
    return collectEquipmentIds(TimelineType.QC_MAIN_CRANE);
  }

  @Override
  public Set<String> getAgvNames() {
    return collectEquipmentIds(TimelineType.AGV);
  }

  @Override
  public Set<String> getAscNames() {
    return collectEquipmentIds(TimelineType.ASC);
  }

  @Override
  public Set<String> getContainerNames() {
    return collectEquipmentIds(TimelineType.CONTAINER);
  }

  @Override
  public Set<String> getTpNames(final String inAscName) {
    return getTpNames(inAscName, false);
  }

  @Override
  public Set<String> getRackTpNames(final String inAscName) {
    return getTpNames(inAscName, true);
  }

  protected Set<String> getTpNames(final String inAscName, final boolean inRackOnly) {
    final var manager = findResource(ITransferZoneManager.KEY);
    // CLTP names come before WSTP names; the LinkedHashSet keeps that order and drops a name
    // listed under both types.
    return Arrays.asList(AscTransferPointType.CLTP, AscTransferPointType.WSTP).stream()
        .map(type -> manager.getTpNames(inAscName, type, inRackOnly))
        .flatMap(Collection::stream)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  protected Set<String> collectEquipmentIds(final TimelineType inType) {
    // The TimelineType acts as a predicate here, and only non-empty timelines count, so equipment
    // with no entries is left out. Ids follow label order.
    return Sets.newLinkedHashSet(Iterables.transform(
        Iterables.filter(this, Predicates.and(inType, Timelines.predTimelineNotEmpty())), Timelines.funcTimelineEquipId()));
  }
  // endregion

  @Nullable
  @Override
  public ITimeline findTimelineMaybeNull(final String inLabelStartsWith, final TimelineType inType) {
    // labels are sorted, so the search can stop at the first label without the prefix
    final var tailMap = _timelines.tailMap(inLabelStartsWith);
    // Example with prefix "QC1": the tail map starts at "QC1", then runs through "QC1_MAIN_DELAY"
    // and "QC1_PORTAL_DELAY" and stops at "QC2". Because "QC10" sorts after "QC1" and shares its
    // prefix, a QC10 timeline would also match. The first label in order that has both the prefix
    // and the type wins.
    for (final ITimeline t : tailMap.values()) {
      if (t.getLabel().startsWith(inLabelStartsWith)) {
        if (inType == t.getTimelineType()) {
          return t;
        }
      } else {
        // The first label without the prefix ends the search, since all labels after it sort
        // further away.
        return null;
      }
    }
    return null;
  }

  @Override
  public List<ITimeline> ofType(final TimelineType inType) {
    return Lists.newArrayList(Iterables.filter(_timelines.values(), inType));
  }

  @Override
  public List<ITimeline> ofType(final TimelineType inType, final TimelineType... inOthers) {
    // Repeated types in the arguments collapse into one EnumSet entry.
    final var set = EnumSet.of(inType, inOthers);
    return Lists.newArrayList(Iterables.filter(_timelines.values(), e -> set.contains(e.getTimelineType())));
  }

  @Override
  public Range<Date> getDateRange() {
    return Timelines.getDateRange(this);
  }

  @Override
  public Range<Long> getTimeRange() {
    // Converts the overall date range into milliseconds.
    return Timelines.convertRangeToLong(getDateRange());
  }

  @Override
  public Range<Long> getTimeRangeForQc(final String inQcName) {
    final List<ITimeline> timelines = Lists.newLinkedList();
    final var qcTimeline = findTimelineMaybeNull(inQcName, TimelineType.QC_MAIN_CRANE);
    // A QC without a main-crane timeline throws. A portal timeline is optional and, when present,
    // widens the range.
    Preconditions.checkState(qcTimeline != null, "cannot locate QC timeline " + inQcName);
    timelines.add(qcTimeline);
    final var portalTimeline = findTimelineMaybeNull(inQcName, TimelineType.QC_PORTAL_CRANE);
    if (portalTimeline != null) {
      timelines.add(portalTimeline);
    }
    return Timelines.convertRangeToLong(Timelines.getDateRange(timelines));
  }
}
