/*
 * Holds a set of delays and reports on them in aggregate: size, start, end, total duration and
 * overall range. Default methods for cause lookup, largest delay and streaming are built on the
 * iteration and getDelays list supplied by implementations.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.Range;
import com.talbero.control.timelines.story.Note;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

/**
 * A collection of delays.
 */
public interface IDelayCollection extends Iterable<IDelay> {

    int size();

    boolean isEmpty();

    @Override
    Iterator<IDelay> iterator();

    Date getDelayStart();

    Date getDelayEnd();

    long getDelayTotalDurationMillis();

    long getDelayRangeMillis();

    Range<Date> getDelayRange();

    /* true if any delay is caused by the given note */
    default boolean containsNote(Note inNote) {
        for (IDelay d : this) {
            // Compares by reference, so an equal but distinct Note does not match.
            if (d.getCause() == inNote) {
                return true;
            }
        }
        return false;
    }

    default IDelay getLargestDelay() {
        // Compares delays by duration. An empty collection throws NoSuchElementException instead
        // of returning null.
        return getDelays()
                .stream()
                .max(Comparator.comparingLong(IInterval::getDurationMillis))
                .orElseThrow(NoSuchElementException::new);
    }

    List<IDelay> getDelays();

    void addDelay(IDelay inDelay);

    /**
     * Stream over the delays.
     */
    default Stream<IDelay> stream() {
        return getDelays().stream();
    }
}
