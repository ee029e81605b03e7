package com.talbero.control.timelines.story.analysis;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * The {@code AbstractStoryAnalyzer} base class provides common functions which are useful to
 * analyzers interested in specifics of a Move Story. {@code AbstractStoryAnalyzer} implements the
 * Guava {@link Funnel} interface in order to facilitate computation of hash-code values which
 * rely on event data.
 */
public abstract class AbstractStoryAnalyzer implements Funnel<IEvent> {

  /**
   * Set once at construction; every lookup and every attached note goes through this story.
   */
  protected final IMoveStory _moveStory;

  /**
   * Creates a new {@code AbstractStoryAnalyzer} owned by the given {@link IMoveStory}.
   *
   * @param inMoveStory A non-null {@link IMoveStory} object.
   */
  protected AbstractStoryAnalyzer(IMoveStory inMoveStory) {
    _moveStory = inMoveStory;
  }

  /**
   * Analyzes the Story associated with this {@code AbstractStoryAnalyzer}. Specific details
   * should be provided by subclasses.
   */
  protected abstract void analyze();

  /**
   * Invoked by sub-classes to find all events matching a specific type.
   *
   * @param inEventType A non-null event type.
   * @return a non-null collection of events,order by timestamp in ascending order.
   */
  protected Collection<IEvent> findAll(String inEventType) {
    // The TreeSet orders by IMoveStory.EVENT_ORDER and drops duplicates, so an event whose unit id
    // contains several of the story's units is returned once. Events the comparator ranks equal
    // also collapse to one. A story with no unit ids gives an empty result.
    Set<IEvent> results = new TreeSet<>(IMoveStory.EVENT_ORDER);
    Collection<IEvent> events = _moveStory.getEvents();
    for (String unit : _moveStory.getUnitIds()) {
      Predicate<IEvent> predicate = Predicates.and(Timelines.predEventUnitContains(unit),
          Timelines.predEventIs(inEventType));
      Iterables.addAll(results, Iterables.filter(events, predicate));
    }
    return results;
  }

  /**
   * Invoked by sub-classes to find all events matching one of a set of event types.
   *
   * @param inEventTypes A non-null array of non-null event types.
   * @return a non-null collection of events,order by timestamp in ascending order.
   */
  protected Collection<IEvent> findAll(String... inEventTypes) {
    // Same as the single-type overload. A call with exactly one argument resolves to that overload
    // instead.
    Set<IEvent> results = new TreeSet<>(IMoveStory.EVENT_ORDER);
    Collection<IEvent> events = _moveStory.getEvents();
    for (String unit : _moveStory.getUnitIds()) {
      Predicate<IEvent> predicate = Predicates.and(Timelines.predEventUnitContains(unit),
          Timelines.predEventIsOneOf(inEventTypes));
      Iterables.addAll(results, Iterables.filter(events, predicate));
    }
    return results;
  }

  /**
   * Called by subclasses to determine if a particular event occurred optimally in time, relative to
   * the planned EMT for the event.
   *
   * @param inEvent A non-null event.
   * @param inTime  A timeLimit to test against.
   * @param inUnit  A non-null time unit to consider alongside time.
   * @return {@code true} if the event occurred sufficiently in advance of it's planned time.
   */
  protected boolean isEventBeforeEmt(IEvent inEvent, long inTime, TimeUnit inUnit) {
    // A negative limit throws IllegalStateException, and a missing EMT counts as on time. Example:
    // EMT 10:00:30, event 10:00:00, limit 20 s gives 30000 > 20000, true. A gap of exactly 20 s
    // gives false.
    Preconditions.checkState(inTime >= 0);
    Date wiEmt = inEvent.getEventWiEmt();
    if (wiEmt == null) {
      return true;
    }
    long diff = wiEmt.getTime() - inEvent.getEventTimestamp().getTime();
    return (diff > inUnit.toMillis(inTime));
  }

