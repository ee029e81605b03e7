/*
 * Test base for discharge-swapping scenarios that run on a mocked equipment-control interface at
 * yard 1111. The first setUp in the JVM builds shared yard data once, guarded by a static flag:
 * log levels, the event-bus context, workflow rules, two ASC blocks with their CHEs, one QC, five
 * AGVs, an apron block and a bollard layout. Every setUp then turns off event distribution and
 * workflows and purges moves and history, and tearDown turns event distribution back on. The inner
 * DischargeSwappingTestData drives one container, optionally with a twin partner, through the QC
 * and AGV events in the order the tests need: dispatch the QC move, lift from the vessel, an
 * optional platform hop, identify, then set down on an AGV or the apron. The CHE keys saved in
 * static fields during that first setUp are read by initTestData, so setUp must have run before
 * any test data is built.
 */
package com.talbero.control.business.model.dischargeswapping;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.MoveHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.services.business.event.Event;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses inherit the fixture and the DischargeSwappingTestData helpers, and they can override
 * getYardModelCode to switch the yard model before the one-time data is built.
 */
public class BaseDischSwappingTestCase extends BaseMockEciControlTestCase {

    public BaseDischSwappingTestCase(@NotNull String s) {
        super(s);
    }

    @Override
    protected void setUp() throws Exception {
        // The parent setUp runs first, so the mock interface and session helpers that the steps
        // below rely on already exist.
        super.setUp();

        // This runs on every test, not only the first, and it uses whatever getYardModelCode
        // returns, which defaults to YARD_MODEL_CODE.
        changeModelForYard1111(getYardModelCode());

        // The flag is static, so only the first test in this class loader builds yard and CHE
        // data. The flag is set only after every step succeeds, so if a step throws, the next
        // setUp tries the whole block again.
        if (!_testEnvInitialized) {
            Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(QcTasks.class.getName()).setLevel(Level.INFO);
            Logger.getLogger(AgvTasks.class.getName()).setLevel(Level.INFO);

            // The event-bus context must be running before the workflow rule artifacts are reset.
            ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.EVENT_BUS);
            resetWorkflowRulesArtifacts();

            // Yard and CHE entities are created inside their own yard-1111 Hibernate session,
            // which is closed before the flag is set.
            startHibernateAtYard1111();
            resetYardAndCheData(); // control data reset on first run of the test execution

            endHibernate();
            _testEnvInitialized = true;
        }

        // Distribution stays off for the whole test and is switched back on only in tearDown.
        EventBusTestUtils.setEventDistribution(false);
        AutomationTestUtils.disableWorkFlows();

        startHibernateAtYard1111();
        // Runs in every test so that moves and history left by the previous test do not affect
        // this one, while the shared yard and CHE data are kept.
        purgeMovesAndHistory(); // test data reset per test setup
        endHibernate();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();

