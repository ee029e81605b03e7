/*
 * Checks how anchor line strings are built from sets of rail tracks, and runs a few projections of
 * points onto a line string. Each coverage test gives two tracks a line string and adds them to an
 * IndexSet in a fixed order. It then passes the set to RailAlignmentUtils.createAnchorLineString
 * and asserts on the first and last coordinates of the result. In each passing case the expected
 * ends lie on the line of the track added first, stretched so that it spans the other track too.
 * Two tests feed tracks with missing or unfilled geometry and check the message key of any
 * BizViolation caught, while the last three only log JTSUtils.getProjectionPoint results.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailTrack;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * _geometryFactory, used by every test below, comes from the superclass, since this class declares
 * no such field.
 */
public class RgcSchedulerAnchorLineStringSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase{
	public RgcSchedulerAnchorLineStringSaTestSuite(@NotNull String inTestName){
		super(inTestName);
	}
	
	/**
	 * Track 0 runs along y=0 from x=5 to x=8, and track 1 along y=1 from x=0 to x=10, so track 0
	 * is the shorter one. The expected anchor keeps track 0's y=0 but spans x=0 to x=10, the full
	 * x range of both tracks.
	 */
	public void testRgcAnchorLineStringCoverage() throws BizViolation{	
		IndexSet<IRgcRailTrack> railTracks = new IndexSet<IRgcRailTrack>();
		IRgcRailTrack railTrack1 = new RgcRailTrack(0L);
		IRgcRailTrack railTrack2 = new RgcRailTrack(1L);
		
		Coordinate[] coords1 = new Coordinate[2];
		Coordinate[] coords2 = new Coordinate[2];
		coords1[0] = new Coordinate(5, 0);
		coords1[1] = new Coordinate(8, 0);
		coords2[0] = new Coordinate(0, 1);
		coords2[1] = new Coordinate(10, 1);
		
		LineString ls1 = _geometryFactory.createLineString(coords1);
		LineString ls2 = _geometryFactory.createLineString(coords2);
		
		railTrack1.getMutator().setLineString(ls1);
		railTrack2.getMutator().setLineString(ls2);
		
		// In every coverage test the expected ends lie on the line of the track added here first.
		railTracks.add(railTrack1);
		railTracks.add(railTrack2);
		
		// createAnchorLineString declares BizViolation, which this test passes on instead of
		// catching, so any such error fails the test.
		LineString anchorLineString = RailAlignmentUtils.createAnchorLineString(railTracks);
		
		assertNotNull("Anchor line string is null", anchorLineString);
		
		Coordinate firstCoordinate = anchorLineString.getCoordinateN(0); //(0,0)
		Coordinate lastCoordinate = anchorLineString.getCoordinateN(anchorLineString.getNumPoints() - 1); //(10,0)
		
		// Exact double comparison is used here because the expected ends are whole numbers on
		// axis-parallel lines; the diagonal test uses a tolerance instead.
		assertTrue("Anchor line string should start at (0,0)", firstCoordinate.x ==0 && firstCoordinate.y == 0);
		assertTrue("Anchor line string should end at (10,0)", lastCoordinate.x == 10 && lastCoordinate.y == 0);
	}
	
