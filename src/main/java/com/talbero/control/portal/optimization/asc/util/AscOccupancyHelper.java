/*
 * Records in a per-slot bitmask which stowage-block slots are referenced by the model's move start
 * and end waypoints and by unit positions, then answers queries about free slots from that grid.
 * The constructor fills the grid once from the model, and setOccupiedAt can add more marks later.
 * Each query turns absolute bay, cell and tier indices into offsets from the block's first indices
 * and back again. Any nonzero mask counts as in use. Waypoints in a transfer zone never enter the
 * grid.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.util.LinkedList;
import java.util.List;

/**
 * Tracks which slots of the stowage block are in use, as a bitmask per slot.
 */
public class AscOccupancyHelper {

	/**
	 * Each flag is its own bit, so one slot can carry several. For example, one move's start and
	 * another move's end in the same slot give 1 | 2 = 3.
	 */
	private static final byte MOVE_START = 1;
	private static final byte MOVE_END = 1 << 1;
	private static final byte UNIT_START = 1 << 2;
	private static final byte OCCUPIED = 1 << 3;

	private final IAscModel _model;
	private final IAscLayout _layout;
	private final IAscBlock _stowageBlock;
	/**
	 * Indexed [bay][cell][tier] by offset from the block's first index. For example, with a first
	 * bay index of 5, bay 7 maps to x = 2. Indices outside the block throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private final byte[][][] _arr;

	public AscOccupancyHelper( IAscModel inModel) {
		_model = inModel;
		_layout = inModel.getASCLayout();
		_stowageBlock = _layout.getStowageBlock();

		_arr = new byte[_stowageBlock.getNbrBays()][_stowageBlock.getNbrCells()][_stowageBlock.getNbrTiers()];

		// markOccupied silently skips coordinates that are in a transfer zone or not fully
		// defined, so those moves and units leave no mark.
		for (IAscMove move : inModel.getMoves()) {
			markOccupied(move.getStartWaypoint(), MOVE_START);
			markOccupied(move.getEndWaypoint(), MOVE_END);
		}
		for (IAscUnit unit : inModel.getUnits()) {
			markOccupied(unit.getLastKnownWaypoint(), UNIT_START);
		}
	}

	public List<IAscCoordinates> getPotentialRehandleCoordinates(IAscMove inMove) {
		List<IAscCoordinates> myList = new LinkedList<IAscCoordinates>();

		IAscCoordinates c = inMove.getStartWaypoint().getCoordinates();
		// A move that starts in a transfer zone has no stack above it in the block, so the result
		// is an empty list.
		if (c.isTransferZone()) {
			return myList;
		}

		int x = c.getBayIndex()-_stowageBlock.getFirstBayIndex();
		int y = c.getCellIndex()-_stowageBlock.getFirstCellIndex();
		int z = c.getTierIndex()-_stowageBlock.getFirstTierIndex();

		// only the free slots up-stack of the move's start position are collected
		for (int tier = z+1; tier < _stowageBlock.getNbrTiers(); tier++) {
			if (_arr[x][y][tier] == 0) {
				// The loop runs over block-relative tiers, so the first tier index is added back
				// before the slot lookup.
				IAscBlockRange slot = _stowageBlock.getSlot(c.getBayIndex(), c.getCellIndex(), tier + _stowageBlock.getFirstTierIndex());
				myList.add(new BasicAscCoordinates(slot));
			}
		}
		return myList;
	}

	/**
	 * Searches through all slots of the given bay and returns the free ones.
	 */
	public List<IAscCoordinates> getAvailableStowageBlockPositions(int inBayIndex) {
		List<IAscCoordinates> myList = new LinkedList<IAscCoordinates>();

		// Every cell and tier of the bay is tested on its own. A free slot is returned even when
		// the slot beneath it is also free.
		int x = inBayIndex - _stowageBlock.getFirstBayIndex();

		for (int y = 0; y < _stowageBlock.getNbrCells(); y++) {
			for (int z = 0; z < _stowageBlock.getNbrTiers(); z++) {
				if (_arr[x][y][z] == 0) {
					IAscBlockRange slot = _stowageBlock.getSlot(inBayIndex, y + _stowageBlock.getFirstCellIndex(), z + _stowageBlock.getFirstTierIndex());
					myList.add(new BasicAscCoordinates(slot));
				}
			}
		}
		return myList;
	}

