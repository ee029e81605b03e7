/*
 * Unit tests for the rail transfer zone decker strategy, which is loaded from a Groovy script at
 * runtime instead of being compiled in. setUp builds a fresh strategy instance before each test
 * and keeps it in a static field. Each test then calls the Groovy methods by name through
 * InvokerHelper. The fixture is one rail-load move centred at (9450, 1952) and three
 * transfer-point bins, each 610 by 244 units and centred on y=1410. Tests check TP sort order,
 * decking range origins and spatial ranges against hand-worked coordinates.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerSolveStrategy;
import com.talbero.control.business.decking.rail.model.RailTransferZoneDeckerMove;
import com.talbero.control.business.decking.rail.model.RailTransferZoneDeckerTp;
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

/**
 * The is a standalone JUnit Test Case for the Rail Transfer Zone decker strategy (as defined by RailTransferZoneDeckerSolveStrategy.groovy)
 *
 */
public class RailTzDeckerStrategySaTestSuite extends TestCase {
  public RailTzDeckerStrategySaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Log4j logger for this suite; the range test changes the strategy class's log level, not this
   * one.
   */
  protected static final Logger LOGGER = Logger.getLogger(RailTzDeckerStrategySaTestSuite.class);

  static final Long BEST_TP_GKEY = 1L;
  private static final Long BLOCK_GKEY = 101L;
  private static final Long FIRST_EXPECTED_TP_GKEY = 3L;
  private static final Long BEST_TP_GKEY_MULT_WI = 2L;

  /**
   * Classpath-style path of the strategy script; both factory methods below load from it.
   */
  private static final String DEFAULT_RAIL_TZ_DECKER_STRATEGY = "/extension/system/decking/rail/RailTransferZoneDeckerSolveStrategy.groovy";
  /**
   * Reassigned in setUp before every test, so no test sees an instance built for an earlier test.
   */
  private static Object STRATEGY_GROOVY_CLASS_INSTANCE = null;

  // Create an instance of the Strategy from Groovy class using a fresh Groovy class cache.
  static Object getStrategyGroovyClassInstance() {
    // this is OK if we get exception: tests will fail and then we can fix it
    Object classInstance = null;
    // A new GroovyClassCache is passed on every call, so the script is compiled again rather than
    // taken from an earlier cache.
    try {
      classInstance = ArgoTestUtil.createGroovyClassInstance(new GroovyClassCache(), DEFAULT_RAIL_TZ_DECKER_STRATEGY);
    } catch (Exception inException) {
      // fail throws AssertionFailedError, so a load error stops the test here with the exception
      // text.
      fail("Cannot get class instance " + DEFAULT_RAIL_TZ_DECKER_STRATEGY + ", received " + inException);
    }
    assertNotNull(classInstance);
    return classInstance;
  }

  /**
   * Loads the same script through the in-memory class cache and casts it to the strategy
   * interface, which gives typed calls instead of calls by name.
   */
  static IRailTransferZoneDeckerSolveStrategy getDefaultRailTransferZoneDeckerSolveStrategy() {
    try {
      return (IRailTransferZoneDeckerSolveStrategy) ArgoTestUtil.createGroovyClassInstanceInMemClassCache(DEFAULT_RAIL_TZ_DECKER_STRATEGY);
    } catch (Exception e) {
      // fail always throws, so the return below is never reached.
      fail(e.getLocalizedMessage());
      return null;
    }
  }

  private static RailTransferZoneDeckerMove createRailTransferZoneDeckerMove() {
    // Holds only BLOCK_GKEY, the same block key that setUpOneTpAndAdd gives every TP, so the move
    // and all three TPs share one block.
    ArrayList<Long> accessibleTzs = new ArrayList<Long>();
    accessibleTzs.add(BLOCK_GKEY);

    GeometryFactory gf = new GeometryFactory();
    // Written as offsets; the sum is (9450, 1952), which lies 542 above the TP row at y=1410.
    Coordinate coord = new Coordinate(450 + 9000, 1132 + 820);
    Point moveCentroid = gf.createPoint(coord);

    // The move is a RailLoad, one of the two move kinds each TP allows. Its rotation argument is
    // 0.0.
    return new RailTransferZoneDeckerMove(2L, 2L, IPositionable.PositionType.UNIT_FACILITY_VISIT, "2L", moveCentroid, 0.0, WiMoveKindEnum.RailLoad, accessibleTzs);
  }