	/**
	 * Both tracks run from x=0 to x=500, at y=1 and y=0, so neither covers more than the other.
	 * The assertions expect the anchor on y=1, the line of track 0, which is added first.
	 */
	public void testRgcAnchorLineStringCoverageSameLength() throws BizViolation{	
		IndexSet<IRgcRailTrack> railTracks = new IndexSet<IRgcRailTrack>();
		IRgcRailTrack railTrack1 = new RgcRailTrack(0L);
		IRgcRailTrack railTrack2 = new RgcRailTrack(1L);
		
		Coordinate[] coords1 = new Coordinate[2];
		Coordinate[] coords2 = new Coordinate[2];
		coords1[0] = new Coordinate(0, 1);
		coords1[1] = new Coordinate(500, 1);
		coords2[0] = new Coordinate(0, 0);
		coords2[1] = new Coordinate(500, 0);
		
		LineString ls1 = _geometryFactory.createLineString(coords1);
		LineString ls2 = _geometryFactory.createLineString(coords2);
		
		railTrack1.getMutator().setLineString(ls1);
		railTrack2.getMutator().setLineString(ls2);
		
		railTracks.add(railTrack1);
		railTracks.add(railTrack2);
		
		LineString anchorLineString = RailAlignmentUtils.createAnchorLineString(railTracks);
		
		assertNotNull("Anchor line string is null", anchorLineString);
		
		Coordinate firstCoordinate = anchorLineString.getCoordinateN(0); //(0,1)
		Coordinate lastCoordinate = anchorLineString.getCoordinateN(anchorLineString.getNumPoints() - 1); //(500,1)
		
		assertTrue("Anchor line string should start at (0,1)", firstCoordinate.x ==0 && firstCoordinate.y == 1);
		assertTrue("Anchor line string should end at (500,1)", lastCoordinate.x == 500 && lastCoordinate.y == 1);
	}
	
	/**
	 * The tracks do not overlap in x: track 0 covers 100..500 at y=1, and track 1 covers
	 * 18000..40000 at y=0. The anchor is expected to start at track 0's own start and run along
	 * y=1 out to x=40000, track 1's far end.
	 */
	public void testRgcAnchorLineStringCoverageMultipleOneTrackEnds() throws BizViolation{
		IndexSet<IRgcRailTrack> railTracks = new IndexSet<IRgcRailTrack>();
		IRgcRailTrack railTrack1 = new RgcRailTrack(0L);
		IRgcRailTrack railTrack2 = new RgcRailTrack(1L);
		
		Coordinate[] coords1 = new Coordinate[2];
		Coordinate[] coords2 = new Coordinate[2];
		coords1[0] = new Coordinate(100, 1);
		coords1[1] = new Coordinate(500, 1);
		coords2[0] = new Coordinate(18000, 0);
		coords2[1] = new Coordinate(40000, 0);
		
		LineString ls1 = _geometryFactory.createLineString(coords1);
		LineString ls2 = _geometryFactory.createLineString(coords2);
		
		railTrack1.getMutator().setLineString(ls1);
		railTrack2.getMutator().setLineString(ls2);
		
		railTracks.add(railTrack1);
		railTracks.add(railTrack2);
		
		LineString anchorLineString = RailAlignmentUtils.createAnchorLineString(railTracks);
		
		assertNotNull("Anchor line string is null", anchorLineString);
		
		Coordinate firstCoordinate = anchorLineString.getCoordinateN(0); //(100,1)
		Coordinate lastCoordinate = anchorLineString.getCoordinateN(anchorLineString.getNumPoints() - 1); //(40000,1)
		
		assertTrue("Anchor line string should start at (100,1)", firstCoordinate.x ==100 && firstCoordinate.y == 1);
		assertTrue("Anchor line string should end at (40000,1)", lastCoordinate.x == 40000 && lastCoordinate.y == 1);
	}
                                                              
