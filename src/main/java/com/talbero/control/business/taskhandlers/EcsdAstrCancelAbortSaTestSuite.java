/*
 * Tests twinned vessel-discharge carry work assignments as ASTR task handler extensions move them
 * through their states, ending in either a CHE hard reset or an ECS abort. Each test rebuilds its
 * data with createTestEntities and dispatches the twinned carry WIs. It then runs
 * HandleAstrInitializeMove and, where needed, the lift and grounding handlers, checking WA, WI and
 * CHE states after every step. Hard-reset tests call listenForEvent before resetChe, then
 * waitForEvent, which blocks until eventReceived puts the matching bus event into the shared
 * _foundEvent future. That event is then handed to HandleAstrHardCancel. Each helper opens and
 * closes its own Hibernate session at yard 1111, so a test must call them in sequence and not nest
 * them.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.ContainerMoveRejectedEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.dtls.DtlsTwinVesselDischargeTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;
import org.testng.annotations.BeforeTest;

/**
 * Simulate ASTR cancels and aborts.
 */
public class EcsdAstrCancelAbortSaTestSuite extends BaseTaskHandlerTestCaseForTwins implements EventCallback {

    public EcsdAstrCancelAbortSaTestSuite(String s) {
        super(s);
    }

    /**
     * Sets the class logger to DEBUG so the listen, wait, ignore and found messages from the event
     * helpers appear in the test output; this runs after the base setup.
     */
    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        LOGGER.setLevel(Level.DEBUG);
        turnOnN4MoveCompletion();
    }

    /**
     * Puts the shared test data back into a known state before each test: it resets the carry
     * CHE's last known position, purges earlier moves and history, and re-initializes the units
     * and CHE states. A BizViolation fails the test.
     */
    void createTestEntities() {
        try {
            startHibernateAtYard1111();
            activateInitializedGlobalData();
            ControlTestUtils.resetCheLastKnownLocPos(_data.getCarryChe());
            _data.purgeMovesAndHistory();
            _data.initUnits();
            _data.resetCheStates();
        } catch (BizViolation bv) {
            failOnException("createTestEntities", bv);
        } finally {
            // Runs in finally so the session is closed even when a step throws, leaving the next
            // helper free to open its own.
            endHibernate();
        }
    }

    @Override
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
        BaseTwinCntrMoveTestData data = DtlsTwinVesselDischargeTestData.getTestData();
        data.initYardAndChes();
        return data;
    }

    /**
     * Hard reset while the CHE is still on its way to pick: after initialization the WA is
     * ACCEPTED and the CHE is EMPTYTOROW. The reset must reject the WA and leave the CHE IDLE.
     */
    public void testHardResetBeforePick() {
        // arrange
        createTestEntities();
        // The WA gkey returned here is the one later compared with the reset event's primary key
        // and used for the WA-specific assertions.
        Long wa1Gkey = dispatchTwinnedCarryWi();

        // act
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);

        // assert
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        // listen for ASTR reset
        listenForEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET.getName());

        // hard-reset the carry CHE
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        getControlBizFacade().resetChe(getTestUserContextAtYrd1111(), mc, String.valueOf(_data.getCarryCheGkey()), null, true);

        // wait up to 10 seconds for ASTR to reset, check it.
        IBusEvent cheResetEvent = waitForEvent();
        // The reset event must carry the WA gkey as its entity primary key; this links the CHE
        // reset to the dispatched assignment.
        assertEquals(cheResetEvent.getEntityPrimaryKey(), wa1Gkey);
        // The captured event is passed to the cancel handler under the WORKFLOW_EVENT key, through
        // the IBusEvent overload below.
        assertTaskHandlerExtensionRunsOk("HandleAstrHardCancel", cheResetEvent);

        // assert
        assertWaCheStates(wa1Gkey, WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
        // The hard-cancel path records a fixed reason in the WA error details, not an ECS problem
        // code.
        assertWaErrorDetails(wa1Gkey, "CHE hard-reset by the user");
    }

    /**
     * Same hard-reset flow, but after the containers are lifted: the WIs are CARRY_UNDERWAY and
     * the CHE is LADENTOROW, yet the reset still rejects the WA and returns the CHE to IDLE.
     */
    public void testHardResetAfterPick() {
        // arrange
        createTestEntities();
        Long wa1Gkey = dispatchTwinnedCarryWi();

        // act
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);

        // assert
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted",
                eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
                        _data.getUnit1Id(), ((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos1(),
                        _data.getUnit2Id(), ((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos2()));

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

        // listen for ASTR reset
        listenForEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET.getName());

        // hard-reset the carry CHE
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        getControlBizFacade().resetChe(getTestUserContextAtYrd1111(), mc, String.valueOf(_data.getCarryCheGkey()), null, true);

        // wait up to 10 seconds for ASTR to reset, check it.
        IBusEvent cheResetEvent = waitForEvent();
        assertEquals(cheResetEvent.getEntityPrimaryKey(), wa1Gkey);
        assertTaskHandlerExtensionRunsOk("HandleAstrHardCancel", cheResetEvent);

        // assert
        assertWaCheStates(wa1Gkey, WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
        assertWaErrorDetails(wa1Gkey, "CHE hard-reset by the user");
    }

    /**
     * Hard reset after both containers are grounded but before completion, when the WA is still
     * ACCEPTED, the WIs are CARRY_COMPLETE and the CHE is already IDLE. The reset still moves the
     * WA to REJECTED.
     */
    public void testHardResetAfterGroundingBeforeCompletion() {
        // arrange
        createTestEntities();
        Long wa1Gkey = dispatchTwinnedCarryWi();

        // act
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);

        // assert
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted",
                eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
                        _data.getUnit1Id(), ((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos1(),
                        _data.getUnit2Id(), ((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos2()));

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded",
                eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
                        _data.getUnit1Id(), ((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos1(),
                        _data.getUnit2Id(), ((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos2()));

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);

        // listen for ASTR reset
        listenForEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET.getName());

        // hard-reset the carry CHE
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        getControlBizFacade().resetChe(getTestUserContextAtYrd1111(), mc, String.valueOf(_data.getCarryCheGkey()), null, true);

        // wait up to 10 seconds for ASTR to reset, check it.
        IBusEvent cheResetEvent = waitForEvent();
        assertEquals(cheResetEvent.getEntityPrimaryKey(), wa1Gkey);
        assertTaskHandlerExtensionRunsOk("HandleAstrHardCancel", cheResetEvent);

        // assert
        assertWaCheStates(wa1Gkey, WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
        assertWaErrorDetails(wa1Gkey, "CHE hard-reset by the user");
    }

    /**
     * Abort before any pick on a PLANNED discharge: the WA becomes ABORTED and the CHE IDLE. The
     * WIs stay PLANNED with suspend state NONE, a CNCL event is recorded, the dispatch flag is
     * cleared and the WI loses its CHE. A second dispatch must then bring the move back.
     */
    public void testAbortPlannedVesselDischarge() {
        // arrange
        createTestEntities();
        Long wa1Gkey = dispatchTwinnedCarryWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);

        // act
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.EMPTYTOSHIP);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
        // No CNCL event may exist before the abort, so the later check that one exists proves the
        // abort handler created it.
        assertEcEvent("CNCL", false);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrMoveAborted",
                eventFieldMapForAbort(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG,
                ContainerMoveRejectedEnum.CONTAINER_MOVES_NOT_IN_SEQUENCE));

        // assert
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
        // The expected detail is the problem detail, ": " and the code name, e.g. "WA aborted or
        // canceled by the test" + ": " + "CONTAINER_MOVES_NOT_IN_SEQUENCE".
        assertWaErrorDetails(wa1Gkey, "WA aborted or canceled by the test: CONTAINER_MOVES_NOT_IN_SEQUENCE");
        assertEcEvent("CNCL", true);
        assertWiEcStateDispatch(false);
        assertWiChe(null);

        // dispatch the move again after the abort
        dispatchTwinnedCarryWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
    }

    /**
     * Uses the same steps, inputs and expected states as the planned-discharge abort test above.
     */
    public void testAbortVesselDischargeOnQc() {
        // arrange
        createTestEntities();
        Long wa1Gkey = dispatchTwinnedCarryWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);

        // act
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.EMPTYTOSHIP);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
        assertEcEvent("CNCL", false);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrMoveAborted",
                eventFieldMapForAbort(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG,
                ContainerMoveRejectedEnum.CONTAINER_MOVES_NOT_IN_SEQUENCE));

        // assert
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
        assertWaErrorDetails(wa1Gkey, "WA aborted or canceled by the test: CONTAINER_MOVES_NOT_IN_SEQUENCE");
        assertEcEvent("CNCL", true);
        assertWiEcStateDispatch(false);
        assertWiChe(null);

        // dispatch the move again after the abort
        dispatchTwinnedCarryWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
    }

    /**
     * Same abort flow, but the WIs start at CARRY_READY. Here the abort sets suspend state
     * SYSTEM_BYPASS, unlike the PLANNED case, and re-dispatching puts it back to NONE.
     */
    public void testAbortCarryReadyVesselDischargeBeforePick() {
        // arrange
        createTestEntities();
        // The stage change runs in its own session and finishes before dispatch, so the dispatched
        // WA sees both WIs at CARRY_READY.
        startHibernateAtYard1111();
        // Both twinned WIs are updated so their stages stay equal; the state assertions check them
        // as a pair.
        _data.getCarryWi1().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _data.getCarryWi2().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        endHibernate();
        Long wa1Gkey = dispatchTwinnedCarryWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_READY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);

        // act
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.EMPTYTOSHIP);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
        assertEcEvent("CNCL", false);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrMoveAborted",
                eventFieldMapForAbort(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG,
                ContainerMoveRejectedEnum.UNKNOWN_REASON));

        // assert
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_READY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        assertWaErrorDetails(wa1Gkey, "WA aborted or canceled by the test: UNKNOWN_REASON");
        assertEcEvent("CNCL", true);
        assertWiEcStateDispatch(false);
        assertWiChe(null);

        // dispatch the move again after the abort
        dispatchTwinnedCarryWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_READY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
    }

    /**
     * Turns the twinned WIs into yard moves before dispatch. Initialization then sends the CHE
     * EMPTYTOROW instead of EMPTYTOSHIP, and the abort applies SYSTEM_BYPASS even though the stage
     * is still PLANNED.
     */
    public void testAbortYardMoveBeforePick() {
        // arrange
        createTestEntities();
        startHibernateAtYard1111();
        _data.getCarryWi1().updateWiMoveKind(WiMoveKindEnum.YardMove);
        _data.getCarryWi2().updateWiMoveKind(WiMoveKindEnum.YardMove);
        endHibernate();
        Long wa1Gkey = dispatchTwinnedCarryWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);

        // act
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.EMPTYTOROW);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
        assertEcEvent("CNCL", false);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrMoveAborted",
                eventFieldMapForAbort(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG,
                ContainerMoveRejectedEnum.CONTAINER_MOVES_NOT_IN_SEQUENCE));

        // assert
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        assertWaErrorDetails(wa1Gkey, "WA aborted or canceled by the test: CONTAINER_MOVES_NOT_IN_SEQUENCE");
        assertEcEvent("CNCL", true);
        assertWiEcStateDispatch(false);
        assertWiChe(null);

        // dispatch the move again after the abort
        dispatchTwinnedCarryWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
    }

    /**
     * Abort after the lift: the WA becomes ABORTED but the CHE stays LADENTOROW, since it still
     * holds the containers. Re-dispatching keeps the WIs at CARRY_UNDERWAY.
     */
    public void testAbortAfterPick() {
        // arrange
        createTestEntities();
        Long wa1Gkey = dispatchTwinnedCarryWi();

        // act
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);

        // assert
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted",
                eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
                        _data.getUnit1Id(), ((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos1(),
                        _data.getUnit2Id(), ((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos2()));

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.LADENTOROW);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
        assertEcEvent("CNCL", false);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrMoveAborted",
                eventFieldMapForAbort(_data.getCarryWaGkey(), null,
                ContainerMoveRejectedEnum.STACK_BLOCKED));

        // assert
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.LADENTOROW);
        assertWaErrorDetails(wa1Gkey, "Aborted by ECS: STACK_BLOCKED");
        assertEcEvent("CNCL", true);
        assertWiEcStateDispatch(false);
        assertWiChe(null);

        // dispatch the move again after the abort
        dispatchTwinnedCarryWi();
        // The new WA starts UNKNOWN while the CHE remains LADENTOROW from the lift, and the
        // suspend state is cleared back to NONE.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.LADENTOROW);
        assertWiEcStateDispatch(true);
        assertWiChe(_data.getCarryCheName());
    }

    /**
     * Abort after grounding, followed by yard moves recorded for each unit at its last known
     * position. The WIs must then reach COMPLETE while the WA stays ABORTED, and the WI and unit
     * positions must match the grounding positions.
     */
    public void testAbortAfterGroundingBeforeCompletion() {
        // arrange
        createTestEntities();
        Long wa1Gkey = dispatchTwinnedCarryWi();

        // act
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);

        // assert
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted",
                eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
                        _data.getUnit1Id(), ((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos1(),
                        _data.getUnit2Id(), ((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos2()));

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded",
                eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
                        _data.getUnit1Id(), ((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos1(),
                        _data.getUnit2Id(), ((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos2()));

        // assert
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
        assertWiEcStateDispatch(true);
        assertEcEvent("CNCL", false);

        // act
        assertTaskHandlerExtensionRunsOk("HandleAstrMoveAborted",
                eventFieldMapForAbort(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG, null));

        // assert
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_COMPLETE, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        assertWaErrorDetails(wa1Gkey, TEST_ABORT_CANCEL_MSG);
        assertEcEvent("CNCL", true);

        try {
            // act
            startHibernateAtYard1111();
            // Each position is built from the unit's last known operational position id and its
            // basic length, so the yard move lands where the grounding event put it.
            LocPosition groundingPos1 = new EciPosition(getTestUserContextAtYrd1111(),
                    _data.getUfv1().getUfvLastKnownPosition().getPosOperationalPosId(),
                    _data.getUfv1().getBasicLength()).getLocPosition();
            getControlManager().recordUfvYardMove(groundingPos1, _data.getUfv1());

            LocPosition groundingPos2 = new EciPosition(getTestUserContextAtYrd1111(),
                    _data.getUfv2().getUfvLastKnownPosition().getPosOperationalPosId(),
                    _data.getUfv2().getBasicLength()).getLocPosition();
            getControlManager().recordUfvYardMove(groundingPos2, _data.getUfv2());
        } catch (BizViolation bv) {
            // A BizViolation fails the test with its message; finally closes the session on both
            // paths.
            fail(bv.getLocalizedMessage());
        } finally {
            endHibernate();
        }

        // assert
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.COMPLETE, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        // Checks that units and carry WIs both report the two grounding positions given to
        // HandleAstrContainersGrounded earlier.
        assertUfvAndCarryWiPosMatch(((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos1(),
                ((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos2());
        assertWiEcStateDispatch(false);
        assertWiChe(null);
    }

    /**
     * Builds the abort handler's input map. The detail and code keys are added only when not null,
     * so the handler sees a missing key and not a null value. The code goes in by enum name, e.g.
     * STACK_BLOCKED becomes the string "STACK_BLOCKED".
     */
    protected Map<String, Object> eventFieldMapForAbort(Serializable inWaGkey, @Nullable String inProblemDetail, @Nullable ContainerMoveRejectedEnum inProblemCode) {
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        if (inProblemDetail != null) {
            eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, inProblemDetail);
        }
        if (inProblemCode != null) {
            eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inProblemCode.name());
        }
        return handlerInputMap(eventFieldMap);
    }

    /**
     * Builds the input for both the lift and the grounding handler: the WA gkey plus, for each of
     * the two containers, its id and an EciPosition parsed from the position string in the yard
     * user context. The local names say grounding but hold lift positions when called for a lift.
     */
    protected Map<String, Object> eventFieldMapForLiftOrGrounding(Serializable inWaGkey, String inCntrId1, String inEciPos1, String inCntrId2, String inEciPos2) {
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        UserContext userContext = getTestUserContextAtYrd1111();
        EciPosition groundingPos1 = ControlTestUtils.getEciPositionFromPos(userContext, inEciPos1);
        EciPosition groundingPos2 = ControlTestUtils.getEciPositionFromPos(userContext, inEciPos2);
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, inCntrId1);
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION, groundingPos1);
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR2_ID, inCntrId2);
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION, groundingPos2);
        return handlerInputMap(eventFieldMap);
    }

    /**
     * Builds a map with the WA gkey and, for each of the two containers, its WI gkey and container
     * id, with no positions.
     */
    protected Map<String, Object> eventFieldMapForCompletion(Serializable inWaGkey, Serializable inWi1Gkey, String inCntrId1Id, Serializable inWi2Gkey, String inCntrId2Id) {
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        eventFieldMap.put(EciBizMetafield.ECI_WI1_GKEY, inWi1Gkey);
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, inCntrId1Id);
        eventFieldMap.put(EciBizMetafield.ECI_WI2_GKEY, inWi2Gkey);
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR2_ID, inCntrId2Id);
        return handlerInputMap(eventFieldMap);
    }

    /**
     * Dispatches both twinned carry WIs, stamped with the current time, inside its own session,
     * and returns the gkey of the resulting work assignment.
     */
    protected Long dispatchTwinnedCarryWi() {
        startHibernateAtYard1111();
        Long wa1Gkey = ((DtlsTwinVesselDischargeTestData) _data).dispatchTwinnedCarryWi(new Date()).getWorkassignmentGkey();
        endHibernate();
        return wa1Gkey;
    }

    /**
     * Runs an extension with a captured bus event wrapped under the WORKFLOW_EVENT key, using the
     * thread's user context inside a yard 1111 session.
     */
    protected void assertTaskHandlerExtensionRunsOk(String inExtensionName, IBusEvent inBaseBusEvent) {
        startHibernateAtYard1111();
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("WORKFLOW_EVENT", inBaseBusEvent);
        ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), inExtensionName, inputMap);
        endHibernate();
    }

    /**
     * Loads the WA by the given gkey, not the one held in the test data, so a test can check the
     * exact assignment it dispatched. It then compares the WA status and the job step state of the
     * WA's CHE; failure messages name the entity.
     */
    protected void assertWaCheStates(Long inWaGkey, WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inExpectedCheJobStepState) {
        startHibernateAtYard1111();
        WorkAssignment carryWa = WorkAssignment.hydrate(inWaGkey);
        assertNotNull(carryWa);
        Che carryChe = carryWa.getWorkassignmentChe();

        assertEquals("Failed for " + carryWa, inExpectedWaStatus, carryWa.getWorkassignmentStatusEnum());
        assertEquals("Failed for " + carryChe, inExpectedCheJobStepState, carryChe.getCheJobStepStateEnum());
        endHibernate();
    }

    /**
     * Arms the event capture. A new future for each call keeps an event from an earlier test from
     * being returned. The method then registers this object as the test component's callback and
     * turns on the component and bus distribution. It must run before the action that publishes
     * the event.
     */
    private void listenForEvent(String... inBusEventTypes) {
        _foundEvent = new SimpleFuture<>();
        _expectedEvents = new HashSet<>(Arrays.asList(inBusEventTypes));
        EventBusTestUtils.getTestComponent().setEventCallback(this);
        EventBusTestUtils.getTestComponent().setActive(true);
        EventBusTestUtils.setEventDistribution(true);
        LOGGER.debug("started listening for " + _expectedEvents);
    }

    /**
     * Blocks for at most MAX_WAIT_SECONDS for eventReceived to fill the future; the null check
     * fails the test if no event is returned.
     */
    private IBusEvent waitForEvent() {
        try {
            LOGGER.debug("started wait for " + _expectedEvents);
            IBusEvent foundBusEvent = _foundEvent.getValue(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
            assertNotNull(foundBusEvent);
            LOGGER.debug("wait for " + _expectedEvents + " found " + _foundEvent.getValue());
            return foundBusEvent;
        } finally {
            // finally always removes the callback and turns off the component and distribution,
            // even when the wait or the assertion fails, so later tests start without a live
            // listener.
            EventBusTestUtils.getTestComponent().removeEventCallback(this);
            EventBusTestUtils.getTestComponent().setActive(false);
            EventBusTestUtils.setEventDistribution(false);
        }
    }

    /**
     * Called by the bus test component for each distributed message. It does nothing until
     * listenForEvent has set the expected types. It casts the payload to IBusEvent and completes
     * the future only when the event type is one of the expected types; other events are logged
     * and dropped.
     */
    @Override
    public void eventReceived(@NotNull MuleEventContext inContext, Object inComponent) throws Exception {
        if (_expectedEvents == null) {
            return;
        }

        IBusEvent busEvent = (IBusEvent) inContext.getMessage().getPayload();
        if (!_expectedEvents.contains(busEvent.getEventType())) {
            LOGGER.debug("ignoring event " + busEvent.getEventType());
            return;
        }
        LOGGER.debug("found event " + busEvent.getEventType());
        _foundEvent.setValue(busEvent);
    }

    /**
     * Written by listenForEvent and eventReceived, read by waitForEvent; shared between the test
     * thread and the callback.
     */
    private SimpleFuture<IBusEvent> _foundEvent = null;
    private Set<String> _expectedEvents = null;

    /**
     * Timeout in seconds for waitForEvent.
     */
    private static final int MAX_WAIT_SECONDS = 10;

    private static final String ASTR_2_NAME = "ASTR002";
    private static final String ASTR_3_NAME = "ASTR003";
    /**
     * Passed as the problem detail in the abort tests. The expected error detail is either this
     * text alone or this text followed by ": " and the problem code name.
     */
    private static final String TEST_ABORT_CANCEL_MSG = "WA aborted or canceled by the test";
    private static final Logger LOGGER = Logger.getLogger(EcsdAstrCancelAbortSaTestSuite.class);
}
