/*
 * Turns yard bins into ASC waypoints. For each bin it finds the ASC block in the layout, narrows
 * the block's bay, cell and tier range to the bin, and converts the bin's XY point into the local
 * frame with the supplied transform. Each new waypoint is added to the shared registered set. The
 * position, bin-gkey and bin entry points all end in createWaypointForBin and then createWaypoint.
 * Keys come from a per-factory counter, so they are unique only within one factory instance.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.reader.AscBinModelCoordinateTransform;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscBinModelWaypointFactory {
  public AscBinModelWaypointFactory(@NotNull AscBinModelCoordinateTransform inTransform,
                                    @NotNull IndexSet<IAscWaypoint> inRegisteredWaypoints,
                                    @NotNull IAscLayout inLayout) {
    _coordinateTransform = inTransform;
    _registeredWaypoints = inRegisteredWaypoints;
    _layout = inLayout;
  }

  public IndexSet<IAscWaypoint> getRegisteredWaypoints() {
    return _registeredWaypoints;
  }

  public IAscWaypoint createWaypoint(IAscBlockRange inBlockRange, Point inPoint, double inTierCoord,
                                     Serializable inBinGkey) {
    // The first waypoint from a factory gets "Waypoint-1". The same key is passed as both of the
    // first two constructor arguments.
    String key = "Waypoint-" + _waypointCounter.incrementAndGet();
    Coordinate transformed = new Coordinate();
    // The transform writes its result into transformed; x and y become the local position, while
    // the tier height comes in separately.
    _coordinateTransform.transform(inPoint.getCoordinate(), transformed);
    IAscCoordinates coordinates = new BasicAscCoordinates(inBlockRange, transformed.x, transformed.y, inTierCoord);
    IAscWaypoint waypoint = new BasicAscWaypoint(key, key, coordinates, inBinGkey);
    // Adds to the set given to the constructor, so callers holding that set see each new waypoint.
    _registeredWaypoints.add(waypoint);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("added waypoint to snapshot: " + waypoint);
    }
    return waypoint;
  }

  public IAscWaypoint createWaypointForLocPosition(@NotNull LocPosition inLocPosition) {
    Long posTier = inLocPosition.getPosTier();
    // A missing tier becomes 0, which createWaypointForBin takes as "keep the block's full tier
    // range".
    int tierIndex = (posTier == null) ? 0 : posTier.intValue();
    return createWaypointForBin(inLocPosition.getPosBin(), tierIndex);
  }

  public IAscWaypoint createWaypointForBinGkey(@NotNull
                                               Serializable inBinGkey,
                                               int inTierIndex) {
    AbstractBin myBin = (AbstractBin) HibernateApi.getInstance().load(AbstractBin.class, inBinGkey);
    return createWaypointForBin(myBin, inTierIndex);
  }

  public IAscWaypoint createWaypointForBin(@NotNull AbstractBin inBin,
                                           int inTierIndex) {
    // get the parent block name
    StackBlock owningBlock = AscSchedulerUtils.getOwningBlock(inBin);
    // A bin outside any ASC block fails here instead of yielding a waypoint with no block.
    if (owningBlock == null) {
      throw new IllegalStateException("cannot locate owning block, bin may not be located in asc block: " + inBin);
    }
    String blockName = owningBlock.getBlockName();

    IAscBlock myBlock = _layout.getBlock(blockName);
    if (myBlock == null) {
      throw new IllegalStateException("cannot locate block for name: " + blockName);
    }

    // get the range
    int firstBayIndex = myBlock.getFirstBayIndex();
    int lastBayIndex = myBlock.getLastBayIndex();
    int firstCellIndex = myBlock.getFirstCellIndex();
    int lastCellIndex = myBlock.getLastCellIndex();
    int firstTierIndex = myBlock.getFirstTierIndex();
    int lastTierIndex = myBlock.getLastTierIndex();
    // A stack pins bay and cell to one index each: the bay is the parent section's row index and
    // the cell is the stack's column index. The tier is pinned only when inTierIndex is nonzero.
    if (AbstractBin.isBinInstanceOf(inBin, YardStack.class)) {
      YardStack myStack = YardStack.downcast(inBin);
      YardSection section = (YardSection) HibernateApi.getInstance().downcast(myStack.getAbnParentBin(), YardSection.class);
      int cellIndex = myStack.getAstColIndex().intValue();
      int bayIndex = section.getAsnRowIndex().intValue();
      firstBayIndex = lastBayIndex = bayIndex;
      firstCellIndex = lastCellIndex = cellIndex;
      if (inTierIndex != 0) {
        firstTierIndex = lastTierIndex = inTierIndex;
      }
    } else if (AbstractBin.isBinInstanceOf(inBin, YardSection.class)) {
      YardSection mySection = (YardSection) HibernateApi.getInstance().downcast(inBin, YardSection.class);
      int bayIndex = mySection.getAsnRowIndex().intValue();
      firstBayIndex = lastBayIndex = bayIndex;
    }

    Point myPoint = inBin.getXYPoint();
    if (myPoint == null) {
      throw new IllegalStateException("cannot create waypoint, abstract bin does not have XY point");
    }

    BasicAscBlockRange range = new BasicAscBlockRange(myBlock.getBlockName(),
                                                      firstBayIndex,
                                                      lastBayIndex,
                                                      firstCellIndex,
                                                      lastCellIndex,
                                                      firstTierIndex,
                                                      lastTierIndex,
                                                      myBlock.getTzAssociation());

    // Height uses the range's last tier, so tier 3 gives 3 × 259.08 = 777.24 cm. For a stack with
    // tier index 0, it uses the block's last tier.
    double tierCoordCm = ((double)lastTierIndex) * getAvgTierHeightCentimeters();
    return createWaypoint(range, myPoint, tierCoordCm, inBin.getAbnGkey());
  }

  /**
   * Fixed per-tier height in centimetres; subclasses can override it.
   */
  protected double getAvgTierHeightCentimeters() {
    return 259.08;
  }

  private final AscBinModelCoordinateTransform _coordinateTransform;
  private final IndexSet<IAscWaypoint> _registeredWaypoints;
  private final IAscLayout _layout;

  private static final Logger LOGGER = Logger.getLogger(AscBinModelWaypointFactory.class);
  /**
   * Atomic, so concurrent createWaypoint calls still get distinct keys.
   */
  private final AtomicInteger _waypointCounter = new AtomicInteger();
}
