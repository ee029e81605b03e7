/*
 * Drives a twin discharge of two containers from a vessel through a fixed sequence of quay-crane
 * task handlers and checks the work assignment (WA) and work instruction (WI) states after each
 * one. The sequence for each of the two WAs is: unknown container on the QC, unknown container
 * handled, identified, known container handled, then off the QC. Between the handled and
 * identified steps, the test gives the two unit visits opposite door directions. It then asserts
 * that the two carry WIs were sent to different yard blocks. `setUp` stores the CHE weight-limit
 * setting and purges service events and alarms, and `tearDown` writes the stored setting back.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrOnQc;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class AshQcUnknownCntrTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {

    public AshQcUnknownCntrTwinTaskHandlerSaTestSuite(final String inS) {
        super(inS);

    }

    protected Long _qcWa2Gkey;

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        startHibernateAtYard1111();
        // Stored in `_weightLimitSettings` so that `tearDown` can restore it after the suite.
        _weightLimitSettings = (String) getSetting(ArgoConfig.CHE_WEIGHT_LIMITS);
        ControlTestUtils.purgeAllServiceEventsAndAlarms();
        endHibernate();
        // Raises this class's logger to DEBUG for the run; the level is never set back.
        LOGGER.setLevel(Level.DEBUG);
    }

    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        startHibernateAtYard1111();
        setSetting(ArgoConfig.CHE_WEIGHT_LIMITS, _weightLimitSettings);
        endHibernate();
        super.tearDown();
    }

    @Override
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {

        // Builds the vessel discharge job data, then sets up its yard and CHEs before the base
        // class keeps it as `_data`.
        BaseTwinCntrMoveTestData td = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        td.initYardAndChes();
        return td;
    }


    /**
     * Both WAs move through each stage in lockstep, WA1 then WA2, and each stage's state is
     * asserted before the next stage starts. A stage's handler must not run before the earlier
     * stages have finished for that WA.
     */
    public void testTwinDischargeToQcLaneWithOppositeDoorDirection() throws BizViolation {
        startHibernateAtYard1111();
        activateInitializedGlobalData();
        // Moves and history are purged and units re-created in their own session. That session is
        // ended before the dispatch, so the dispatch starts from fresh units.
        _data.purgeMovesAndHistory();
        _data.initUnits();
        endHibernate();
        startHibernateAtYard1111();
        // Index 0 and index 1 of the returned array are the two halves of the twin. They pair with
        // fetch CHE 1/2, reference ..21/..22 and spreader side L/H below.
        WorkAssignment[] qcWas = ((BasicVesselTwinDschJobTestData) _data).dispatchQcMove();
        Long qcWa1Gkey = qcWas[0].getWorkassignmentGkey();
        Long qcWa2Gkey = qcWas[1].getWorkassignmentGkey();
        endHibernate();
        // Check initial WorkAssignment states
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.UNKNOWN, null);
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.UNKNOWN, null);

        // Stays null when `QC_TRANS_ID` is null and otherwise is its string form. It is sent with
        // the handled events and expected back on their QCFL and QCPL events, but the
        // identified-stage events are checked with a null transaction id.
        String tranId = (BasicVesselTwinDschJobTestData.QC_TRANS_ID != null) ?
                String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID) : null;
        // Unknown container on QC for first WA
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa1Gkey));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        // Unknown container on QC for second WA
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, null);
        // Unknown container handled for first WA
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(), qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "VESSEL.CLAD01",
                "QCSPREADER.QC102.M.C.L", tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "QC102",
                tranId, true);
        // Unknown container handled for second WA
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(), qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "VESSEL.CLAD01",
                "QCSPREADER.QC102.M.C.H", tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102",
                tranId, true);


        // Set Door Directions on opposite values to each other
        startHibernateAtYard1111();
        // This is the condition under which the last assertion expects different blocks: unit 1
        // faces NORTH and unit 2 faces SOUTH. Both carry WIs are also marked not definite, all in
        // one session, before the identify handlers run.
        UnitFacilityVisit unitFacilityVisit1 = _data.getUfv1();
        unitFacilityVisit1.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        UnitFacilityVisit unitFacilityVisit2 = _data.getUfv2();
        unitFacilityVisit2.updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
        _data.getCarryWi1().updateIsDefiniteMove(false);
        _data.getCarryWi2().updateIsDefiniteMove(false);
        endHibernate();

        // The reference string must match the one sent in the unknown-handled step. The handler
        // and the event checks tie the identified container TEST0000021 to that earlier lift
        // through it.
        Map<String, Object> paramMap = qcEventFieldMapForCntrIdentified(qcWa1Gkey, _data.getFetchChe1Gkey(),
                "QC102_TEST0000021_REF", "TEST0000021");

        // Unknown container identified for first WA
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(), paramMap);
        // Once identified, the WA stays ACCEPTED and the WI move stage becomes FETCH_UNDERWAY.
        // Before this step it had no stage.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "UCID", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", null, null, false);
        // Transfer Allowed
        assertTransferAllowedEventsExists("QC102", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF");
        // After identification a QCFL event is also expected, this time carrying the container id
        // and a null transaction id.
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", null, true);

        Map<String, Object> twinParamMap = qcEventFieldMapForCntrIdentified(qcWa2Gkey, _data.getFetchChe2Gkey(),
                "QC102_TEST0000022_REF", "TEST0000022");

        // Unknown container identified for second WA
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(), twinParamMap);
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "UCID", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", null, null, false);
        // Transfer Allowed
        assertTransferAllowedEventsExists("QC102", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF");
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", null, true);


        // Known container handled for first WA
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.L" ,"QCSTACK.QC102.L",
                tranId, EciCraneLiftMode.TWIN));
        // The known-handled event moves each container from its spreader side to the matching QC
        // stack side (L for WA1, H for WA2), which moves the WI to CARRY_READY with an APRN QCPL
        // event.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        assertEcEventExists("QC102", "QCPL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "APRN", tranId, true);
        // Known container handled for second WA
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(), qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.H" ,"QCSTACK.QC102.H",
                tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);

        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        assertEcEventExists("QC102", "QCPL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "APRN", tranId, true);

        // Known container off QC for first WA
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa1Gkey));
        // Off-QC completes the WA but leaves the WI at CARRY_READY for the yard carry still to
        // come.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);
        // Known container off QC for second WA
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);

        // Runs in its own session so the carry WIs are read after all handlers have finished.
        // `throwIfError` brings any assertion failure inside the lambda out to the test.
        sessionForYard1111().invokeRunnable(() -> {
            // Check transfer point container move have been assigned to different blocks
            WorkInstruction wi1 = _data.getCarryWi1();
            String wi1Block = wi1.getWiToPosition().getBlockName();
            WorkInstruction wi2 = _data.getCarryWi2();
            String wi2Block = wi2.getWiToPosition().getBlockName();
            // Compares the block names of the two carry WIs' to-positions and fails if they are
            // equal.
            assertTrue("Moves *not* planned to different blocks as expected", !wi1Block.equals(wi2Block));
        }).throwIfError();
    }

    /**
     * Null until `setUp` fills it.
     */
    private String _weightLimitSettings = null;
    private static final Logger LOGGER = Logger.getLogger(AshQcUnknownCntrTwinTaskHandlerSaTestSuite.class);
}
