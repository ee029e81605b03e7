/*
 * Creates positioned waypoints for yard bins inside a block layout and adds each one to a shared
 * index set. A LocPosition or bin key is first resolved to a bin. createWaypointForBin then finds
 * the bin's owning block in the layout, narrows that block's bay, cell and tier range to the bin,
 * and derives a height from the tier. createWaypoint transforms the bin's XY point, gives the
 * waypoint a counter-based key and registers it. The index set is held by reference and returned
 * by getRegisteredWaypoints, so anyone sharing it sees every waypoint created here.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscSchedulerUtils;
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

/**
 * Factory used to create and register {@link IAscWaypoint} objects.
 */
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

	public IAscWaypoint createWaypoint(IAscBlockRange inBlockRange, Point inPoint,
		double inTierCoord, Serializable inBinGkey) {
		// The counter starts at zero, so the first key is Waypoint-1. Keys are distinct only
		// within one factory instance.
		String key = "Waypoint-" + _waypointCounter.incrementAndGet();
		Coordinate transformed = new Coordinate();
		// Only x and y come from the transform; the tier coordinate is passed in separately and
		// used unchanged.
		_coordinateTransform.transform(inPoint.getCoordinate(), transformed);
		IAscCoordinates coordinates = new BasicAscCoordinates(
			inBlockRange,
			transformed.x,
			transformed.y,
			inTierCoord);
		// The same generated key serves as both the id and the name.
		IAscWaypoint waypoint = new BasicAscWaypoint(key, key, coordinates, inBinGkey);
		_registeredWaypoints.add(waypoint);
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace("added waypoint to snapshot: " + waypoint);
		}
		return waypoint;
	}

	public IAscWaypoint createWaypointForLocPosition(@NotNull LocPosition inLocPosition) {
		Long posTier = inLocPosition.getPosTier();
		// A missing tier becomes 0, which createWaypointForBin treats as "no specific tier", so a
		// stack keeps the block's full tier range.
		int tierIndex = posTier == null ? 0 : posTier.intValue();
		return createWaypointForBin(inLocPosition.getPosBin(), tierIndex);
	}

	public IAscWaypoint createWaypointForBinGkey(@NotNull Serializable inBinGkey, int inTierIndex) {
		// Loads the bin by primary key through Hibernate before delegating.
		AbstractBin myBin = HibernateApi.getInstance().load(AbstractBin.class, inBinGkey);
		return createWaypointForBin(myBin, inTierIndex);
	}

	public IAscWaypoint createWaypointForBin(@NotNull AbstractBin inBin, int inTierIndex) {
		//first, we need to get the block which contains this bin:
		StackBlock owningBlock = AscSchedulerUtils.getOwningBlock(inBin);
		// Bins that are not inside any block are rejected rather than given a default range.
		if(owningBlock == null) {
			throw new IllegalStateException(
				"cannot locate owning block, bin may not be located in asc block: " + inBin);
		}
		String blockName = owningBlock.getBlockName();
		IAscBlock myBlock = _layout.getBlock(blockName);
		if(myBlock == null) {
			throw new IllegalStateException("cannot locate block for name: " + blockName);
		}
		int firstBayIndex = myBlock.getFirstBayIndex();
		int lastBayIndex = myBlock.getLastBayIndex();
		int firstCellIndex = myBlock.getFirstCellIndex();
		int lastCellIndex = myBlock.getLastCellIndex();
		int firstTierIndex = myBlock.getFirstTierIndex();
		int lastTierIndex = myBlock.getLastTierIndex();
		// A stack narrows the range to one bay (its parent section's row index) and one cell (its
		// column index). A section narrows only the bay. Any other bin keeps the whole block
		// range.
		if(AbstractBin.isBinInstanceOf(inBin, YardStack.class)) {
			YardStack myStack = YardStack.downcast(inBin);
			YardSection section = HibernateApi.getInstance().downcast(myStack.getAbnParentBin(),
				YardSection.class);
			int cellIndex = myStack.getAstColIndex().intValue();
			int bayIndex = section.getAsnRowIndex().intValue();
			//narrow the range to the bay and cell of this stack
			lastBayIndex = bayIndex;
			firstBayIndex = bayIndex;
			lastCellIndex = cellIndex;
			firstCellIndex = cellIndex;
			// For example, tier 3 sets both tier bounds to 3, while tier 0 leaves the block's
			// first and last tier untouched.
			if(inTierIndex != 0) {
				lastTierIndex = inTierIndex;
				firstTierIndex = inTierIndex;
			}
		} else if(AbstractBin.isBinInstanceOf(inBin, YardSection.class)) {
			YardSection mySection = HibernateApi.getInstance().downcast(inBin,
				YardSection.class);
			int bayIndex = mySection.getAsnRowIndex().intValue();
			lastBayIndex = bayIndex;
			firstBayIndex = bayIndex;
		}
		Point myPoint = inBin.getXYPoint();
		if(myPoint == null) {
			throw new IllegalStateException("cannot create waypoint, abstract bin " + inBin +
				" does not have geometry defined.");
		}
		IAscBlockRange range = new BasicAscBlockRange(
			myBlock.getBlockName(),
			firstBayIndex,
			lastBayIndex,
			firstCellIndex,
			lastCellIndex,
			firstTierIndex,
			lastTierIndex,
			myBlock.getTzAssociation());
		// The height uses the upper tier bound. For example, a stack at tier 2 gives 2 * 259.08 =
		// 518.16 cm. With tier 0, or for a section or any other bin, it uses the block's last tier
		// instead.
		double tierCoordCm = ((double) lastTierIndex) * getAvgTierHeightCentimeters();
		return createWaypoint(range, myPoint, tierCoordCm, inBin.getAbnGkey());
	}

	//FIXME figure out what to use here, we will not be accurate with abnormal tier heights
	protected double getAvgTierHeightCentimeters() {
		// The same height applies to every tier, so the tier coordinate is a linear estimate;
		// subclasses can override this value.
		return 259.08d;
	}

	private final IAscLayout _layout;
	private final AscBinModelCoordinateTransform _coordinateTransform;
	private final IndexSet<IAscWaypoint> _registeredWaypoints;
	private final AtomicInteger _waypointCounter = new AtomicInteger();

	private static final Logger LOGGER = Logger.getLogger(AscBinModelWaypointFactory.class);
}
