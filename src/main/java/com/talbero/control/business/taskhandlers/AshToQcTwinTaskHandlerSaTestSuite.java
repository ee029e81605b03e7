/*
 * Exercises the ASH and AHT event handlers on a twinned vessel discharge, where one carry work
 * assignment is meant to collect two containers at a QC. Each test first calls createTestEntities
 * to reset the yard and dispatch the twinned carry. It then moves both containers to the QC lane,
 * identifies them, and feeds target-lock and arrival events. After that it asks the dispatcher for
 * a laden deliver assignment and drives it through the ASC-side handlers. The shared _data set and
 * _carryWaGkey carry state between steps. Every step runs in its own yard session, opened and
 * closed around it, so entities are looked up again by key rather than reused across steps.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.taskhandlers.ash.HandleAhtTargetLocked;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtAscToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtQcToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshContainerGrounded;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.taskhandlers.ash.HandleAshLoadedAtQc;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshUnloadedAtAsc;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.tls.TlsVesselTwinDschJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Every test follows the same chain: a handler runs on an event field map, then a separate session
 * reads back work assignment status, WI move stage, CHE job step state and EC events. The tests
 * cover a full twin pick, a pick narrowed to one container, an abort, and a cancel.
 */
public class AshToQcTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {
    private static final Logger LOGGER = Logger.getLogger(AshToQcTwinTaskHandlerSaTestSuite.class);
    /**
     * Set by createTestEntities. The abort test reads it both to build the event field map and to
     * hydrate the carry assignment again in a later session.
     */
    protected Long _carryWaGkey;

    public AshToQcTwinTaskHandlerSaTestSuite(String inS) {
        super(inS, "tls", "tls1");
    }

    @Override
    public void setUp() throws Exception {
        // Purging moves and history in a separate session before each test keeps earlier tests
        // from influencing this one. The session is closed again so each test opens its own.
        super.setUp();
        startHibernateAtYard1111();
        ControlTestUtils.purgeMovesAndHistory();
        endHibernate();
    }

    @Override
    protected void assertWaCheStates(WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inExpectedCheJobStepState) {

    }