        // Runs after the parent tearDown, so event distribution is turned back on even though each
        // setUp turns it off again.
        EventBusTestUtils.setEventDistribution(true);
    }

    protected void assertWiLinkedToWa(WorkInstruction inWi, WorkAssignment inWa) {
        // Reload the WorkAssignment from its primary key
        inWa = WorkAssignment.hydrate(inWa.getPrimaryKey());
        // The check uses equals between the reloaded WA and the WI's ITV work assignment, so a WI
        // linked to a different WA, or to none, fails with the WI's description.
        assertEquals(inWi.describeWi() + " should be linked to ", inWa, inWi.getWiItvWorkAssignment());
    }

    protected void assertDiLinkedToWa(DriveInstruction inDi, WorkAssignment inWa) {
        // Reload the WorkAssignment from its primary key
        inWa = WorkAssignment.hydrate(inWa.getPrimaryKey());
        // Same check as assertWiLinkedToWa, but made on a drive instruction's work assignment.
        assertEquals(inDi + " should be linked to ", inWa, inDi.getDiWorkAssignment());
    }

    /**
     * A WI counts as ITV-dispatchable here only when it has no ITV work assignment and its ITV
     * dispatch flag is false. If the flag is null, booleanValue throws a NullPointerException
     * instead of an assertion failure.
     */
    protected void assertWiItvDispatchable(WorkInstruction inWorkInstruction) {
        WorkAssignment wa = inWorkInstruction.getWiItvWorkAssignment();
        assertNull("WI should not be linked to any WA, but linked to " + wa, wa);
        assertFalse("WI's ecStateItvDispatch should be false ", inWorkInstruction.getWiEcStateItvDispatch().booleanValue());
    }

    /**
     * Checks the short name and the index of the carry CHE recorded in the WI's move history, then
     * checks that the CHE itself carries the WI. A missing history fails at assertNotNull before
     * any field is compared.
     */
    protected void assertCarryMoveHistory(Che inCarryChe, WorkInstruction inWi) {
        MoveHistory moveHistory = inWi.getWiMoveHistory();

        assertNotNull(moveHistory);
        assertEquals("MoveHistory's Carry Che should be ", inCarryChe.getCheShortName(), moveHistory.getMvhsCarryCheId());
        assertEquals("MoveHistory's Carry Che Index should be ", inCarryChe.getCheId(), moveHistory.getMvhsCarryCheIndex());

        assertCheIsCarryingWis(inCarryChe, inWi);
    }

    /**
     * A receival WA must have at least one discharge-swap event. Victim checking depends on how
     * the varargs are passed. A call with no victims passes an empty array, so only the presence
     * of events is checked. An explicit null array requires the victim set to be empty. Null
     * elements are skipped, and extra victims beyond the expected ones are allowed.
     */
    protected void assertServiceEventExistsForSwap(WorkAssignment inReceivalWa, @Nullable WorkAssignment... inExpectedVictimWa) {
        List<Event> events = getControlManager().findDischargeSwapEventsFor(inReceivalWa);

        assertFalse("Expected service events for discharge swap to be present ", events.isEmpty());

        Set<WorkAssignment> victimWa = _agvTasks.getVictimWaFromSwapServiceEvents(events);

        if (inExpectedVictimWa == null) {
            assertTrue("Victim WA not expected to be in swap events ", victimWa.isEmpty());
        } else {
            for (WorkAssignment wa : inExpectedVictimWa) {
                if (wa != null) {
                    assertTrue("Victim WA expected to be in swap events ", victimWa.contains(wa));
                }
            }
        }
    }

    protected void resetYardAndCheData() throws BizViolation {
        // Order: ASC blocks and CHEs, then the QC, then the AGVs, then the apron logical block,
        // and last the bollard layout, which is called with false.
        initAscBlockAndChe();
        initQcChe();
        initAgvs();


        YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);

        ControlTestUtils.layoutYardWithBollards(false);
    }

    /**
     * Used in setUp on every test, so an override changes the model for all tests of a subclass.
     */
    public String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    private static void initQcChe() {
        // The QC is created with the second name QC102 + "T", that is "QC102T". Its key becomes
        // the fetch CHE that initTestData passes to initUnits.
        Che qc102Che = ControlTestUtils.initQcChe(QC102, QC102 + "T");
        _qc102CheGkey = qc102Che.getCheGkey();
    }

    private static void initAscBlockAndChe() {
        // Both ASC blocks get a CHE, and the keys are kept statically. initTestData uses ASC01 as
        // the put CHE.
        Che asc01Che = ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", null, "ASC01");
        Che asc02Che = ControlTestUtils.initAscBlockAndChe("02ASC", "02WS", null, "ASC02");
        _asc01CheGkey = asc01Che.getCheGkey();
        _asc02CheGkey = asc02Che.getCheGkey();
    }

    private static void initAgvs() {
        // Creates AGV01 to AGV05; the "AGV0" prefix gives valid names only while i stays a single
        // digit. The map goes from short name to CHE key, and initTestData looks up the carry CHE
        // name in it, so a name outside AGV01 to AGV05 yields a null key.
        for (int i = 1; i <= 5; i++) {
            String agvShortName = "AGV0" + i;
            Che agv = ControlTestUtils.initAhtChe(agvShortName, CheKindEnum.AGV);
            _agvChe.put(agvShortName, agv.getCheGkey());
        }
    }

    protected DischargeSwappingTestData initTestData(String inUnitId, String inOrigin, String inDestination, String inCarryCheName, Long inTranId)
            throws BizViolation {
        // Shorter overload: the equipment type and the QC platform position are both null, so this
        // data never takes the platform hop in dischargeContainer.
        return initTestData(inUnitId, null, inOrigin, inDestination, inCarryCheName, inTranId, null);
    }

    protected DischargeSwappingTestData initTestData(String inUnitId, String inUnitEquipTypeId, String inOrigin,
                                                     String inDestination, String inCarryCheName, Long inTranId, String inPlatformPos) throws BizViolation {
        // Construction and initTestData run inside one yard-1111 session, which is ended before
        // the data object is returned, so later calls on it must open their own session.
        startHibernateAtYard1111();

        DischargeSwappingTestData testData = new DischargeSwappingTestData(inUnitId, inUnitEquipTypeId, inOrigin, inDestination, inCarryCheName, inTranId, inPlatformPos);
        testData.initTestData();

        endHibernate();
        return testData;
    }

    // Creates a task that runs the CHE dispatcher.
    protected Callable<Object> getCheDispatcherTask(final Serializable inPendingWaGkey) {

        // The callable runs the CHE dispatcher with the yard-1111 test user context and returns a
        // new Object as its result, so a caller waiting on it gets a non-null value once the
        // dispatcher has run.
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
                return new Object();
            }
        };
    }

    /**
     * Inner (non-static) class, so it reads the outer class's static CHE keys and the outer test's
     * _qcTasks and _agvTasks.
     */
    protected class DischargeSwappingTestData {

        private BasicVesselDschOnAgvJobTestData _testData;
        /**
         * The fetch WA keys are written by dischargeContainer. The second key is set only in TWIN
         * lift mode.
         */
        private Serializable _fetchWa1Gkey;
        private Serializable _fetchWa2Gkey;
        /**
         * Set only by twinWith. While it is null, every twin-only event is skipped, even in TWIN
         * lift mode.
         */
        private DischargeSwappingTestData _twinTestData;
        /**
         * Set by dispatchCarryWi or dispatchCarryWiAsTwin. getCarryWa and processAgvToQcToLoad
         * need it set first.
         */
        protected Serializable _carryWaGkey;

        /**
         * Leaves the wrapped data null, so only the other constructor gives an object the step
         * methods can use.
         */
        public DischargeSwappingTestData() {
        }

        DischargeSwappingTestData(String inUnitId, String inUnitEquipTypeId, String inOrigin,
                                  String inDestination, String inCarryCheName, Long inTranId, String inPlatformPosition) {
            // Starts from the default vessel-discharge-on-AGV data and overrides only unit,
            // origin, destination and carry CHE name; the remaining five overrides are null.
            this._testData = BasicVesselDschOnAgvJobTestData.getDefaultDataWithOverrides(
                    inUnitId, inOrigin, inDestination, inCarryCheName, null, null, null, null, null);
            this._testData.setUnitEquipTypeId(inUnitEquipTypeId);
            // A null platform position is allowed and makes the discharge steps go straight from
            // the main trolley to the AGV.
            this._testData.setAutoDbPosQcPlatform(inPlatformPosition);
        }

        void initTestData()
                throws BizViolation {
            // The units are built with QC102 as the fetch CHE and the AGV found by carry CHE name,
            // and ASC01 is then set as the put CHE. It needs the static keys from the first setUp
            // and an open session.
            this._testData.initUnits(_qc102CheGkey, _agvChe.get(_testData.getCarryCheName()), null);
            this._testData.setPutCheGkey(_asc01CheGkey);
            // Each CHE is set to IDLE and WORKING so that job-step state left by an earlier test
            // does not affect dispatching.
            resetChe(_testData.getFetchChe());
            resetChe(_testData.getCarryChe());
            resetChe(_testData.getPutChe());
        }

        void resetChe(Che inChe) throws BizViolation {
            // A role with no CHE, for example a null fetch, carry or put CHE, is skipped without
            // error.
            if (inChe != null) {
                inChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                inChe.setCheStatusEnum(CheStatusEnum.WORKING);
            }
        }

        /**
         * Only this side records the partner. Call twinWith on the object that will drive the twin
         * discharge, because the partner's own _twinTestData stays null.
         */
        void twinWith(DischargeSwappingTestData inTestData) throws BizViolation {
            _twinTestData = inTestData;
            ControlTestUtils.twinUpPlans(getCarryWi(), inTestData.getCarryWi());
        }

        public WorkAssignment preDispatchWi() {
            // Asks the dispatcher for an ITV_RECEIVE WA for the carry WI and CHE, with no transfer
            // locations and undefined transfer type requests. The result is not stored in
            // _carryWaGkey.
            WorkAssignment wa = getControlDispatcher().preDispatchUnitMove(
                    getCarryWi(), getCarryChe().getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE,
                    TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(),
                    TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(), new Date());
            assertNotNull(wa);
            return wa;
        }

        public WorkAssignment dispatchCarryWi() throws BizViolation {
            // The key is stored before the status is set to ACCEPTED, so getCarryWa can reload
            // this WA in later sessions.
            WorkAssignment wa = _testData.dispatchCarryWi();
            _carryWaGkey = wa.getWorkassignmentGkey();
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            return wa;
        }

        WorkAssignment dispatchCarryWiAsTwin() throws BizViolation {
            // Finds or creates the WA shared by the twinned carry WIs. When both twins call this,
            // they can end up on the same WA or on different ones, depending on the helper.
            WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(getCarryChe(), getCarryWi());
            _carryWaGkey = wa.getWorkassignmentGkey();
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            return wa;
        }

        public void processAgvToQcToLoad() throws BizViolation {
            // AGV events go in this order: travel to the QC, exit from origin, then arrival at
            // QCTP.QC102. Each event loads the carry WA again, and the flush writes the results to
            // the database before later steps query them.
            _agvTasks.processAhtTravelToQcToLoad(getCarryWa(), new Date());
            _agvTasks.processAhtExitedOrigin(getCarryWa(), new Date());
            _agvTasks.processAhtAtQcToLoad(getCarryWa(), BaseControlTestCase.getEciPositionFor(AUTODB_POS_QC102_TP), new Date());
            HibernateApi.getInstance().flush();
        }

        public void completeAgvLoadedAtQc(WorkAssignment inCarryWa) throws BizViolation {
            _testData.completeAgvLoadedAtQc(inCarryWa);
        }

        WorkAssignment dispatchQcMove() throws BizViolation {
            return _testData.dispatchQcMove();
        }

        public void dischargeContainerOnAgv(String inAgvPos) throws BizViolation {
            // Single lift with no second position.
            dischargeContainer(inAgvPos, null, EciCraneLiftMode.SINGLE);
        }

        void dischargeContainerToApron() throws BizViolation {
            // The apron destination is the QC stack position QCSTACK.QC102.C, not an AGV.
            dischargeContainer(AUTODB_POS_QCSTACK, null, EciCraneLiftMode.SINGLE);
        }

        void dischargeContainerToApronAsTwin() throws BizViolation {
            // In twin mode both containers use the same stack position.
            dischargeContainer(AUTODB_POS_QCSTACK, AUTODB_POS_QCSTACK, EciCraneLiftMode.TWIN);
        }

        void dischargeContainerOnAgvAsTwin(String inAgvPos1, String inAgvPos2) throws BizViolation {
            dischargeContainer(inAgvPos1, inAgvPos2, EciCraneLiftMode.TWIN);
        }

        void dischargeContainer(String inDischPos1, String inDischPos2, EciCraneLiftMode inLiftMode) throws BizViolation {
            // Trace for single mode with no platform: dispatch the QC move, send unknown-handled
            // from VESSEL.CLAD01 to the main trolley, identify, then send known-handled from the
            // main trolley to the given position. With a platform position set,
            // dischargeToPlatform sends the vessel-to-trolley event again and adds a
            // trolley-to-platform move before identification.
            _fetchWa1Gkey = dispatchQcMove().getWorkassignmentGkey();
            WorkAssignment fetchWa1 = WorkAssignment.hydrate(_fetchWa1Gkey);
            WorkAssignment fetchWa2 = null;
            if (EciCraneLiftMode.TWIN.equals(inLiftMode)) {
                // In TWIN mode a second QC move is dispatched even without a partner, but its
                // crane events are sent only when _twinTestData is set.
                _fetchWa2Gkey = dispatchQcMove().getWorkassignmentGkey();
                fetchWa2 = WorkAssignment.hydrate(_fetchWa2Gkey);
            }
            _qcTasks.processQcUnknownCntrHandled(fetchWa1, getQcRefId(), getTranId(),
                    BaseControlTestCase.getEciPositionFor(AUTODB_POS_ORIGIN),
                    BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                    inLiftMode, new Date());

            if (EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                _qcTasks.processQcUnknownCntrHandled(fetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(),
                        BaseControlTestCase.getEciPositionFor(AUTODB_POS_ORIGIN),
                        BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                        inLiftMode, new Date());
            }

            if (_testData.getAutoDbPosQcPlatform() != null) {
                dischargeToPlatform(fetchWa1, fetchWa2, inLiftMode);
            }

            identifyContainer(fetchWa1, fetchWa2, inLiftMode);
            dischargeOnAgv(inDischPos1, inDischPos2, fetchWa1, fetchWa2, inLiftMode);
        }

        void dischargeOnAgv(String inAgvPos, WorkAssignment inFetchWa) throws BizViolation {
            // Single-lift overload for a fetch WA that has already been dispatched and identified.
            dischargeOnAgv(inAgvPos, null, inFetchWa, null, EciCraneLiftMode.SINGLE);
        }

        void dischargeOnAgv(String inAgvPos, String inAgvPos2, WorkAssignment inFetchWa1, WorkAssignment inFetchWa2,
                            EciCraneLiftMode inLiftMode) throws BizViolation {
            // With a platform position set, the container is first reported as moved unknown from
            // the platform back to the main trolley, and only then as known-handled onto the AGV.
            // The partner uses its own platform position.
            if (_testData.getAutoDbPosQcPlatform() != null) {
                _qcTasks.processQcUnknownCntrHandled(inFetchWa1, getQcRefId(), getTranId(),
                        BaseControlTestCase.getEciPositionFor(_testData.getAutoDbPosQcPlatform()),
                        BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                        inLiftMode, new Date());
                if (EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                    _qcTasks.processQcUnknownCntrHandled(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(),
                            BaseControlTestCase.getEciPositionFor(_twinTestData.getAutoDbPosQcPlatform()),
                            BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                            inLiftMode, new Date());
                }
            }
            // The known-handled event moves the container from the main trolley to the AGV
            // position, using this data's QC reference and transaction id.
            _qcTasks.processQcKnownCntrHandled(inFetchWa1, getQcRefId(), getTranId(),
                    BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                    BaseControlTestCase.getEciPositionFor(inAgvPos),
                    inLiftMode, null, new Date());
            if (EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                _qcTasks.processQcKnownCntrHandled(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(),
                        BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                        BaseControlTestCase.getEciPositionFor(inAgvPos2),
                        inLiftMode, null, new Date());
            }
        }

        void identifyContainer(WorkAssignment inFetchWa1, WorkAssignment inFetchWa2, EciCraneLiftMode inLiftMode) throws BizViolation {
            // Identification sends the unit id with null FDS operation mode and error code, and
            // the partner sends its own unit id.
            _qcTasks.processQcUnknownCntrIdentified(inFetchWa1, getQcRefId(), getTranId(), getUnitId(),
                    null /*fdsOperMode*/, null /*fdsErrorCode*/, inLiftMode);
            if (EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                _qcTasks.processQcUnknownCntrIdentified(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(),
                        _twinTestData.getUnitId(),
                        null /*fdsOperMode*/, null /*fdsErrorCode*/, inLiftMode);
            }
        }

        void dischargeToPlatform(WorkAssignment inFetchWa1, WorkAssignment inFetchWa2, EciCraneLiftMode inLiftMode) throws BizViolation {
            // Two stages per container: vessel to main trolley, then main trolley to the platform
            // position. Each data object uses its own platform position.
            _qcTasks.processQcUnknownCntrHandled(inFetchWa1, getQcRefId(), getTranId(),
                    BaseControlTestCase.getEciPositionFor(AUTODB_POS_ORIGIN),
                    BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                    inLiftMode, new Date());
            if (EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                _qcTasks.processQcUnknownCntrHandled(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(),
                        BaseControlTestCase.getEciPositionFor(AUTODB_POS_ORIGIN),
                        BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                        inLiftMode, new Date());
            }
            _qcTasks.processQcUnknownCntrHandled(inFetchWa1, getQcRefId(), getTranId(),
                    BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                    BaseControlTestCase.getEciPositionFor(_testData.getAutoDbPosQcPlatform()),
                    inLiftMode, new Date());
            if (EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                _qcTasks.processQcUnknownCntrHandled(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(),
                        BaseControlTestCase.getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                        BaseControlTestCase.getEciPositionFor(_twinTestData.getAutoDbPosQcPlatform()),
                        inLiftMode, new Date());
            }
        }

        void liftFromVesselAndIdentify(WorkAssignment inFetchWa1) throws BizViolation {
            // The vessel lift is delegated to the wrapped data instead of the unknown-handled
            // event that dischargeToPlatform sends.
            _testData.moveFromVesselToMainTrolley(inFetchWa1);
            identifyContainer(inFetchWa1, null /*inFetchWa2*/, EciCraneLiftMode.SINGLE);
        }

        void dischargeToPlatformAndIdentify(WorkAssignment inFetchWa1) throws BizViolation {
            // Single-lift shortcut for dispatchQcMoveAndIdentify and similar flows that set down
            // on the AGV in a later step.
            dischargeToPlatform(inFetchWa1, null /*inFetchWa2*/, EciCraneLiftMode.SINGLE);
            identifyContainer(inFetchWa1, null /*inFetchWa2*/, EciCraneLiftMode.SINGLE);
        }

        void dischargeToPlatformAndIdentifyAsTwin(WorkAssignment inFetchWa1, WorkAssignment inFetchWa2) throws BizViolation {
            // The twin variant needs twinWith to have been called, otherwise only the first
            // container gets events.
            dischargeToPlatform(inFetchWa1, inFetchWa2, EciCraneLiftMode.TWIN);
            identifyContainer(inFetchWa1, inFetchWa2, EciCraneLiftMode.TWIN);
        }

        void dischargeToPlatformAndIdentify(WorkAssignment inFetchWa1, WorkAssignment inFetchWa2, EciCraneLiftMode inLiftMode) throws BizViolation {
            dischargeToPlatform(inFetchWa1, inFetchWa2, inLiftMode);
            identifyContainer(inFetchWa1, inFetchWa2, inLiftMode);
        }

        public Che getFetchChe() {
            return _testData.getFetchChe();
        }

        public Che getCarryChe() {
            return _testData.getCarryChe();
        }

        public Che getPutChe() {
            return _testData.getPutChe();
        }

        public WorkInstruction getCarryWi() {
            return _testData.getCarryWi();
        }

        public WorkAssignment getCarryWa() {
            // Reloads the WA from its key on every call, so each session gets its own instance. It
            // needs _carryWaGkey to have been set by a dispatch method.
            return WorkAssignment.hydrate(_carryWaGkey);
        }

        String getQcRefId() {
            return _testData.getQcRefId();
        }

        String getAutoDbPosQcPlatform() {
            return _testData.getAutoDbPosQcPlatform();
        }

        String getTranId() {
            // The QC transaction id is converted to a String because the crane task calls take it
            // in that form.
            return String.valueOf(_testData.getQcTransId());
        }

        String getUnitId() {
            return _testData.getUnitId();
        }

        public Serializable getCarryWaGkey() {
            return _carryWaGkey;
        }

        protected DischargeSwappingTestData getTwinTestData() {
            return _twinTestData;
        }
    }

    /**
     * Builds a split twin: the four carry WIs end up with WI1, WI2 and WI3 on WA2 and only WI4 on
     * WA1. Each step runs in its own yard-1111 session, and throwIfError makes any failure inside
     * a session fail the caller. Both arguments must already be twinned, because getTwinTestData
     * is dereferenced.
     */
    protected void prepareStaleTwinLinkTestData(@NotNull final DischargeSwappingTestData inTwinData1,
                                                @NotNull final DischargeSwappingTestData inTwinData2) throws BizViolation {

        // Each twin pair gets its WA in a separate session, and only the keys cross sessions, so
        // later steps reload the WAs.
        Long waGkey1 = (Long) sessionForYard1111().invokeCallable(() -> {
            //dispatch Wi1 as twin
            WorkAssignment wa = inTwinData1.dispatchCarryWiAsTwin();
            return wa.getWorkassignmentGkey();
        }).throwIfError().getResult();

        Long waGkey2 = (Long) sessionForYard1111().invokeCallable(() -> {
            //dispatch Wi2 as twin
            WorkAssignment wa = inTwinData2.dispatchCarryWiAsTwin();
            return wa.getWorkassignmentGkey();
        }).throwIfError().getResult();


        // run test for AGV Arrival - trigger swap
        sessionForYard1111().invokeRunnable(() -> {
            // The first pair's carry WA (WA1) travels to the QC, then both containers are set down
            // as a twin on AGV02's front and rear positions.
            inTwinData1.processAgvToQcToLoad();
            inTwinData1.dischargeContainerOnAgvAsTwin("AGV.AGV02.F.F", "AGV.AGV02.R.F");
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            //confirm = WI1 WI2 moveStage is CARRY_UNDERWAY.
            assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, inTwinData1.getCarryWi().getWiMoveStage());
            assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, inTwinData1.getTwinTestData().getCarryWi().getWiMoveStage());
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {

            // The WAs are reloaded by key because entities from earlier sessions are not reused.
            WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2);
            assertNotNull(wa2);
            WorkAssignment wa1 = WorkAssignment.hydrate(waGkey1);
            assertNotNull(wa1);

            //swap service event exists for receival WA2 with WA1 as the victim WA
            assertServiceEventExistsForSwap(wa2, wa1);

            WorkInstruction wi1 = inTwinData1.getCarryWi();
            WorkInstruction wi2 = inTwinData1.getTwinTestData().getCarryWi();
            assertNotNull(wi2);
            // After the swap, the first pair's WIs are expected on WA2, not on the WA1 they were
            // dispatched to.
            assertWiLinkedToWa(wi1, wa2);
            assertWiLinkedToWa(wi2, wa2);

            //Check that the CHE of WA2 is carrying WI1/WI2.
            assertCheIsCarryingWis(wa2.getWorkassignmentChe(), wi1, wi2);
        }).throwIfError();


        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa1 = WorkAssignment.hydrate(waGkey1);
            assertNotNull(wa1);
            //check that WI3, WI4 are linked to WA1.
            WorkInstruction wi3 = inTwinData2.getCarryWi();
            WorkInstruction wi4 = inTwinData2.getTwinTestData().getCarryWi();
            assertNotNull(wi4);
            // Swapped the other way, the second pair's WIs are expected on WA1.
            assertWiLinkedToWa(wi3, wa1);
            assertWiLinkedToWa(wi4, wa1);
        }).throwIfError();

        //link WI3 to WA2
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2);
            assertNotNull(wa2);
            WorkInstruction wi3 = inTwinData2.getCarryWi();
            // Only WI3 is moved to WA2, and its intended CHE follows, while its twin WI4 stays on
            // WA1. This is the stale twin link the callers test against.
            wi3.updateWiItvWorkAssignment(wa2);
            wi3.updateIntendedChe(wa2.getWorkassignmentChe());
            // below statements are side effect of linking wi to wa.
            // Explicitly set for this test purposes
            getControlDispatcher().updateWorkInstructionDispatchFields(
                    wi3, wa2.getWorkassignmentChe(), wa2.getWorkassignmentMovePurposeEnum());

        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2);
            assertNotNull(wa2);
            // WA2 must now hold both first-pair WIs plus WI3.
            assertWaHasWis(wa2, inTwinData1.getCarryWi(), inTwinData1.getTwinTestData().getCarryWi(), inTwinData2.getCarryWi());

        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa1 = WorkAssignment.hydrate(waGkey1);
            assertNotNull(wa1);
            // WA1 must be left holding WI4 alone.
            assertWaHasWis(wa1, inTwinData2.getTwinTestData().getCarryWi());

        }).throwIfError();

    }


    protected WorkAssignment dispatchQcMoveAndIdentify(final DischargeSwappingTestData inTestData) {
        // Runs in one session: dispatch the QC move, take the platform hop and identify in single
        // mode. It relies on the data's platform position, and the returned WA comes from a
        // session that has already ended.
        return (WorkAssignment) sessionForYard1111().invokeCallable(() -> {
            WorkAssignment qcWa = inTestData.dispatchQcMove();
            inTestData.dischargeToPlatformAndIdentify(qcWa);
            return qcWa;
        }).throwIfError().getResult();
    }

    /**
     * Written by the static init methods during the first setUp and read by initTestData in later
     * tests.
     */
    private static Serializable _asc01CheGkey;
    private static Serializable _asc02CheGkey;
    private static Serializable _qc102CheGkey;
    private static Map<String, Serializable> _agvChe = new HashMap<String, Serializable>();

    /**
     * Default yard model code passed to changeModelForYard1111 by setUp.
     */
    private static final String YARD_MODEL_CODE = "40286";

    /**
     * Static and never reset in the shown code, so the one-time block in setUp runs once per class
     * loader.
     */
    private static boolean _testEnvInitialized;

    /**
     * Carrier visit id used in the origin position VESSEL.CLAD01.
     */
    public static final String CV_ID = "CLAD01";
    private static final String QUEUE_A = "WQA";
    private static final String QUEUE_B = "WQB";

    protected static final String QC102 = "QC102";
    /**
     * The QC positions are built from QC102: QCTP.QC102 for the AGV stop, QCSTACK.QC102.C for the
     * apron, and QCSPREADER.QC102.M.C.C for the main trolley.
     */
    protected static final String AUTODB_POS_QC102_TP = "QCTP." + QC102;
    protected static final String AUTODB_POS_ORIGIN = "VESSEL." + CV_ID;
    protected static final String AUTODB_POS_QCSTACK = "QCSTACK." + QC102 + ".C";
    protected static final String AUTODB_POS_MAIN_TROLLEY = "QCSPREADER." + QC102 + ".M.C.C";
    protected static final String AUTODB_POS_UNKNOWN_AGV = "AGV.UNKNOWN";

    /**
     * Container ids that subclasses pass as unit ids to initTestData.
     */
    protected static final String CTR_1 = "TEST1434001";
    protected static final String CTR_2 = "TEST1434002";
    protected static final String CTR_3 = "TEST1434003";
    protected static final String CTR_4 = "TEST1434004";
    protected static final String CTR_5 = "TEST1434005";

    /**
     * Instance fields, so every test object gets new task handlers, which the inner data class
     * reaches through the outer instance.
     */
    protected final QcTasks _qcTasks = new QcTasks();
    protected final AgvTasks _agvTasks = new AgvTasks();

}
