package com.talbero.control.eci.util;

import com.talbero.control.util.MapKeyComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * checks and sorts collections of Maps by the values of configured groups of map keys
 *
 */
public final class MapCollectionSorter<K, V> {

  /**
   * One comparator per key group, in the order the groups were supplied.
   */
  private final Collection<Comparator<Map<K, V>>> _mapValueComparators;

  /**
   * create instance of <code>this</code> from a collection of Map keys
   * @param inKeyGroups collection of Map keys for comparison; the length of each Collection is not enforced
   */
  public MapCollectionSorter(@NotNull final Collection<? extends Collection<K>> inKeyGroups) {
    _mapValueComparators = new ArrayList<>(inKeyGroups.size());
    for (final Collection<K> keys : inKeyGroups) {
      _mapValueComparators.add(new MapKeyComparator<K, V>(keys));
    }
  }

  @Override
  public String toString() {
    // super.toString gives the class name and hash code, followed by the comparators.
    return String.format("%s(%s)", super.toString(), _mapValueComparators);
  }

  /**
   * determine if the order of inMaps satisfies the configured comparators
   * @param inMaps the list of Maps to inspect
   *
   * @return true if the comparators are satisfied, false otherwise
   */
  public boolean isSortedAscending(@NotNull final Iterable<Map<K, V>> inMaps) {
    final Iterator<Map<K, V>> mapIterator = inMaps.iterator();
    // An empty input counts as sorted, and so does a single map, because the loop never runs.
    if (!mapIterator.hasNext()) {
      return true;
    }
    Map<K, V> thisMap = mapIterator.next();
    while (mapIterator.hasNext()) {
      final Map<K, V> nextMap = mapIterator.next();
      for (final Comparator<Map<K, V>> mapValueComparator : _mapValueComparators) {
        // Each adjacent pair must be in order lexicographically across groups: the first
        // group that differs decides.
        final int comparison = mapValueComparator.compare(thisMap, nextMap);
        if (comparison > 0) {
          return false;
        }
        if (comparison < 0) {
          break;
        }
      }
      thisMap = nextMap;
    }
    return true;
  }

  /**
   * sort a collection of maps according to the configured map key values, in the configured order
   *
   * @param inMaps the Maps to sort
   *
   * @return a sorted copy of inMaps
   */
  @NotNull
  public Collection<Map<K, V>> sortAscending(@NotNull final Collection<Map<K, V>> inMaps) {
    // The input is copied, so the caller's collection is never reordered.
    final List<Map<K, V>> mapsAsList = new ArrayList<>(inMaps);
    final List<Comparator<Map<K, V>>> comparators = new ArrayList<>(_mapValueComparators);
    Collections.reverse(comparators);
    for (final Comparator<Map<K, V>> mapValueComparator : comparators) {
      // Collections.sort is stable, so each pass keeps the order from earlier passes for ties.
      // Passes run last group first, so with groups [a] then [b], the result is ordered by a,
      // with ties ordered by b.
      Collections.sort(mapsAsList, mapValueComparator);
    }
    return mapsAsList;
  }

  /**
   * conditionally sort the input data in the configured order
   *
   * @param inMaps the Maps for consideration
   *
   * @return inMaps if already sorted, else a sorted copy
   */
  @NotNull
  public Collection<Map<K, V>> ensureSortAscending(@NotNull final Collection<Map<K, V>> inMaps) {
    if (isSortedAscending(inMaps)) {
      // Returns the same instance, not a copy, when the input already passes the check.
      return inMaps;
    }
    return sortAscending(inMaps);
  }
}
