package com.talbero.control.portal.optimization.asc.snapshot.bucket;

import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;

/**
 * Used to inform calling algorithms of the movement of an IAscMove between two buckets
 *
 */
public class BucketAssignment implements Serializable {
  //REQUIRED FIELDS
  private final IAscMove _move;
  private final IAscTimeBucket _previousBucket;
  /**
   * This is set after construction. The comparison methods need it and the previous bucket to be
   * non-null.
   */
  private IAscTimeBucket _newBucket;

  public BucketAssignment(IAscMove inMove, IAscTimeBucket inPreviousBucket) {
    _move = inMove;
    _previousBucket = inPreviousBucket;
  }

  public IAscMove getMove() {
    return _move;
  }

  public IAscTimeBucket getPreviousBucket() {
    return _previousBucket;
  }

  public IAscTimeBucket getNewBucket() {
    return _newBucket;
  }

  public void setNewBucket(IAscTimeBucket inNewBucket) {
    _newBucket = inNewBucket;
  }

  /**
   * If the new bucket has a lower index value, that means that it is EARLIER
   *
   * @return true if this assignment moves the move up in time (in other words, a promotion)
   */
  public boolean isPromotion() {
    return _newBucket.getIndex() < _previousBucket.getIndex();
  }

  public boolean isDemotion() {
    // Once both buckets are set, exactly one of promotion, demotion or no change is true.
    return _newBucket.getIndex() > _previousBucket.getIndex();
  }

  public boolean isNoChange() {
    return _newBucket.getIndex() == _previousBucket.getIndex();
  }

}
