/*
 * Walks a twin discharge from a quay crane to the apron through the QC task handlers in a fixed
 * order, checking work assignment status, move stage and the recorded events after each handler
 * runs. initializeGlobalData builds the twin discharge data together with the yard and CHEs.
 * createTestEntities activates that data, purges earlier moves and history, and recreates the
 * units. The test then dispatches the AGV carry, creates one QC work assignment per fetch CHE, and
 * takes each through on-QC, unknown handled, identified, known handled and off-QC. At the end the
 * AGV's assignment is expected to be pending rejection.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrOnQc;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class QcUnknownCntrTwinToApronTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {

  public QcUnknownCntrTwinToApronTaskHandlerSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Runs through TestNG's BeforeTest hook and turns on DEBUG for this class's logger after the
   * base setup.
   */
  @BeforeTest
  protected void setUp() throws Exception {
    super.setUp();
    LOGGER.setLevel(Level.DEBUG);
  }

  @AfterTest
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Builds the shared twin discharge data once, including yard and CHE setup, and returns it as
   * the global data for activateInitializedGlobalData.
   */
  protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
    BaseTwinCntrMoveTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
    data.initYardAndChes();
    return data;
  }

  /**
   * A BizViolation fails the test through failOnException; the finally block calls endHibernate
   * again even when the try block already ended the session.
   */
  void createTestEntities() {
    try {
      Long latestWaGkey = -1L;
      startHibernateAtYard1111();
      activateInitializedGlobalData();
      _data.purgeMovesAndHistory();
      _data.initUnits();
      endHibernate();
    } catch (BizViolation bv) {
      failOnException("createTestEntities", bv);
    } finally {
      endHibernate();
    }
  }

  // Test the behavior of twin stack dispatches to apron
  public void testTwinDischargeToApron() throws BizViolation {

    createTestEntities();

    startHibernateAtYard1111();

    // The AGV carry is dispatched as a twin and travels to the QC, and one work assignment is
    // created for each fetch CHE. Only the gkeys are kept, because the session ends next and every
    // assertion afterwards looks the assignments up by key.
    Long agvWaGkey = _data.dispatchTwinnedCarryWi().getWorkassignmentGkey();
    ((BasicVesselTwinDschJobTestData) _data).processAgvTravelToQcToLoad();
    Long qcWa1Gkey = WorkAssignment.create(_data.getFetchChe1()).getWorkassignmentGkey();
    Long qcWa2Gkey = WorkAssignment.create(_data.getFetchChe2()).getWorkassignmentGkey();

    endHibernate();

    // Before any handler runs, both QC assignments are UNKNOWN and have no move stage.
    assertWaWiStates(qcWa1Gkey, WaStatusEnum.UNKNOWN, null);
    assertWaWiStates(qcWa2Gkey, WaStatusEnum.UNKNOWN, null);
    // tranId is null when QC_TRANS_ID is null and its string form otherwise; it is passed to the
    // handled events and checked on the events they record.
    String tranId = BasicVesselTwinDschJobTestData.QC_TRANS_ID != null ? String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID) : null;


    // The on-QC handler moves each assignment from UNKNOWN to ACCEPTED, and the two containers go
    // through one after the other.
    assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa1Gkey));
    assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);

    assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa2Gkey));
    assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, null);

    // Reports the first unknown container as handled in TWIN lift mode on the spreader's H side
    // (the second uses L). The status stays ACCEPTED and a QCFL event with no container id is
    // recorded.
    assertHandlerRunsOk(new HandleQcUnknownCntrHandled(), qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                                                                          _data.getFetchChe1Gkey(),
                                                                          "QC102_TEST0000021_REF",
                                                                          "VESSEL.CLAD01",
                                                                          "QCSPREADER.QC102.M.C.H",
                                                                          tranId,
                                                                          EciCraneLiftMode.TWIN));

    assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
    assertEcEventExists("QC102", "QCFL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "QC102", tranId);

    assertHandlerRunsOk(new HandleQcUnknownCntrHandled(), qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                                                                            _data.getFetchChe2Gkey(),
                                                                            "QC102_TEST0000022_REF",
                                                                            "VESSEL.CLAD01",
                                                                            "QCSPREADER.QC102.M.C.L",
                                                                            tranId,
                                                                            EciCraneLiftMode.TWIN));

    assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
    assertEcEventExists("QC102", "QCFL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", tranId);

    // Identification ties the assignment to container TEST0000021. It moves the stage to
    // FETCH_UNDERWAY and records a UCID event and transfer-allowed events, and the QCFL event is
    // now expected to carry the container id.
    assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(), qcEventFieldMapForCntrIdentified(qcWa1Gkey,
                                                                            _data.getFetchChe1Gkey(),
                                                                            "QC102_TEST0000021_REF",
                                                                            "TEST0000021"));
    assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
    assertEcEventExists("QC102", "UCID", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", null);
    assertTransferAllowedEventsExists("QC102", qcWa1Gkey,"TEST0000021","QC102_TEST0000021_REF");
    assertEcEventExists("QC102", "QCFL", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", tranId);

    assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(), qcEventFieldMapForCntrIdentified(qcWa2Gkey,
                                                                            _data.getFetchChe2Gkey(),
                                                                            "QC102_TEST0000022_REF",
                                                                        "TEST0000022"));
    assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
    assertEcEventExists("QC102", "UCID", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", null);
    assertTransferAllowedEventsExists("QC102", qcWa2Gkey,"TEST0000022","QC102_TEST0000022_REF");
    assertEcEventExists("QC102", "QCFL", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102");

    // Test for twins to take advantage of mdd pick up
    assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                                                                          _data.getFetchChe1Gkey(),
                                                                          "QC102_TEST0000021_REF",
                                                                          "QCSPREADER.QC102.M.C.H",
                                                                          "QCSTACK.QC102.L",
                                                                          tranId,
                                                                          EciCraneLiftMode.TWIN));

    assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
    assertEcEventExists("QC102", "QCPL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "APRN", tranId);

    assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                                                                          _data.getFetchChe2Gkey(),
                                                                          "QC102_TEST0000022_REF",
                                                                          "QCSPREADER.QC102.M.C.L",
                                                                          "QCSTACK.QC102.H",
                                                                          tranId,
                                                                          EciCraneLiftMode.TWIN));

    assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
    assertEcEventExists("QC102", "QCPL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "APRN", tranId);
    // Off-QC completes each QC assignment and leaves both at CARRY_READY.
    assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa1Gkey));
    assertWaWiStates(qcWa1Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);

    assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa2Gkey));
    assertWaWiStates(qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);

    // The AGV carry assignment dispatched at the start is expected to be PENDING_REJECTION once
    // both containers are off the QC.
    assertWaWiStates(agvWaGkey, WaStatusEnum.PENDING_REJECTION, null);
  }

  private static final Logger LOGGER = Logger.getLogger(QcUnknownCntrTwinToApronTaskHandlerSaTestSuite.class);
}
