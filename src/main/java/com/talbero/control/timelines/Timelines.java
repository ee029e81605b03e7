/*
 * Static Guava predicates and functions over events, intervals and timelines, used to filter
 * collections and project them to names, codes, durations and types. Timelines flatten into
 * intervals and intervals flatten into events through lazy concatenated views. Helpers convert
 * ranges between Date and millisecond Long, compute durations and the date span of non-empty
 * timelines, split and validate unit ids, count interval types and merge capacity models.
 */
package com.talbero.control.timelines;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.BoundType;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Range;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.BasicCapacityModel;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * General utility methods for the timelines project, mostly guava functions and predicates
 */
public class Timelines {
  
  public static final String MOVE_KIND_LOAD = "LOAD";
  public static final String MOVE_KIND_DSCH = "DSCH";
  public static final String MOVE_KIND_YARD = "YARD";

  private Timelines () {
  }

  /**
   * A null name fails at creation, while a null event simply gives false. The match is exact and
   * case-sensitive.
   */
  public static Predicate<IEvent> predEventCheMatches(String inCheName){
    Preconditions.checkNotNull(inCheName);
    return new Predicate<IEvent>() {
      @Override
      public boolean apply(IEvent inEvent) {
        return inEvent != null && inCheName.equals(inEvent.getEventChe());
      }
    };
  }

  public static Predicate<IEvent> predEventMoveKindMatches(String inMoveKind) {
    Preconditions.checkNotNull(inMoveKind);
    return new Predicate<IEvent>() {
      @Override
      public boolean apply(IEvent inEvent) {
        return inEvent != null && inMoveKind.equals(inEvent.getEventMoveKind());
      }
    };
  }

  /**
   * Substring match, so "ABC" matches a unit id of "XABCY". Unlike the che and move-kind
   * predicates, the event itself must be non-null, and an event with no unit id gives false.
   */
  public static Predicate<IEvent> predEventUnitContains(String inUnitId) {
    Preconditions.checkNotNull(inUnitId);
    return new Predicate<IEvent>() {
      @Override
      public boolean apply(IEvent inEvent) {
        String otherUnitId = inEvent.getEventUnitId();
        return otherUnitId != null && otherUnitId.contains(inUnitId);
      }
    };
  }

  public static Predicate<IEvent> predEventHasUnit() {
    return new Predicate<IEvent>() {
      @Override
      public boolean apply(IEvent inEvent) {
        return inEvent.hasUnitId();
      }
    };
  }

  /**
   * Both a null and an empty che name count as absent.
   */
  public static Predicate<IEvent> predEventHasCheName() {
    return new Predicate<IEvent>() {
      @Override
      public boolean apply(IEvent inEvent) {
        return !Strings.isNullOrEmpty(inEvent.getEventChe());
      }
    };
  }

  public static Predicate<IEvent> predEventHasLocation() {
    return new Predicate<IEvent>() {
      @Override
      public boolean apply(IEvent inEvent) {
        return !Strings.isNullOrEmpty(inEvent.getEventLocSlot());
      }
    };
  }

  /**
   * inLoc is not checked at creation, so it must be non-null when apply runs. Slot comparison is
   * exact.
   */
  public static Predicate<IEvent> predEventHasLocation(@NotNull final String inLoc) {
    return new Predicate<IEvent>() {
      @Override
      public boolean apply(IEvent inEvent) {
        return inLoc.equals(inEvent.getEventLocSlot());
      }
    };
  }

  public static Function<IEvent, String> funcEventCheName(){
    return new Function<IEvent, String>() {
      @Override
      public String apply(IEvent inEvent) {
        return inEvent.getEventChe();
      }
    };
  }

  /**
   * Yields the event code, which is what predEventIsOneOf compares against.
   */
  public static Function<IEvent, String> funcEventDescription(){
    return new Function<IEvent, String>() {
      @Override
      public String apply(IEvent inEvent) {
        return inEvent.getEventCode();
      }
    };
  }

  public static Function<IEvent, String> funcEventUnit(){
    return new Function<IEvent, String>() {
      @Override
      public String apply(IEvent inEvent) {
        return inEvent.getEventUnitId();
      }
    };
  }

  public static Function<IInterval, Long> funcIntervalDuration() {
    return new Function<IInterval, Long>() {
      @Override
      public Long apply(IInterval inInterval) {
        return inInterval.getDurationMillis();
      }
    };
  }

