/*
 * Runs JUnit 3 tests against the rail transfer-zone decker strategy Groovy script. A fresh script
 * instance is loaded before each test, and its methods are called by name through InvokerHelper,
 * so a renamed script method fails only at run time. Shared fixtures build three tp rectangles in
 * a row along y = 1410 and one move whose anchor centroid sits at (9450, 1952), above the third
 * tp. The sort tests check that the tp with gkey 3 ends up first, and the range tests compare the
 * returned geometries with expected polygons. One test checks the move accessors directly, without
 * the script.
 */
package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerSolveStrategy;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.spatial.util.JTSUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;

public class RailTzDeckerStrategySaTestSuite extends TestCase {

    /**
     * Constructor.
     *
     * @param inS string
     */
    public RailTzDeckerStrategySaTestSuite(String inS) {
        // Passes the test method name to TestCase so JUnit 3 can run that single method.
        super(inS);
    }

    /**
     * Get the strategy instance for the default strategy script.
     *
     * @return strategy groovy class instance
     */
    static Object getStrategyGroovyClassInstance() {
        Object classInstance = null;
        try {
            classInstance = ArgoTestUtil.createGroovyClassInstance(new GroovyClassCache(), DEFAULT_RAIL_TZ_DECKER_STRATEGY);
        } catch (Exception inException) {
            // Any load error becomes a test failure that carries the script path, so a missing or
            // non-compiling script is reported as a failure rather than an error.
            fail("Cannot get class instance " + DEFAULT_RAIL_TZ_DECKER_STRATEGY + ", received " + inException);
        }
        // Also fails if the helper returns null without throwing.
        assertNotNull(classInstance);

        return classInstance;
    }

    /**
     * Get the strategy instance for the default strategy script.
     *
     * @return IRailTransferZoneDeckerSolveStrategy groovy class instance
     */
    static IRailTransferZoneDeckerSolveStrategy getDefaultRailTransferZoneDeckerSolveStrategy() {
        IRailTransferZoneDeckerSolveStrategy classInstance = null;
        try {
            // Uses the in-memory class cache helper and casts the result to the strategy
            // interface. A script that does not implement IRailTransferZoneDeckerSolveStrategy
            // throws a ClassCastException here, which the catch turns into a test failure.
            classInstance = (IRailTransferZoneDeckerSolveStrategy) ArgoTestUtil.createGroovyClassInstanceInMemClassCache(DEFAULT_RAIL_TZ_DECKER_STRATEGY);
        } catch (Exception e) {
            fail(e.getLocalizedMessage());
        }
        // Unlike the method above, no null check is made before returning.
        return classInstance;
    }

    /**
     * Create a test Tz Decker Move.
     *
     * @return the new RailTransferZoneDeckerMove.
     */
    private static RailTransferZoneDeckerMove createRailTransferZoneDeckerMove() {
        ArrayList<Long> accessibleTzs = new ArrayList<Long>();
        // The move can reach block 101, which is the same block every tp built by setUpOneTpAndAdd
        // belongs to.
        accessibleTzs.add(BLOCK_GKEY);

        GeometryFactory gf = new GeometryFactory();
        // The anchor centroid (9450, 1952) lies inside tp 3's x span 8925..9535 and 420 above its
        // top edge at y 1532, so tp 3 is the nearest tp.
        Coordinate coord = new Coordinate(9450.0, 1952.0);
        Point moveCentroid = gf.createPoint(coord);

        // Both leading ids are 2 and the position type is a unit facility visit, matching the UFV
        // case in the accessors test.
        return new RailTransferZoneDeckerMove(2L, 2L, IPositionable.PositionType.UNIT_FACILITY_VISIT, "2L", moveCentroid, 0.0, WiMoveKindEnum.RailLoad, accessibleTzs);
    }

    /**
     * Set up a set of tps to test sorting.
     *
     * @return the tps to test.
     */
    private static List<RailTransferZoneDeckerTp> createTpsList() {
        GeometryFactory gf = new GeometryFactory();
        List<RailTransferZoneDeckerTp> allTps = new ArrayList<RailTransferZoneDeckerTp>();
        // Tps 1, 2 and 3 sit left to right at x 7800, 8510 and 9230, all at y 1410, so tp 3 is the
        // rightmost one and the closest to both the move and the test origin line at x 9600.
        setUpOneTpAndAdd(1L, allTps, gf, 7800, 1410);
        setUpOneTpAndAdd(2L, allTps, gf, 8510, 1410);
        setUpOneTpAndAdd(FIRST_EXPECTED_TP_GKEY, allTps, gf, 9230, 1410);
        return allTps;
    }


