package com.talbero.control.business.rtg.ordering;

import com.google.common.primitives.Doubles;

import java.io.Serializable;

/**
 * This class is a container (kind-of) for the extent of a crane on a yard block in the X direction
 */
public class Extent implements Serializable {

  private Long _cheGkey;
  private double _lowXCoord;
  private double _highXCoord;
  private boolean _spansMultipleBlocks = false;

  /**
   * Each extent has to start with some value
   *
   * @param inCheGkey - key of the crane that defines the extent
   * @param inXCoord - starting value for the extent
   */
  public Extent(Long inCheGkey, double inXCoord) {
    // Both ends start at the given coordinate, so a new extent has zero width; e.g. Extent(k, 5.0)
    // covers [5.0, 5.0].
    _cheGkey = inCheGkey;
    _lowXCoord = inXCoord;
    _highXCoord = inXCoord;
  }

  /**
   * Expand the extent in all directions, depending on the given values
   *
   * @param inCoordOne - e.g., coordinate of an ITV truck, or coordinate of the crane land stop
   * @param inCoordTwo - e.g., RNOT coordinate of the crane, coordinate of outermost block stack
   */
  public void expand(double inCoordOne, double inCoordTwo) {
    // Only ever widens the extent, and the order of the two arguments does not matter; e.g. [5, 5]
    // then expand(8, 3) gives [3, 8], and a later expand(4, 6) leaves it unchanged.
    _lowXCoord = Doubles.min(_lowXCoord, inCoordOne, inCoordTwo);
    _highXCoord = Doubles.max(_highXCoord, inCoordOne, inCoordTwo);
  }

  public void setSpansMultipleBlocks(boolean inSpansMultipleBlocks) {
    _spansMultipleBlocks = inSpansMultipleBlocks;
  }

  public boolean getSpansMultipleBlocks() {
    return _spansMultipleBlocks;
  }

  public Long getCheGkey() {
    return _cheGkey;
  }

  public double getLowXCoord() {
    return _lowXCoord;
  }

  public double getHighXCoord() {
    return _highXCoord;
  }

  /**
   * Checks whether the extent is entirely higher than the given coordinate.
   *
   * @param inXCoord coordinate to check
   * @return <code>true</code> when the all coordinates of the extent are higher than the given
   * coordinate
   */
  public boolean isHigher(double inXCoord) {
    // The comparison is strict, so a touching extent is neither higher nor lower; e.g. [3, 8]
    // gives isHigher(3) false.
    return getLowXCoord() > inXCoord;
  }

  /**
   * Checks whether the extent is entirely below, lower than the given coordinate.
   *
   * @param inXCoord coordinate to check
   * @return <code>true</code> if all coordinates in the extent are lower than the given coordinate
   */
  public boolean isLower(double inXCoord) {
    return getHighXCoord() < inXCoord;
  }

}