	/**
	 * Mirror of the previous case: track 1 (x -100..-50, y=0) lies wholly before track 0 (x
	 * 1000..5000, y=1). So the expected start moves back to x=-100 while y stays 1, and the end
	 * stays at track 0's end.
	 */
	public void testRgcAnchorLineStringCoverageMultipleOneTrackBegins() throws BizViolation{	
		IndexSet<IRgcRailTrack> railTracks = new IndexSet<IRgcRailTrack>();
		IRgcRailTrack railTrack1 = new RgcRailTrack(0L);
		IRgcRailTrack railTrack2 = new RgcRailTrack(1L);
		
		Coordinate[] coords1 = new Coordinate[2];
		Coordinate[] coords2 = new Coordinate[2];
		coords1[0] = new Coordinate(1000, 1);
		coords1[1] = new Coordinate(5000, 1);
		coords2[0] = new Coordinate(-100, 0);
		coords2[1] = new Coordinate(-50, 0);
		
		LineString ls1 = _geometryFactory.createLineString(coords1);
		LineString ls2 = _geometryFactory.createLineString(coords2);
		
		railTrack1.getMutator().setLineString(ls1);
		railTrack2.getMutator().setLineString(ls2);
		
		railTracks.add(railTrack1);
		railTracks.add(railTrack2);
		
		LineString anchorLineString = RailAlignmentUtils.createAnchorLineString(railTracks);
		
		assertNotNull("Anchor line string is null", anchorLineString);
		
		Coordinate firstCoordinate = anchorLineString.getCoordinateN(0); //(-100,1)
		Coordinate lastCoordinate = anchorLineString.getCoordinateN(anchorLineString.getNumPoints() - 1); //(5000,1)
		
		assertTrue("Anchor line string should start at (-100,1)", firstCoordinate.x ==-100 && firstCoordinate.y == 1);
		assertTrue("Anchor line string should end at (5000,1)", lastCoordinate.x == 5000 && lastCoordinate.y == 1);
	}
	
	/**
	 * Track 0 runs down x=0, bends, then runs right along y=0, and track 1 follows a parallel path
	 * offset by 100. The expected ends are track 1's endpoints carried onto the lines of track 0's
	 * first and last segments: (-100,300) onto x=0 gives (0,300), and (300,-100) onto y=0 gives
	 * (300,0).
	 */
	public void testRgcAnchorLineStringCoverageCurvedTrack() throws BizViolation{		
		IndexSet<IRgcRailTrack> railTracks = new IndexSet<IRgcRailTrack>();
		IRgcRailTrack railTrack1 = new RgcRailTrack(0L);
		IRgcRailTrack railTrack2 = new RgcRailTrack(1L);
		
		Coordinate[] coords1 = new Coordinate[4];
		Coordinate[] coords2 = new Coordinate[4];
		coords1[0] = new Coordinate(0, 200);
		coords1[1] = new Coordinate(0, 100);
		coords1[2] = new Coordinate(100, 0);
		coords1[3] = new Coordinate(200, 0);
		
		coords2[0] = new Coordinate(-100, 300);
		coords2[1] = new Coordinate(-100, 100);
		coords2[2] = new Coordinate(100, -100);
		coords2[3] = new Coordinate(300, -100);
		
		LineString ls1 = _geometryFactory.createLineString(coords1);
		LineString ls2 = _geometryFactory.createLineString(coords2);
		
		railTrack1.getMutator().setLineString(ls1);
		railTrack2.getMutator().setLineString(ls2);
		
		railTracks.add(railTrack1);
		railTracks.add(railTrack2);
		
		LineString anchorLineString = RailAlignmentUtils.createAnchorLineString(railTracks);
		
		assertNotNull("Anchor line string is null", anchorLineString);
		
		Coordinate firstCoordinate = anchorLineString.getCoordinateN(0); //(0, 300)
		Coordinate lastCoordinate = anchorLineString.getCoordinateN(anchorLineString.getNumPoints() - 1); //(300,0)
		
		assertTrue("Anchor line string should start at (0,300)", firstCoordinate.x ==0 && firstCoordinate.y ==300);
		assertTrue("Anchor line string should end at (300,0)", lastCoordinate.x == 300 && lastCoordinate.y == 0);
	}

