/*
 * Maps slots in a set of named blocks to absolute bay, cell and tier coordinates. Each addBlock
 * call precomputes one coordinate per index along the block's three axes. Bay and cell values are
 * mirrored when their axis counts the other way, then shifted by the block's origin.
 * getCoordinates later reads those tables using the slot's block name and indices. The blocks are
 * also kept in a list, so association lookups and getBlocks follow insertion order.
 */
package com.talbero.control.portal.optimization.asc.snapshot.layout;

import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CoordinateAscLayout implements IAscLayout, Serializable {
	/**
	 * Maps each block name to its precomputed coordinate tables; membership checks and getBlock go
	 * through this map.
	 */
	private final Map<String, SingleBlockLayout> _blockMap = new LinkedHashMap<String, SingleBlockLayout>();
	/**
	 * Holds the same blocks in insertion order; getBlockByTzAssociation searches this list and
	 * getBlocks exposes it read-only.
	 */
	private final List<IAscBlock> _blocks = new LinkedList<IAscBlock>();

	public CoordinateAscLayout() {
		// empty
	}

	/**
	 * Adds a block whose bay and cell coordinates are offset by the given origin.
	 */
	public void addBlock(final IAscBlock inBlock, final double inBayOrigin, final double inCellOrigin) {
		// Duplicate names are rejected before anything is stored, which keeps the map and the list
		// in step.
		if (containsBlock(inBlock.getBlockName())) {
			throw new IllegalArgumentException("only one block with this name allowed: " + inBlock.getBlockName());
		}
		final SingleBlockLayout blockLayout = new SingleBlockLayout(inBlock, inBayOrigin, inCellOrigin);
		_blockMap.put(inBlock.getBlockName(), blockLayout);
		_blocks.add(inBlock);
	}

	/**
	 * The slot's block must already have been added, or an IllegalArgumentException is thrown. Its
	 * bay, cell and tier indices must also lie within that block's first-to-last ranges, otherwise
	 * the array read throws ArrayIndexOutOfBoundsException.
	 */
	public IAscCoordinates getCoordinates(final IAscBlockRange inSlot) {
		final SingleBlockLayout myLayout = _blockMap.get(inSlot.getBlockName());
		if (myLayout == null) {
			throw new IllegalArgumentException("cannot locate coordinate data for: " + inSlot);
		}
		return new BasicAscCoordinates(
				inSlot,
				myLayout.getBayCoord(inSlot.getBayIndex()),
				myLayout.getCellCoord(inSlot.getCellIndex()),
				myLayout.getTierCoord(inSlot.getTierIndex())
		);
	}

	@Override
	public IAscBlock getStowageBlock() {
		return getBlockByTzAssociation(TZBlockAssociationEnum.NONE);
	}

	@Override
	public IAscBlock getBlockByTzAssociation(final TZBlockAssociationEnum inLocation) {
		// The first block in insertion order with the given association wins; no match throws
		// instead of returning null.
		for (final IAscBlock b : _blocks) {
			if (b.getTzAssociation().equals(inLocation)) {
				return b;
			}
		}
		throw new IllegalArgumentException("could not locate block for: " + inLocation);
	}

	@Override
	public IAscBlock getBlock(final String inBlockName) {
		final SingleBlockLayout layout = _blockMap.get(inBlockName);
		return layout == null ? null : layout.getBlock();
	}

	@Override
	public Collection<IAscBlock> getBlocks() {
		return Collections.unmodifiableList(_blocks);
	}

	@Override
	public boolean containsBlock(final String inBlockName) {
		return _blockMap.containsKey(inBlockName);
	}

	/**
	 * Precomputed bay, cell and tier coordinates of a single block; bay and cell coordinates are offset
	 * by the block's origin.
	 */
	private static class SingleBlockLayout implements Serializable {
		private final IAscBlock _block;

		private final double[] _bayCoords;
		private final double[] _cellCoords;
		private final double[] _tierCoords;

		private final int _firstBayIndex;
		private final int _firstCellIndex;
		private final int _firstTierIndex;

		/**
		 * Each table has one entry per index, stored at position index minus first index. Example:
		 * bays 1 to 3 have local coordinates 0, 6 and 12 on an axis of total length 18. If that
		 * axis counts right to left, the flip gives 18, 12 and 6. A bay origin of 100 then gives
		 * 118, 112 and 106.
		 */
		private SingleBlockLayout(final IAscBlock inBlock, final double inBayOrigin, final double inCellOrigin) {
			_block = inBlock;
			_bayCoords = new double[inBlock.getNbrBays()];
			_cellCoords = new double[inBlock.getNbrCells()];
			_tierCoords = new double[inBlock.getNbrTiers()];
			_firstBayIndex = _block.getFirstBayIndex();
			_firstCellIndex = _block.getFirstCellIndex();
			_firstTierIndex = _block.getFirstTierIndex();
			//Setup bay coordinates along bay axis
			final IAscBlockAxis bayAxis = inBlock.getBayAxis();
			for (int bayIndex = _firstBayIndex, lastBayIndex = _block.getLastBayIndex(); bayIndex <= lastBayIndex; bayIndex++) {
				_bayCoords[bayIndex - _firstBayIndex] = bayAxis.getLocalCoordinateFor(bayIndex);
			}
			//Flip direction if index is from right to left
			if (bayAxis.getIndexDirection() == IAscBlockAxis.IndexDirection.BAY_RIGHT_TO_LEFT) {
				// Mirrors each value about the axis length. This uses local values, so it must run
				// before the origin is added below, or the origin would be mirrored too.
				final double axisLength = bayAxis.getTotalLength();
				for (int i = 0, bayCoordLen = _bayCoords.length; i < bayCoordLen; i++) {
					_bayCoords[i] = axisLength - _bayCoords[i];
				}
			}
			//Offset all
			for (int i = 0, bayCoordLen = _bayCoords.length; i < bayCoordLen; i++) {
				_bayCoords[i] = _bayCoords[i] + inBayOrigin;
			}
			//Setup cell coordinates along cell axis
			final IAscBlockAxis cellAxis = inBlock.getCellAxis();
			for (int cellIndex = _firstCellIndex, lastCellIndex = _block.getLastCellIndex(); cellIndex <= lastCellIndex; cellIndex++) {
				_cellCoords[cellIndex - _firstCellIndex] = cellAxis.getLocalCoordinateFor(cellIndex);
			}
			//Flip direction if index is from top to bottom
			if (cellAxis.getIndexDirection() == IAscBlockAxis.IndexDirection.CELL_TOP_TO_BOTTOM) {
				final double axisLength = cellAxis.getTotalLength();
				for (int i = 0, cellCoordLen = _cellCoords.length; i < cellCoordLen; i++) {
					_cellCoords[i] = axisLength - _cellCoords[i];
				}
			}
			//Offset all
			for (int i = 0, cellCoordLen = _cellCoords.length; i < cellCoordLen; i++) {
				_cellCoords[i] = _cellCoords[i] + inCellOrigin;
			}
			//Setup tier coordinates along tier axis
			final IAscBlockAxis tierAxis = _block.getTierAxis();
			for (int tierIndex = _firstTierIndex, lastTierIndex = _block.getLastTierIndex(); tierIndex <= lastTierIndex; tierIndex++) {
				_tierCoords[tierIndex - _firstTierIndex] = tierAxis.getLocalCoordinateFor(tierIndex);
			}

		}

		public double getBayCoord(final int inBayIndex) {
			// With the tables from the example above, getBayCoord(2) reads position 1 and returns
			// 112.
			return _bayCoords[inBayIndex - _firstBayIndex];
		}

		public double getCellCoord(final int inCellIndex) {
			return _cellCoords[inCellIndex - _firstCellIndex];
		}

		public double getTierCoord(final int inTierIndex) {
			return _tierCoords[inTierIndex - _firstTierIndex];
		}

		protected IAscBlock getBlock() {
			return _block;
		}
	}
}
