/*
 * Holds one crane's motion in one slot along the lane as a type plus start, intermediate and end
 * positions. setStartPosition, setAssigned, pushLeft, pushRight and setReposition change the
 * motion; the distance getters count only the type they apply to. The copy, clone and deepEquals
 * methods cover all four fields.
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.talbero.optimization.rise.CopyAndClone;

public class LinearCraneMotion
    implements Cloneable, CopyAndClone<LinearCraneMotion> {

  private MotionType _motionType;
  private long _startPosition;
  /**
   * For ASSIGNED this is where the empty drive ends; for REPOSITION it is the target, and the end
   * position equals it.
   */
  private long _intermediatePosition;
  private long _endPosition;

  /**
   * Starts IDLE with all positions 0, the same state reset restores.
   */
  LinearCraneMotion() {
    _motionType = MotionType.IDLE;
  }

  LinearCraneMotion(MotionType inMotionType, long inStartPosition, long inIntermediatePosition, long inEndPosition) {
    _motionType = inMotionType;
    _startPosition = inStartPosition;
    _intermediatePosition = inIntermediatePosition;
    _endPosition = inEndPosition;
  }

  public long getStartPosition() {
    return _startPosition;
  }

  public long getIntermediatePosition() {
    return _intermediatePosition;
  }

  public long getEndPosition() {
    return _endPosition;
  }

  public MotionType getMotionType() {
    return _motionType;
  }

  /**
   * Only REPOSITION counts; for example, a start of 0 and a target of 609 give 609.
   */
  long getRepositionDistance() {
    if (_motionType == MotionType.REPOSITION) {
      return Math.abs(_intermediatePosition - _startPosition);
    }
    else {
      return 0;
    }
  }

  /**
   * Only ASSIGNED counts, so a motion changed to CURRENT returns 0; a start of 0 and an
   * intermediate of 609 give 609.
   */
  long getUnladenDistance() {
    if (_motionType == MotionType.ASSIGNED) {
      return Math.abs(_intermediatePosition - _startPosition);
    }
    else {
    return 0;
    }
  }

  /**
   * For IDLE all three points follow the start, so an idle crane stays put; other types keep their
   * intermediate and end.
   */
  void setStartPosition(long inPosition) {
    _startPosition = inPosition;

    //Establish endpoints based on this starting position.
    if (_motionType == MotionType.IDLE) {
      _intermediatePosition = inPosition;
      _endPosition = inPosition;
    }
  }

  /**
   * Leaves the start as it is, whatever the previous type was.
   */
  void setAssigned(long inIntermediatePosition, long inEndPosition) {
    _motionType = MotionType.ASSIGNED;
    _intermediatePosition = inIntermediatePosition;
    _endPosition = inEndPosition;
  }

  void setCurrent() {
    assert(_motionType == MotionType.ASSIGNED);
    _motionType = MotionType.CURRENT;
  }

  /**
   * Moves the target only if it lies further left than the current one. From 1219, a push to 609
   * repositions, a push to 2438 does nothing, and repeated pushes keep the leftmost point.
   */
  void   pushLeft(long inPosition) {
    assert (_motionType == MotionType.IDLE || _motionType == MotionType.REPOSITION);
    if (inPosition < _intermediatePosition) {
      setReposition(inPosition);
    }
  }

  void   pushRight(long inPosition) {
    assert (_motionType == MotionType.IDLE || _motionType == MotionType.REPOSITION);
    if (inPosition > _intermediatePosition) {
      setReposition(inPosition);
    }
  }

  void setReposition(long inPosition){
    // A first reposition must leave the start; once the motion is REPOSITION, later targets may
    // take any value.
    assert(inPosition != _startPosition || _motionType == MotionType.REPOSITION);
    _motionType = MotionType.REPOSITION;
    _intermediatePosition = inPosition;
    _endPosition = inPosition;
  }

  /**
   * Takes the minimum of all three points, so the span covers a motion that goes out and comes
   * back.
   */
  public long getLeftMostCoord() {
    long leftMost = Math.min(_startPosition, _intermediatePosition);
    return Math.min(leftMost, _endPosition);
  }

  public long getRightMostCoord() {
    long rightMost = Math.max(_startPosition, _intermediatePosition);
    return Math.max(rightMost, _endPosition);
  }

  void reset() {
    _motionType     = MotionType.IDLE;
    _startPosition = 0;
    _intermediatePosition = 0;
    _endPosition = 0;
  }

  /**
   * All fields are primitives or an enum, so this in-place copy is complete.
   */
  @Override
  public void copyValueOf(LinearCraneMotion inOther) {
    _motionType = inOther._motionType;
    _startPosition = inOther._startPosition;
    _intermediatePosition = inOther._intermediatePosition;
    _endPosition = inOther._endPosition;
  }

  @Override
  public LinearCraneMotion safeClone() {
    return clone();
  }

  @Override
  public boolean deepEquals(LinearCraneMotion inOther) {
    // Equal only when all three positions and the type match.
    if (_startPosition != inOther._startPosition) {
      return false;
    }

    if (_intermediatePosition != inOther._intermediatePosition) {
      return false;
    }

    if (_endPosition != inOther._endPosition) {
      return false;
    }

    if (_motionType != inOther._motionType) {
      return false;
    }
    return true;
  }

  @Override
  protected LinearCraneMotion clone() {
    try {
      return (LinearCraneMotion)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
