package com.talbero.control.portal.optimization.zup.model.move;

import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.util.List;

/**
 * Iterating a move walks its visits in order. The first and last visits define the start and end
 * waypoints.
 */
public interface IZupMove extends IMove, IOptionalProperties, Iterable<IZupVisit>
{
	/**
	 * Returns an immutable (will throw UnsupportedOperation) collection of the visits that comprise this move,
	 * The recommended approach is for the solver to use the iterator to walk the visit list.
	 *
	 * @return the list of visits that comprise the move
	 */
	List<IZupVisit> getVisits();

	/**
	 * Checks if a particular visit is included in this move
	 *
	 * @param inVisit
	 *
	 * @return true if the move contains the visit
	 */
	boolean containsVisit(IZupVisit inVisit);

	/**
	 * Intended for the solver to modify the visits in a move.
	 *
	 * @return the modifiable list of visits that comprise the move
	 */
	List<IZupVisit> getVisitsForModification();

	/**
	 * Redeclared so that callers get an IZupZone.
	 */
	@Override
	IZupZone getStartWaypoint();

	@Override
	IZupZone getEndWaypoint();

}
