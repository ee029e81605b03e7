/*
 * Holds one crane's mutable planning state: the block ranges it can reach, its queue of
 * assignments, the assignment it is executing now, its last known position and the indexes a
 * solver uses. BasicRtgModel appends to the queue and sets the current assignment.
 * getStartCoordinate combines the two position sources, and a current assignment, once set, takes
 * precedence over the last known position.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.base.Preconditions;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicRtgCrane implements IRtgCrane, HasTypedMap, Serializable {
	private final TypedMap _properties = TypedMap.create();
	/**
	 * setCheRanges stores the caller's list itself, so later changes the caller makes to that list
	 * show here.
	 */
	private List<IBlockRange> _ranges = new ArrayList<>();
	private final String _cheName;
	private Long _cheGkey;
	private final List<IRtgAssignment> _rtgAssignments = new ArrayList<IRtgAssignment>();
	private IRtgAssignment _currentAssignment;
	/**
	 * -1 means no index has been given yet, and setIndex relies on this negative value.
	 */
	private int _index = -1;
	private ICoordinate _lastKnownPosition;
	private int _blockIndex;
	private IRtgMove _previousInitialMove;

	public BasicRtgCrane(String inCheName) {
		_cheName = inCheName;
	}

	@Override
	public String getCheName() {
		return _cheName;
	}

    public TypedMap getTypedMap() {
        return _properties;
    }
	public Long getCheGkey() {
		return _cheGkey;
	}

	public void setCheGkey(@NotNull Long inCheGkey) {
		_cheGkey = Preconditions.checkNotNull(inCheGkey);
	}

	@Override
	public List<IBlockRange> getCheRanges() {
		return _ranges;
	}

    @Override
    public void setCheRanges(List<IBlockRange> inRanges) {
        _ranges = inRanges;
    }

    @Override
    public boolean isAccessible(IBlockRange inRange) {
        // Returns true at the first range that contains the requested one; with an empty range
        // list the crane can reach nothing.
        for (IBlockRange r : _ranges) {
            if (r.contains(inRange)) {
                return true;
            }
        }
        return false;
    }

    @Override
	public String toString() {
		return "BasicRtgCrane{" +
				"_cheName='" + _cheName + '\'' +
				'}';
	}

	@Override
	public List<IRtgAssignment> getAssignments() {
		return _rtgAssignments;
	}

	public void addAssignment(IRtgAssignment inRtgAssignment) {
		_rtgAssignments.add(inRtgAssignment);
	}

	@Override
	public IRtgAssignment getCurrentAssignment() {
		return _currentAssignment;
	}

	public void setCurrentAssignment(IRtgAssignment inCurrentAssignment) {
		_currentAssignment = inCurrentAssignment;
	}

	@Override
	public int getIndex() {
		return _index;
	}

	@Override
	public int getZeroBasedIndex() {
		// Same value as getIndex, because setIndex only accepts a base index of 0.
		return _index;
	}

	@Override
	public void setIndex(int inRelativeIndex, int inBaseIndex) {
		// The index can be written once. The base must be 0, and a later call passes only if it
		// repeats the value: setIndex(3,0) twice passes, but setIndex(4,0) after it throws
		// IllegalStateException.
		Preconditions.checkArgument(inBaseIndex == 0);
		Preconditions.checkState(_index < 0 || inRelativeIndex == _index);
		_index = inRelativeIndex;
	}

	@Override
	@NotNull
	public Serializable getGkey() {
		return _cheGkey;
	}

	@Override
	@NotNull
	public String getNameKey() {
		return _cheName;
	}

	@Override
	public ICoordinate getLastKnownPosition() {
		return _lastKnownPosition;
	}

	@Override
	public void setLastKnownPosition(ICoordinate inCoordinate) {
		_lastKnownPosition = inCoordinate;
	}

	@Override
	public ICoordinate getStartCoordinate() {
		// While a move is in progress, planning starts from that move's end coordinate rather than
		// the last reported position.
		if (_currentAssignment != null) {
			return _currentAssignment.getMove().getEndCoordinate();
		} else {
			return _lastKnownPosition;
		}
	}
	@Override
	public int getBlockIndex() {
		return _blockIndex;
	}

	@Override
	public void setBlockIndex(int inBlockIndex) {
		// A negative block index throws IllegalArgumentException.
		Preconditions.checkArgument(inBlockIndex >= 0);
		_blockIndex = inBlockIndex;
	}

	@Nullable
	@Override
	public IRtgMove getPreviousInitialMove() {
		return _previousInitialMove;
	}

	@Override
	public void setPreviousInitialMove(@Nullable IRtgMove inMove) {
		_previousInitialMove = inMove;
	}
}
