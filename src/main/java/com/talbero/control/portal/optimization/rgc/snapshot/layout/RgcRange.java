/*
 * Describes a rectangular region of one yard block as inclusive first-to-last bay, cell and tier
 * indices. It answers whether a slot or another range falls inside it, and what two ranges share.
 * The constructor looks up the block by name to collect the centroid and polygon of each stack in
 * the bay and cell area, and to find the first and last existing stacks there. If the block is not
 * found, these stay empty or null. Tiers take part in the range checks but not in those lookups.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.layout;

import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcRange implements IRgcRangeMutator, Serializable {

  public RgcRange(@NotNull String inBlockName, int inFirstBayIndex, int inLastBayIndex, int inFirstCellIndex,
                  int inLastCellIndex, int inFirstTierIndex, int inLastTierIndex) {
    _blockName = inBlockName;
    _firstBayIndex = inFirstBayIndex;
    _lastBayIndex = inLastBayIndex;
    _firstCellIndex = inFirstCellIndex;
    _lastCellIndex = inLastCellIndex;
    _firstTierIndex = inFirstTierIndex;
    _lastTierIndex = inLastTierIndex;
    // Passing null makes each setter search the block for a stack instead of storing a given gkey;
    // both searches read _blockName and the index fields set above.
    setFirstStackGkey(null);
    setLastStackGkey(null);
    readCentroidsAndPolygons();
  }

  /**
   * Adds one centroid and one polygon per stack returned, in the same order, so index i in both
   * lists refers to the same stack; calling it again would add them a second time.
   */
  protected void readCentroidsAndPolygons() {
    StackBlock tzStackBlock = StackBlock.findStackBlock(getBlockName());
    if (tzStackBlock == null) return;
    List<AbstractStack> tzStacks = tzStackBlock.findStacksInLogicalArea(_firstBayIndex, _lastBayIndex,
                                                                        _firstCellIndex, _lastCellIndex);
    for (AbstractStack tzStack : tzStacks) {
      _centroids.add(tzStack.getAbnPolygon().getCentroid());
      _stackPolygons.add(tzStack.getAbnPolygon());
    }
  }

  @Override
  public List<Point> getCentroids() {
    return _centroids;
  }

  @Override
  public List<Geometry> getStackPolygons() {
    return _stackPolygons;
  }

  @NotNull
  @Override
  public String getBlockName() {
    return _blockName;
  }

  @Override
  public int getFirstBayIndex() {
    return _firstBayIndex;
  }

  @Override
  public int getLastBayIndex() {
    return _lastBayIndex;
  }

  @Override
  public int getFirstCellIndex() {
    return _firstCellIndex;
  }

  @Override
  public int getLastCellIndex() {
    return _lastCellIndex;
  }

  @Override
  public int getFirstTierIndex() {
    return _firstTierIndex;
  }

  @Override
  public int getLastTierIndex() {
    return _lastTierIndex;
  }


  @Override
  public Long getFirstStackGkey() {
    return _firstStackGkey;
  }

  @Override
  public Long getLastStackGkey() {
    return _lastStackGkey;
  }


  /**
   * Every bound is inclusive: for bays 3 to 5, bay 5 passes and bay 6 fails, and the check fails
   * as soon as one axis is out of range.
   */
  public boolean isValidIndices(int inBayIndex, int inCellIndex, int inTierIndex) {
    if (inBayIndex < this._firstBayIndex || inBayIndex > this._lastBayIndex) {
      return false;
    }
    if (inCellIndex < this._firstCellIndex || inCellIndex > this._lastCellIndex) {
      return false;
    }
    if (inTierIndex < this._firstTierIndex || inTierIndex > this._lastTierIndex) {
      return false;
    }
    return true;
  }

  @Override
  public boolean contains(IRgcRange inRange) {
    // Requires the same block name by exact string equality and tests only the other range's first
    // and last corner slots.
    return getBlockName().equals(inRange.getBlockName()) &&
        isValidIndices(inRange.getFirstBayIndex(), inRange.getFirstCellIndex(), inRange.getFirstTierIndex()) &&
        isValidIndices(inRange.getLastBayIndex(), inRange.getLastCellIndex(), inRange.getLastTierIndex());
  }

    /**
     * Like getCellIndex and getTierIndex, this returns the first index, which is the range's only
     * index on that axis when isSingleSlot is true.
     */
    @Override
    public int getBayIndex() {
      return getFirstBayIndex();
    }

    @Override
    public boolean isSingleSlot() {
      return !spansMultipleBays() && !spansMultipleCells() && !spansMultipleTiers();
    }

    @Override
    public int getCellIndex() {
      return getFirstCellIndex();
    }

    @Override
    public int getTierIndex() {
      return getFirstTierIndex();
    }

    @Override
    public void setFirstStackGkey(Long inFirstStackGkey) {
      // A given gkey is stored as is. For null, bays run from first to last and, within each,
      // cells from first to last; the break leaves the cell loop at the first stack found and the
      // check below leaves the bay loop. If the block or every stack is missing, the field keeps
      // its earlier value.
      if (inFirstStackGkey != null) {
        _firstStackGkey = inFirstStackGkey;
        return;
      }
      StackBlock block = StackBlock.findStackBlock(getBlockName());
      if (block == null) return;
      for (long row = getFirstBayIndex(); row <= getLastBayIndex(); row++) {
        for (long col = getFirstCellIndex(); col <= getLastCellIndex(); col++) {
          Long yardStackGkey = (Long)YardStack.getStackGkeyByRowAndColumn(block.getAbnGkey(), row, col);
          if (yardStackGkey != null) {
            _firstStackGkey = yardStackGkey;
            break;
          }
        }
        if (_firstStackGkey != null) {
          return;
        }
      }
    }


  @Override
  public void setLastStackGkey(Long inLastStackGkey) {
    // Mirrors setFirstStackGkey but scans back from the last bay and cell: with bays 1 to 2 and
    // cells 1 to 3, if bay 2 cell 3 has no stack but bay 2 cell 2 does, that stack becomes the
    // last one.
    if (inLastStackGkey != null) {
      _lastStackGkey = inLastStackGkey;
      return;
    }
    StackBlock block = StackBlock.findStackBlock(getBlockName());
    if (block == null) return;
    for (long row = getLastBayIndex(); row >= getFirstBayIndex(); row--) {
      for (long col = getLastCellIndex(); col >= getFirstCellIndex(); col--) {
        Long yardStackGkey = (Long)YardStack.getStackGkeyByRowAndColumn(block.getAbnGkey(), row, col);
        if (yardStackGkey != null) {
          _lastStackGkey = yardStackGkey;
          break;
        }
      }
      if (_lastStackGkey != null) {
        return;
      }
    }
  }

  @Override
  public boolean spansMultipleBays() {
    return _firstBayIndex != _lastBayIndex;
  }

  @Override
  public boolean spansMultipleCells() {
    return _firstCellIndex != _lastCellIndex;
  }

  @Override
  public boolean spansMultipleTiers() {
    return _firstTierIndex != _lastTierIndex;
  }

  @Override
  public IRgcRange createIntersectionMaybeNull(IRgcRange inOther) {

    // On each axis the overlap runs from the larger first index to the smaller last index: bays 2
    // to 8 and 5 to 12 give 5 to 8, while 2 to 4 and 5 to 12 give 5 to 4, which the check below
    // treats as no overlap.
    int minBayIndex = Math.max(this._firstBayIndex, inOther.getFirstBayIndex());
    int maxBayIndex = Math.min(this._lastBayIndex, inOther.getLastBayIndex());
    int minCellIndex = Math.max(this._firstCellIndex, inOther.getFirstCellIndex());
    int maxCellIndex = Math.min(this._lastCellIndex, inOther.getLastCellIndex());
    int minTierIndex = Math.max(this._firstTierIndex, inOther.getFirstTierIndex());
    int maxTierIndex = Math.min(this._lastTierIndex, inOther.getLastTierIndex());

    // A different block name or any empty axis gives null; a non-null result is a new range, so
    // its constructor repeats the block and stack lookups.
    if (!this._blockName.equals(inOther.getBlockName()) ||
        maxBayIndex < minBayIndex || maxCellIndex < minCellIndex || maxTierIndex < minTierIndex) {
      LOGGER.debug("No intersection found.");
      return null;
    }
    // The result uses this range's block name, which both ranges share.
    return new RgcRange(this._blockName, minBayIndex, maxBayIndex, minCellIndex, maxCellIndex, minTierIndex, maxTierIndex);
  }

  @Override
  public String toString() {
    return "RgcRange {" +
        ", _firstBayIndex=" + _firstBayIndex +
        ", _lastBayIndex=" + _lastBayIndex +
        ", _firstCellIndex=" + _firstCellIndex +
        ", _lastCellIndex=" + _lastCellIndex +
        ", _firstTierIndex=" + _firstTierIndex +
        ", _lastTierIndex=" + _lastTierIndex +
        '}';
  }

  protected final String _blockName;
  protected final int _firstBayIndex;
  protected final int _lastBayIndex;
  protected final int _firstCellIndex;
  protected final int _lastCellIndex;
  protected final int _firstTierIndex;
  protected final int _lastTierIndex;
  protected Long _firstStackGkey;
  protected Long _lastStackGkey;
  /**
   * Initialised at declaration, which Java runs before the constructor body, so
   * readCentroidsAndPolygons can add to these lists from the constructor.
   */
  protected List<Point> _centroids = new ArrayList<Point>();
  protected List<Geometry> _stackPolygons = new ArrayList<Geometry> ();

  protected static final Logger LOGGER = Logger.getLogger(RgcRange.class);
}