    /**
     * Do the setup work for one tp, including adding to list.
     *
     * @param inTpGkey     The tp gkey.
     * @param inAllTps     The tp list.
     * @param inGf         The GeometryFactory to use.
     * @param inCentroidX  The x-coordinate of the tp square centroid.
     * @param inCentroidY  The y-coordinate of the tp square centroid.
     */
    private static void setUpOneTpAndAdd(Long inTpGkey, Collection<RailTransferZoneDeckerTp> inAllTps, GeometryFactory inGf, double inCentroidX, double inCentroidY) {
        // Each rectangle extends 305 either side of the centroid in x and 122 in y, giving a 610
        // by 244 box. For centroid (9230, 1410) that is x 8925..9535 and y 1288..1532.
        double tenFeetInCm = 305;
        double fourFeetInCm = 122;

        GeometryFactory gf = new GeometryFactory();

        // Create a polygon.
        Coordinate[] coordinates = new Coordinate[5];
        coordinates[0] = new Coordinate(inCentroidX - tenFeetInCm, inCentroidY - fourFeetInCm);
        coordinates[1] = new Coordinate(inCentroidX - tenFeetInCm, inCentroidY + fourFeetInCm);
        coordinates[2] = new Coordinate(inCentroidX + tenFeetInCm, inCentroidY + fourFeetInCm);
        coordinates[3] = new Coordinate(inCentroidX + tenFeetInCm, inCentroidY - fourFeetInCm);
        // The fifth coordinate repeats the first because a JTS LinearRing must be closed, or
        // createLinearRing rejects it.
        coordinates[4] = new Coordinate(inCentroidX - tenFeetInCm, inCentroidY - fourFeetInCm);
        LinearRing linearRing = gf.createLinearRing(coordinates);
        // Passing null for the holes gives a polygon with only an outer shell.
        Polygon tpPolygon = gf.createPolygon (linearRing, null);

        // Other setup values.
        WiMoveKindEnum[] moveKinds = {WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch};
        // Both rail load and rail discharge are encoded into the allowed-kinds string that the tp
        // stores.
        String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(moveKinds);

        // Every tp gets block gkey 101 and the straddle transfer-zone block type. The second
        // argument is simply the gkey written as text.
        RailTransferZoneDeckerTp tp = new RailTransferZoneDeckerTp(inTpGkey, inTpGkey.toString(), BLOCK_GKEY, tpPolygon, moveKindsAllowedString, 3L, YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
        inAllTps.add(tp);

    }


    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Runs before each test method, so every test gets a newly created strategy instance in
        // the shared static field before it calls any script method.
        STRATEGY_GROOVY_CLASS_INSTANCE = getStrategyGroovyClassInstance();
    }