  public static Function<IInterval, IntervalType> funcIntervalType() {
    return new Function<IInterval, IntervalType>() {
      @Override
      public IntervalType apply(IInterval inInterval) {
        return inInterval.getIntervalType();
      }
    };
  }

  /**
   * A lazy view that yields the intervals of each timeline in turn, so changes to the timelines
   * show through it.
   */
  public static Iterable<IInterval> asIntervals(Iterable<ITimeline> inTimelines) {
    return Iterables.concat(inTimelines);
  }

  public static Iterable<IEvent> asEvents(Iterable<IInterval> inIntervals) {
    return Iterables.concat(inIntervals);
  }

  /**
   * Strict comparison: an interval of exactly 5000 ms fails both
   * predIntervalDurationLessThan(5000) and predIntervalDurationGreaterThan(5000).
   */
  public static Predicate<IInterval> predIntervalDurationLessThan(long inMillis) {
    return Predicates.compose(Range.lessThan(inMillis), funcIntervalDuration());
  }

  /**
   * The unit is converted first, so (2, SECONDS) tests for under 2000 ms.
   */
  public static Predicate<IInterval> predIntervalDurationLessThan(long inTime, TimeUnit inUnit) {
    return predIntervalDurationLessThan(inUnit.toMillis(inTime));
  }

  public static Predicate<IInterval> predIntervalDurationGreaterThan(long inMillis) {
    return Predicates.compose(Range.greaterThan(inMillis), funcIntervalDuration());
  }

  public static Predicate<IInterval> predIntervalDurationGreaterThan(long inTime, TimeUnit inUnit) {
    return predIntervalDurationGreaterThan(inUnit.toMillis(inTime));
  }

  public static Function<IInterval, String> funcIntervalLabel() {
    return new Function<IInterval, String>() {
      @Override
      public String apply(IInterval inInterval) {
        return inInterval.getLabel();
      }
    };
  }

  /**
   * The label is non-null, so an interval whose label is null never matches.
   */
  public static Predicate<IInterval> predIntervalLabelMatches(String inLabel) {
    Preconditions.checkNotNull(inLabel);
    return new Predicate<IInterval>() {
      @Override
      public boolean apply(IInterval inInterval) {
        return Objects.equals(inLabel, inInterval.getLabel());
      }
    };
  }

  /**
   * Compares the event code against the given list. Called with no arguments, it matches no event.
   */
  public static Predicate<IEvent> predEventIsOneOf(String ... inEventTypes) {
    return Predicates.compose(Predicates.in(Arrays.asList(inEventTypes)), funcEventDescription());
  }

  public static Predicate<IEvent> predEventIs(final String inDescription) {
    Preconditions.checkNotNull(inDescription);
    return new Predicate<IEvent>() {
      @Override
      public boolean apply(IEvent inEvent) {
        return inDescription.equals(inEvent.getEventCode());
      }
    };
  }

  /**
   * Calls startsWith directly, so each timeline's label must be non-null.
   */
  public static Predicate<ITimeline> predTimelineLabelStartsWith(String inStartsWith) {
    Preconditions.checkNotNull(inStartsWith);
    return new Predicate<ITimeline>() {
      @Override
      public boolean apply(ITimeline inTimeline) {
        return inTimeline.getLabel().startsWith(inStartsWith);
      }
    };
  }

  public static Predicate<ITimeline> predTimelineNotEmpty() {
    return new Predicate<ITimeline>() {
      @Override
      public boolean apply(ITimeline inTimeline) {
        return inTimeline.size() > 0;
      }
    };
  }

  public static Function<ITimeline, String> funcTimelineEquipId() {
    return new Function<ITimeline, String>() {
      @Override
      public String apply(ITimeline inTimeline) {
        return inTimeline.getEquipmentId();
      }
    };
  }

  /**
   * Time range spanning all non-empty timelines.
   */
  public static Range<Date> getDateRange(Iterable<ITimeline> inTimelines) {
    // Only timelines holding at least one interval contribute to the span.
    List<ITimeline> filtered = Lists.newArrayList(Iterables.filter(inTimelines, inTimeline -> inTimeline.size() > 0));
    if (filtered.isEmpty()) {
      LOGGER.error("at least one timeline must contain an interval, returning an invalid range");
      // With nothing to span, this returns a single point 1 ms after the epoch. Callers get no
      // other signal than the error log.
      return Range.singleton(new Date(1L));
    }
    // Starts from the first timeline's range. Span gives the smallest range that encloses both
    // inputs, including any gaps between timelines.
    Range<Date> range = filtered.get(0).getTimelineRange();
    for (ITimeline t : filtered) {
      range = range.span(t.getTimelineRange());
    }
    return range;
  }

