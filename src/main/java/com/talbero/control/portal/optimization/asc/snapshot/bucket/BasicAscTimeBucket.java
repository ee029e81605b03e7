/*
 * Keeps a named window of time with a horizon, the moves placed in it, and rate bounds per move
 * category plus one overall maximum. Adding or removing a move also writes back through that
 * move's mutator, stamping or clearing its current bucket (and on add its horizon), so this list
 * and each move's own reference stay in step. Start and end dates are set after construction and
 * drive the duration, containment and ordering checks.
 */
package com.talbero.control.portal.optimization.asc.snapshot.bucket;

import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Time buckets represent a window of time, with a horizon, holding the moves assigned to it along with
 * per-category rate bounds and a maximum rate.
 *
 */
public class BasicAscTimeBucket extends AbstractIndexableObjectWithProperties implements IAscTimeBucketMutator {

  /**
   * Serves as both gkey and name key, so buckets with the same name have equal gkeys.
   */
  private final String _name;
  private ControlAscTimeHorizonEnum _horizonEnum;
  private Date _startDate;
  private Date _endDate;
  /**
   * A list, so the same move added twice is held twice.
   */
  private final List<IAscMove> _moves;

  public BasicAscTimeBucket(String inName) {
    // Leaves the horizon null, so isImminent, isCandidate and isFarAhead all return false until
    // setHorizonEnum is called.
    this(inName, null);
  }

  public BasicAscTimeBucket(String inName, ControlAscTimeHorizonEnum inHorizonEnum) {
    _name = inName;
    _horizonEnum = inHorizonEnum;
    _moves = new LinkedList<IAscMove>();
  }


  @Override
  @NotNull
  public Serializable getGkey() {
    return _name;
  }

  @Override
  @NotNull
  public String getNameKey() {
    return _name;
  }

  @Override
  public String toString() {
    return "BasicAscTimeBucket{" +
            "name='" + _name + '\'' +
            ", horizon=" + _horizonEnum +
            ", startDate=" + _startDate +
            ", duration=" + getBucketDurationSeconds() +

            '}';
  }

  @Override
  public boolean isImminent() {
    return ControlAscTimeHorizonEnum.IMMINENT.equals(_horizonEnum);
  }

  @Override
  public boolean isCandidate() {
    return ControlAscTimeHorizonEnum.CANDIDATE.equals(_horizonEnum);
  }

  @Override
  public boolean isFarAhead() {
    return ControlAscTimeHorizonEnum.FAR_AHEAD.equals(_horizonEnum);
  }

  @Override
  public ControlAscTimeHorizonEnum getHorizonEnum() {
    return _horizonEnum;
  }


  @Override
  public Date getBucketStart() {
    return _startDate;
  }

  @Override
  public Date getBucketEnd() {
    return _endDate;
  }

  @Override
  public int getBucketDurationSeconds() {
    // Truncates to whole seconds: a start of 10:00:00.000 and an end of 10:05:30.900 differ by
    // 330900 ms, giving 330. Returns 0 while either date is unset, and a negative value if the end
    // precedes the start.
    if (_startDate != null && _endDate != null) {
      return (int) TimeUnit.MILLISECONDS.toSeconds(_endDate.getTime() - _startDate.getTime());
    }
    return 0;
  }

  @Override
  public void setStartDate(Date inStartDate) {
    _startDate = inStartDate;
  }

  @Override
  public void setEndDate(Date inEndDate) {
    _endDate = inEndDate;
  }

  @Override
  public void addMove(IAscMove inMove) {
    // Does not take the move out of any other bucket's list; only this list and the move's own
    // references change.
    _moves.add(inMove);
    inMove.getMutator().setTimeHorizon(_horizonEnum);
    inMove.getMutator().setCurrentBucket(this);
  }

  @Override
  public Collection<IAscMove> getMoves() {
    return Collections.unmodifiableCollection(_moves);
  }

  @Override
  public void removeMove(IAscMove inMove) {
    _moves.remove(inMove);
    // Clears the move's bucket even if the move was not in this list; List.remove drops only the
    // first matching entry.
    inMove.getMutator().setCurrentBucket(null);
  }

  /**
   * Sets the horizon of this bucket
   *
   * @param inHorizonEnum horizon associated with this bucket
   */
  @Override
  public void setHorizonEnum(ControlAscTimeHorizonEnum inHorizonEnum) {
    // Moves already held keep the horizon stamped on them when they were added.
    _horizonEnum = inHorizonEnum;
  }

  @Override
  public IAscTimeBucketMutator getMutator() {
    return this;
  }

  @Override
  public void clear() {
    // Each move's bucket is cleared before the list is emptied, since after clear there would be
    // nothing left to walk.
    for (IAscMove m : _moves) {
      m.getMutator().setCurrentBucket(null);
    }
    _moves.clear();
  }

  @Override
  public boolean containsDate(Date inDate) {
    // Both ends are inclusive; both dates must be set or compareTo throws a NullPointerException.
    return _startDate.compareTo(inDate) <= 0 && _endDate.compareTo(inDate) >= 0;
  }

  @Override
  public boolean isBefore(IAscTimeBucket inOtherBucket) {
    // Compares start dates only and is strict, so two buckets starting at the same instant are not
    // before each other.
    return _startDate.before(inOtherBucket.getBucketStart());
  }

  /**
   * A missing key counts as zero and the sum is stored as a Double: an entry of 3 incremented by
   * 2.5 becomes 5.5.
   */
  protected static void incrementMapEntry(Map<String, Number> inMap, String inKey, Number inValue) {
    Number current = inMap.get(inKey);
    if (current == null) {
      current = 0d;
    }
    double newValue = current.doubleValue() + inValue.doubleValue();
    inMap.put(inKey, newValue);
  }

  /**
   * Keyed by category name key, so categories sharing a name key share one bound; a set call
   * replaces the entry while an increment adds to it.
   */
  private final HashMap<String, Number> _rateUpperBounds = new HashMap<String, Number>();
  private final HashMap<String, Number> _rateLowerBounds = new HashMap<String, Number>();
  private Number _maxRate;

  @Override
  public void setRateUpperBound(IAscMoveCategory inCategory, Number inNumber) {
    _rateUpperBounds.put(inCategory.getNameKey(), inNumber);
  }

  @Override
  public void incrementRateUpperBound(IAscMoveCategory inCategory, Number inNumber) {
    incrementMapEntry(_rateUpperBounds, inCategory.getNameKey(), inNumber);
  }

  @Override
  public void setRateLowerBound(IAscMoveCategory inCategory, Number inNumber) {
    _rateLowerBounds.put(inCategory.getNameKey(), inNumber);
  }

  @Override
  public void incrementRateLowerBound(IAscMoveCategory inCategory, Number inNumber) {
    incrementMapEntry(_rateLowerBounds, inCategory.getNameKey(), inNumber);
  }

  @Override
  public void setMaxRate(Number inMaxRate) {
    _maxRate = inMaxRate;
  }

  @Override
  @Nullable
  public Number getRateUpperBound(IAscMoveCategory inCategory) {
    return _rateUpperBounds.get(inCategory.getNameKey());
  }

  @Override
  @Nullable
  public Number getRateLowerBound(IAscMoveCategory inCategory) {
    return _rateLowerBounds.get(inCategory.getNameKey());
  }

  @Override
  @Nullable
  public Number getMaxRate() {
    return _maxRate;
  }
}
