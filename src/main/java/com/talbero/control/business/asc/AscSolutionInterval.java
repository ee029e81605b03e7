/*
 * Mutable holder for one interval: a presence flag plus integer start, end and duration, each
 * stored and read on its own with no check that they agree.
 */
package com.talbero.control.business.asc;

public class AscSolutionInterval {

  public void setIsPresent(final boolean inIsPresent) {
    _isPresent = inIsPresent;
  }

  public boolean getIsPresent() {
    return _isPresent;
  }

  public void setStart(final int inStart) {
    _start = inStart;
  }

  public int getStart() {
    return _start;
  }

  public void setEnd(final int inEnd) {
    _end = inEnd;
  }

  public int getEnd() {
    return _end;
  }

  public void setDuration(final int inDuration) {
    _duration = inDuration;
  }

  public int getDuration() {
    return _duration;
  }

  /**
   * Defaults to false, so a new interval reads as absent until setIsPresent(true) is called.
   */
  private boolean _isPresent;
  private int _start;
  private int _end;
  private int _duration;
}