    /**
     * Test strategy method that pulls the nearest tp to the anchor slot.
     */
    public void testSortTpsByDistToMoveNearestFirst() {
        List<RailTransferZoneDeckerTp> tpsToSort = createTpsList();
        RailTransferZoneDeckerMove move = createRailTransferZoneDeckerMove();
        Object[] args = {tpsToSort, move};
        // The return value is ignored because the test expects the script to reorder the passed
        // list in place.
        InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "sortTpsByDistToMoveNearestToAnchorSlotFirst", args);
        // Tp 3 must come first: the move at x 9450 lies over tp 3's x span 8925..9535, while tp 2
        // ends at x 8815.
        assertEquals("testSortTpsByDistToMoveNearestToRailSlotFirst: expected gkey == " +  FIRST_EXPECTED_TP_GKEY + "L", new Long(FIRST_EXPECTED_TP_GKEY), tpsToSort.get(0).getTpBinGkey());
    }


    /**
     * Test strategy method that pulls the tp nearest to the decking range origin.
     */
    public void testSortTpsByDistToDeckingRangeOrigin() {
        List<RailTransferZoneDeckerTp> tpsToSort = createTpsList();
        // This is a vertical origin segment at x 9600 from y 1000 to 1600. Tp 3's right edge at x
        // 9535 is 65 away from it, much closer than tps 1 and 2.
        LineString expectedOrigin = new GeometryFactory().createLineString(new Coordinate[] {new Coordinate(9600, 1000), new Coordinate(9600, 1600)});
        Object[] args = {tpsToSort, expectedOrigin};
        InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "sortTpsByDistToDeckingRangeOrigin", args);
        assertEquals("testSortTpsByDistToDeckingRangeOrigin: expected gkey == " +  FIRST_EXPECTED_TP_GKEY + "L", new Long(FIRST_EXPECTED_TP_GKEY), tpsToSort.get(0).getTpBinGkey());

    }


    /**
     * Test strategy method that calculates the TP spatial range from the move centroid.
     */
    public void testCalcTpSpatialRangeFromMoveAndOrigin() throws ParseException {
        // Raises the script class's logging to DEBUG for this test and keeps the previous level so
        // it can be put back at the end.
        Level saveLevel = LogUtils.pushLogLevel(STRATEGY_GROOVY_CLASS_INSTANCE.getClass().getName(), Level.DEBUG);
        List<RailTransferZoneDeckerTp> tpsToSort = createTpsList();
        RailTransferZoneDeckerMove move = createRailTransferZoneDeckerMove();
        // Slope 0.0 is passed here, and the same origin is reused for every range call down to the
        // slope 1.0 case.
        LineString calculatedOrigin = (LineString) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcDeckingRangeOrigin", new Object[] {move.getAnchorSlotCentroid(), 0.0});

        // With range 10000 the expected result is the box x 7495..9535, y 1288..1532. It spans
        // from tp 1's left edge (7800 - 305) to tp 3's right edge (9230 + 305), across the gaps
        // between the tps.
        Geometry spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin", new Object[] {move, tpsToSort, 10000L, calculatedOrigin});
        Geometry expectedRange = JTSUtils.getGeometryFromWkt("POLYGON ((7495 1288, 7495 1532, 9535 1532, 9535 1288, 7495 1288))");
        // Geometry.equals is the JTS topological comparison, so the expected ring may start at a
        // different vertex or wind the other way.
        assertTrue("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange 100m not as expected", spatialRange.equals(expectedRange));

        // A range of -10 is expected to give the strip x 9440..9460, which is the move's x 9450
        // plus or minus 10, over the tp band y 1288..1532.
        spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin", new Object[] {move, tpsToSort, -10L, calculatedOrigin});
        expectedRange = JTSUtils.getGeometryFromWkt("POLYGON ((9440 1532, 9460 1532, 9460 1288, 9440 1288, 9440 1532))");
        assertTrue("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for -10m not as expected", spatialRange.equals(expectedRange));

        // A range of zero yields null even with a valid move and valid tps.
        spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin", new Object[] {move, tpsToSort, 0L, calculatedOrigin});
        assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for null tps not null", spatialRange);

        // Missing move and/or tps.
        spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin", new Object[] {move, null, 0L, calculatedOrigin});
        assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for null tps not null", spatialRange);

        spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin", new Object[] {null, tpsToSort, 0L, calculatedOrigin});
        assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for null move not null", spatialRange);

        spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin", new Object[] {null, null, 0L, calculatedOrigin});
        assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for null move and tps not null", spatialRange);

        // In this case, since the only remaining spot closer to the origin than the rail slot is beyond the tp area,
        // spatial range should be just around the rail slot.
        tpsToSort.remove(0);
        // Calling remove on index 0 twice drops the first two entries of the list, leaving one tp.
        tpsToSort.remove(0);
        spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin", new Object[] {move, tpsToSort, 10L, calculatedOrigin});
        // The expected result is the same 9440..9460 by 1288..1532 strip as in the -10 case above.
        expectedRange = JTSUtils.getGeometryFromWkt("POLYGON ((9440 1532, 9460 1532, 9460 1288, 9440 1288, 9440 1532))");
        assertTrue("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange rail slot outside tp area not as expected", spatialRange.equals(expectedRange));

        // Slope 1.0 == 45-degree sloping origin.
        calculatedOrigin = (LineString) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcDeckingRangeOrigin", new Object[] {move.getAnchorSlotCentroid(), 1.0});
        spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin", new Object[] {move, tpsToSort, 10L, calculatedOrigin});
        assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for move not null", spatialRange);   // No feasible spots -> null.

        // With slope -1.0 the origin tilts the other way from the 1.0 case, and a non-empty range
        // comes back.
        calculatedOrigin = (LineString) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcDeckingRangeOrigin", new Object[] {move.getAnchorSlotCentroid(), -1.0});
        spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin", new Object[] {move, tpsToSort, 10L, calculatedOrigin});
        // The expected shape is a thin sliver clipped by tp 3's left edge (x 8925) and top edge (y
        // 1532). Its two slanted sides run at 45 degrees, 20 apart, which is 28.28 apart when
        // measured along each clipped edge.
        expectedRange = JTSUtils.getGeometryFromWkt("POLYGON ((8925 1412.8578643762746, 8925 1441.1421356237297, 9015.857864376274 1532, 9044.142135623728 1532, 8925 1412.8578643762746))");
        assertTrue("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for -10m not as expected", spatialRange.equals(expectedRange));

        LogUtils.setLogLevel(STRATEGY_GROOVY_CLASS_INSTANCE.getClass(), saveLevel);
    }


    /**
     * Builds an anchor slot from WKT, derives its long-side slope and centroid with JTSUtils, and
     * checks the origin line the script returns for them.
     */
    public void testCalcDeckingRangeOrigin() {
        Polygon anchorSlotPolygon = null;
        Polygon closestTpPolygon = null;

        // Some setup.
        try {
            // This is a 243.84 by 609.6 rectangle with centroid (121.92, 914.4). Its long sides
            // are the vertical ones, at x 0 and x 243.84.
            anchorSlotPolygon = (Polygon)new WKTReader().read("POLYGON ((0 609.6, 0 1219.2, 243.84 1219.2, 243.84 609.6, 0 609.6))");
        } catch (ParseException e) {
            fail("testCalcDeckingRangeOrigin(): " + e.getMessage());
        }

        // Anchor slot long-side slope.
        LineString longestSide = JTSUtils.getLongestSideOfPolygon(anchorSlotPolygon);
        // The slope is taken from the first two vertices of the longest side, and for this
        // vertical side both vertices have the same x.
        Double anchorSlotLongSlope = JTSUtils.calculateSlopeForCoordPair(longestSide.getCoordinateN(0), longestSide.getCoordinateN(1));

        // The anchor polygon centroid becomes the start of the decking range orientation line.
        Point anchorSlotCentroid = anchorSlotPolygon.getCentroid();

        // Do the calc.
        LineString calculatedOrigin = (LineString) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcDeckingRangeOrigin", new Object[] {anchorSlotCentroid, anchorSlotLongSlope});
        // The expected origin is a horizontal line at the centroid's y 914.4, running in x from
        // 121.92 - 100000 to 121.92 + 100000. It is perpendicular to the vertical long side.
        LineString expectedOrigin = new GeometryFactory().createLineString(new Coordinate[] {new Coordinate(-99878.08, 914.4000000000001), new Coordinate(100121.92, 914.4000000000001)});
        assertTrue("testCalcDeckingRangeOrigin: calculated origin, " + calculatedOrigin + " != expectedOrigin, " + expectedOrigin, expectedOrigin.equals(calculatedOrigin));
    }


    /**
     *  Test the RailTransferZoneDeckerMove accessors for UFV and TBD unit moves.
     */
    public void testRailTransferZoneDeckerMoveAccessors() {
        // UFV.
        RailTransferZoneDeckerMove ufvMove = new RailTransferZoneDeckerMove(2L, 3L, IPositionable.PositionType.UNIT_FACILITY_VISIT, "2L", null, 0.0, WiMoveKindEnum.RailLoad, new ArrayList<Long>());

        assertTrue(ufvMove.isUfvMove());
        assertFalse(ufvMove.isTbduMove());

        assertEquals(IPositionable.PositionType.UNIT_FACILITY_VISIT, ufvMove.getPositionType());
        // getPositionable wraps the second constructor id (3, not the first id 2) together with
        // the move's position type and the slot text passed in.
        IPositionable ufvPositionable = ufvMove.getPositionable("ufvSlot");
        assertEquals(Long.valueOf(3L), ufvPositionable.getKey());
        assertEquals(IPositionable.PositionType.UNIT_FACILITY_VISIT, ufvPositionable.getType());
        assertEquals("ufvSlot", ufvPositionable.getPosSlot());

        // TBD.
        RailTransferZoneDeckerMove tbduMove = new RailTransferZoneDeckerMove(3L, 4L, IPositionable.PositionType.TBD_UNIT, "5L", null, 0.0, WiMoveKindEnum.RailLoad, new ArrayList<Long>());
        assertFalse(tbduMove.isUfvMove());
        assertTrue(tbduMove.isTbduMove());

        assertEquals(IPositionable.PositionType.TBD_UNIT, tbduMove.getPositionType());
        IPositionable tbduPositionable = tbduMove.getPositionable("tbduSlot");
        assertEquals(Long.valueOf(4L), tbduPositionable.getKey());
        assertEquals(IPositionable.PositionType.TBD_UNIT, tbduPositionable.getType());
        assertEquals("tbduSlot", tbduPositionable.getPosSlot());
    }

    protected static final Logger LOGGER = Logger.getLogger(RailTzDeckerStrategySaTestSuite.class);

    static final Long BEST_TP_GKEY = 1L;

    /**
     * Dummy block gkey.
     */
    private static final Long BLOCK_GKEY = 101L;

    /**
     * The gkey we expect the one of the first tp-bins to have,
     * nearest the rail alignment origin.
     */
    private static final Long FIRST_EXPECTED_TP_GKEY = 3L;

    private static final Long BEST_TP_GKEY_MULT_WI = 2L;

    /**
     * Path of the default rail TZ decker strategy script.
     */
    private static final String DEFAULT_RAIL_TZ_DECKER_STRATEGY = "/extension/system/decking/rail/RailTransferZoneDeckerSolveStrategy.groovy";

    /**
     * A class instance of the default strategy script.
     */
    private static Object STRATEGY_GROOVY_CLASS_INSTANCE = null;

}