  /**
   * Adds the bins in gkey order 1L, 2L, 3L. This way a sort test passes only if the strategy
   * actually moves 3L to the front.
   */
  private static List<RailTransferZoneDeckerTp> createTpsList() {
    GeometryFactory gf = new GeometryFactory();
    List<RailTransferZoneDeckerTp> allTps = new ArrayList<RailTransferZoneDeckerTp>();

    // A move with centroid at Coordinate (9450, 1952).
    // Populate tps with 3 tp's centred at X 7800, 8510 and 9230cm along y=1410; 1, 2, 3L.
    // Nearest tp to the move is 3L
    setUpOneTpAndAdd(1L, allTps, gf, 7800, 1410);
    // Centred 710 to the right of bin 1L; 710 exceeds the 610 bin length, so neighbouring bins do
    // not touch.
    setUpOneTpAndAdd(2L, allTps, gf, 7800 + 710, 1410);
    // Centred at x=9230, the closest centre to the move's x of 9450, so it is the expected first
    // bin.
    setUpOneTpAndAdd(FIRST_EXPECTED_TP_GKEY, allTps, gf, 7800 + 1430, 1410);

    return allTps;
  }

  private static void setUpOneTpAndAdd(Long inTpGkey, Collection<RailTransferZoneDeckerTp> inAllTps, GeometryFactory inGf, double inCentroidX, double inCentroidY) {
    // Half-length and half-width of a bin in cm; a bin spans 610 along x and 244 along y around
    // its centre.
    double tenFeetInCm = 305;
    double fourFeetInCm = 122;

    GeometryFactory gf = new GeometryFactory();
    // Five points, because a JTS LinearRing must be closed; the last point repeats the first.
    Coordinate[] coordinates = new Coordinate[5];
    coordinates[0] = new Coordinate(inCentroidX - tenFeetInCm, inCentroidY - fourFeetInCm);
    coordinates[1] = new Coordinate(inCentroidX - tenFeetInCm, inCentroidY + fourFeetInCm);
    coordinates[2] = new Coordinate(inCentroidX + tenFeetInCm, inCentroidY + fourFeetInCm);
    coordinates[3] = new Coordinate(inCentroidX + tenFeetInCm, inCentroidY - fourFeetInCm);
    coordinates[4] = new Coordinate(inCentroidX - tenFeetInCm, inCentroidY - fourFeetInCm);

    // Built with a local factory; for bin 3L the ring runs from (8925, 1288) to (9535, 1532).
    LinearRing linearRing = gf.createLinearRing(coordinates);
    Polygon tpPolygon = gf.createPolygon(linearRing, null);

    WiMoveKindEnum[] moveKinds = new WiMoveKindEnum[2];
    moveKinds[0] = WiMoveKindEnum.RailLoad;
    moveKinds[1] = WiMoveKindEnum.RailDisch;
    // Both RailLoad and RailDisch go into one encoded string, so each bin accepts the move kind
    // created by createRailTransferZoneDeckerMove.
    String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(moveKinds);
    RailTransferZoneDeckerTp tp = new RailTransferZoneDeckerTp(inTpGkey, inTpGkey.toString(), BLOCK_GKEY, tpPolygon, moveKindsAllowedString, 3L, YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);

    inAllTps.add(tp);
  }


  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Runs after super.setUp so that every test method gets a newly compiled strategy.
    STRATEGY_GROOVY_CLASS_INSTANCE = getStrategyGroovyClassInstance();
  }


  // ---------------------------------------
  //
  //   TESTS BELOW
  //
  // ---------------------------------------

  /**
   * Test for Rail TZDecker sort of TPs by distance to the move; the TP nearest to the move's anchor slot should come first.
   */
  public void testSortTpsByDistToMoveNearestFirst() {

    List<RailTransferZoneDeckerTp> tpsToSort = createTpsList();
    RailTransferZoneDeckerMove move = createRailTransferZoneDeckerMove();
    Object[] args = new Object[2];
    args[0] = tpsToSort;
    args[1] = move;
    // The Groovy method sorts the list in place; the assertion below reads tpsToSort itself, not a
    // return value.
    InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "sortTpsByDistToMoveNearestToAnchorSlotFirst", args);

    // Bin 3L spans x 8925–9535, which contains x=9450, so its gap to the move is only the 420 in
    // y. Bin 2L's gap is 635 in x and 420 in y.
    assertEquals("testSortTpsByDistToMoveNearestToRailSlotFirst: expected gkey == " + FIRST_EXPECTED_TP_GKEY + "L",
            new Long(FIRST_EXPECTED_TP_GKEY), tpsToSort.get(0).getTpBinGkey());
  }

  /**
   * Test for Rail TZDecker deckerRangeOriginSegment for TP sort;
   */
  public void testSortTpsByDistToDeckingRangeOrigin() {

    List<RailTransferZoneDeckerTp> tpsToSort = createTpsList();
    GeometryFactory geomFactory = new GeometryFactory();

    // Vertical line at x=9600. Bin 3L's right edge at 9535 is 65 away, against 785 for bin 2L's
    // edge at 8815.
    LineString expectedOrigin = geomFactory.createLineString(new Coordinate[] {new Coordinate(9600, 1000), new Coordinate(9600,1600)});

    Object[] args = new Object[2];
    args[0] = tpsToSort;
    args[1] = expectedOrigin;
    InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "sortTpsByDistToDeckingRangeOrigin", args);

    assertEquals("testSortTpsByDistToDeckingRangeOrigin: expected gkey == " + FIRST_EXPECTED_TP_GKEY + "L",
            new Long(FIRST_EXPECTED_TP_GKEY), tpsToSort.get(0).getTpBinGkey());
  }

  /**
   * Test for Rail TZDecker spatial range calcs for various ranges, origins and null inputs.
   *
   * @throws com.vividsolutions.jts.io.ParseException
   */
  public void testCalcTpSpatialRangeFromMoveAndOrigin() throws ParseException {
    Level saveLevel = LogUtils.pushLogLevel(STRATEGY_GROOVY_CLASS_INSTANCE.getClass().getName(), Level.DEBUG);
    Geometry spatialRange;
    Geometry expectedRange;

    List<RailTransferZoneDeckerTp> tpsToSort = createTpsList();
    RailTransferZoneDeckerMove move = createRailTransferZoneDeckerMove();
    // Slope 0.0 gives the origin through the move's anchor slot centroid that scenarios 1 to 7
    // share.
    LineString calculatedOrigin = (LineString) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcDeckingRangeOrigin", new Object[] {move.getAnchorSlotCentroid(), 0.0d});

    // scenario 1: Move at (y=1952 exactly), TPs at (y=1410).
    // Basically we are projecting over 100m
    spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin",
            new Object[]{move, tpsToSort, 10000l, calculatedOrigin});

    // The x span 7495–9535 runs from bin 1L's left edge to bin 3L's right edge, and y 1288–1532
    // matches the bins, so the 10000 range covers all three bins.
    expectedRange = JTSUtils.getGeometryFromWkt("POLYGON ((7495 1288, 7495 1532, 9535 1532, 9535 1288, 7495 1288))");

    assertTrue("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange 100m not as expected", spatialRange.equals(expectedRange));

    // scenario 2: negative range of -10.
    spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin",
            new Object[]{move, tpsToSort, -10l, calculatedOrigin});

    // The x span 9440–9460 is 10 either side of the move's x of 9450, with the bins' y span
    // 1288–1532.
    expectedRange = JTSUtils.getGeometryFromWkt("POLYGON ((9440 1532, 9460 1532, 9460 1288, 9440 1288, 9440 1532))");

    assertTrue("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for -10m not as expected", spatialRange.equals(expectedRange));

    // scenario 3:  Expect null spatialRange for the 0 range.
    spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin",
            new Object[]{move, tpsToSort, 0l, calculatedOrigin});

    // A zero range gives no range even though the move and TPs are valid.
    assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for null tps not null", spatialRange);

    //
    // scenario 4:  Expect null spatialRange for the null tps sent
    //
    spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin",
            new Object[]{move, null, 0l, calculatedOrigin});

    // The range is also 0 here, so the earlier zero-range result applies to this call too.
    assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for null tps not null", spatialRange);

    // scenario 5:  Expect null spatialRange for the null move sent
    spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin",
            new Object[]{null, tpsToSort, 0l, calculatedOrigin});

    assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for null move not null", spatialRange);

    // scenario 6:  Expect null spatialRange for the null move and tps sent
    spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin",
            new Object[]{null, null, 0l, calculatedOrigin});

    assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for null move and tps not null", spatialRange);


    // scenario 7:
    // Lets try a scenario where the rail slot goes outside the TP area; only the last TP bin is kept.
    tpsToSort.remove(0);
    // Two removals at index 0 leave a single bin in the list.
    tpsToSort.remove(0);
    spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin",
            new Object[]{move, tpsToSort, 10l, calculatedOrigin});

    // Same rectangle as scenario 2, 10 either side of x=9450, now from a positive range of 10.
    expectedRange = JTSUtils.getGeometryFromWkt("POLYGON ((9440 1532, 9460 1532, 9460 1288, 9440 1288, 9440 1532))");

    assertTrue("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange rail slot outside tp area not as expected", spatialRange.equals(expectedRange));

    // scenario 8:
    // Try calculating range from an origin with slope 1.0; expect no range.
    calculatedOrigin = (LineString) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcDeckingRangeOrigin", new Object[] {move.getAnchorSlotCentroid(), 1.0d});

    // Same move, bins and range as scenario 7; only the origin's slope differs, yet the result is
    // null.
    spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin",
            new Object[]{move, tpsToSort, 10l, calculatedOrigin});

    assertNull("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for move not null", spatialRange);

    // Try calculating range from an origin with slope -1.0.
    // these coords had been built looking at the results
    calculatedOrigin = (LineString) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcDeckingRangeOrigin", new Object[] {move.getAnchorSlotCentroid(), -1.0d});

    // With slope -1.0 the result is the diagonal strip below, which starts at x=8925, the left
    // edge of the remaining bin.
    spatialRange = (Geometry) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcTpSpatialRangeFromMoveAndOrigin",
            new Object[]{move, tpsToSort, 10l, calculatedOrigin});

    expectedRange = JTSUtils.getGeometryFromWkt("POLYGON ((8925 1412.8578643762746, 8925 1441.1421356237297, 9015.857864376274 1532, 9044.142135623728 1532, 8925 1412.8578643762746))");


    assertTrue("testCalcTpSpatialRangeFromMoveAndClosestTp: spatialRange for -10m not as expected", spatialRange.equals(expectedRange));

    // Skipped if an earlier assertion fails, because it is not inside a finally block.
    LogUtils.setLogLevel(STRATEGY_GROOVY_CLASS_INSTANCE.getClass(), saveLevel);
  }

  /**
   * Test for Rail TZDecker method calcDeckingRangeOrigin.
   */
  public void testCalcDeckingRangeOrigin() {

    Polygon anchorSlotPolygon = null;
    Polygon closestTpPolygon = null;

    try {

      // A 243.84 by 609.6 slot with centroid (121.92, 914.4); its longest sides are the vertical
      // ones.
      anchorSlotPolygon =
        (Polygon) new WKTReader().read("POLYGON ((0 609.6, 0 1219.2, 243.84 1219.2, 243.84 609.6, 0 609.6))");
    }
    catch (com.vividsolutions.jts.io.ParseException e) {
      fail("testCalcDeckingRangeOrigin(): " + e.getMessage());
    }
    LineString longestSide = JTSUtils.getLongestSideOfPolygon(anchorSlotPolygon);
    // The slope of the long side comes from its first two points. It is passed, together with the
    // centroid, to calcDeckingRangeOrigin.
    Double anchorSlotLongSlope = JTSUtils.calculateSlopeForCoordPair(longestSide.getCoordinateN(0), longestSide.getCoordinateN(1));

    Point anchorSlotCentroid = anchorSlotPolygon.getCentroid();
    LineString calculatedOrigin = (LineString) InvokerHelper.invokeMethod(STRATEGY_GROOVY_CLASS_INSTANCE, "calcDeckingRangeOrigin", new Object[] {anchorSlotCentroid, anchorSlotLongSlope});
    GeometryFactory geomFactory = new GeometryFactory();
    // A horizontal line through the centroid's y of 914.4. It reaches 100000 either side of the
    // centroid's x of 121.92, that is from -99878.08 to 100121.92.
    LineString expectedOrigin = geomFactory.createLineString(new Coordinate[] {new Coordinate(-99878.08000000000, 914.4000000000001), new Coordinate(100121.9200000000, 914.4000000000001)});
    // JTS equals compares geometry, not the order of the points, so the origin could be drawn in
    // either direction.
    assertTrue("testCalcDeckingRangeOrigin: calculated origin, " + calculatedOrigin + " != expectedOrigin, " + expectedOrigin, expectedOrigin.equals(calculatedOrigin));
  }

}
