/*
 * Checks that the drive time manager gives a positive AGV drive time from the quay crane transfer
 * zone to a waterside block transfer zone. It asks twice: once with the crane placed at its work
 * queue's bollard, and once after that position is cleared. Both requests use the same manager,
 * worker, waypoints and job step, so the crane's position is the only thing that changes. setUp
 * rebuilds the yard and the discharge data in its own session, and tearDown sets logging back to
 * INFO.
 */
package com.talbero.control.portal.dtm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.BerthMarker;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Some simple test cases for the drive time calculation
 *
 */
public class DtmOddCasesSaTestSuite extends BaseControlTestCase {

  /**
   * Refilled by setUp before each test; supplies the carry work instruction, the CHE names and the
   * transfer-zone names the test looks up.
   */
  private BasicVesselDschOnAgvJobTestData _dschData;
  // Yard model to use for tests
  private static final String YARD_MODEL_CODE = "48597";


  public DtmOddCasesSaTestSuite(String inS) {
    super(inS);
  }

  // Drive time from the QC transfer zone, first with a positioned QC and then with an un-positioned QC
  public void testAgvQcTzLocation() throws BizViolation {
    // A new session is needed here because setUp closes its own with endHibernate.
    changeModelForYard1111(YARD_MODEL_CODE);
    startHibernateAtYard1111();

    IDriveTimeManager dtm = (IDriveTimeManager) Roastery.getBean("driveTimeManager");
    // Called before any request so the manager works from freshly reset drive data rather than
    // data left by earlier tests.
    ControlTestUtils.resetDriveTimeManagerData();

    WorkInstruction dschWI = _dschData.getCarryWi();
    assertNotNull(dschWI);
    WorkQueue dschWQ = dschWI.getWiWorkQueue();
    assertNotNull(dschWQ);

    Che qcChe = Che.findCheByShortNameProxy(_dschData.getFetchCheName());
    assertNotNull(qcChe);
    BerthMarker bollard = AgvModelHelper.findBollard(dschWQ);
    assertNotNull(bollard);
    // Puts the crane at the bollard found for the work queue, which is the positioned case; the
    // flush makes this visible to later queries.
    qcChe.setCheLastPosition(bollard.getBhmName());
    _hibernateApi.flush();

    AbstractBin qcTzBin = YardTestUtils.findStackBlock(_dschData.getLocSlotQcTz());
    assertNotNull(qcTzBin);
    // The crane transfer zone waypoint comes from the helper, while the waterside one is built
    // directly from its bin.
    IAhtWaypoint qcTzWaypoint = AgvModelHelper.createAgvWaypoint(qcTzBin);
    assertNotNull(qcTzWaypoint);

    AbstractBin wsTzBin = YardTestUtils.findStackBlock(_dschData.getDestinationAscBlockTzName());
    assertNotNull(wsTzBin);
    IAhtWaypoint wsTzWaypoint = new BinBackedAhtWaypoint(wsTzBin);
    assertNotNull(wsTzWaypoint);

    String carryCheName = _dschData.getCarryCheName();
    Che agv = ControlTestUtils.initAhtChe(carryCheName, CheKindEnum.AGV);
    assertNotNull(agv);
    AhtWorker agvWorker = new AhtWorker(agv.getCheGkey(), agv.getCheShortName());
    assertNotNull(agvWorker);

    // Requesting a drive time should work the first time
    obtainDriveTime(dtm, agvWorker, qcTzWaypoint, wsTzWaypoint, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    // Change position of QC to null
    qcChe.setCheLastPosition(null);
    // Flushed so the cleared position is stored before the second request runs.
    _hibernateApi.flush();
    // Requesting a drive time should still work the second time
    obtainDriveTime(dtm, agvWorker, qcTzWaypoint, wsTzWaypoint, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

  }

  /**
   * Turns any BizViolation into a test failure carrying its message. Otherwise the result must be
   * non-null and strictly above zero, so a drive time of 0.0 fails. The value is logged and
   * returned, though the test ignores it.
   */
  private static Double obtainDriveTime(IDriveTimeManager inMgr,
                                        AhtWorker inAgvWorker, IAhtWaypoint inWayPoint1,
                                        IAhtWaypoint inWayPoint2,
                                        CheJobStepStateEnum inJobStepState) {
    Double retVal = 0d;
    try {
      retVal = inMgr.getDriveTime(inAgvWorker, inWayPoint1, inWayPoint2, inJobStepState);
      assertNotNull(retVal);
    } catch (BizViolation e) {
      fail(e.getMessage());
    }
    LOGGER.info("drive time from " + inWayPoint1.getNameKey() + " to " + inWayPoint2.getNameKey()
        + " is " + retVal.toString());
    assertTrue(retVal > 0);
    return(retVal);
  }

  /**
   * Sets this suite's logger, the bin-backed drive data provider's logger and the test utilities'
   * logger to the same level, so setUp and tearDown switch them together.
   */
  private static void setLoggerLevels(Level inLevel) {
    LOGGER.setLevel(inLevel);
    Logger.getLogger(BinBackedDriveDataProvider.class.getName()).setLevel(inLevel);
    Logger.getLogger(ControlTestUtils.class.getName()).setLevel(inLevel);
  }

  /**
   * For each test case, reset the test data and the yard layout. Also set logging levels.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    setLoggerLevels(Level.DEBUG);

    changeModelForYard1111(YARD_MODEL_CODE);
    startHibernateAtYard1111();

    _dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();
    // Purging comes before reset so carrier visit units from earlier runs do not carry over into
    // the new data.
    ControlTestUtils.purgeCarrierVisitAndActiveUnits(_dschData.getCvId());
    _dschData.reset();
    ControlTestUtils.layoutYardWithBollards();

    // Closes the setup session, so each test must open its own.
    endHibernate();
  }

  /**
   * Standard teardown, restoring the default logging levels
   */
  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
    setLoggerLevels(Level.INFO);
  }

  // --------------
  // Data
  // --------------

  private static final Logger LOGGER = Logger.getLogger(DtmOddCasesSaTestSuite.class);

}
