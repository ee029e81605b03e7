package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/** 
 * Computes collision-related statistics of the schedule held by the model's assigned moves.
 */
public class AscidCollisionFinder {
	
	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger( AscidCollisionFinder.class );
	
	/** The model whose workers and assigned moves are checked. */
	private final IAscModel _model;
	
	/** Snapshot time of the model; step times are taken relative to it. */
	private final Date _snapshotTime;
	
	/** Number of intersections. */
	private int _collisionCount;
	
	/** Avoid redundant calculations. */
	private final AtomicBoolean _alreadyRun = new AtomicBoolean();
	
	/** 
	 * Each worker (CHE) has a collection of polygons. the first dimension of the polygon is time, second is position in yards.
	 */
	private final Map<IAscWorker, List<Polygon>> _polygonMap;

	/**
	 * 
	 * @param inModel .
	 */
	public AscidCollisionFinder( IAscModel inModel ) {
		_model = inModel;
		_snapshotTime = _model.getSnapshotTime();

		_polygonMap = new HashMap<IAscWorker, List<Polygon>>();
		// Every worker present now gets a list, so the lookups in findCollisions and buildPolygons
		// do not return null for these workers.
		for ( IAscWorker worker : inModel.getWorkers() ) {
			_polygonMap.put( worker, new LinkedList<Polygon>() );
		}
		// Polygons are built once, from the moves assigned at construction. Later changes to the
		// model are not reflected.
		buildPolygons();
	}
	
	/**
	 * Number of time our moves will overlap
	 * @return .
	 */
	public int findCollisions() {
		// Thread-safe, anti-redundancy breaker.
		boolean startCalculations = _alreadyRun.compareAndSet( false, true );
		if ( !startCalculations ) {
			return _collisionCount;
		}
		
		// Handle each worker
		for ( IAscWorker w : _model.getWorkers() ) { // Gantry
			List<Polygon> myPolygons = _polygonMap.get( w );
			// Compare this worker to all other workers
			for ( IAscWorker other : findOtherWorkers( w ) ) {
				List<Polygon> polygonsToAvoid = _polygonMap.get( other );
				// Query intersection of each move with each other worker's polygons (compare results to all polygons).
				for ( Polygon p : myPolygons ) {
					// A polygon counts at most once per other worker, however many of that
					// worker's polygons it overlaps.
					if ( overlaps(p, polygonsToAvoid ) ) {
						_collisionCount++;
					}
				}
			}
		}
		return _collisionCount;
	}
			
	/**
	 * Return true iff p overlaps any polygon in the collection.
	 * @param inTest
	 * @param inPolygons
	 * @return boolean
	 */
	private static boolean overlaps( Polygon inTest, Collection<Polygon> inPolygons ) {
		for ( Polygon p : inPolygons ) {
			// JTS overlaps is false when one polygon contains the other or when they only touch,
			// so those cases are not counted.
			if ( inTest.overlaps( p ) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * As needed, this can be extended to filter out workers where air-time encroachment violations is excusable _(e.g., when the two workers use different
	 * aisles)_.
	 * @param inWorker .
	 * @return Collection<IAscWorker>
	 */
	private Collection<IAscWorker> findOtherWorkers( IAscWorker inWorker ) {
		List<IAscWorker> otherWorkers = new LinkedList<IAscWorker>();
		for ( IAscWorker w : _model.getWorkers() ) {
			if ( w != inWorker) {
				otherWorkers.add( w );
			}
		}
		return otherWorkers;
	}
	
	/** Convert a move into a polygon. results are cached per-worker. */
	private void buildPolygons() {
		final GeometryFactory factory = new GeometryFactory();
		
		for ( IAscWorker w : _model.getWorkers() ) {
			// Air time, for collision detection purposes, runs along the gantry's home position.
			IAscWorker worker = w;
			IAscWaypoint homeWaypoint = worker.getHomeWaypoint();
			double homePos = homeWaypoint.getCoordinates().getBayCoord();
			
			List<Polygon> polygonList = _polygonMap.get( w );
			
			for ( final IAscMove m : w.getAssignedMoves() ) {
				for ( IAscMoveStep step : m.getMoveSteps() ) {
					// In the edge case where a move is of Zero SpAN, we would be rendering a line that has two corners at the same location.
					// This is not caught by the Polygon constructor. so we explicitly exclude 0 span steps.
					// there might be instances when start and end times match, but not their positions, depending on how airtime between drivers being modeled. 
					int startTime = AscSchedulerUtils.getRelativeTimeSeconds( step.getStartTime(), _snapshotTime );
					int endTime = AscSchedulerUtils.getRelativeTimeSeconds( step.getEndTime(), _snapshotTime );
					if (startTime == endTime) {
						continue;
					}
					double startPos = step.getStartWaypoint().getCoordinates().getBayCoord();
					double endPos = step.getEndWaypoint().getCoordinates().getBayCoord();
					
					// For each coordinate, the X dimension is time and the y demension is BayCoord.
					Coordinate[] coordinates = new Coordinate[5];
					coordinates[0] = new Coordinate(startTime, homePos);//start air time
					coordinates[1] = new Coordinate(endTime, homePos);//end 
					coordinates[2] = new Coordinate(endTime, endPos);//end move
					coordinates[3] = new Coordinate(startTime, startPos);//start move
					coordinates[4] = coordinates[0];//Cycle
					 
					// The JTS polygon consists of a shell and a set of holes.
					LinearRing ring = factory.createLinearRing( coordinates );
					// there will be no "holes"
					final Polygon p = factory.createPolygon( ring, null );
					polygonList.add( p );
					LOGGER.trace(worker.getNameKey() + " adding polygon: " + p);
				}
			}
		}
	}

	public int getCollisionCount() {
		return _collisionCount;
	}
	
	/**
	 * This returns the live list used for counting, or null for a worker that was not in the model
	 * at construction.
	 */
	public List<Polygon> getPolygonsForWorker( final IAscWorker inWorker ) {
		return _polygonMap.get( inWorker );
	}
	
	public Collection<Polygon> getAllPolygons() {
		List<Polygon> polygons = new LinkedList<Polygon>();
		for ( List<Polygon> myList : _polygonMap.values() ) {
			polygons.addAll( myList );
		}
		return polygons;
	}
}
