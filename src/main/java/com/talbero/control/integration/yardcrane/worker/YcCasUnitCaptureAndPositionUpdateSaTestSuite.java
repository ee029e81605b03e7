/*
 * Drives a crane adapter's unit-capture and position-update web-service calls and checks that they
 * raise EC events on the CHE QC102 and update the unit. setUp reloads the default discharge test
 * data inside the yard session before each test. Each test returns early, without failing, when
 * the yardcrane adapter type is not configured. For each expected event type, a listener is
 * registered before the web-service call and waited on afterwards. Every call uses the same unit
 * digits "TEST0000002", the reference "QC102_TEST0000002_REF", the transaction id, the user
 * context and the scope, so lift, identification and set all act on one unit.
 */
package com.talbero.control.integration.yardcrane.worker;

import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YcCasUnitCaptureAndPositionUpdateSaTestSuite extends BaseYcWorkerFlowTestCase {
  /**
   * Authenticated once, when the class loads, with empty scope coordinates; every web-service call
   * in the suite shares it.
   */
  private static final UserContext USER_CONTEXT = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
                                                                                                  new ScopeCoordinates(new Serializable[0]));
  /**
   * Replaced and reset in setUp, so each test starts from the default data.
   */
  private BasicVesselDschOnAgvJobTestData _data;

  /**
   * Sent with every web-service call; its last id matches LOCATION_YARD.
   */
  private static final ScopeCoordinateIdsWsType SCOPE_COORDINATES_WS_TYPE = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111",
                                                                                                                                        "YRD1111");
  /**
   * Timeout passed to waitForCheEvent for each awaited event.
   */
  protected static final long MAX_WAIT_FOR_EVENT_TIME = 30L;
  protected static final String VISIT_TYPE_VESSEL = "VESSEL";

  protected static final String LIFT_ACTION = "Lift";
  protected static final String SET_ACTION = "Set";

  /**
   * Location-type codes, locations and bollard codes passed as the row, column and tier arguments
   * of sendPositionUpdate.
   */
  protected static final String LOC_TYPE_QC_STACK = "Q";
  protected static final String LOC_TYPE_QC_SPREADER_MAIN = "S";
  protected static final String LOCATION_YARD = "YRD1111";
  protected static final String QC102_BLOCK = "QC102";
  protected static final String QC_LOCATION_CENTER = "C";
  protected static final String QC_LOCATION_HIGH_BOLLARD = "H";
  protected static final String QC_LOCATION_LOW_BOLLARD = "L";

  public YcCasUnitCaptureAndPositionUpdateSaTestSuite(String inS) {
    super(inS);
    // Raises logging to DEBUG for this class and the ESB Mule server manager; the change is not
    // undone in tearDown.
    LogUtils.setLogLevel(YcCasUnitCaptureAndPositionUpdateSaTestSuite.class, Level.DEBUG);
    LogUtils.setLogLevel(ESBMuleServerManager.class, Level.DEBUG);

  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    _data = BasicVesselDschOnAgvJobTestData.getDefaultData();
    // throwIfError turns an exception raised inside the session into a test failure.
    sessionForYard1111().invokeRunnable(() -> _data.reset()).throwIfError();
  }

  public void testUnitCaptureUsingYcAdapter() {
    if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("yardcrane")) {
      return;
    }

    // look up the unit before it is captured
    sessionForYard1111().invokeRunnable(() -> ControlTestUtils.getUnitManager().findActiveUfvForUnitDigits("TEST0000002"))
        .throwIfError();


    String validEquipType = "2200";


    // Registering before the call means an event raised while the call runs is not missed.
    listenForEcEvent("UCID");
    String result = performUnitIdentification(validEquipType);
    LOGGER.info("log info " + result);



    // The raw response text is checked, first for null, then for the code "NCAS-2002".
    assertNotNull("Null result received", result);
    // verify no errors are returned
    assertTrue ("No success code in the result", result.contains("NCAS-2002"));

    // wait for the unit capture event
    waitForEcEvent("UCID");

    // verify the unit was created with the captured equipType.
    sessionForYard1111().invokeRunnable(() -> {
      UnitFacilityVisit ufv = ControlTestUtils.getUnitManager().findActiveUfvForUnitDigits("TEST0000002");
      Unit unit = ufv.getUfvUnit();
      assertNotNull("Unit not created", unit);
      EquipType equipType = unit.getUnitEquipment().getEqEquipType();
      assertNotNull("equipType is null in created unit", equipType);

      String equipTypeId = equipType.getEqtypId();
      // Compared with the literal, which has the same value as validEquipType passed to the
      // capture call.
      assertEquals("Unit was created with invalid equipType", "2200", equipTypeId);
    }).throwIfError();



  }

  public void testUnitPositionUpdate() {
    if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("yardcrane")) {
      return;
    }

    // Lift from the yard on to the spreader
    listenForEcEvent("QCFL");
    // Lift: the current location is the main spreader in QC102, with row, column and tier all "C",
    // and every previous-location argument is null.
    sendPositionUpdate(LIFT_ACTION, LOC_TYPE_QC_SPREADER_MAIN, LOCATION_YARD, QC102_BLOCK, QC_LOCATION_CENTER, QC_LOCATION_CENTER, QC_LOCATION_CENTER,
        null, null, null, null, null, null);

    waitForEcEvent("QCFL");

    // perform unit identification
    listenForEcEvent("UCID");
    // Uses the one-argument overload, so the equip type is "2200".
    performUnitIdentification();
    waitForEcEvent("UCID");

    // Now set the unit down from the spreader onto the QC stack
    listenForEcEvent("QCPL");
    // Both listeners are registered before the single set call, then waited on in order.
    listenForEcEvent("CMPL");
    // Set: the current location is QC stack row "1", column "H" and an empty tier. The previous
    // location repeats the spreader location given to the earlier lift.
    sendPositionUpdate(SET_ACTION,
                       LOC_TYPE_QC_STACK,
                       LOCATION_YARD,
                       QC102_BLOCK,
                       "1",
                       QC_LOCATION_HIGH_BOLLARD,
                       "",
                       LOC_TYPE_QC_SPREADER_MAIN,
                       LOCATION_YARD,
                       QC102_BLOCK,
                       QC_LOCATION_CENTER,
                       QC_LOCATION_CENTER,
                       QC_LOCATION_CENTER);


    waitForEcEvent("QCPL");
    waitForEcEvent("CMPL");


  }


  /**
   * Sends a "Create" capture with door direction NORTH and "Y" as the last argument, and returns
   * the service's response text unparsed.
   */
  private String performUnitIdentification(@NotNull String inValidEquipType) {
    return CasTestUtils.invokeWSForUnitCapture("CLAD01", "QC102_TEST0000002_REF",
                                               String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID), QC102_BLOCK, "Create",
                                               "TEST0000002", null, DoorDirectionEnum.NORTH,
                                               inValidEquipType, USER_CONTEXT, SCOPE_COORDINATES_WS_TYPE, "Y");
  }

  /**
   * Convenience overload that fixes the equip type at "2200".
   */
  private String performUnitIdentification() {
    return performUnitIdentification("2200");
  }

  /**
   * Only the action and the current and previous location fields vary; the visit type, device
   * "CLAD01", block, reference, transaction id and unit digits are fixed. Callers pass nulls for
   * the previous location when there is none.
   */
  protected void sendPositionUpdate(@NotNull  String inCraneActionType, @NotNull String inCurrLocType, @NotNull String inCurrLocation,
                                    @NotNull String inCurrBlock, @NotNull String inCurrRow, @NotNull String inCurrColumn, @NotNull String inCurrTier,
                                    @Nullable String inPrevLocType, @Nullable String inPrevLocation, @Nullable String inPrevBlock,
                                    @Nullable String inPrevRow, @Nullable String inPrevColumn, @Nullable String inPrevTier) {

    // lift /set always update units having the same ID.
    String result = CasTestUtils.invokeWSForUnitPositionUpdate(VISIT_TYPE_VESSEL,
                                                               "CLAD01",
                                                               QC102_BLOCK,
                                                               inCraneActionType,
                                                               "QC102_TEST0000002_REF",
                                                               String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
                                                               "TEST0000002",
                                                               inCurrLocType,
                                                               inCurrLocation,
                                                               inCurrBlock,
                                                               inCurrRow,
                                                               inCurrColumn,
                                                               inCurrTier,
                                                               inPrevLocType,
                                                               inPrevLocation,
                                                               inPrevBlock,
                                                               inPrevRow,
                                                               inPrevColumn,
                                                               inPrevTier, USER_CONTEXT, SCOPE_COORDINATES_WS_TYPE);

    // Fails the test unless the response contains the success text.
    assertTrue(result.contains("Unit position update handled successfully"));
  }

  private void listenForEcEvent(@NotNull final String inEcEventType) {
    // The listener is registered inside the yard session, before the call that raises the event,
    // and the wait runs outside it. Both use QC102_BLOCK as the CHE.
    sessionForYard1111().invokeRunnable(() -> ControlTestUtils.listenForCheEvent(QC102_BLOCK,
                                                                                 inEcEventType,
                                                                                 ControlTestUtils.WaitForEventClassEnum.EC_EVENT)).throwIfError();
  }

  /**
   * Called outside the yard session, and blocks for up to MAX_WAIT_FOR_EVENT_TIME for an event
   * registered by listenForEcEvent.
   */
  private void waitForEcEvent(@NotNull final String inEcEventType) {
    ControlTestUtils.waitForCheEvent(QC102_BLOCK, inEcEventType, MAX_WAIT_FOR_EVENT_TIME, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
  }


}