  /**
   * Called by subclasses to determine if a particular event occurred optimally in time, relative to
   * the start time of the highest priority crane delay for the Move Story.
   *
   * @param inEvent A non-null event.
   * @param inTime  A timeLimit to test against.
   * @param inUnit  A non-null time unit to consider alongside time.
   * @return {@code true} if the event occurred sufficiently in advance of it's planned time.
   */
  protected boolean isEventBeforeDelayStart(IEvent inEvent, long inTime, TimeUnit inUnit) {
    Preconditions.checkState(inTime >= 0);
    // Uses the same strict comparison as isEventBeforeEmt. Without a delay start the event counts
    // as on time.
    Date delayStart = _moveStory.getQcDelays().getDelayStart();
    if (delayStart != null) {
      long diff = delayStart.getTime() - inEvent.getEventTimestamp().getTime();
      return (diff > inUnit.toMillis(inTime));
    }
    return true;
  }

  /**
   * Called by subclasses to get the first event satisfying the predicate specified by the caller.
   *
   * @param inPredicate A non-null (optional) event predicate.
   * @return An event, or null if no match.
   */
  protected IEvent getFirstMaybeNull(Predicate<IEvent> inPredicate) {
    // Only events of this story's units match. "First" means first in getEvents order.
    inPredicate = Predicates.and(inPredicate, getUnitPredicate());
    return Iterables.getFirst(Iterables.filter(_moveStory.getEvents(), inPredicate), null);
  }

  /**
   * Called by subclasses to get the last event satisfying the predicate specified by the caller.
   *
   * @param inPredicate A non-null (optional) event predicate.
   * @return An event, or null if no match.
   */
  protected IEvent getLastEventMaybeNull(Predicate<IEvent> inPredicate) {
    // Last in getEvents order among this story's unit events.
    inPredicate = Predicates.and(inPredicate, getUnitPredicate());
    return Iterables.getLast(Iterables.filter(_moveStory.getEvents(), inPredicate), null);
  }

  /**
   * Searches for an event corresponding to a specific event code AND unit id.
   *
   * @param inUnit      A non-null unit (may refer to in-slot or out-slot).
   * @param inEventCode An event code.
   * @return An {@code IEvent}, if available.
   */
  protected IEvent getFirstEventForUnit(final String inUnit, final String inEventCode) {
    // Only inUnit is matched, as a substring of the event unit id. Events without a unit id never
    // match.
    Predicate<IEvent> predicate =
        e -> inEventCode.equals(e.getEventCode()) &&
            e.getEventUnitId() != null &&
            e.getEventUnitId().contains(inUnit);
    return Iterables.getFirst(Iterables.filter(_moveStory.getEvents(), predicate), null);
  }

  /**
   * Returns a predicate that will match events for any unit associated with our Move Story.
   *
   * @return A non-null event predicate.
   */
  protected Predicate<IEvent> getUnitPredicate() {
    // With no unit ids, Predicates.or yields an always-false predicate, so the lookups above find
    // nothing.
    return Predicates.or(Iterables.transform(_moveStory.getUnitIds(),
        u -> Timelines.predEventUnitContains(u)));
  }

  /**
   * Returns {@code true} if the Move is a twin lift.
   *
   * @return True if the Move is a twin lift.
   */
  protected boolean isTwin() {
    // Requires exactly two units, and the first QCFL event for them must be flagged as a twin
    // move.
    if (_moveStory.getUnitCount() != 2) {
      return false;
    }
    IEvent fetchEvent = getFirstMaybeNull(Timelines.predEventIs("QCFL"));
    return fetchEvent != null && fetchEvent.isEventTwinMove();
  }

  /**
   * Returns true if the first event is before the second event, false otherwise.
   *
   * @param inBefore A non-null event that may occur before inAfter.
   * @param inAfter  A non-null event.
   * @return {@code true} if inBefore qualifies.
   */
  protected boolean isBefore(IEvent inBefore, IEvent inAfter) {
    return inBefore.getEventTimestamp().before(inAfter.getEventTimestamp());
  }

  /**
   * Attaches a {@link Note} to the story relevant to this {@code AbstractStoryAnalyzer}.
   *
   * @param inNote A non-null note.
   */
  protected void attachNote(Note inNote) {
    _moveStory.attachNote(inNote);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void funnel(IEvent inEvent, PrimitiveSink inPrimitiveSink) {
    // Timestamp, CHE id and unit id are fed in this order, and changing the fields or the order
    // changes every story hash. A null unit id throws NullPointerException.
    inPrimitiveSink.putLong(inEvent.getEventTimestamp().getTime());
    inPrimitiveSink.putLong(inEvent.getEventCheId());
    inPrimitiveSink.putUnencodedChars(inEvent.getEventUnitId());
  }
}
