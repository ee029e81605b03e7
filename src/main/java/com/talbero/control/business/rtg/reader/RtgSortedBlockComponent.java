/*
 * Sorts the lane's stowage blocks by their X coordinate after the lane's affine transformation and
 * publishes the result in the data provider context under SORTED_STOWAGE_BLOCKS. doRun must set
 * both fields from the context before sorting, since the comparator reads _transformation on every
 * comparison.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.ICoordinate;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Comparator;
import java.util.List;

public class RtgSortedBlockComponent extends AbstractRtgDataProviderComponent {

	IBlockGroup _blockGroup;
	AffineTransformation _transformation;

	@Override
	protected void doRun() {
		_blockGroup = (IBlockGroup) findResource(IRtgDataProviderContext.RTG_LANE);
		_transformation = (AffineTransformation) findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);
		_context.putValue(IRtgDataProviderContext.SORTED_STOWAGE_BLOCKS, sortStowageBlocks());
	}

	/**
	 * @return all stowage YardBlocks defined by the lane, sorted by the transformed X coordinate in AffineTransformation
	 */
	protected List<IBlock> sortStowageBlocks() {
		// The method reference requires each IBlock to be usable as an ICoordinate, and the result
		// is returned as an ImmutableList.
		return _blockGroup.getStowageBlocks().stream()
				.sorted(Comparator.comparingDouble(this::getTransformedX))
				.collect(ImmutableList.toImmutableList());
	}

	protected double getTransformedX(ICoordinate inCoordinate) {
		Coordinate c = new Coordinate(inCoordinate.getXCoord(), inCoordinate.getYCoord());
		// transform(c, c) writes the result into c itself, and only x is kept; for example, a 90
		// degree rotation maps (3, 4) to (-4, 3), giving sort key -4.
		return _transformation.transform(c, c).x;
	}
}
