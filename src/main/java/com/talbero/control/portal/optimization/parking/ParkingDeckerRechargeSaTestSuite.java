/*
 * Tests how the parking decker chooses battery TPs in yard model 45662, with TZ group "RECHARGE".
 * Most tests first clear or set AGV positions and battery states. They then build battery lane
 * preferences of 50 for C001001 and 100 for D001001, pass them as optional properties in a
 * ParkingDeckerSolveContext, and assert which slot the solver picks. Other tests cover a RECHARGE
 * service pre-dispatch and the TP prepositioning setting, using assertAgvShouldBeRepositioned.
 * Tests that change stack status or job step state set it back at the end, inside a new hibernate
 * session.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ParkingDeckerRechargeSaTestSuite extends ParkingDeckerBaseTestCase {

  public ParkingDeckerRechargeSaTestSuite (String inS) {
    super(inS);
  }

  public void testChoosingHighestBsf() {
    startHibernateAtYard1111();
    getTestAgv().setCheLastKnownLocPos(null);
    getOtherAgv().setCheLastKnownLocPos(null);

    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    endHibernate();

    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _tzKeyList, deckingProperties);
    // With neither AGV holding a position, the higher preference wins: D001001 (100) over C001001
    // (50).
    runSolverAndAnalyzeResult("D001001", solveContext);
  }

  public void testBatteryTpWithHighestBsfBlocked() {
    startHibernateAtYard1111();
    getTestAgv().setCheLastKnownLocPos(null);
    getOtherAgv().setCheLastKnownLocPos(null);

    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    // Blocking D001001 takes the 100 lane out, so the expected pick falls to C001001 with 50.
    setStackStatusBlockedDirect("D001001");
    endHibernate();

    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _tzKeyList, deckingProperties);
    runSolverAndAnalyzeResult("C001001", solveContext);

    startHibernateAtYard1111();
    setStackStatusDirect("D001001");
    endHibernate();
  }

  public void testAgvNotOkToStayAtBatteryTp() {
    // Uses invokeRunnable with throwIfError instead of startHibernateAtYard1111/endHibernate; an
    // error inside the runnable is rethrown here.
    sessionForYard1111().invokeRunnable(() -> {
      getTestAgv().setCheLastKnownLocPos(null);
      getOtherAgv().setCheLastKnownLocPos(null);
      DriveTimeTestUtils.placeAgvInPosition(getTestAgv(), "C001001");
      setStackStatusBlockedDirect("A002001");
      setStackStatusBlockedDirect("A003001");
    }).throwIfError();

    // The TZ list is narrowed to _agvTzBlockGkey alone, and the context gets no decking
    // properties, so no battery lane preferences apply; with the AGV at C001001 and A002001 and
    // A003001 blocked, A001001 is expected.
    _tzKeyList.clear();
    _tzKeyList.add(_agvTzBlockGkey);
    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _tzKeyList);
    runSolverAndAnalyzeResult("A001001", solveContext);
  }

  /**
   * With another AGV sent to D001001, the next preferred battery lane is chosen.
   */
  public void testHighestBsfUsedForBeo() throws BizViolation {
    startHibernateAtYard1111();
    LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "D001001", null, EquipBasicLengthEnum.BASIC20, false);
    ControlTestUtils.dispatchDriveInstruction("AGV02", position, DriveInstructionTypeEnum.REPOSITION);

    getTestAgv().setCheLastKnownLocPos(null);
    getOtherAgv().setCheLastKnownLocPos(null);
    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    endHibernate();

    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _tzKeyList, deckingProperties);
    // AGV02's dispatched REPOSITION instruction to D001001 moves the expected pick down to C001001
    // (50).
    runSolverAndAnalyzeResult("C001001", solveContext);
  }

  public void testHighestBsfOccupiedWithIdleYellowBatteryAgv() {
    startHibernateAtYard1111();
    getTestAgv().setCheLastKnownLocPos(null);
    DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "D001001");
    // Here the other AGV sits idle at D001001 with a YELLOW battery and C001001 is expected; the
    // GREEN variant below expects D001001 instead.
    getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    endHibernate();

    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _tzKeyList, deckingProperties);
    runSolverAndAnalyzeResult("C001001", solveContext);
  }

  public void testHighestBsfOccupiedWithIdleGreenBatteryAgv() {
    startHibernateAtYard1111();
    getTestAgv().setCheLastKnownLocPos(null);
    DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "D001001");
    getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.GREEN);
    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    endHibernate();

    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _tzKeyList, deckingProperties);
    runSolverAndAnalyzeResult("D001001", solveContext);
  }

  public void testRestServiceRequest() throws BizViolation {
    startHibernateAtYard1111();
    getTestAgv().setCheLastKnownLocPos(null);
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();

    startHibernateAtYard1111();
    // Pre-dispatches a RECHARGE service move for the test AGV. It expects a work assignment with
    // purpose ITV_SERVICING and a SERVICING drive instruction to B001002, a slot that is not among
    // the preference entries.
    WorkAssignment wa = getControlDispatcher().preDispatchItvServiceMove(_testAgvGkey, "RECHARGE");
    assertNotNull(wa);
    assertEquals(WaMovePurposeEnum.ITV_SERVICING, wa.getWorkassignmentMovePurposeEnum());

    DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(wa);
    assertNotNull(driveInstruction);
    LocPosition pos = driveInstruction.getDiPosition();
    assertEquals(DriveInstructionTypeEnum.SERVICING, driveInstruction.getDiType());
    assertEquals("B001002", pos.getPosSlot());
    endHibernate();
  }

  // Prepositioning

  public void testAgvIdleLocationOkPrepositioningOn() {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001"); // McTp - TP OK
    getOtherAgv().setCheLastKnownLocPos(null);

    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    endHibernate();

    // Each of the six prepositioning tests ends in this helper, and every one expects
    // repositioning whether the setting is true or false.
    assertAgvShouldBeRepositioned(deckingProperties, true);
  }

  public void testAgvIdleLocationOkPrepositioningOff() {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001"); // McTp - TP OK
    getOtherAgv().setCheLastKnownLocPos(null);

    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    endHibernate();

    assertAgvShouldBeRepositioned(deckingProperties, false);
  }

  public void testAgvIdleLocationNotOkPrepositioningOn() {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001"); // McTp - blocked for Yard
    getOtherAgv().setCheLastKnownLocPos(null);

    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    setStackStatusBlockedDirect("A001001");
    endHibernate();

    assertAgvShouldBeRepositioned(deckingProperties, true);

    startHibernateAtYard1111();
    setStackStatusDirect("A001001");
    endHibernate();
  }

  public void testAgvIdleLocationNotOkPrepositioningOff() {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001"); // McTp - blocked for Yard
    getOtherAgv().setCheLastKnownLocPos(null);

    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    setStackStatusBlockedDirect("A001001");
    endHibernate();

    assertAgvShouldBeRepositioned(deckingProperties, false);

    startHibernateAtYard1111();
    setStackStatusDirect("A001001");
    endHibernate();
  }

  public void testAgvNotIdlePrepositioningOn() {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001"); // McTp - TP OK
    getOtherAgv().setCheLastKnownLocPos(null);

    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
    endHibernate();

    assertAgvShouldBeRepositioned(deckingProperties, true);

    startHibernateAtYard1111();
    getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
    endHibernate();
  }

  public void testAgvNotIdlePrepositioningOff() {
    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001"); // McTp - TP OK
    getOtherAgv().setCheLastKnownLocPos(null);

    IOptionalProperties deckingProperties = createBatteryLanePrefValues();
    getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
    endHibernate();

    assertAgvShouldBeRepositioned(deckingProperties, false);

    startHibernateAtYard1111();
    getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
    endHibernate();
  }

  private void assertAgvShouldBeRepositioned(@NotNull IOptionalProperties inDeckingProperties,
                                             boolean inTpRepositioningSettingValue) {
    // The first run uses the overload without a context. The second passes a context carrying the
    // battery lane preferences. Both events must be repositioning events for the same setting
    // value.
    ParkingSpotCompletionEvent event1 = runSolverWithTpPrepositioningOnOff(inTpRepositioningSettingValue);

    assertEventIsForRepositioning(event1);

    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _tzKeyList, inDeckingProperties);
    ParkingSpotCompletionEvent event2 = runSolverWithTpPrepositioningOnOff(solveContext, inTpRepositioningSettingValue);

    assertEventIsForRepositioning(event2);
  }

  @Override
  protected void createTestData(@NotNull String inTzaGroupName) throws BizViolation {
    // The incoming group name is ignored; every test here uses TZ group "RECHARGE".
    super.createTestData("RECHARGE");
  }

  @Override
  protected String getYardModelCode() {
    return "45662";
  }

  @NotNull
  private static Map<String, Object> createBatteryLanePrefMap(@NotNull String inBatteryLaneName, int inBatteryLanePrefValue) {
    // The assert runs only with JVM assertions enabled; without them a missing bin surfaces as a
    // NullPointerException at getPrimaryKey.
    AbstractBin batteryLane = getYardBinFromBinName(inBatteryLaneName);
    assert batteryLane != null;
    Map<String, Object> batteryLanePrefMap = new HashMap<>();
    // Each preference entry is a map keyed by the string forms of ABN_GKEY, holding the bin's
    // primary key, and ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE, holding the integer preference.
    batteryLanePrefMap.put(BinField.ABN_GKEY.toString(), batteryLane.getPrimaryKey());
    batteryLanePrefMap.put(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE.toString(), inBatteryLanePrefValue);
    return batteryLanePrefMap;
  }

  @NotNull
  private static IOptionalProperties createBatteryLanePrefValues() {
    IOptionalProperties deckingProperties = new BasicOptionalProperties();
    Collection<Map<String, Object>> batteryLanePrefValues = new ArrayList<>();

    Map<String, Object> batteryLanePrefMapC = createBatteryLanePrefMap("C001001", 50);
    batteryLanePrefValues.add(batteryLanePrefMapC);

    Map<String, Object> batteryLanePrefMapD = createBatteryLanePrefMap("D001001", 100);
    batteryLanePrefValues.add(batteryLanePrefMapD);

    // Both maps are stored as one collection under "batteryLanePrefValues". The tests above treat
    // the higher value as preferred: D001001 with 100 is expected over C001001 with 50.
    deckingProperties.setOptionalProperty("batteryLanePrefValues", batteryLanePrefValues);
    return deckingProperties;
  }

  private static final Logger LOGGER = Logger.getLogger(ParkingDeckerRechargeSaTestSuite.class);
}
