package com.talbero.control.business.rtg.reader;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.asc.reader.AscBinModelCoordinateTransform;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.framework.business.Roastery;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;
import com.talbero.yard.business.layout.IBinCoordinateCache;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Finds the RTG lane, its coordinate provider and the coordinate transformation, and exposes them in the data
 * provider context.
 */
public class RtgLaneComponent extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(RtgLaneComponent.class);


	/**
	 * Assigned in doRun before createTransformation runs. getReferenceBlock and
	 * findTwoCoordinatesOnXAxis read this field, so calling them earlier fails on null.
	 */
	IBinCoordinateProvider _coordProvider;

	AffineTransformation _affineTransformation;



	@Override
	protected void doRun() {
        BinGroup binGroup = findBinGroup();

		_coordProvider = getCoordinateProvider(binGroup);
        // Must stay after the provider assignment above, because the transformation is built from
        // points that provider returns.
        _affineTransformation = createTransformation();
        putValue(IRtgDataProviderContext.COORDINATE_PROVIDER, _coordProvider);
		putValue(IRtgDataProviderContext.RTG_LANE, _coordProvider.getBlockGroup());
        putValue(IRtgDataProviderContext.COORDINATE_TRANSFORM, _affineTransformation);
        putValue(IRtgDataProviderContext.BIN_GROUP_GKEY, binGroup.getBgpGkey());
        putValue(IRtgDataProviderContext.RTG_LANE_NAME, binGroup.getBgpName());
	}

	/**
	 * Finds the RTG lane to operate on, as specified in the solve context. The solve context either names a bin group
	 * entity, a stack block entity (whose RTG lane is used), or otherwise gives the lane name.
	 *
	 * @return the block group that corresponds to the lane in the solve context
	 */
	protected BinGroup findBinGroup() {
		ISolveContext solveContext = (ISolveContext) findResource(IRtgDataProviderContext.SOLVE_CONTEXT);
		// The entity branches take precedence. LANE_NAME is read only when EntityName is neither
		// value, and a missing or blank name then fails the precondition in findBinGroupFromName.
		if ("BinGroup".equals(solveContext.getProperty("EntityName"))) {
			Long gkey = (Long) solveContext.getProperty("EntityGkey");
			return loadEntity(BinGroup.class, gkey);
		}
		else if ("StackBlock".equals(solveContext.getProperty("EntityName"))) {
			Long gkey = (Long) solveContext.getProperty("EntityGkey");
			StackBlock stackBlock = loadEntity(StackBlock.class, gkey);
			return stackBlock.getStkblkRtgLane();
		}
		else {
			String rtgLaneName = (String) solveContext.getProperty("LANE_NAME");
			return findBinGroupFromName(rtgLaneName);
		}
    }

	/**
	 * Resolve an RTG lane by name within the bin model of the current yard.
	 *
	 * @param inName the RTG lane to use (e.g. "R12")
	 * @return the RTG lane for that name in the current database
	 */
	protected BinGroup findBinGroupFromName(String inName) {
		// Rejects null, empty and whitespace-only names with IllegalArgumentException before any
		// yard lookup.
		Preconditions.checkArgument(StringUtils.isNotBlank(inName), "invalid lane name: " + inName);
		Yard yard = ContextHelper.getThreadYard();
		AbstractBin binModel = yard.getYrdBinModel();
		return BinGroup.findBinGroupFromOwningBinAndName(binModel, inName);
	}

	protected IBinCoordinateProvider getCoordinateProvider(BinGroup inBinGroup) {
		IBinCoordinateCache coordinateCache = (IBinCoordinateCache) Roastery.getBean("binCoordinateCache");
		return coordinateCache.getCoordinatesForBinGroup(inBinGroup);
	}

	/**
	 * Find the transformation that maps the lane's coordinate system onto the normalized RTG coordinate system in which
	 * the lane runs along the +X axis.
	 *
	 * @return the transformation from actual coordinates to normalized RTG coordinates
	 */
	protected AffineTransformation createTransformation() {
		Coordinate[] coordinates = findTwoCoordinatesOnXAxis();
    	return createTransformation(coordinates[0], coordinates[1]);
    }

	protected AffineTransformation createTransformation(Coordinate inCoordA, Coordinate inCoordB) {
		// Maps inCoordA to the origin and the direction from A to B onto +X. For A=(1,2) and
		// B=(3,3), B lands at (√5, 0).
		return AscBinModelCoordinateTransform.createTransformation(inCoordA, inCoordB);
	}

	/**
     * Extracts two coordinates from the same cell but adjacent bays. We use the reference block for this purpose. We
	 * use the 1st and 2nd bay positions as "well-known" points which fall on the x-axis.
     *
     * @return two coordinates which define the x-axis (e.g. at  "y=0")
     */
     protected Coordinate[] findTwoCoordinatesOnXAxis() {
		 IBlock block = getReferenceBlock();
		 // The bay pair stays fixed at the first bay and the one after it; only the cell changes
		 // between attempts.
		 int bayIndex = block.getFirstBayIndex();

		 // we have to allow for the possibility that the bins for a particular cell do not exist, so try the next
		 // cell until one works
		 for (int cell = block.getFirstCellIndex(); cell <= block.getLastCellIndex(); cell++) {
			 try {
				 // An IllegalArgumentException from either lookup is treated as a missing bin for
				 // this cell. Any other exception leaves the method.
				 ICoordinate coordA = _coordProvider.stack(block.getBlockName(), bayIndex, cell);
				 ICoordinate coordB = _coordProvider.stack(block.getBlockName(), bayIndex + 1, cell);

				 // Only X and Y are kept, so the transformation is purely planar.
				 return new Coordinate[]{new Coordinate(coordA.getXCoord(), coordA.getYCoord()),
						 new Coordinate(coordB.getXCoord(), coordB.getYCoord())};
			 } catch (IllegalArgumentException e) {
				 if (LOGGER.isDebugEnabled()) {
					 LOGGER.debug("cannot determine x-axis using cell=" + cell + " in block " + block.getBlockName() + ", trying next cell");
				 }
			 }
		 }

		 // Reached when every cell failed, or when the block's cell range is empty.
		 throw new IllegalArgumentException("cannot determine x-axis for block: " + block);
	 }

	/**
	 * The reference block is used when determining the reference transformation from the coordinates of each bin to the
	 * normalized RTG coordinate system. The transformation is basically the bearing from the first slot in one bay of
	 * this block compared to the same slot in the next bay.
	 *
	 * @return one of the blocks of the lane, specifically the stowage block whose name <b>sorts alphabetically first</b>
	 * of all stowage blocks in this lane. There must be at least one stowage block defined.
	 * @throws java.util.NoSuchElementException if the block group contains no stowage blocks
	 */
	protected IBlock getReferenceBlock() {
		// Names compare as plain strings, so "A10" sorts before "A2". get() throws
		// NoSuchElementException when no block is a stowage block.
		return _coordProvider.getAllBlocks().stream()
				.filter(IBlockRange::isStowageBlock)
				.min(Comparator.comparing(IBlockRange::getBlockName))
				.get();
	}
}
