/*
 * Checks drive-time and distance calculations over a yard model that setUp loads from a yard file
 * and a berth file. setUp builds the yard scope, opens a Hibernate session under the yard's system
 * user, reloads the berth markers under the AUTOMATION data source and closes the session. Each
 * test reopens its own session the same way using the saved yard gkey. One test feeds bin-backed
 * and Excel-backed waypoints to the "driveTimeManager" bean and expects one destination to be
 * rejected. The other measures distances between slot bins and bollards through the yard manager.
 */
package com.talbero.control.portal.dtm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.BollardBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.ExcelBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.BerthMarkerTypeEnum;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.YardBinModel;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BinBackedDriveDataBasicSaTestSuite extends BaseControlTestCase {

  public BinBackedDriveDataBasicSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * The logger is static, so this changes it for the whole class: setUp raises it to DEBUG and
   * tearDown sets it back to INFO.
   */
  private static void setLoggerLevels(Level inLevel){
    LOGGER.setLevel(inLevel);
  }

  /**
   * Reads the yard bound to the current thread, so call it only after the yard scope has been set
   * up.
   */
  private static YardBinModel getYardBinModel() {
    Yard yard = ContextHelper.getThreadYard();
    assertNotNull(yard);   // if this check is removed (or not yet set) and yard is null, then the cast below will bomb.
    YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
    assertNotNull(yardBinModel);
    return (yardBinModel);
  }

  /**
   * The order matters here: the yard scope must exist before its gkey can give the system user
   * context, and a session must be open before berth markers can be purged or loaded.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    setLoggerLevels(Level.DEBUG);
    ControlTestUtils.loadSystemProvidedCodeExtensions();

    Yard yard = YardTestUtils.initYardTestScopeWithYardModel(AGV_YARD_ID,  AGV_YARD_ALL_BLOCKS_FILE);
    // Saved because every test rebuilds its user context from this gkey after setUp has closed its
    // session.
    _yardGkey = (Long)yard.getYrdGkey();

    ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
    UserContext context = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD, _yardGkey, Roastery.getBeanFactory());
    startHibernateWithUser(context);

    // The berth purge and load below run under the AUTOMATION data source.
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
    // Existing markers are purged before the berth file is loaded, so repeated runs do not pile up
    // duplicate berth markers.
    YardTestUtils.purgeBerthMarkers(getYardBinModel());
    YardTestUtils.initBerthModel(BERTH_FILE);

    // With the session closed here, each test has to call startHibernateWithUser itself before it
    // touches the model.
    endHibernate();
  }

  @Override
  protected void tearDown() throws Exception {
    // The parent teardown runs first, and only then is the logger set back to INFO.
    super.tearDown();
    setLoggerLevels(Level.INFO);
  }

  public void testBinBackedWaypointWithExcelBackedWaypoint() throws Exception {

    // Create a test waypoint for "start".  This waypoint is wrapped around an Argo bin.
    // The test waypoint on the "finish" side is wrapped around an Excel bin.
    // The drive time manager should bomb on the Excel bin.

    ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
    // This is the same system user context for the yard scope that setUp used, rebuilt from the
    // saved gkey.
    UserContext context = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD, _yardGkey, Roastery.getBeanFactory());
    startHibernateWithUser(context);
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    AhtWorker agv = new AhtWorker(1,"AGV1");

    AbstractBin bin1 = null;
    String bin1Name = "A025WS1";
    YardBinModel yardBinModel = getYardBinModel();
    // Finds the slot by its internal slot string within the STOWAGE_CONTAINERS context, and the
    // assertion stops the test if no bin matches.
    bin1 = (AbstractBin) yardBinModel.findDescendantBinFromInternalSlotString(
            "A025WS1", BinContext.findBinContext("STOWAGE_CONTAINERS"));
    assertNotNull("Drive time manager: Failure to find origin bin", bin1);

    // Create waypoints
    IAhtWaypoint wpOrig = new BinBackedAhtWaypoint(bin1);
    IAhtWaypoint wpDest1 = new ExcelBackedAhtWaypoint(3,"189");

    CheJobStepStateEnum state = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
    // The deprecated Date constructor counts the year from 1900 and the month from zero. The two
    // times differ only by five minutes.
    Date timeAtOrig = new Date(106,11,9,14,0);
    Date timeAtDest = new Date(106,11,9,14,5);
    Double driveTime = 0.0;
    IDriveTimeManager mgr = null;

    try {
      // If the bean lookup throws, the exception message becomes the test failure.
      mgr = (IDriveTimeManager) Roastery.getBean("driveTimeManager");
    }
    catch (Exception e){
      fail(e.getMessage());
    }

    try {
      // getDriveTime is expected to throw a BizViolation before fail is reached, so reaching fail
      // means this destination was accepted. The catch then requires the message to mention
      // "Destination".
      driveTime = mgr.getDriveTime(agv,wpOrig,wpDest1,state,timeAtOrig,timeAtDest);
      fail("Drive time manager should reject the 'Destination' waypoint");
    }
    catch (BizViolation e){
      String msg = e.getMessage();
      assertTrue("Exception message should complain about 'Destination' waypoint",msg.contains("Destination"));
    }
    // This Excel-backed destination must be accepted: any BizViolation fails the test, and
    // otherwise the drive time is logged.
    IAhtWaypoint wpDest2 = new ExcelBackedAhtWaypoint(4,"A053-WS-4");
    try {
      driveTime = mgr.getDriveTime(agv,wpOrig,wpDest2,state,timeAtOrig,timeAtDest);
      LOGGER.info("Drive Time Manager returned: " + driveTime.toString());

    }
    catch (BizViolation e){
      fail(e.getMessage());
    }

    // Closes the session this test opened, since setUp leaves none open.
    endHibernate();

    LOGGER.info("Test complete");
      }

  /**
   * Tests combinations of bins and captures the resulting distance calc for paths within the yard.
   */
  public void testBinDistanceCalculations() throws Exception {

    // Opens its own session and data source, just as the first test does.
    Double distance = 0.0;
    ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
    UserContext context = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD, _yardGkey, Roastery.getBeanFactory());
    startHibernateWithUser(context);
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    String bin1Name = "A025WS1";
    String bin2Name = "A026WS6";
    String bin3Name = "A053WS4";
    String bin4Name = "A043LS2";
    String bin5Name = "A02515A";
    String bollard1Name = "50";
    String bollard2Name = "55";

    YardBinModel yardBinModel = getYardBinModel();
    AbstractBin bin1 = (AbstractBin)yardBinModel.findDescendantBinFromInternalSlotString(
            "A025WS1", BinContext.findBinContext("STOWAGE_CONTAINERS"));
    assertNotNull(bin1);
    // Overwrites the slot bin's polygon with the polygon of its ancestor at level 2, so distances
    // are measured from that ancestor's shape. The same step is repeated for each bin below.
    bin1.updateBinPolygon(bin1.findAncestorBinAtLevel(2L).getAbnPolygon());

    AbstractBin bin2 = (AbstractBin)yardBinModel.findDescendantBinFromInternalSlotString(
            "A026WS6", BinContext.findBinContext("STOWAGE_CONTAINERS"));
    assertNotNull(bin2);
    bin2.updateBinPolygon(bin2.findAncestorBinAtLevel(2L).getAbnPolygon());

    AbstractBin bin3 = (AbstractBin)yardBinModel.findDescendantBinFromInternalSlotString(
            "A053WS4", BinContext.findBinContext("STOWAGE_CONTAINERS"));
    assertNotNull(bin3);
    bin3.updateBinPolygon(bin3.findAncestorBinAtLevel(2L).getAbnPolygon());

    AbstractBin bin4 = (AbstractBin)yardBinModel.findDescendantBinFromInternalSlotString(
            "A043LS2", BinContext.findBinContext("STOWAGE_CONTAINERS"));
    assertNotNull(bin4);
    bin4.updateBinPolygon(bin4.findAncestorBinAtLevel(2L).getAbnPolygon());

    AbstractBin bin5 = (AbstractBin)yardBinModel.findDescendantBinFromInternalSlotString(
            "A02515A", BinContext.findBinContext("STOWAGE_CONTAINERS"));
    assertNotNull(bin5);
    bin5.updateBinPolygon(bin5.findAncestorBinAtLevel(2L).getAbnPolygon());


    // get(0) throws when no berths were loaded, so the assertion that follows guards only against
    // a null entry.
    List<Berth> berths = Berth.findBerthsInYardModelOrderBySequence(yardBinModel);
    Berth theBerth = berths.get(0);
    assertNotNull(theBerth);

    // Bollards are looked up by name and the BOLLARD marker type among the markers that setUp
    // loaded from BERTH_FILE.
    BerthMarker bollard1 = BerthMarker.findBerthMarkerFromName(yardBinModel, bollard1Name, BerthMarkerTypeEnum.BOLLARD);
    assertNotNull(bollard1);

    BerthMarker bollard2 = BerthMarker.findBerthMarkerFromName(yardBinModel, bollard2Name, BerthMarkerTypeEnum.BOLLARD);
    assertNotNull(bollard2);

    // bin to bin distances

    distance = getYardManager().getDistanceBetweenBins(yardBinModel,bin1, bin2);
    // Each distance is checked only to be strictly positive, and its value is logged rather than
    // compared to an expected figure.
    assertTrue(distance > 0.0);
    LOGGER.info("getDistanceBetweenBins (A025WS1 to A026WS6) returned: " + distance.toString());
    distance = getYardManager().getDistanceBetweenBins(yardBinModel,bin1,bin3);
    assertTrue(distance > 0.0);
    LOGGER.info("getDistanceBetweenBins (A025WS1 to A053WS4) returned: " + distance.toString());
    distance = getYardManager().getDistanceBetweenBins(yardBinModel,bin1,bin4);
    assertTrue(distance > 0.0);
    LOGGER.info("getDistanceBetweenBins (A025WS1 to A043LS2) returned: " + distance.toString());
    distance = getYardManager().getDistanceBetweenBins(yardBinModel,bin2,bin4);
    assertTrue(distance > 0.0);
    LOGGER.info("getDistanceBetweenBins (A026WS6 to A043LS2) returned: " + distance.toString());
    distance = getYardManager().getDistanceBetweenBins(yardBinModel,bin3,bin4);
    assertTrue(distance > 0.0);
    LOGGER.info("getDistanceBetweenBins (A053WS4 to A043LS2) returned: " + distance.toString());
    distance = getYardManager().getDistanceBetweenBins(yardBinModel,bin1,bin5);
    assertTrue(distance > 0.0);
    LOGGER.info("getDistanceBetweenBins (A025WS1 to A02515A) returned: " + distance.toString());

    // bin to bollard and bollard to bin distances

    IAhtWaypoint bol1WP = new BollardBackedAhtWaypoint(bollard1);
    // Both the bin and the bollard are wrapped as waypoints because getDistanceBetweenObjects
    // compares waypoints, not raw bins. This call goes from bin to bollard.
    IAhtWaypoint bin1WP = new BinBackedAhtWaypoint(bin1);
    distance = getYardManager().getDistanceBetweenObjects(yardBinModel, bin1WP, bol1WP);
    assertTrue(distance > 0.0);
    LOGGER.info("getDistanceBetweenObjects (A025WS1 to 50) returned: " + distance.toString());


    IAhtWaypoint bol2WP = new BollardBackedAhtWaypoint(bollard2);
    IAhtWaypoint bin3WP = new BinBackedAhtWaypoint(bin3);
    // This call goes the other way, from bollard to bin, to cover the reverse order.
    distance = getYardManager().getDistanceBetweenObjects(yardBinModel, bol2WP, bin3WP);
    assertTrue(distance > 0.0);
    LOGGER.info("getDistanceBetweenObjects (55 to A053WS4) returned: " + distance.toString());

    // Measures from bin5 to bin3 using the same bin-to-bin method as above.
    distance = getYardManager().getDistanceBetweenBins(yardBinModel, bin5, bin3);
    assertTrue(distance > 0.0);
    LOGGER.info("getDistanceBetweenBins (A053WS4 to A02515A) returned: " + distance.toString());

    endHibernate();
  }





  public static final File AGV_MODEL_SPREADSHEET = new File("testdata/ilog/AGV_Scheduler/AGV_Data_Input.xlsm");


  private static final Logger LOGGER = Logger.getLogger(BinBackedDriveDataBasicSaTestSuite.class);

  /**
   * These three constants are read only by setUp, to build the yard scope and its berth model.
   */
  private final static String BERTH_FILE = "testdata/EuromaxYard/Berths.txt";
  private final static String AGV_YARD_ALL_BLOCKS_FILE = "testdata/EuromaxYard/emax_all_blks_ig_eg_laid.nyd";
  private final static String AGV_YARD_ID = "STW24";


  /**
   * Set once in setUp and read by each test to rebuild the yard's system user context.
   */
  private Long _yardGkey;

}
