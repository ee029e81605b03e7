package com.talbero.control.timelines.story.analysis;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The {@code EmtData} class provides simple data storage for EMT values extracted from events
 * related to the execution of a Move Story.
 */
public class EmtData {

  final SortedMap<Date, Date> _emts = new TreeMap<>();
  double _drift;

  protected void addEmt(Date inTimeRecorded, Date inEmt) {
    // A second EMT at the same recorded time replaces the first.
    _emts.put(inTimeRecorded, Preconditions.checkNotNull(inEmt));
  }

  public int size() {
    return _emts.size();
  }

  public double getDrift() {
    return _drift;
  }

  public Date getFirstEmt() {
    return Iterables.getFirst(_emts.values(), null);
  }

  public Date getLastEmt() {
    // Throws NoSuchElementException when empty. EmtAnalyzer stores data only with at least one
    // entry.
    return _emts.get(_emts.lastKey());
  }
}
