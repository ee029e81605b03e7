package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Can be used to make sure units and moves are linked to one another.
 *
 */
public class AscUnitAndMoveLinker {
	

	/**
	 * Populates the AscUnit objects on the moves specified, adding each unit's moves
	 * in chain order.
	 *
	 * @param inMoves The IAscMove objects to link to IAscUnits. The AscUnits must already be populated.
	 * @throws ClassCastException if the user has provided something other than BasicAscUnit objects.
	 * @throws IllegalStateException if the moves of a unit do not form a chain with a first move.
	 */
	public void linkUnitsAndMoves( IndexSet<? extends IAscMove> inMoves ) {
		/* Group the moves together based on the single Unit, preserving the original order. */
		HashMap<BasicAscUnit,List<IAscMove>> moveChains = new HashMap<BasicAscUnit,List<IAscMove>>();
		for ( IAscMove m : inMoves ) {
			// A unit that is not a BasicAscUnit throws here, during grouping, before addMove is
			// called on any unit.
			BasicAscUnit myUnit = (BasicAscUnit)m.getUnit();
			List<IAscMove> list = moveChains.get( m.getUnit() );
			if ( list == null ) {
				list = new LinkedList<IAscMove>();
				moveChains.put( myUnit, list );
			}
			list.add(m);
		}
		
		/* Determine the correct sorted order for all the moves in each chain. */
		for ( Map.Entry<BasicAscUnit,List<IAscMove>> entry : moveChains.entrySet() ) {
			BasicAscUnit myUnit = entry.getKey();
			List<IAscMove> chain = entry.getValue();

			/* Add the moves in the correct order (i.e. by first finding the one with no
			 * predecessor, then finding the one with no predecessor after that, etc). */
			while ( !chain.isEmpty() ) {
				IAscMove unmatchedMove =
					findMoveWithUnmatchedStartPoint( chain );
				// Removing the chosen move lets the next search find its successor, whose start no
				// longer matches a remaining end. For example, with moves A to B and B to C, A to
				// B is added first and then B to C.
				chain.remove( unmatchedMove );
				myUnit.addMove( unmatchedMove );
			}
		}
	}
	
	/**
	 * Given a collection of moves, finds one whose start point is not connected to any
	 * other move's end point (i.e. the first move in the chain).
	 *
	 * @param inMoves A collection of moves.
	 * @return The single move whose start point is not matched by any end point.
	 * @throws IllegalStateException If this method cannot find a move with an unmatched start point.
	 */
	private static IAscMove findMoveWithUnmatchedStartPoint( List<IAscMove> inMoves ) {
		for ( IAscMove myMove : inMoves ) {
			IAscWaypoint startWaypoint = myMove.getStartWaypoint();
			
			/* Check each other move until we find one whose end point matches. */
			boolean startPointMatchesSomeEndPoint = false;
			for ( IAscMove otherMove : inMoves ) {
				// The reference check skips only the move itself, so another move with the same
				// waypoints still counts as a match.
				if ( otherMove != myMove ) {
					/* Check the other move's end point as a match. */
					if ( startWaypoint.isSameCoordinate( otherMove.getEndWaypoint() ) ) {
						startPointMatchesSomeEndPoint = true;
						break;
					}	
				}
			}
			
			/* If no other move's end point matches this move's start point,
			 * we've found the unique move with no predecessor. */
			if ( !startPointMatchesSomeEndPoint ) {
				return myMove;
			}
		}
		// This is reached when every start matches some end, as in a cycle A to B, B to A. Units
		// handled earlier in map order already have their moves added.
		throw new IllegalStateException( "could not find move with unmatched start point" );
	}
}