    @Override
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
        // Moves, stack status records and allowed move kinds are cleared before the yard, CHEs and
        // units are initialised. Repeated calls therefore start from the same emptied state.
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllStackStatusRecords();
        ControlTestUtils.purgeAllMoveKindsAllowed();
        // Default twin discharge data is loaded only when no data set exists yet. The
        // different-block tests call setData beforehand, so their own data set is kept and then
        // initialised the same way.
        if (_data == null) {
            _data = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
        }
        _data.initYardAndChes();
        _data.initUnits();
        return _data;
    }

    /**
     * Must run before createTestEntities, because initializeGlobalData replaces _data only when it
     * is null.
     */
    private void setData(@NotNull TlsVesselTwinDschJobTestData inData) {
        _data = inData;
    }

    /* Creates the twinned carry work assignment and marks it as travelling to pick
    */
    Long createTestEntities() {
        Long qcWaGkey = -1L;
        try {
            startHibernateAtYard1111();
            // The reset and the queue-next-order setting are written in one session, which is
            // closed before a second session dispatches the carry assignment.
            initializeGlobalData();
            // change setting for the logic
            setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true);
            endHibernate();
            startHibernateAtYard1111();

            // only create twin carry
            WorkAssignment wa = _data.dispatchTwinnedCarryWi();
            // Only the key is kept, because each later step hydrates the assignment in a new
            // session.
            _carryWaGkey = wa.getWorkassignmentGkey();
            ((TlsVesselTwinDschJobTestData) _data).markWorkAssignmentTravelToPick(wa);

        } catch (BizViolation bv) {
            // A BizViolation fails the test through failOnException, and the finally block still
            // closes the session.
            failOnException("createTestEntities", bv);
        } finally {
            endHibernate();
        }
        return qcWaGkey;
    }

    // single payload travel fail
    public void testCouldNotPickAsTwinAbort() throws BizViolation {
        // Scenario: an abort with problem code COULD_NOT_PICK_AS_TWIN arrives while the carry is
        // still travelling to pick. The test expects the twin pairing to be broken and the carry
        // to be released.
        createTestEntities();

        startHibernateAtYard1111();
        _data.assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
                WiSuspendStateEnum.NONE, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        endHibernate();

        startHibernateAtYard1111();
        // Both WIs must still be paired before the abort. Otherwise the null checks afterwards
        // would not show that the handler broke the pairing.
        assertNotNull("Before COULD_NOT_PICK_AS_TWIN there is a twin companion for WI1", _data.getCarryWi1().getTwinCompanion(Boolean.FALSE));
        assertNotNull("Before COULD_NOT_PICK_AS_TWIN there is a twin companion for WI2", _data.getCarryWi2().getTwinCompanion(Boolean.FALSE));
        endHibernate();


        // The event carries only the carry WA key and the problem code. handlerInputMap wraps
        // these fields into the input map passed to the handler.
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, _carryWaGkey);
        eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "COULD_NOT_PICK_AS_TWIN");
        Map<String, Object> theMap = handlerInputMap(eventFieldMap);


        // Unlike the other tests, the handler is looked up by this id through the extension
        // runner, not passed as an instance.
        final String handlerId = "HandleAshOrderAborted";
        assertTaskHandlerExtensionRunsOk(handlerId, theMap);

        startHibernateAtYard1111();
        // A fresh session and a fresh hydrate make the checks read what the handler stored. The
        // log lines record the observed states before the asserts run.
        WorkAssignment curCarryWa = WorkAssignment.hydrate(_carryWaGkey);
        LOGGER.info("Carry WA " + curCarryWa.getPrimaryKey() + ", status " + curCarryWa.getWorkassignmentStatusEnum().getName());
        LOGGER.info("Carry WI1 " + _data.getCarryWi1().getPrimaryEqId() + ", move stage " + _data.getCarryWi1().getWiMoveStage().getName()
                + ", suspend state " + _data.getCarryWi1().getWiSuspendState().getName());
        LOGGER.info("Carry WI2 " + _data.getCarryWi2().getPrimaryEqId() + ", move stage " + _data.getCarryWi2().getWiMoveStage().getName()
                + ", suspend state " + _data.getCarryWi2().getWiSuspendState().getName());
        LOGGER.info("Carry CHE " + _data.getCarryChe().getCheShortName() + ", job step state " + _data.getCarryChe().getCheJobStepStateEnum().getName());

        // Expected result: the WA is ABORTED, both WIs are back at PLANNED with suspend state
        // NONE, the CHE is IDLE, and neither WI has a twin companion.
        assertEquals(WaStatusEnum.ABORTED, curCarryWa.getWorkassignmentStatusEnum());
        assertEquals(WiMoveStageEnum.PLANNED, _data.getCarryWi1().getWiMoveStage());
        assertEquals(WiMoveStageEnum.PLANNED, _data.getCarryWi2().getWiMoveStage());

        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        assertEquals(WiSuspendStateEnum.NONE, _data.getCarryWi1().getWiSuspendState());
        assertEquals(WiSuspendStateEnum.NONE, _data.getCarryWi2().getWiSuspendState());
        assertNull("After COULD_NOT_PICK_AS_TWIN twin companion must be broken", _data.getCarryWi1().getTwinCompanion(Boolean.FALSE));
        assertNull("After COULD_NOT_PICK_AS_TWIN twin companion must be broken", _data.getCarryWi2().getTwinCompanion(Boolean.FALSE));
        endHibernate();
    }

    /**
     * Asserts whether an EcEvent of type FTCH exists for the given WA key and unit reference,
     * ignoring events whose sub type is 44. inMustExist decides if presence or absence is
     * expected. Unlike assertEcEvent, this method opens no session of its own.
     */
    private void assertAhtFetchEcEvent(Long inAhtWaGkey, String inUnitRef, boolean inMustExist) {
        DomainQuery dq = QueryUtils.createDomainQuery("EcEvent").
                addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "FTCH")).
                addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inAhtWaGkey)).
                addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef)).
                addDqPredicate(PredicateFactory.ne(ArgoField.ECEVENT_SUB_TYPE, 44L));
        boolean result = _hibernateApi.existsByDomainQuery(dq);
        assertEquals("Aht Fetch event expected : ", inMustExist, result);
    }

    // fail to pick after AHT acknowledged two containers are up
    public void testFailedToPickAsTwinAfterIdentification() throws Exception {
        // Scenario: a first target lock names both containers, then a second lock names only
        // container 1, so only WI1 gets laden dispatch. Container 1 is delivered through the full
        // flow, and container 2 then gets a second carry and its own delivery.
        Long qcWa2Gkey;
        createTestEntities();
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        // This carry WA is the receive assignment that the target-lock and QC-arrival events refer
        // to.
        Long receiveWaGkey = (Long) _data.getCarryWaGkey();

        // Make sure WI stages are set correctly before sending ASH events
        startHibernateAtYard1111();
        TlsVesselTwinDschJobTestData dischargeTwinData = (TlsVesselTwinDschJobTestData) _data;
        // dispatchQcMove returns one QC WA per container. Index 0 is used with origin 1 in the
        // events below, and index 1 with origin 2.
        WorkAssignment[] qcWaArray = dischargeTwinData.dispatchQcMove();
        _data.completeQcMoveCtrFromVesselToQcLane(qcWaArray, false);
        Long qcWa1Gkey = qcWaArray[0].getWorkassignmentGkey();
        qcWa2Gkey = qcWaArray[1].getWorkassignmentGkey();
        endHibernate();
        startHibernateAtYard1111();
        dischargeTwinData.identifyContainer(qcWaArray);
        endHibernate();


        // ASH at QC to load--> TARGET_LOCKED For container1
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey, dischargeTwinData.getOrigin1QcRefId() + " " + dischargeTwinData.getOrigin2QcRefId(), receiveWaGkey)); //act
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
                _data.getAutoDbPosOrigin1QcTp()), true);//act

        // The second lock names only origin 1, which narrows the pick to one container. Only WI1
        // may then have laden dispatch requested.
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey, dischargeTwinData.getOrigin1QcRefId(), receiveWaGkey)); //act
        startHibernateAtYard1111();
        assertTrue("Laden dispatch should happen for arrived container ", dischargeTwinData.getCarryWi1().isLadenDispatchRequested()); //assert
        assertFalse("Laden dispatch should not happen for container not part of target locked event", dischargeTwinData.getCarryWi2().isLadenDispatchRequested());//assert
        endHibernate();

        startHibernateAtYard1111();
        // Complete the QC moves
        dischargeTwinData.completeQcMove(qcWaArray);

        // Wait for the dispatcher
        startHibernateAtYard1111();
        // attemptLadenItvDispatch is called directly for the carry CHE instead of waiting for the
        // dispatcher. It must return a deliver WA, which starts in UNKNOWN status with its WIs
        // CARRY_UNDERWAY.
        WorkAssignment deliverWa2 = getControlDispatcher().attemptLadenItvDispatch(dischargeTwinData.getCarryChe());
        assertNotNull(deliverWa2);
        Long deliveryWa2Gkey = deliverWa2.getWorkassignmentGkey();
        endHibernate();

        assertWaWiStates(deliveryWa2Gkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
        // The deliver flow completes container 1 only. Container 2 is left on the QC WA at index 1
        // and is handled by assertSecondTwinJobExecution.
        executeDeliverJobFlow(receiveWaGkey, deliveryWa2Gkey,
                dischargeTwinData.getUnit1Id(), dischargeTwinData.getDest1TzPosition());

        assertSecondTwinJobExecution(qcWa2Gkey, dischargeTwinData);

    }

    /**
     * Same setup as testFailedToPickAsTwinAfterIdentification, but both target locks arrive before
     * the CHE reports arrival at the QC transfer point. Laden dispatch must still be limited to
     * WI1, and a deliver WA must be created once the QC moves complete.
     */
    public void testFailedToPickAsTwinAfterIdentificationAndDeliveryOrderSent() throws Exception {
        Long qcWa2Gkey;
        createTestEntities();
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        Long receiveWaGkey = (Long) _data.getCarryWaGkey();

        // Make sure WI stages are set correctly before sending ASH events
        startHibernateAtYard1111();
        TlsVesselTwinDschJobTestData dischargeTwinData = (TlsVesselTwinDschJobTestData) _data;
        WorkAssignment[] qcWaArray = dischargeTwinData.dispatchQcMove();
        _data.completeQcMoveCtrFromVesselToQcLane(qcWaArray, false);
        Long qcWa1Gkey = qcWaArray[0].getWorkassignmentGkey();
        qcWa2Gkey = qcWaArray[1].getWorkassignmentGkey();
        endHibernate();
        startHibernateAtYard1111();
        dischargeTwinData.identifyContainer(qcWaArray);
        endHibernate();
        // ASH at QC to load--> TARGET_LOCKED For container1
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey, dischargeTwinData.getOrigin1QcRefId() + " " + dischargeTwinData.getOrigin2QcRefId(), receiveWaGkey)); //act
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        // The lock that narrows the pick to origin 1 comes before HandleAshAtQcToLoad here. That
        // is the only difference in order from the previous test.
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey, dischargeTwinData.getOrigin1QcRefId(), receiveWaGkey)); //act

        assertHandlerRunsOk(new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
                _data.getAutoDbPosOrigin1QcTp()), true);//act
        startHibernateAtYard1111();
        assertTrue("Laden dispatch should happen for target locked container ", dischargeTwinData.getCarryWi1().isLadenDispatchRequested()); //assert
        assertFalse("Laden dispatch should not happen for container not part of target locked event", dischargeTwinData.getCarryWi2().isLadenDispatchRequested());//assert
        endHibernate();

        startHibernateAtYard1111();
        // The QC move completion and the laden dispatch attempt run in the same session.
        dischargeTwinData.completeQcMove(qcWaArray);
        
        WorkAssignment deliverWa = getControlDispatcher().attemptLadenItvDispatch(dischargeTwinData.getCarryChe());
        assertNotNull("Deliver WA should be created now", deliverWa);

        endHibernate();
    }

    /**
     * Scenario: a two-container target lock sent while the containers have not yet been moved from
     * the main trolley to the QC lane must raise a workflow exception. The same lock must succeed
     * after the move, and then one deliver WA carries both containers.
     */
    public void testTargetLockHappenedForTwinAfterTwinDischarge() throws Exception {
        createTestEntities();
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        Long receiveWaGkey = (Long) _data.getCarryWaGkey();

        TlsVesselTwinDschJobTestData dischargeTwinData = (TlsVesselTwinDschJobTestData) _data;

        // Lambdas may only capture effectively final locals, so the QC WA keys are passed out of
        // the session blocks through these holders.
        final AtomicReference<Serializable> qcWa1Gkey = new AtomicReference<Serializable>();
        final AtomicReference<Serializable> qcWa2GkeyReference = new AtomicReference<Serializable>();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment[] qcWaArray = dischargeTwinData.dispatchQcMove();
            qcWa1Gkey.set(qcWaArray[0].getWorkassignmentGkey());
            qcWa2GkeyReference.set(qcWaArray[1].getWorkassignmentGkey());
            dischargeTwinData.identifyContainer(qcWaArray);
        }).throwIfError();
        // Making Target Locked

        assertHandlerThrowsWorkflowException(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey.get(), dischargeTwinData.getOrigin1QcRefId() + " " + dischargeTwinData.getOrigin2QcRefId(), receiveWaGkey));
        // The rejected lock must leave everything unchanged: carry WA ACCEPTED, WIs PLANNED, CHE
        // still on its way to collect.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        sessionForYard1111().invokeRunnable(() -> {
            // The QC WAs are hydrated again by key because the instances from the first block
            // belonged to the earlier session.
            WorkAssignment[] fetchWa = new WorkAssignment[2];
            fetchWa[0] = WorkAssignment.hydrate(qcWa1Gkey.get());
            fetchWa[1] = WorkAssignment.hydrate(qcWa2GkeyReference.get());
            dischargeTwinData.moveFromMainTrolleyToQcLane(fetchWa);
        }).throwIfError();
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey.get(), dischargeTwinData.getOrigin1QcRefId() + " " + dischargeTwinData.getOrigin2QcRefId(), receiveWaGkey));
        assertHandlerRunsOk(new HandleAshAtQcToLoad(),
                eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getAutoDbPosOrigin1QcTp()), true);//act

        // With both containers locked and the CHE at the QC, the carry WA moves to
        // PENDING_COMPLETION and the CHE to ATSHIPTOCOLLECTCNTR.
        assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        sessionForYard1111().invokeRunnable(() -> {
            assertTrue("Laden dispatch should happen for target locked container1 ", dischargeTwinData.getCarryWi1().isLadenDispatchRequested()); //assert
            assertTrue("Laden dispatch should happen for target locked container2", dischargeTwinData.getCarryWi2().isLadenDispatchRequested());//assert

        }).throwIfError();
        // Wait for the dispatcher
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment deliverWa = getControlDispatcher().attemptLadenItvDispatch(dischargeTwinData.getCarryChe());
            assertNotNull(deliverWa);
            // A twin delivery must list exactly two WI keys and start in UNKNOWN status.
            Serializable[] ladenWaWis = ControlUtils.listWiKeysForWa(deliverWa);
            assertTrue("Unexpected number of WIs atatched to the WA ", ladenWaWis.length == 2);
            assertTrue("Laden wa should be dispatched", WaStatusEnum.UNKNOWN.equals(deliverWa.getWorkassignmentStatusEnum()));
        }).throwIfError();
    }

    //single payload cancel accepted
    public void testCancelAcceptedAfterFailedToPickAsTwin() throws Exception {
        // Scenario: both containers are locked and dispatched together. The deliver WA is then
        // forced into PENDING_REJECTION with the failed-to-pick-as-twin message, and the AHT
        // cancel acceptance is processed. Laden dispatch must remain only on WI1.
        createTestEntities();
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        Long receiveWaGkey = (Long) _data.getCarryWaGkey();
        // Make sure WI stages are set correctly before sending ASH events
        TlsVesselTwinDschJobTestData dischargeTwinData = (TlsVesselTwinDschJobTestData) _data;

        // These hold the QC WA keys across session blocks, for the same lambda-capture reason as
        // in the previous test.
        final AtomicLong qcWa1Gkey = new AtomicLong();
        final AtomicLong qcWa2Gkey = new AtomicLong();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment[] qcWaArray = dischargeTwinData.dispatchQcMove();
            _data.completeQcMoveCtrFromVesselToQcLane(qcWaArray, false);
            qcWa1Gkey.set(qcWaArray[0].getWorkassignmentGkey());
            qcWa2Gkey.set(qcWaArray[1].getWorkassignmentGkey());
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment qcWa1 = WorkAssignment.hydrate(qcWa1Gkey.get());
            WorkAssignment qcWa2 = WorkAssignment.hydrate(qcWa2Gkey.get());
            WorkAssignment[] qcWaArray = new WorkAssignment[]{qcWa1, qcWa2};
            dischargeTwinData.identifyContainer(qcWaArray);

        }).throwIfError();
        // ASH at QC to load--> TARGET_LOCKED For container1
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey.get(), dischargeTwinData.getOrigin1QcRefId() + " " + dischargeTwinData.getOrigin2QcRefId(), receiveWaGkey)); //act
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAshAtQcToLoad(),
                eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getAutoDbPosOrigin1QcTp()), true);//act

        sessionForYard1111().invokeRunnable(() -> {
            assertTrue("Laden dispatch should happen for arrived container ", dischargeTwinData.getCarryWi1().isLadenDispatchRequested()); //assert
            assertTrue("Laden dispatch should happen for arrived container ", dischargeTwinData.getCarryWi2().isLadenDispatchRequested()); //assert
            WorkAssignment qcWa1 = WorkAssignment.hydrate(qcWa1Gkey.get());
            WorkAssignment qcWa2 = WorkAssignment.hydrate(qcWa2Gkey.get());
            WorkAssignment[] qcWaArray = new WorkAssignment[]{qcWa1, qcWa2};
            dischargeTwinData.completeQcMove(qcWaArray);
        }).throwIfError();

        final AtomicLong deliverWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment deliverWa2 = getControlDispatcher().attemptLadenItvDispatch(dischargeTwinData.getCarryChe());
            assertNotNull(deliverWa2);
            deliverWaGkey.set(deliverWa2.getWorkassignmentGkey());
        }).throwIfError();

        // The deliver WA status and WI stage are checked in a separate session before the
        // rejection is staged.
        assertWaWiStates(deliverWaGkey.get(), WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
        //setting pending rejection on deliver, it will be accepted later on
        sessionForYard1111().invokeRunnable(() -> {
            // These edits set up the rejected twin deliver directly on the entities instead of
            // through a handler. WI1 stays CARRY_UNDERWAY while WI2 goes back to CARRY_READY.
            WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey.get());
            deliverWa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
            deliverWa.setWorkassignmentErrorDetails(ControlUtils.getFailedToPickAsTwinMsg());
            _data.getCarryWi1().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            _data.getCarryWi2().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey.get());
            // AshTasks is fetched as the ashTasks bean and called directly, with an empty string
            // and the current date as the cancel details.
            AshTasks ashTasks = (AshTasks) Roastery.getBean("ashTasks");
            ashTasks.processAhtCancelAccepted(deliverWa, "", new Date());
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            // Before the cancel, WI1 was CARRY_UNDERWAY and WI2 CARRY_READY. Afterwards only WI1
            // may still have laden dispatch requested.
            assertTrue("Laden dispatch should happen for arrived container ", dischargeTwinData.getCarryWi1().isLadenDispatchRequested()); //assert
            assertFalse("Laden dispatch should not happen for container not part of target locked event", dischargeTwinData.getCarryWi2().isLadenDispatchRequested());//assert
        }).throwIfError();
    }

    /**
     * Dispatcher stub that records a cancel request instead of queueing it, but only when the WA's
     * CHE is an automated yard crane; other requests are dropped. A later matching request
     * overwrites the earlier one, and both fields stay null if none arrives.
     */
    private static class TestControlDispatcherPea extends ControlDispatcherPea {
        private WorkAssignment _cancelWa;
        private String _reason;

        @Override
        public void enqueueCancelRequest(@NotNull final WorkAssignment inWorkAssignment,
                                         final boolean inHardReset,
                                         @NotNull final String inReason) {
            if (inWorkAssignment.getWorkassignmentChe().isAutomatedYardCrane()) {
                _cancelWa = inWorkAssignment;
                _reason = inReason;
            }
        }
    }

    //Two payload fail to pick after DELIVER order has been sent
    public void testFailedToPickAsTwinToDiffBlockCancelAsc() throws Exception {
        // Uses the data set whose twins go to different blocks. setData comes before
        // createTestEntities so initializeGlobalData keeps this data instead of loading the
        // default.
        final TlsVesselTwinDschJobTestData dischargeTwinData = TlsVesselTwinDschJobTestData.getTwinDischargeToDiffBlockData();
        setData(dischargeTwinData);
        createTestEntities();

        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        Long receiveWaGkey = (Long) _data.getCarryWaGkey();

        final AtomicLong qcWa1Gkey = new AtomicLong();
        final AtomicLong qcWa2Gkey = new AtomicLong();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment[] qcWaArray = dischargeTwinData.dispatchQcMove();
            _data.completeQcMoveCtrFromVesselToQcLane(qcWaArray, false);
            qcWa1Gkey.set(qcWaArray[0].getWorkassignmentGkey());
            qcWa2Gkey.set(qcWaArray[1].getWorkassignmentGkey());
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment qcWa1 = WorkAssignment.hydrate(qcWa1Gkey.get());
            WorkAssignment qcWa2 = WorkAssignment.hydrate(qcWa2Gkey.get());
            WorkAssignment[] qcWaArray = new WorkAssignment[]{qcWa1, qcWa2};
            dischargeTwinData.identifyContainer(qcWaArray);

        }).throwIfError();

        //packet from AHT for container id
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey.get(), dischargeTwinData.getOrigin1QcRefId() + " " + dischargeTwinData.getOrigin2QcRefId(), receiveWaGkey)); //act
        // The two-container lock puts both WIs at CARRY_READY before the CHE reports arrival at
        // the QC.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

        assertHandlerRunsOk(new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
                _data.getAutoDbPosOrigin1QcTp()), true);

        // Wait for the dispatcher
        sessionForYard1111().invokeRunnable(() -> {
            // Only the existence of a deliver WA is checked here. It makes the first container's
            // delivery exist before the second container is locked.
            WorkAssignment deliverWa = getControlDispatcher().attemptLadenItvDispatch(dischargeTwinData.getCarryChe());
            assertNotNull(deliverWa);
        }).throwIfError();

        // ASC inbound work assignment for the first container's next move
        final AtomicLong ascWaGkey = new AtomicLong();
        // Finds or creates a TRANSFER_IN WA for the first put CHE on the instruction that follows
        // WI1. Its key is what the recorded cancel request must point at.
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = _data.getCarryWi1();
            WorkAssignment ascInboundWa = ControlTestUtils.findOrCreateWorkAssignment(_data.getPutChe1(),
                    wi1.getNextWorkInstruction(), WaMovePurposeEnum.TRANSFER_IN);
            assertNotNull(ascInboundWa);
            ascWaGkey.set(ascInboundWa.getWorkassignmentGkey());
        }).throwIfError();

        // Target lock of the second container must request cancelling the ASC work assignment
        sessionForYard1111().invokeRunnable(() -> {
            // QcTasks is built by hand and given the stub dispatcher, so the cancel request can be
            // inspected instead of executed.
            TestControlDispatcherPea controlDispatcherPea = new TestControlDispatcherPea();
            WorkAssignment qcWa2 = WorkAssignment.hydrate(qcWa2Gkey.get());
            QcTasks qcTasks = new QcTasks();
            qcTasks.setControlDispatcher(controlDispatcherPea);
            // Locking only container 2 at this point must request cancelling the ASC inbound WA,
            // with the RELATED_ITV_WORKASSIGNMENT_ABORTED message as the reason.
            qcTasks.processQcTargetLockedByAht(qcWa2, dischargeTwinData.getOrigin2QcRefId(), receiveWaGkey, new Date());
            // Compares primitive longs, so the boxed key from the recorded WA is unwrapped before
            // comparing.
            assertTrue(ascWaGkey.get() == controlDispatcherPea._cancelWa.getWorkassignmentGkey().longValue());
            String theMsg = ControlUtils.getMessage(ControlPropertyKeys.RELATED_ITV_WORKASSIGNMENT_ABORTED, null);
            assertTrue(controlDispatcherPea._reason.equals(theMsg));
        }).throwIfError();


    }

    //Twin fail to pick with discharge to different blocks
    public void testFailedToPickAsTwinDischargeToDiffBlock() throws Exception {
        // Scenario: twins bound for different blocks, plus a follow-on yard move planned for
        // container 2. A later lock naming only container 1 must leave WI2 without laden dispatch
        // and remove that planned move. The test then delivers container 1 and runs container 2 as
        // a second job.
        final TlsVesselTwinDschJobTestData dischargeTwinData = TlsVesselTwinDschJobTestData.getTwinDischargeToDiffBlockData();
        setData(dischargeTwinData);
        createTestEntities();

        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        Long receiveWaGkey = (Long) _data.getCarryWaGkey();

        final AtomicLong qcWa1Gkey = new AtomicLong();
        final AtomicLong qcWa2Gkey = new AtomicLong();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment[] qcWaArray = dischargeTwinData.dispatchQcMove();
            _data.completeQcMoveCtrFromVesselToQcLane(qcWaArray, false);
            qcWa1Gkey.set(qcWaArray[0].getWorkassignmentGkey());
            qcWa2Gkey.set(qcWaArray[1].getWorkassignmentGkey());
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment qcWa1 = WorkAssignment.hydrate(qcWa1Gkey.get());
            WorkAssignment qcWa2 = WorkAssignment.hydrate(qcWa2Gkey.get());
            final WorkAssignment[] qcWaArray = new WorkAssignment[]{qcWa1, qcWa2};
            dischargeTwinData.identifyContainer(qcWaArray);

        }).throwIfError();

        //packet from AHT for container id
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey.get(), dischargeTwinData.getOrigin1QcRefId() + " " + dischargeTwinData.getOrigin2QcRefId(), receiveWaGkey)); //act
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

        final AtomicLong followOnYardMoveGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi2 = _data.getCarryWi2();
            // Plans an extra yard move for WI2's unit to destination 2 and places it right after
            // WI2 in the same work queue, with move kind VeslDisch.
            WorkInstruction followOnYardMove = ControlTestUtils.planUnitYardMove(wi2.getWiUyv(), _data.getDestination2());
            assertNotNull(followOnYardMove);
            followOnYardMove.updateWiWorkQueue(wi2.getWiWorkQueue());
            followOnYardMove.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
            followOnYardMoveGkey.set(followOnYardMove.getWiGkey());
            // The literal 1. is a double, so a WI2 move number of 5.0 gives 6.0. The sequence is
            // an integer, so a WI2 sequence of 7 gives 8.
            followOnYardMove.updateWiMoveNumber(wi2.getWiMoveNumber() + 1.);
            followOnYardMove.updateWiSequence(wi2.getWiSequence() + 1);

        }).throwIfError();

        assertHandlerRunsOk(new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
                _data.getAutoDbPosOrigin1QcTp()), true);
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(qcWa1Gkey.get(), dischargeTwinData.getOrigin1QcRefId(), receiveWaGkey)); //act

        sessionForYard1111().invokeRunnable(() -> {
            assertTrue("Laden dispatch should happen for arrived container ", dischargeTwinData.getCarryWi1().isLadenDispatchRequested()); //assert
            assertFalse("Laden dispatch should not happen for container not part of target locked event", dischargeTwinData.getCarryWi2().isLadenDispatchRequested());//assert
            // The follow-on move must no longer exist after the narrowing lock. Reading it by key
            // must therefore return null.
            WorkInstruction followOnYardMove = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, followOnYardMoveGkey.get());
            assertNull(followOnYardMove);
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment qcWa1 = WorkAssignment.hydrate(qcWa1Gkey.get());
            WorkAssignment qcWa2 = WorkAssignment.hydrate(qcWa2Gkey.get());
            final WorkAssignment[] qcWaArray = new WorkAssignment[]{qcWa1, qcWa2};
            dischargeTwinData.completeQcMove(qcWaArray);

        }).throwIfError();


        // Wait for the dispatcher
        final AtomicLong deliverWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment deliverWa2 = getControlDispatcher().attemptLadenItvDispatch(dischargeTwinData.getCarryChe());
            assertNotNull(deliverWa2);
            deliverWaGkey.set(deliverWa2.getWorkassignmentGkey());
        }).throwIfError();

        // The deliver WA for container 1 starts like the other cases: UNKNOWN status with WIs
        // CARRY_UNDERWAY.
        assertWaWiStates(deliverWaGkey.get(), WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

        // Proceeding with normal flow of two twin deliver after twin discharge to different block
        executeDeliverJobFlow(receiveWaGkey, deliverWaGkey.get(),
                dischargeTwinData.getUnit1Id(), dischargeTwinData.getDest1TzPosition());
        // Container 2 continues on its own QC WA key, carried out of the session block as a
        // primitive long.
        assertSecondTwinJobExecution(qcWa2Gkey.get(), dischargeTwinData);

    }

    /**
     * Drives one deliver WA through eight handler runs in a fixed order, checking WA status, WI
     * stage and EC events after each run. QC-side events use the receive WA key and ASC-side
     * events use the deliver WA key. inUnitId and inDestination only feed the grounded event. Each
     * step expects the state the previous step left, so the runs cannot be reordered or skipped.
     */
    private void executeDeliverJobFlow(Long inReceiveWaGkey, Long inDeliverWaGkey, String inUnitId, String inDestination) {
        // One input map keyed on the deliver WA is reused for every handler that needs only that
        // key.
        Map<String, Object> handlerInputMap = handlerInputMap(inDeliverWaGkey);

        assertHandlerRunsOk(new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest(inReceiveWaGkey,
                _data.getAutoDbPosOrigin1QcMainTrolley())); // first handlerRun: arrives to QC in a lane toContainer
        assertWaWiStates(inDeliverWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);
        // Arriving at the QC main trolley position must not yet produce AVCO for the receive WA,
        // or TYDR for the deliver WA.
        assertEcEvent(inReceiveWaGkey, "AVCO", false);
        assertEcEvent(inDeliverWaGkey, "TYDR", false);

        assertHandlerRunsOk(new HandleAshInitializeOrder(), handlerInputMap); //second handlerRun: order is initialized
        assertWaWiStates(inDeliverWaGkey, WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY);
        assertEcEvent(inDeliverWaGkey, "TYDR", false);

        assertHandlerRunsOk(new HandleAshOrderSent(), handlerInputMap); //third handlerRun: order sent
        assertWaWiStates(inDeliverWaGkey, WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY);
        assertEcEvent(inDeliverWaGkey, "TYDR", false);

        assertHandlerRunsOk(new HandleAshTravelToAscToUnload(), handlerInputMap); // fourth handlerRun: travels to ASC
        assertWaWiStates(inDeliverWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
        // TYDR first appears once the deliver WA travels to the ASC and is ACCEPTED. AYDR must
        // still be absent at this point.
        assertEcEvent(inDeliverWaGkey, "TYDR", true);
        assertEcEvent(inDeliverWaGkey, "AYDR", false);

        assertHandlerRunsOk(new HandleAshLoadedAtQc(), eventFieldMapForCheAtDest(inReceiveWaGkey, _data.getOrigin1QcTp()));// fifth handlerRun: loaded at QC, here the receive WA is complete
        // Loading at the QC completes the receive WA: CMPL must now exist for it, but IDLE must
        // not.
        assertEcEvent(inReceiveWaGkey, "CMPL", true);
        assertEcEvent(inReceiveWaGkey, "IDLE", false);

        assertHandlerRunsOk(new HandleAshAtAscToUnload(), eventFieldMapForCheAtDest(inDeliverWaGkey, null)); // sixth handlerRun: CHE has arrived to ASC
        // Arrival at the ASC sets PENDING_COMPLETION and CARRY_COMPLETE without yet producing
        // AYDR, CMPL or IDLE.
        assertWaWiStates(inDeliverWaGkey, WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE);
        assertEcEvent(inDeliverWaGkey, "AYDR", false);
        assertEcEvent(inDeliverWaGkey, "CMPL", false);
        assertEcEvent(inDeliverWaGkey, "IDLE", false);

        assertHandlerRunsOk(new HandleAshContainerGrounded(), eventFieldMapForCheAtDest(inDeliverWaGkey, inDestination, null, inUnitId, null)); // seventh handlerRun: complete the move
        // AYDR appears only after the container is reported grounded at the destination position
        // for this unit.
        assertEcEvent(inDeliverWaGkey, "AYDR", true);

        assertHandlerRunsOk(new HandleAshUnloadedAtAsc(), handlerInputMap); //eighth handlerRun: container is away in tz, complete the first carry and the WA is completed.
        assertWaWiStates(inDeliverWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
        assertEcEvent(inDeliverWaGkey, "CMPL", true);
        // The final IDLE check uses the overload that takes no WA key.
        assertEcEvent("IDLE", true);
    }

    /**
     * Dispatches a second carry WA for the remaining twin and marks it as travelling to pick. It
     * then locks only origin 2 on the given QC WA and checks that arrival requests laden dispatch
     * for WI2. The resulting deliver WA goes through the same eight-step flow with unit 2 and
     * destination 2.
     */
    private void assertSecondTwinJobExecution(Long inQcWaGkey, TlsVesselTwinDschJobTestData inTwinDschJobTestData) throws BizViolation {
        Long receiveWa2Gkey;
        startHibernateAtYard1111();
        WorkAssignment receiveWa2 = inTwinDschJobTestData.dispatchSecondTwinnedCarryWi();
        assertNotNull(receiveWa2);
        inTwinDschJobTestData.markWorkAssignmentTravelToPick(receiveWa2);
        receiveWa2Gkey = receiveWa2.getWorkassignmentGkey();
        endHibernate();

        //packet from AHT for container id
        assertHandlerRunsOk(new HandleAhtTargetLocked(), eventFieldMapForTargetLocked(inQcWaGkey, inTwinDschJobTestData.getOrigin2QcRefId(), receiveWa2Gkey));
        assertHandlerRunsOk(new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest(receiveWa2.getWorkassignmentGkey(),
                _data.getAutoDbPosOrigin2QcTp()), true);

        startHibernateAtYard1111();
        assertTrue("Laden dispatch must be requested", inTwinDschJobTestData.getCarryWi2().isLadenDispatchRequested());
        endHibernate();

        // Wait for the dispatcher    
        Long deliveryWa2Gkey = assertLadenItvDispatched();
        assertWaWiStates(deliveryWa2Gkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

        // Proceeding with normal flow of two twin deliver after twin discharge to different block
        executeDeliverJobFlow(receiveWa2Gkey, deliveryWa2Gkey, inTwinDschJobTestData.getUnit2Id(), inTwinDschJobTestData.getDest2TzPosition());

    }

    /**
     * Opens and closes its own session around the base assertion, filling in the carry CHE name
     * and null for the fourth argument. It can therefore be called between sessions, as
     * executeDeliverJobFlow does.
     */
    protected void assertEcEvent(Long inWaGkey, String inEcEventType, boolean inExists) {
        startHibernateAtYard1111();
        assertEcEvent(_data.getCarryCheName(), inEcEventType, inWaGkey, null, inExists);
        endHibernate();
    }

}
