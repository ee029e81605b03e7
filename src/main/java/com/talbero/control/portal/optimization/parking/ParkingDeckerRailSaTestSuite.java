/*
 * Tests the parking decker on yard model 61277, where a rail transfer zone is added to the "ABCD"
 * TZ group. createTestData builds the rail TZ block, an LS TZ associated with block AST, and the
 * rail yard layout, guarded by _lsTzGkey still being null. testAllCases runs two scenarios in a
 * fixed order inside one test, and each scenario resets the stack statuses it touched. runTest35
 * checks that an AGV at R001001 with direct status is accepted where it stands. runTestRailTp
 * blocks every other TP so that R001001 is chosen, then checks that decking fails once R001001 is
 * set back to rack.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ParkingDeckerRailSaTestSuite extends ParkingDeckerBaseTestCase {

  public ParkingDeckerRailSaTestSuite (String inS) {
    super(inS);
  }

  // Manipulate the status of stacks, then run the solver explicitly
  public void testAllCases() throws BizViolation {

    runTest35();

    runTestRailTp();
  }

  private void runTest35() {
    LOGGER.debug("test3_5");

    // Gives the test AGV a work instruction and work assignment from D001001.1 to R001001.1 before
    // the solver runs.
    createWiAndWaBetweenSlots(_testAgvGkey, "D001001.1", "R001001.1");

    startHibernateAtYard1111();
    // With R001001 set direct and the AGV placed there, the solver is expected to accept the
    // current position and not report a decking failure.
    setStackStatusDirect("R001001");
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "R001001");
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();

    ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithDefaultConfigProvider(_solveContext);

    assertTrue(solveCompletionEvent.isCurrentPositionOK());
    assertFalse(solveCompletionEvent.isFailedToDeck());

    startHibernateAtYard1111();
    // Puts R001001 back to rack status after runTest35, so runTestRailTp starts from that state.
    setStackStatusRack("R001001");
    endHibernate();
  }

  private void runTestRailTp() {
    LOGGER.debug("testRailTp");

    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "L001001");
    getOtherAgv().setCheLastKnownLocPos(null);

    // L001001, which holds the AGV, and A to D at 001001 are all blocked, leaving R001001, set
    // direct, as the slot runSolverAndAnalyzeResult must pick.
    setStackStatusBlockedDirect("L001001");
    setStackStatusBlockedDirect("A001001");
    setStackStatusBlockedDirect("B001001");
    setStackStatusBlockedDirect("C001001");
    setStackStatusBlockedDirect("D001001");
    setStackStatusDirect("R001001");
    endHibernate();
    runSolverAndAnalyzeResult("R001001");

    startHibernateAtYard1111();
    setStackStatusRack("R001001");
    endHibernate();

    ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithDefaultConfigProvider(_solveContext);

    assertFalse(solveCompletionEvent.isCurrentPositionOK());
    // Decking fails because all other TPs are blocked and the rail TP is back to rack status
    assertTrue(solveCompletionEvent.isFailedToDeck());

    // Unblocks the five TPs; R001001 was already set back to rack above.
    startHibernateAtYard1111();
    setStackStatusDirect("A001001");
    setStackStatusDirect("B001001");
    setStackStatusDirect("C001001");
    setStackStatusDirect("D001001");
    setStackStatusDirect("L001001");
    endHibernate();
  }

  @Override
  protected String getYardModelCode() {
    return "61277";
  }

  @Override
  protected void createTestData(@NotNull String inTzaGroupName) throws BizViolation {
    super.createTestData("ABCD");
    // _lsTzGkey is assigned only in setupRailTzBlock, so the rail block, LS TZ and rail layout are
    // built at most once per test instance.
    if (_lsTzGkey == null) {
      setupRailTzBlock();

      startHibernateAtYard1111();
      ControlRailTestUtils.layoutRailYard();
      endHibernate();
    }
  }

  private void setupRailTzBlock() {
    startHibernateAtYard1111();
    ControlRailTestUtils.initializeTrackPlanAndTransferZone(RAIL_TRACK_PLAN_NAME, RAIL_TZ_NAME);

    // Finds or creates the rail TZ block with the default straddle TZ field changes, under the
    // same name that the track plan and transfer zone were initialized with just above.
    StackBlock railTzBlock = YardTestUtils.findOrCreateStackBlock(RAIL_TZ_NAME, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
    assertNotNull(railTzBlock);

    StackBlock lsTZ = createTZ(LS_TZ_NAME);
    StackBlock stackBlock = StackBlock.findStackBlock("AST");
    assertNotNull(lsTZ);
    assertNotNull(stackBlock);

    _lsTzGkey = lsTZ.getPrimaryKey();
    // Links stack block AST to the LS TZ in group "groupL" on the ROWLOW side, with both numeric
    // arguments zero.
    TransferZoneAssociation assnL = YardTestUtils.findOrCreateTransferZoneAssociation(stackBlock,
        lsTZ,
        "groupL",
        TZBlockAssociationEnum.ROWLOW,
        0L,
        0L);
    assertNotNull(assnL);

    // The rail block is added only when absent, so the list holds no duplicates; _solveContext is
    // rebuilt from the extended list so that solver runs include the rail TZ.
    if (!_tzKeyList.contains(railTzBlock.getPrimaryKey())) {
      _tzKeyList.add(railTzBlock.getPrimaryKey());
      _solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _tzKeyList);
    }

    // Covers the whole rail block, from its minimum to maximum row and column, with a status built
    // from transfer type 'R'.
    YardTestUtils.findOrCreateStackStatusForRange(railTzBlock,
        railTzBlock.getMinRow(),
        railTzBlock.getMaxRow(),
        railTzBlock.getMinColumn(),
        railTzBlock.getMaxColumn(),
        StackStatusUtils.getStatusCharsTransferType("", 'R'));
    endHibernate();
  }

  private Serializable _lsTzGkey;
  private static final String RAIL_TRACK_PLAN_NAME = "TR_PLN";
  private static final String RAIL_TZ_NAME = "RAILTZ";
  private static final String LS_TZ_NAME = "LSTZ";

  private static final Logger LOGGER = Logger.getLogger(ParkingDeckerRailSaTestSuite.class);
}