	/**
	 * Both tracks slope at 45 degrees, track 0 on x+y=100 and track 1 on x+y=0. Projecting track
	 * 1's start (-200,200) onto x+y=100 shifts it by +50 in x and y, giving (-150,250), which lies
	 * before track 0's start and so is the expected start. Track 1's end projects to (150,-50),
	 * inside track 0, so the expected end stays at track 0's own end, (200,-100).
	 */
	public void testRgcAnchorLineStringCoverageDiagonal() throws BizViolation{		
		IndexSet<IRgcRailTrack> railTracks = new IndexSet<IRgcRailTrack>();
		IRgcRailTrack railTrack1 = new RgcRailTrack(0L);
		IRgcRailTrack railTrack2 = new RgcRailTrack(1L);
		
		Coordinate[] coords1 = new Coordinate[4];
		Coordinate[] coords2 = new Coordinate[4];
		coords1[0] = new Coordinate(-100, 200);
		coords1[1] = new Coordinate(0, 100);
		coords1[2] = new Coordinate(100, 0);
		coords1[3] = new Coordinate(200, -100);
		
		coords2[0] = new Coordinate(-200, 200);
		coords2[1] = new Coordinate(-100, 100);
		coords2[2] = new Coordinate(0, 0);
		coords2[3] = new Coordinate(100, -100);
		
		LineString ls1 = _geometryFactory.createLineString(coords1);
		LineString ls2 = _geometryFactory.createLineString(coords2);
		
		railTrack1.getMutator().setLineString(ls1);
		railTrack2.getMutator().setLineString(ls2);
		
		railTracks.add(railTrack1);
		railTracks.add(railTrack2);
		
		LineString anchorLineString = RailAlignmentUtils.createAnchorLineString(railTracks);
		
		assertNotNull("Anchor line string is null", anchorLineString);
		
		Coordinate firstCoordinate = anchorLineString.getCoordinateN(0); //(-150, 250)
		Coordinate lastCoordinate = anchorLineString.getCoordinateN(anchorLineString.getNumPoints() - 1); //(200,-100)
		
		// A tolerance of 1 on each axis is allowed because the diagonal projection goes through
		// sqrt(2) lengths, so the result need not come out exact in double arithmetic.
		assertTrue("Anchor line string should start at (-150,250)", Math.abs(firstCoordinate.x - (-150)) <=1 && Math.abs(firstCoordinate.y - 250) <=1);
		assertTrue("Anchor line string should end at (-100,200)", Math.abs(lastCoordinate.x - 200) <=1 && Math.abs(lastCoordinate.y - (-100)) <=1);
	}
	
	//Both should be invalid
	public void testRgcAnchorLineStringNull(){
		// The tracks are added with no line string set. The catch checks the message key only when
		// createAnchorLineString throws a BizViolation, and expects the key for no valid track to
		// use as a basis.
		IndexSet<IRgcRailTrack> railTracks = new IndexSet<IRgcRailTrack>();
		railTracks.add(new RgcRailTrack(0L));
		railTracks.add(new RgcRailTrack(1L));
		try{
			RailAlignmentUtils.createAnchorLineString(railTracks);
		} catch (BizViolation bv){
			assertTrue("Assert anchor linestring should be null", 
					bv.getMessageKey().getKey().equals(ControlPropertyKeys.RGC_SCHEDULER_ANCHOR_LINESTRING_NO_VALID_RAILTRACK_FOR_BASIS.getKey()));
		}
	}
		
	//Both should have no length, and basis is useless
	public void testRgcAnchorLineStringDegenerate(){
		IndexSet<IRgcRailTrack> railTracks = new IndexSet<IRgcRailTrack>();
		IRgcRailTrack railTrack1 = new RgcRailTrack(0L);
		IRgcRailTrack railTrack2 = new RgcRailTrack(1L);

		// Both arrays get four slots that are never filled, so every element is still null when
		// passed to createLineString.
		Coordinate[] coords1 = new Coordinate[4];
		Coordinate[] coords2 = new Coordinate[4];

		LineString ls1 = _geometryFactory.createLineString(coords1);
		LineString ls2 = _geometryFactory.createLineString(coords2);

		railTrack1.getMutator().setLineString(ls1);
		railTrack2.getMutator().setLineString(ls2);

		railTracks.add(railTrack1);
		railTracks.add(railTrack2);
		
		// If a BizViolation is thrown, its key must be the empty-coordinates key for the check
		// below to pass.
		try{
			RailAlignmentUtils.createAnchorLineString(railTracks);
		} catch (BizViolation bv){
			assertTrue("Assert anchor linestring should be null", 
					bv.getMessageKey().getKey().equals(ControlPropertyKeys.RGC_SCHEDULER_ANCHOR_LINESTRING_FOUND_EMPTY_COORDINATES.getKey()));
		}
	}
	