	/**
	 * Returns the free slots that lie below an occupied slot in the same stack.
	 */
	public List<IAscCoordinates> getFillerPositions() {
		List<IAscCoordinates> myList = new LinkedList<IAscCoordinates>();
		boolean stackMayRequireFill = false;
		for (int x = 0; x < _stowageBlock.getNbrBays(); x++) {
			for (int y = 0; y < _stowageBlock.getNbrCells(); y++) {
				// The flag is reset for each stack, so an occupied slot in one stack does not mark
				// free slots in the next.
				stackMayRequireFill = false;
				// The scan runs top-down, so a free slot is collected only once an occupied slot
				// has been seen above it. For tiers 0 to 3 with masks 0, 1, 0, 1, tier 3 sets the
				// flag, tier 2 is collected, tier 1 is skipped and tier 0 is collected.
				for (int z = _stowageBlock.getNbrTiers() - 1; z >= 0; z--) {
					byte occupied = _arr[x][y][z];
					if (occupied != 0) {
						stackMayRequireFill = true;
					} else {
						if (stackMayRequireFill) {
							IAscBlockRange slot = _stowageBlock.getSlot(x + _stowageBlock.getFirstBayIndex(), y + _stowageBlock.getFirstCellIndex(), z + _stowageBlock.getFirstTierIndex());
							myList.add(new BasicAscCoordinates(slot));
						}
					}
				}
			}
		}

		return myList;
	}

	/**
	 * Returns true when the slot already carried the OCCUPIED bit. A waypoint that is not fully
	 * defined is left unmarked and gives false.
	 */
	public boolean setOccupiedAt(IAscWaypoint inWaypoint) {
		if (inWaypoint.getCoordinates().isTransferZone()) {
			throw new IllegalArgumentException("occupancy helper only tracks occupancy in the main stowage block, not the transfer zones");
		}
		return markOccupied(inWaypoint, OCCUPIED);
	}

	public boolean isStowageSlotInUse(int inBayIndex, int inCellIndex, int inTierIndex) {
		return _arr[inBayIndex - _stowageBlock.getFirstBayIndex()][inCellIndex - _stowageBlock.getFirstCellIndex()][inTierIndex
				- _stowageBlock.getFirstTierIndex()] != 0;
	}

	/**
	 * True only when every tier of the stack has a zero mask.
	 */
	public boolean isStackEmpty(int inBayIndex, int inCellIndex) {
		int x = inBayIndex - _stowageBlock.getFirstBayIndex();
		int y = inCellIndex - _stowageBlock.getFirstCellIndex();
		for (int z = 0; z < _stowageBlock.getNbrTiers(); z++) {
			if (_arr[x][y][z] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if the bitmask was already set at this slot before it was applied
	 */
	private boolean markOccupied(IAscWaypoint inWaypoint, byte inBitmask) {
		IAscCoordinates c = inWaypoint.getCoordinates();
		if (!c.isTransferZone() && c.isFullyDefined()) {
			int x = c.getBayIndex()-_stowageBlock.getFirstBayIndex();
			int y = c.getCellIndex()-_stowageBlock.getFirstCellIndex();
			int z = c.getTierIndex()-_stowageBlock.getFirstTierIndex();

			// For example, if the slot holds MOVE_START (1) and MOVE_END (2) is applied, 1 & 2 is
			// 0, so the method returns false and the slot becomes 3.
			byte prevValue = _arr[x][y][z];
			_arr[x][y][z] |= inBitmask;
			return (prevValue & inBitmask) != 0;
		}
		return false;
	}
}
