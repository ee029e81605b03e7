/*
 * Tracks one ASC unit during the combined simulation: the unit itself, a position that starts at
 * the unit's last known waypoint, and an ordered list of planned moves. The position and the list
 * are mutable. The list is handed out live, so whoever holds the object changes the plan in place
 * as moves are added or dropped.
 */
package com.talbero.control.simulation.combined;

import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container of the combined simulation: the ASC unit, its current position and the moves planned for it.
 */
public class SimUnit implements Serializable {

	/**
	 * @param inUnit the ASC unit; its last known waypoint is the starting position
	 */
	public SimUnit(@NotNull final IAscUnit inUnit) {
		_unit = inUnit;
		// The waypoint is read once. After that, only setPosition moves this position, whatever
		// later happens to the unit's own last known waypoint.
		_position = inUnit.getLastKnownWaypoint();
	}

	/**
	 * @return the ASC unit
	 */
	@NotNull
	public IAscUnit getUnit() {
		return _unit;
	}

	/**
	 * @return the id of the unit
	 */
	public String getUnitId() {
		return _unit.getUnitId();
	}

	/**
	 * @return the current position of the unit
	 */
	@Nullable
	public IAscWaypoint getPosition() {
		return _position;
	}

	/**
	 * @param inPosition the current position of the unit
	 */
	public void setPosition(@Nullable final IAscWaypoint inPosition) {
		_position = inPosition;
	}

	/**
	 * @return the moves planned for the unit, in order; the live list
	 */
	@NotNull
	public List<IMove> getMoveList() {
		// Callers that change the returned list change the unit's plan directly.
		return _moveList;
	}

	/**
	 * @param inMove a move planned for the unit, added last
	 */
	public void addMove(@NotNull final IMove inMove) {
		_moveList.add(inMove);
	}

	/**
	 * @param inMove a move no longer planned for the unit
	 */
	public void removeMove(@NotNull final IMove inMove) {
		// This removes only the first move that is equal by equals. A move not in the list leaves
		// the list unchanged.
		_moveList.remove(inMove);
	}

	@Override
	public String toString() {
		// The id is read through the unit each time, giving for example "SimUnit(U1@p)" for unit
		// U1 at a position printing as p.
		return String.format("%s(%s@%s)", getClass().getSimpleName(), getUnitId(), _position);
	}

	private final IAscUnit _unit;
	private IAscWaypoint _position;
	private final List<IMove> _moveList = new ArrayList<>();
}
