package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Provides tests for charging TPs of Parking decker.
 */
public class ParkingDeckerChargingTpsSaTestSuite extends ParkingDeckerBaseTestCase {
  /**
   * Status strings are read by character position. The temporarily blocked variant differs only in
   * its leading character, so the rest of both strings must stay aligned.
   */
  private static final String STACK_STATUS_CHARGING_RACK = "      R  C";
  private static final String STACK_STATUS_TEMP_BLOCKED_CHARGING_RACK = "X     R  C";

  public ParkingDeckerChargingTpsSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Tests if on an empty yard, an AGV that requires charging is positioned on the charging station that is the
   * closest to its current position.
   */
  public void testAgvSentToClosestChargingStation() throws BizViolation {
    startHibernateAtYard1111();
      // A001003 is set as a temporarily blocked charging rack in createTestData, so the nearest
      // usable charging station from A001001 is B001003.
      DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

      // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
      // result spots away from the assertion.
      getOtherAgv().setCheLastKnownLocPos(null);

    endHibernate();

    createContextRunSolverAndAnalyzeResult("B001003");
  }

  /**
   * Tests if an AGV that requires charging is positioned on the next charging station after WIs are created from
   * block B.
   */
  public void testAgvSentToNextChargingStationDueToJobCount() throws BizViolation {
    startHibernateAtYard1111();
      DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

      // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
      // result spots away from the assertion.
      getOtherAgv().setCheLastKnownLocPos(null);

    endHibernate();

    // These WIs from block B are the only difference from the test above, and they move the
    // expected spot from B001003 to C001003.
    createWisFromBlockB();

    createContextRunSolverAndAnalyzeResult("C001003");
  }

  /**
   * With the racks on C001003 and D001003 blocked and WIs created from block B, the AGV that requires charging
   * fails to deck.
   */
  public void testAgvNotSentToOnlyChargingStationDueToJobCount() throws BizViolation {
    startHibernateAtYard1111();
      DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

      // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
      // result spots away from the assertion.
      getOtherAgv().setCheLastKnownLocPos(null);
    // With C001003 and D001003 blocked, A001003 temporarily blocked, and B001003 ruled out by the
    // WIs from block B, no charging spot is left.
    setStackStatusBlockedRack("C001003");
    setStackStatusBlockedRack("D001003");
    endHibernate();

    createWisFromBlockB();

    // The context is built by hand, not through createContextRunSolverAndAnalyzeResult, because a
    // failed decking has no result spot to compare.
    IOptionalProperties deckingProperties = createDeckingPropertiesWithChargeRequestTrue();
    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, new ArrayList<>(), deckingProperties);
    ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithDefaultConfigProvider(solveContext);
    assertTrue(solveCompletionEvent.isFailedToDeck());