  /**
   * Input with commas is split, each part is trimmed and empty parts are dropped, so " A1, ,B2 "
   * adds A1 and B2. Input without a comma is validated and added untrimmed.
   */
  public static void parseUnitIds(String inUnitId, Collection<String> inTarget) {
    if (inUnitId.contains(",")) {
      for (String s : Splitter.on(',').trimResults().omitEmptyStrings().split(inUnitId)) {
        inTarget.add(checkUnitId(s));
      }
    } else {
      inTarget.add(checkUnitId(inUnitId));
    }
  }

  /**
   * Any character other than a Java letter, a digit or a space is rejected, so "AB-12" throws
   * because of the '-'.
   */
  public static String checkUnitId(String inUnitId) {
    if (ILLEGAL_UNIT_CHARACTERS.matchesAnyOf(inUnitId)) {
      throw new IllegalArgumentException("invalid unit id: " + inUnitId);
    }
    return inUnitId;
  }

  /**
   * A missing bound becomes Long.MIN_VALUE or Long.MAX_VALUE and is closed. For example,
   * atLeast(t) becomes [t.getTime(), Long.MAX_VALUE].
   */
  public static Range<Long> convertRangeToLong(Range<Date> inRange) {
    long lowerBound = inRange.hasLowerBound() ? inRange.lowerEndpoint().getTime() : Long.MIN_VALUE;
    long upperBound = inRange.hasUpperBound() ? inRange.upperEndpoint().getTime() : Long.MAX_VALUE;
    return Range.range(lowerBound, inRange.hasLowerBound() ? inRange.lowerBoundType() : BoundType.CLOSED,
        upperBound, inRange.hasUpperBound() ? inRange.upperBoundType() : BoundType.CLOSED);
  }

  /**
   * Both bounds are required, and each missing one raises IllegalArgumentException. Bound types
   * are carried over unchanged.
   */
  public static Range<Date> convertRangeToDate(Range<Long> inRange) {
    Preconditions.checkArgument(inRange.hasLowerBound());
    Preconditions.checkArgument(inRange.hasUpperBound());
    return Range.range(new Date(inRange.lowerEndpoint()), inRange.lowerBoundType(), new Date(inRange.upperEndpoint()), inRange.upperBoundType());
  }

  /**
   * Duration in milliseconds between the endpoints of a date range.
   */
  public static long getDurationMillis(Range<Date> inRange) {
    // Bound types are ignored, so open and closed ranges between the same dates give the same
    // result. An unbounded side makes Guava's endpoint accessor throw IllegalStateException.
    return inRange.upperEndpoint().getTime() - inRange.lowerEndpoint().getTime();
  }

  public static Multiset<IntervalType> countIntervals(Iterable<IInterval> inIntervals) {
    // EnumMultiset.create(Iterable) infers the enum class from the first element and rejects empty
    // input, so an empty case needs the explicit class. Both paths iterate inIntervals, so it must
    // allow repeated iteration.
    if (Iterables.isEmpty(inIntervals)) {
      return EnumMultiset.create(IntervalType.class);
    }
    return EnumMultiset.create(Iterables.transform(inIntervals, Timelines.funcIntervalType()));
  }

  /**
   * Unlike countIntervals, this needs no empty check, because noneOf fixes the enum type up front.
   */
  public static EnumSet<IntervalType> getIntervalTypes(Iterable<IInterval> inIntervals) {
    EnumSet<IntervalType> set = EnumSet.noneOf(IntervalType.class);
    Iterables.addAll(set, Iterables.transform(inIntervals, funcIntervalType()));
    return set;
  }

  /**
   * Each model merges itself into one fresh model, and build is called once, after every merge. An
   * empty collection yields a built model with no merged input.
   */
  public static ICapacityModel mergeCounts(Collection<ICapacityModel> inModels) {
    BasicCapacityModel model = new BasicCapacityModel();
    for (ICapacityModel m : inModels) {
      m.mergeInto(model);
    }
    model.build();
    return model;
  }
  
  /**
   * The complement of letters, digits and the space character. Any character it matches makes
   * checkUnitId reject the unit id.
   */
  public static final CharMatcher ILLEGAL_UNIT_CHARACTERS = CharMatcher.JAVA_LETTER_OR_DIGIT.or(CharMatcher.is(' ')).negate();
  private static final Logger LOGGER = Logger.getLogger(Timelines.class);

}
