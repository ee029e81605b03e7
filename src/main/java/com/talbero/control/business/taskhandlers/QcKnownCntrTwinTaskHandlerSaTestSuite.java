/*
 * Drives the quay crane task handlers through a full twin load with two work assignments on one
 * crane, checking work assignment status, move stage and recorded events after each step.
 * createTestEntities builds both moves and returns the first gkey while storing the second in
 * _qcWa2Gkey, so it must run before any assertion uses that field. The test then runs, for both
 * containers, the OnQc handler, a chain of Handled events moving each box from AGV to spreader,
 * platform, spreader and vessel, the Identified handler and finally the OffQc handler.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOnQc;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class QcKnownCntrTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {
    public QcKnownCntrTwinTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        // Raises only this class's logger to DEBUG, after the base setup has run.
        LOGGER.setLevel(Level.DEBUG);
    }

    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    @Override
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
        // Yard and CHEs are initialized here, before the data is handed back, so every test works
        // against the same twin load job layout.
        BaseTwinCntrMoveTestData data = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        data.initYardAndChes();
        return data;
    }

    /**
     * Uses two Hibernate sessions: the first purges earlier moves and history and creates the
     * units, the second dispatches the twinned carry, runs each unit's ASC move to its fetch CHE
     * and starts a QC move for each unit onto its put CHE. A BizViolation fails the test through
     * failOnException, and the finally block ends whichever session is open; a gkey that was never
     * assigned stays -1.
     */
    Long createTestEntities() {
        Long qcWaGkey = -1L;
        // Reset so a value left from an earlier call is never mistaken for a fresh gkey when setup
        // fails.
        _qcWa2Gkey = -1L;
        try {
            startHibernateAtYard1111();
            activateInitializedGlobalData();
            _data.purgeMovesAndHistory();
            _data.initUnits();
            // The first session ends before dispatching, so the second session starts from the
            // purged and reinitialized units.
            endHibernate();

            startHibernateAtYard1111();

            _data.dispatchTwinnedCarryWi();
            _data.performAscMove(_data.getUyv1(), _data.getFetchChe1());
            _data.performAscMove(_data.getUyv2(), _data.getFetchChe2());

            qcWaGkey = _data.initiateQcMove(_data.getUyv1(), _data.getPutChe1()).getWorkassignmentGkey();
            _qcWa2Gkey = _data.initiateQcMove(_data.getUyv2(), _data.getPutChe2()).getWorkassignmentGkey();
        } catch (BizViolation bv) {
            failOnException("createTestEntities", bv);
        } finally {
            endHibernate();
        }
        return qcWaGkey;
    }


    public void testAllTasksInOrderViaPlatform() {
        Long qcWaGkey = createTestEntities();
        // Both assignments start UNKNOWN with the carry still underway, before any crane handler
        // has run.
        assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
        // OnQc changes only the status, to ACCEPTED; the move stage stays CARRY_UNDERWAY until the
        // first Handled event.
        assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(qcWaGkey));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
        // First lift of the first box, from the AGV front slot onto the spreader's L position,
        // which moves the stage to PUT_UNDERWAY.
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
                qcWaGkey, _data.getPutChe1Gkey(), "QC101_TEST0000011_REF",
                "AGV.AGV01.F.F", "QCSPREADER.QC101.P.C.L", EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

        assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000011", "QC101_TEST0000011_REF", "QC101");
        // Spreader to platform L side; the stage stays PUT_UNDERWAY because the box is still on
        // the crane.
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
                qcWaGkey, _data.getPutChe1Gkey(), "QC101_TEST0000011_REF",
                "QCSPREADER.QC101.P.C.L", "QCPLATFORM.QC101.WS.L", EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
        assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000011", "QC101_TEST0000011_REF", "QC101WL.1");
        // The second box is taken only after the first sits on the platform; both boxes use the
        // put CHE 1 gkey because a single crane handles the twin.
        assertHandlerRunsOk(new HandleQcKnownCntrOnQc(), handlerInputMap(_qcWa2Gkey));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
                _qcWa2Gkey, _data.getPutChe1Gkey(), "QC101_TEST0000012_REF",
                "AGV.AGV01.R.F", "QCSPREADER.QC101.P.C.H", EciCraneLiftMode.TWIN));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
        assertEcEventExists("QC101", "QCFL", _qcWa2Gkey, "TEST0000012", "QC101_TEST0000012_REF", "QC101");
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
                _qcWa2Gkey, _data.getPutChe1Gkey(), "QC101_TEST0000012_REF",
                "QCSPREADER.QC101.P.C.H", "QCPLATFORM.QC101.WS.H", EciCraneLiftMode.TWIN));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
        assertEcEventExists("QC101", "QCPL", _qcWa2Gkey, "TEST0000012", "QC101_TEST0000012_REF", "QC101WH.1");
        // Identification leaves the stage unchanged but must record the event and the
        // transfer-allowed events for each box.
        assertHandlerRunsOk(new HandleQcKnownCntrIdentified(), qcEventFieldMapForCntrIdentified(
                qcWaGkey, _data.getPutChe1Gkey(), "QC101_TEST0000011_REF", "TEST0000011"));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

        assertEcEventExists("QC101", "UCID", qcWaGkey, "TEST0000011", "QC101_TEST0000011_REF", null);
        assertTransferAllowedEventsExists("QC101", qcWaGkey, "TEST0000011", "QC101_TEST0000011_REF");
        assertHandlerRunsOk(new HandleQcKnownCntrIdentified(), qcEventFieldMapForCntrIdentified(
                _qcWa2Gkey, _data.getPutChe1Gkey(), "QC101_TEST0000012_REF", "TEST0000012"));

        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

        assertEcEventExists("QC101", "UCID", _qcWa2Gkey, "TEST0000012", "QC101_TEST0000012_REF", null);
        assertTransferAllowedEventsExists("QC101", _qcWa2Gkey, "TEST0000012", "QC101_TEST0000012_REF");

        // From platform back to the spreader's M position, once each of the two boxes has been
        // identified.
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
                qcWaGkey, _data.getPutChe1Gkey(), "QC101_TEST0000011_REF",
                "QCPLATFORM.QC101.WS.L", "QCSPREADER.QC101.M.C.L", EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
        assertEcEventExists("QC101", "QCFL", qcWaGkey, "TEST0000011", "QC101_TEST0000011_REF", "QC101");

        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
                _qcWa2Gkey, _data.getPutChe1Gkey(), "QC101_TEST0000012_REF",
                "QCPLATFORM.QC101.WS.H", "QCSPREADER.QC101.M.C.H", EciCraneLiftMode.TWIN));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);
        assertEcEventExists("QC101", "QCFL", _qcWa2Gkey, "TEST0000012", "QC101_TEST0000012_REF", "QC101");

        // The final drop at the vessel destination turns the stage to COMPLETE, and the expected
        // event location is an empty string here.
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
                qcWaGkey, _data.getPutChe1Gkey(), "QC101_TEST0000011_REF",
                "QCSPREADER.QC101.M.C.L",
                BasicVesselTwinLoadJobTestData.AUTODB_POS_1_DESTINATION, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
        assertEcEventExists("QC101", "QCPL", qcWaGkey, "TEST0000011", "QC101_TEST0000011_REF", "");

        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapForCntrHandled(
                _qcWa2Gkey, _data.getPutChe1Gkey(), "QC101_TEST0000012_REF",
                "QCSPREADER.QC101.M.C.H",
                BasicVesselTwinLoadJobTestData.AUTODB_POS_2_DESTINATION, EciCraneLiftMode.TWIN));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
        assertEcEventExists("QC101", "QCPL", _qcWa2Gkey, "TEST0000012", "QC101_TEST0000012_REF", "");

        // OffQc turns each assignment COMPLETED; it runs only after both put moves have finished.
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
        assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);

        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(_qcWa2Gkey));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
    }

    /**
     * Gkey of the second work assignment, written by createTestEntities and read throughout the
     * test.
     */
    protected Long _qcWa2Gkey;

    private static final Logger LOGGER = Logger.getLogger(QcKnownCntrTwinTaskHandlerSaTestSuite.class);
}