	/**
	 * The projection tests below make no assertions: each result is written to the log at error
	 * level, so they fail only if a call throws. Here the line is an L shape, running right along
	 * y=100 from x=0 to x=100 and then down x=100 to y=0, and all three points lie outside its
	 * corner.
	 */
	public void testRgcAnchorLineStringRightAngleExterior(){
		Coordinate[] coords = new Coordinate[3];
		coords[0] = new Coordinate(0, 100);
		coords[1] = new Coordinate(100, 100);
		coords[2] = new Coordinate(100, 0);
		
		LineString ls = _geometryFactory.createLineString(coords);
		
		Point point1 = _geometryFactory.createPoint(new Coordinate(50, 200));
		Point point2 = _geometryFactory.createPoint(new Coordinate(200, 200));
		Point point3 = _geometryFactory.createPoint(new Coordinate(200, 50));
		
		// getProjectionPoint takes the line first and the point second, and gives back a Point
		// that is only logged.
		Point result = JTSUtils.getProjectionPoint(ls, point1);
		LOGGER.error(result);
		
		result = JTSUtils.getProjectionPoint(ls, point2);
		LOGGER.error(result);
		
		result = JTSUtils.getProjectionPoint(ls, point3);
		LOGGER.error(result);
	}
	
	/**
	 * Same L-shaped line, this time with points inside the corner: (0,50), (50,50) and (90,50) all
	 * lie below the first segment and left of the second.
	 */
	public void testRgcAnchorLineStringRightAngleInterior(){
		Coordinate[] coords = new Coordinate[3];
		coords[0] = new Coordinate(0, 100);
		coords[1] = new Coordinate(100, 100);
		coords[2] = new Coordinate(100, 0);
		
		LineString ls = _geometryFactory.createLineString(coords);
		
		Point point1 = _geometryFactory.createPoint(new Coordinate(0, 50));
		Point point2 = _geometryFactory.createPoint(new Coordinate(50, 50));
		Point point3 = _geometryFactory.createPoint(new Coordinate(90, 50));
		
		Point result = JTSUtils.getProjectionPoint(ls, point1);
		LOGGER.error(result);
		
		result = JTSUtils.getProjectionPoint(ls, point2);
		LOGGER.error(result);
		
		result = JTSUtils.getProjectionPoint(ls, point3);
		LOGGER.error(result);
	}
	
	/**
	 * A straight line along y=0 from x=0 to x=200 with a middle vertex at (100,0). Point1 lies
	 * before its start, point2 on its extension past the end, and point3 above its first segment.
	 */
	public void testRgcAnchorLineStringStraight(){
		Coordinate[] coords = new Coordinate[3];
		coords[0] = new Coordinate(0, 0);
		coords[1] = new Coordinate(100, 0);
		coords[2] = new Coordinate(200, 0);
		
		LineString ls = _geometryFactory.createLineString(coords);
		
		Point point1 = _geometryFactory.createPoint(new Coordinate(-50, 50));
		Point point2 = _geometryFactory.createPoint(new Coordinate(400, 0));
		Point point3 = _geometryFactory.createPoint(new Coordinate(50, 50));
		
		Point result = JTSUtils.getProjectionPoint(ls, point1);
		LOGGER.error(result);
		
		result = JTSUtils.getProjectionPoint(ls, point2);
		LOGGER.error(result);
		
		result = JTSUtils.getProjectionPoint(ls, point3);
		LOGGER.error(result);
	}
	
	/**
	 * Class-wide log4j logger, used here only to print the projection results.
	 */
	private static final Logger LOGGER = Logger.getLogger(RgcSchedulerAnchorLineStringSaTestSuite.class);
}