    // We also have to flip off the blockage on C and D
    startHibernateAtYard1111();
    // setStackStatusRack overwrites the whole status string, which also clears the blocked state
    // set at the start of this test.
    setStackStatusRack("C001003");
    setStackStatusRack("D001003");
    endHibernate();
  }

  /**
   * Tests if a yellow charging AGV on B001003 is sent to C001003 when there is a WI from block B.
   */
  public void testYellowChargingAgvNoTPsEvictedDueToWiFromBlock() throws BizViolation {
    startHibernateAtYard1111();

    setStackStatusBlockedDirect("B001001");
    // B001001 is blocked only in this test. The same WI in
    // testYellowChargingAgvThereAreTPsNotEvictedDueToWiToBlock leaves the AGV where it is.
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001003");
    getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
    getTestAgv().setCheIsCharging(Boolean.TRUE);

    // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
    // result spots away from the assertion.
    getOtherAgv().setCheIsCharging(Boolean.FALSE);
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();

    createWiFromSlotToSlotForUnit("BS0011.1", "DS0011.1", "TESTCHRGBD1");

    // Expected result is that the Yellow charging AGV is sent to C001003.
    createContextRunSolverAndAnalyzeResult("C001003");

    // Reset the blockage
    startHibernateAtYard1111();
    setStackStatusDirect("B001001");
    endHibernate();
  }

  /**
   * Tests if a yellow charging AGV keeps its current position when there is a WI into block B.
   */
  public void testYellowChargingAgvNoTPsNotEvictedDueToWiIntoBlock() throws BizViolation {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001003");
    getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
    getTestAgv().setCheIsCharging(Boolean.TRUE);

    // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
    // result spots away from the assertion.
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();

    // The WI runs into block B rather than out of it, and the charging AGV is not evicted.
    createWiFromSlotToSlotForUnit("DS0011.1", "BS0011.1", "TESTCHRGDB1");

    // Expected result is that the Yellow charging AGV keeps its current position
    createContextRunSolverAndExpectCurrentPositionOK();
  }
  /**
   * Ensures the test AGV keeps its position when there is a WI from block B.
   */
  public void testYellowChargingAgvThereAreTPsNotEvictedDueToWiToBlock() throws BizViolation {
    startHibernateAtYard1111();

    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001003");
    getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
    getTestAgv().setCheIsCharging(Boolean.TRUE);

    // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
    // result spots away from the assertion.
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();

    // This matches testYellowChargingAgvNoTPsEvictedDueToWiFromBlock except that B001001 is not
    // blocked, and here the AGV keeps its position.
    createWiFromSlotToSlotForUnit("BS0011.1", "DS0011.1", "TESTCHRGBD1");

    // Expected result is that the Yellow charging AGV keeps its position.
    createContextRunSolverAndExpectCurrentPositionOK();
  }

  /**
   * Ensures when a regular parking request comes for the test AGV, the AGV keeps its current position.
   */
  public void testYellowChargingAgvNotRepositionedAfterRegularParkingRequest() throws BizViolation {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001003");
    getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
    getTestAgv().setCheIsCharging(Boolean.TRUE);

    // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
    // result spots away from the assertion.
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();

    // The first check runs as a charge request with no TZ gkeys.
    createContextRunSolverAndExpectCurrentPositionOK();
    List<Serializable> tzGkeys = new ArrayList<>();

    tzGkeys.add(_tz1BlockGkey);
    tzGkeys.add(_tz2BlockGkey);
    tzGkeys.add(_tz3BlockGkey);
    // This is a plain parking request over the three TZ blocks. It sets only checkCurrentLocation
    // and no isChargeRequest flag, and the charging AGV must still stay put.
    IOptionalProperties deckingProperties = new BasicOptionalProperties();
    deckingProperties.setOptionalProperty("checkCurrentLocation", true);
    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, tzGkeys, deckingProperties);
    ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithDefaultConfigProvider(solveContext);

    assertTrue(solveCompletionEvent.isCurrentPositionOK());
  }

  /**
   * Tests that a red charging AGV keeps its current position when there is a WI from block B.
   */
  public void testRedChargingAgvNoTPsNotEvictedDueToWiFromBlock() throws BizViolation {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001003");
    // A red AGV under the same WI from block B keeps its position.
    getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
    getTestAgv().setCheIsCharging(Boolean.TRUE);

    // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
    // result spots away from the assertion.
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();

    createWiFromSlotToSlotForUnit("BS0011.1", "DS0011.1", "TESTCHRGBD1");

    // Expected result is that the Red charging AGV keeps its current position
    createContextRunSolverAndExpectCurrentPositionOK();
  }

  /**
   * Tests if a RECHARGE service request creates a servicing drive instruction to slot B001004.
   */
  public void testRestServiceRequest() throws BizViolation {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

    // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
    // result spots away from the assertion.
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();

    // A new session is opened so the dispatcher reads the position saved by the session before.
    startHibernateAtYard1111();
    WorkAssignment wa = getControlDispatcher().preDispatchItvServiceMove(_testAgvGkey, "RECHARGE");
    assertNotNull(wa);
    assertEquals(WaMovePurposeEnum.ITV_SERVICING, wa.getWorkassignmentMovePurposeEnum());
    DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(wa);
    assertNotNull(driveInstruction);
    LocPosition pos = driveInstruction.getDiPosition();
    assertEquals(DriveInstructionTypeEnum.SERVICING, driveInstruction.getDiType());
    assertEquals("B001004", pos.getPosSlot());
    endHibernate();
  }

  /**
   * Tests that an idle AGV on B001003 keeps its current position on a charge request,
   * with TP prepositioning both on and off.
   */
  public void testAgvPrepositioningIdleLocationOk() {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001003");

    // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
    // result spots away from the assertion.
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();

    // The AGV is idle on B001003, and its position must be accepted whether TP prepositioning is
    // on or off.
    assertAgvCurrentPositionOk(true);
    assertAgvCurrentPositionOk(false);
  }

  /**
   * Tests that an AGV on a blocked position is repositioned on a charge request,
   * with TP prepositioning both on and off.
   */
  public void testAgvPrepositioningIdleLocationNotOk() {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

    // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
    // result spots away from the assertion.
    getOtherAgv().setCheLastKnownLocPos(null);

    // Block A001001 so that the AGV should be repositioned.
    setStackStatusBlockedDirect("A001001");

    endHibernate();

    // Both settings must reposition the AGV. The blocked stack alone is enough reason.
    assertAgvShouldBeRepositionedForChargeRequest(true);
    assertAgvShouldBeRepositionedForChargeRequest(false);

    // Reset the blockage
    startHibernateAtYard1111();
    setStackStatusDirect("A001001");
    endHibernate();
  }

  /**
   * Tests that an AGV that is not idle is repositioned on a charge request,
   * with TP prepositioning both on and off.
   */
  public void testAgvPrepositioningNotIdle() {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

    // Set the Other Agv's position to be null so that it does not participate in the decking, and does not take the
    // result spots away from the assertion.
    getOtherAgv().setCheLastKnownLocPos(null);

    // Any state other than IDLE makes the AGV count as not idle, so it must be repositioned even
    // though A001001 is not blocked.
    getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
    endHibernate();

    assertAgvShouldBeRepositionedForChargeRequest(true);
    assertAgvShouldBeRepositionedForChargeRequest(false);

    // Reset the jobStepState
    startHibernateAtYard1111();
    // The state is set back to IDLE so the next test starts with an idle AGV.
    getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
    endHibernate();
  }

  /**
   * Creates parking decker solve context with isChargeRequest = true, and checks if result spot is equal to expectedSpot
   *
   * @param inExpectedResult expected result location
   */
  private void createContextRunSolverAndAnalyzeResult(String inExpectedResult) {
    // No TZ gkeys are passed, so only the charge request flag and the yard state decide the spot.
    IOptionalProperties deckingProperties = createDeckingPropertiesWithChargeRequestTrue();
    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, new ArrayList<>(), deckingProperties);

    runSolverAndAnalyzeResult(inExpectedResult, solveContext);
  }

  /**
   * Runs a charge request and expects the solver to accept the AGV's current position rather than
   * name a new spot.
   */
  private void createContextRunSolverAndExpectCurrentPositionOK() {
    IOptionalProperties deckingProperties = createDeckingPropertiesWithChargeRequestTrue();
    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, new ArrayList<>(), deckingProperties);
    ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithDefaultConfigProvider(solveContext);

    assertTrue(solveCompletionEvent.isCurrentPositionOK());
  }

  /**
   * Asserts that an AGV should be repositioned for a charge request.
   *
   * @param inTpRepositioningSettingValue on/off setting value of setting "TP re-positioning"
   */
  private void assertAgvShouldBeRepositionedForChargeRequest(boolean inTpRepositioningSettingValue) {
    IOptionalProperties deckingProperties = createDeckingPropertiesWithChargeRequestTrue();
    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, new ArrayList<>(), deckingProperties);
    // The TP re-positioning setting is passed per run, so each call tests one value of it.
    ParkingSpotCompletionEvent event = runSolverWithTpPrepositioningOnOff(solveContext, inTpRepositioningSettingValue);
    assertEventIsForRepositioning(event);
  }

  /**
   * Asserts that current position of the AGV is ok.
   *
   * @param inTpRepositioningSettingValue on/off setting value of setting "TP re-positioning"
   */
  private void assertAgvCurrentPositionOk(boolean inTpRepositioningSettingValue) {
    IOptionalProperties deckingProperties = createDeckingPropertiesWithChargeRequestTrue();
    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, new ArrayList<>(), deckingProperties);
    ParkingSpotCompletionEvent event = runSolverWithTpPrepositioningOnOff(solveContext, inTpRepositioningSettingValue);
    assertTrue(event.isCurrentPositionOK());
  }

  /**
   * Creates decking properties containing isChargeRequest = true.
   *
   * @return decking properties with isChargeRequest = true
   */
  @NotNull
  private static IOptionalProperties createDeckingPropertiesWithChargeRequestTrue() {
    IOptionalProperties deckingProperties = new BasicOptionalProperties();
    // The solver reads this key by name, so the exact spelling matters.
    deckingProperties.setOptionalProperty("isChargeRequest", true);
    return deckingProperties;
  }

  /**
   * Creates the ASC block with the given name.
   *
   * @param inAscBlockName  name of block to create
   */
  @Override
  protected StackBlock initTestAscBlock(String inAscBlockName) {
    return ControlTestUtils.initAscBlock(inAscBlockName, YardTestUtils.getDefaultAscBlockFieldChanges(),
        YardTestUtils.getDefaultAscSectionFieldChanges(), 1, 5, 1, 1);
  }

  /**
   * Deletes all charging stack statuses, creates the test data for TZ group "ABCD",
   * resets the moves allowed for block C and sets A001003 as a temporarily blocked charging rack.
   */
  @Override
  protected void createTestData(@NotNull String inTzaGroupName) throws BizViolation {
    // Charging statuses left over from earlier tests are removed before the base data is built, so
    // only the racks set for this suite act as charging stations.
    deleteAllChargingStackStatuses();
    // The TZ group is always "ABCD" here, whatever name is passed in.
    super.createTestData("ABCD");
    startHibernateAtYard1111();

    // Block C is created with the default straddle TZ field changes. Its allowed move kinds are
    // reset so that this setup, and not earlier state, decides what the bin allows.
    StackBlock chargingSlotTz = YardTestUtils.findOrCreateStackBlock("C",
        YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
    // Resets the "moves allowed" flags.
    ControlTestUtils.resetMoveKindAllowedForBin(chargingSlotTz);

    // Sets the temporarily blocked charging rack
    setStackStatusTempBlockedChargingRack("A001003");

    endHibernate();
  }

  /**
   * Sets charging rack.
   *
   * @param inStackName name of stack block to set
   */
  @Override
  protected void setStackStatusRack(@NotNull String inStackName) {
    // findOrCreateStackStatus creates a status when the bin has none. The whole status string is
    // then replaced, not merged with the old one.
    StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
    assertNotNull(stackStatus);
    stackStatus.setStackstatusStatusChars(STACK_STATUS_CHARGING_RACK);
  }

  /**
   * Deletes all charging stack statuses.
   */
  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
    // Charging statuses are deleted again after the base tear-down. Together with the delete in
    // createTestData, this means each test begins with no racks left by another.
    deleteAllChargingStackStatuses();
  }

  /**
   * Sets stack as temporarily blocked, charging, rack.
   *
   * @param inStackName name of stack block to set
   */
  private static void setStackStatusTempBlockedChargingRack(@NotNull String inStackName) {
    // Same as setStackStatusRack, but it writes the temporarily blocked charging rack pattern.
    StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
    assertNotNull(stackStatus);
    stackStatus.setStackstatusStatusChars(STACK_STATUS_TEMP_BLOCKED_CHARGING_RACK);
  }

  /**
   * Creates WIs out of block B's stowage stack into block D's, one unit per tier, as many as the test configuration
   * allows jobs per stowage block (5), so that block B's transfer zone counts as busy.
   */
  private void createWisFromBlockB() {
    for (int tier = 1; tier <= 5; tier++) {
      createWiFromSlotToSlotForUnit("BS0011." + tier, "DS0011." + tier, "TESTCHRGBD" + tier);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(ParkingDeckerChargingTpsSaTestSuite.class);
}
