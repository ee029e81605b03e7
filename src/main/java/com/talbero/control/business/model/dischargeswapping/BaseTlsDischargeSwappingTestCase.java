package com.talbero.control.business.model.dischargeswapping;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.MoveHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BaseTlsDischargeSwappingTestCase extends BaseDischSwappingTestCase {

    protected TlsDischargeSwappingTestData _testData1;
    protected TlsDischargeSwappingTestData _testData2;
    protected TlsDischargeSwappingTestData _testData3;
    protected TlsDischargeSwappingTestData _testData4;

    protected static Serializable _sh01Gkey;
    protected static Serializable _sh02Gkey;
    protected static Serializable _sh03Gkey;
    protected static Serializable _asc09Gkey;
    protected static Serializable _qc102Gkey;

    /**
     * Carry CHE short name to gkey. initTestData looks up the carry CHE by name here, so a name
     * missing from the map gives a null carry gkey.
     */
    protected static Map<String, Serializable> _ashMap = new HashMap<String, Serializable>();


    protected final AshTasks _ashTasks = new AshTasks();

    public BaseTlsDischargeSwappingTestCase(final String inS) {
        super(inS);
        // Set in the constructor so that the TLS mock adapter is chosen before setUp runs.
        setMockEciAdapterType("tls");
        setMockEciAdapterId("tls1");
    }

    @NotNull
    public static IJobStepManager getJobStepManager() {
        return (IJobStepManager) Roastery.getBean("jobStepManager");
    }

    /**
     * Static, so the yard and CHE data are built by the first setUp in this JVM and reused by
     * every later test, across instances and subclasses.
     */
    protected static boolean _commonDataSetupCompleted = false;

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // super.setUp runs first. The flag is set only after setupCommonData returns, so if it
        // throws, the next test tries again.
        if (!_commonDataSetupCompleted) {
            setupCommonData();
            _commonDataSetupCompleted = true;
        }
    }

    /**
     * Does nothing so that the shared data from setupCommonData survives between tests; clearing
     * it here would leave the static gkeys pointing at deleted rows.
     */
    @Override
    protected void resetYardAndCheData() throws BizViolation {
        // Yard and CHE data are set up once in setupCommonData
    }

    protected void setupCommonData() throws BizViolation {
        startHibernateAtYard1111();
        //Yard and ASC yard data
        final TlsVesselDischargeJobTestData testData = TlsVesselDischargeJobTestData.getTestData();
        testData.initYardAndChes();
        // Save off the common data entities
        _asc09Gkey = testData.getPutCheGkey();
        _qc102Gkey = testData.getFetchCheGkey();
        _sh01Gkey = testData.getCarryCheGkey();
        _sh02Gkey = ControlTestUtils.initAhtChe("SH02", CheKindEnum.ASH).getCheGkey();
        _sh03Gkey = ControlTestUtils.initAhtChe("SH03", CheKindEnum.ASH).getCheGkey();

        // Create a map of ASH short name --> ASH Gkey
        _ashMap.put(testData.getCarryCheName(), _sh01Gkey);
        // These short names must match the carry CHE names the tests pass in, such as "SH02" in
        // initDataForTwin.
        _ashMap.put("SH02", _sh02Gkey);
        _ashMap.put("SH03", _sh03Gkey);
        endHibernate();
    }

    public String getYardModelCode() {
        return "105109";
    }

    /**
     * Assert that the given {@link com.talbero.inventory.business.moves.MoveHistory} is as expected on the wi
     *
     * @param inCarryChe       Che that carries the container of the workInstruction
     * @param inWorkInstructions An instance of WorkInstruction
     */
    protected void assertCarryMoveHistory(@NotNull final Che inCarryChe, final WorkInstruction... inWorkInstructions) {

        // With no WIs, only the final carrying check runs.
        for (WorkInstruction inWi : inWorkInstructions) {
            final MoveHistory moveHistory = inWi.getWiMoveHistory();
            assertNotNull(moveHistory);
            assertEquals("MoveHistory's Carry Che should be ", inCarryChe.getCheShortName(), moveHistory.getMvhsCarryCheId());
            assertEquals("MoveHistory's Carry Che Index should be ", inCarryChe.getCheId(), moveHistory.getMvhsCarryCheIndex());
        }

        assertCheIsCarryingWis(inCarryChe, inWorkInstructions);
    }


    /**
     * Execute the given handler within a hibernate session.
     *
     * @param inTaskHandler The task handler to be executed.
     * @param inParms       The workflow BusEvent map
     */
    protected void executeTaskHandler(IWorkflowTaskHandler inTaskHandler, Map<String, Object> inParms) {
        try {
            startHibernateAtYard1111();
            // A BizViolation fails the test, and the session is closed in every case.
            inTaskHandler.execute(inParms);
        } catch (BizViolation bv) {
            failOnException(bv.getLocalizedMessage(), bv);
        } finally {
            endHibernate();
        }
    }

    /**
     * Create a {@link Map} for in input variable that can be used when executing the given handler.
     *
     * @param inWorkAssignmentGkey The WA Gkey that pass as the parameter
     */
    protected Map<String, Object> handlerInputMap(Serializable inWorkAssignmentGkey) {
        final Map<MetafieldId, Serializable> waFieldMap = new HashMap<MetafieldId, Serializable>();
        waFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignmentGkey);

        return handlerInputMapInner(waFieldMap);
    }

    /**
     * Create a {@link Map} for in input variable that can be used when executing the given handler.
     *
     * @param inParams The parameter map to be added to the WorkflowEvent variable
     */
    protected Map<String, Object> handlerInputMapInner(Map<MetafieldId, Serializable> inParams) {
        startHibernateAtYard1111();
        // The session is needed to read the thread user context. The event is an update of the
        // WorkAssignment entity that carries the given fields.
        BaseBusEvent baseBusEvent = new BaseBusEvent(ContextHelper.getThreadUserContext(),
                BusEventTypeEnum.DB_ENTITY_UPDATED.getName(), "WorkAssignment",
                ArgoField.WORKASSIGNMENT_GKEY, inParams);
        endHibernate();
        final Map<String, Object> theMap = new HashMap<String, Object>();
        // Task handlers read the event under the key "WORKFLOW_EVENT".
        theMap.put("WORKFLOW_EVENT", baseBusEvent);
        return theMap;
    }

    /**
     * Setup data for twin swap test case by triggering the shuttle dispatch and processing up to the point where twins
     * can be held.
     *
     * @param inIdentifyContainers    If set to true, both the containers in the twin are identified.
     * @param inData1 First pair
     * @param inData2 Second pair
     * @throws BizViolation on error
     */
    protected void setupDataForTwinSwap(TlsDischargeSwappingTestData inData1,
                                        TlsDischargeSwappingTestData inData2,
                                        boolean inIdentifyContainers) throws BizViolation {

        // First phase: set up the shuttle to carry the twins

        startHibernateAtYard1111();

        // Discharge job for twin 1

        inData1.dispatchCarryWiAsTwin();
        // Only the first pair's carry is dispatched as a twin and moved toward the QC. The second
        // pair only gets its QC discharge below.
        inData1.processAshToQcToLoad();

        // The session ends between phases, so the discharge steps run in a new session after the
        // shuttle dispatch and travel steps.
        endHibernate();

        // Second phase: continue additional steps necessary to complete the discharge jobs.

        startHibernateAtYard1111();

        inData1.completeDischargeToBr(inIdentifyContainers);
        inData2.completeDischargeToBr(inIdentifyContainers);

        endHibernate();
    }


    protected void validateTwinSwap(TlsDischargeSwappingTestData inFirstTwinData1,
                                    TlsDischargeSwappingTestData inFirstTwinData2,
                                    TlsDischargeSwappingTestData inSecondTwinData1,
                                    TlsDischargeSwappingTestData inSecondTwinData2) {
        startHibernateAtYard1111();

        WorkAssignment wa1 = WorkAssignment.hydrate(inFirstTwinData1.getCarryWaGkey());
        WorkAssignment wa2 = WorkAssignment.hydrate(inSecondTwinData1.getCarryWaGkey());

        WorkInstruction wi1 = inFirstTwinData1.getCarryWi();
        WorkInstruction wi2 = inFirstTwinData2.getCarryWi();
        // After the swap, each twin's carry WIs belong to the other twin's carry work assignment.
        // The partner of each first data item is assumed to share that assignment.
        assertWiLinkedToWa(wi1, wa2);
        assertWiLinkedToWa(wi2, wa2);

        WorkInstruction wi3 = inSecondTwinData1.getCarryWi();
        WorkInstruction wi4 = inSecondTwinData2.getCarryWi();
        assertWiLinkedToWa(wi3, wa1);
        assertWiLinkedToWa(wi4, wa1);

        assertLadenDispatchRequested(wi1, wi2);

        // Verify that a service event exists for the swap
        assertServiceEventExistsForSwap(wa2, wa1);

        // The move history of the first twin's WIs must now name the second twin's carry CHE.
        assertCarryMoveHistory(inSecondTwinData1.getCarryChe(), wi1, wi2);

        endHibernate();
    }

    protected void completeDischarge(TlsDischargeSwappingTestData inData1, TlsDischargeSwappingTestData inData2) throws BizViolation {
        startHibernateAtYard1111();

        inData1.dispatchCarryWi();
        inData2.dispatchCarryWi();
        // Both carries are dispatched, but only inData2's shuttle travels toward the QC. Both
        // containers are then discharged as identified.
        inData2.processAshToQcToLoad();

        endHibernate();

        startHibernateAtYard1111();

        inData1.completeDischargeToBr(true);
        inData2.completeDischargeToBr(true);

        endHibernate();
    }

    protected void completeTwinDischarge(TlsDischargeSwappingTestData inData1,
                                         TlsDischargeSwappingTestData inData2,
                                         boolean inMoveAshToBr) throws BizViolation {
        startHibernateAtYard1111();
        // Twinning must come before dispatchCarryWiAsTwin, and only inData1 is dispatched. When
        // inMoveAshToBr is false, the shuttle stays where dispatch left it.
        inData1.twinWith(inData2);
        // Flushes the equipment type change and the twinned plans before the twin work assignment
        // is found or created from them.
        _hibernateApi.flush();
        inData1.dispatchCarryWiAsTwin();

        if (inMoveAshToBr) {
            inData1.processAshToQcToLoad();
        }

        endHibernate();
    }

    protected static void assertLadenDispatchRequested(WorkInstruction... inWiList) {
        for (WorkInstruction wi : inWiList) {
            assertTrue("Laden dispatch not requested", wi.isLadenDispatchRequested());
        }
    }


    /**
     * Create an id by concatenating the given unit ref ids
     *
     * @param inUnitRef1 Unit ref 1
     * @param inUnitRef2 Unit ref 2
     * @return Concatenated ref id
     */
    protected static String getTwinUnitRefId(String inUnitRef1, String inUnitRef2) {
        // Space separated, e.g. "TEST1434001 TEST1434002", in the form passed as inUnitRefIds for
        // twin events.
        return inUnitRef1 + " " + inUnitRef2;
    }

    /**
     * Create and setup {@link TlsDischargeSwappingTestData} for test. Container discharge and shuttle dispatch is also
     * done.
     *
     * @param inUnitId                The unit id
     * @param inOrigin                Origin pos name
     * @param inDestination           Destination pos name
     * @param inCarryCheName          Carry che name
     * @param inTranId                QC trans id
     * @param inDischargeStatus       Container discharge status
     * @param inShuttleDispatchStatus Discharge shuttle dispatch status
     * @return {@link TlsDischargeSwappingTestData}
     * @throws BizViolation on error
     */
    protected TlsDischargeSwappingTestData initTestData(final String inUnitId,
                                                        final String inOrigin,
                                                        final String inDestination,
                                                        final String inCarryCheName,
                                                        final Long inTranId,
                                                        final ContainerDischargeStatus inDischargeStatus,
                                                        final ShuttleDispatchStatus inShuttleDispatchStatus) throws BizViolation {
        // Units are created and committed in one session. Dispatch and discharge then run in a new
        // session on that data.
        startHibernateAtYard1111();
        // Create and initialize the test data
        final TlsDischargeSwappingTestData testData = new TlsDischargeSwappingTestData(inUnitId, inOrigin, inDestination, inCarryCheName, inTranId);
        testData.initTestData();
        endHibernate();

        startHibernateAtYard1111();

        handleShuttleDispatch(testData, inShuttleDispatchStatus);

        dischargeContainer(testData, inDischargeStatus);

        endHibernate();

        return testData;
    }

    /**
     * Dispatch shuttle based on the given status
     *
     * @param inTestData {@link TlsDischargeSwappingTestData}
     * @param inStatus   {@link ShuttleDispatchStatus}
     * @throws BizViolation on error in predispatch/ dispatch
     */
    protected void handleShuttleDispatch(TlsDischargeSwappingTestData inTestData,
                                         ShuttleDispatchStatus inStatus) throws BizViolation {

        // NONE has no case, so nothing is dispatched.
        switch (inStatus) {
            case PRE_DISPATCH:
                inTestData.preDispatchWi();
                break;
            case MOVE_TO_BACKREACH:
                inTestData.dispatchCarryWi();
                inTestData.processAshToQcToLoad();
                break;
        }
    }

    /**
     * Discharge container based on the given status.
     *
     * @param inTestData                Test data
     * @param inStatus                  Discharge status
     * @throws BizViolation on error in discharge
     */
    protected void dischargeContainer(TlsDischargeSwappingTestData inTestData,
                                      ContainerDischargeStatus inStatus) throws BizViolation {
        // NONE leaves the container on the vessel. UNIDENTIFIED_AT_BACKREACH discharges it without
        // identifying it.
        if (ContainerDischargeStatus.NONE.equals(inStatus)) {
            return;
        }

        boolean identifyCtr = ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH.equals(inStatus);
        inTestData.completeDischargeToBr(identifyCtr);
    }

    protected void initDataForTwin(boolean inSameWorkQueue) throws BizViolation {
        // Each pair shares a carry CHE and a QC transaction id: SH01 with 100 for the first pair,
        // SH02 with 200 for the second. The ref ids still differ by unit id.
        _testData1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01", 100L,
                ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.NONE);

        _testData2 = initTestData("TEST1434002", "010184", "A09A04.A", "SH01", 100L,
                ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.NONE);

        // Origins of the second pair depend on whether it shares the work queue of the first pair
        String origin = inSameWorkQueue ? "010186" : "010124";
        _testData3 = initTestData("TEST1434003", origin, "A09A06.A", "SH02", 200L,
                ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.NONE);

        origin = inSameWorkQueue ? "010188" : "010324";
        _testData4 = initTestData("TEST1434004", origin, "A09A08.A", "SH02", 200L,
                ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.NONE);
    }


    /**
     * Named values for the boolean parameters of setupDataForTwinSwap, completeTwinDischarge and
     * initDataForTwin.
     */
    protected static boolean IDENTIFY_CONTAINER = true;
    protected static boolean DO_NOT_IDENTIFY_CONTAINER = false;
    protected static boolean MOVE_SHUTTLE_TO_BR = true;
    protected static boolean DO_NOT_MOVE_SHUTTLE_TO_BR = false;
    protected static boolean SAME_WORK_QUEUE = true;
    protected static boolean DIFF_WORK_QUEUE = false;


    /**
     * List of decisions about the behavior of the discharge shuttle once a discharging container is dispatched for
     * transport to the BackReach
     */
    protected enum ShuttleDispatchStatus {NONE, PRE_DISPATCH, MOVE_TO_BACKREACH}

    /**
     * Container status at the BackReach
     */
    protected enum ContainerDischargeStatus {NONE, UNIDENTIFIED_AT_BACKREACH, IDENTIFIED_AT_BACKREACH}


    /**
     * Inner class, so it uses the outer test's shared gkeys, _ashMap and _ashTasks.
     */
    protected class TlsDischargeSwappingTestData extends DischargeSwappingTestData {

        protected Serializable _fetchWa1Gkey;

        protected Serializable _fetchWa2Gkey;

        protected TlsVesselDischargeJobTestData _testData;
        protected TlsDischargeSwappingTestData _twinTestData;


        public TlsDischargeSwappingTestData(final String inUnitId,
                                            final String inOrigin,
                                            final String inDestination,
                                            final String inCarryCheName,
                                            final Long inTranId) {
            super();
            _testData = TlsVesselDischargeJobTestData.getDefaultDataWithOverrides(inUnitId,
                            inOrigin,
                            inDestination,
                            inCarryCheName,
                            inTranId);
            // Example: unit "TEST1434001" with transaction 100 gives "TEST1434001_100_REF".
            _testData.setQcRefId(inUnitId + "_" + inTranId + "_REF");
        }

        @Override
        void initTestData() throws BizViolation {

            // Initialize QC, Carry, and Put CHEs
            _testData.initUnits(_qc102Gkey, _ashMap.get(_testData.getCarryCheName()), null);
            _testData.setPutCheGkey(_asc09Gkey);
            resetChe(_testData.getFetchChe(), _testData.getCarryChe(), _testData.getPutChe());
        }

        void resetChe(Che ... inChe) throws BizViolation {
            for (Che che : inChe) {
                resetChe(che);
            }
        }

        @Override
        public WorkAssignment preDispatchWi() {
            // Pre-dispatches only, for ITV_RECEIVE with no transfer locations. It asserts a work
            // assignment came back.
            final WorkAssignment wa = BaseControlTestCase.getControlDispatcher().preDispatchUnitMove
                    (
                            getCarryWi(),
                            _testData.getCarryCheGkey(),
                            WaMovePurposeEnum.ITV_RECEIVE,
                            TransferLocationEnum.NONE,
                            QueueServerClass.getAsynchronousTransferTypeRequest(true),
                            TransferLocationEnum.NONE,
                            QueueServerClass.getAsynchronousTransferTypeRequest(true),
                            new Date()
                    );
            assertNotNull(wa);
            return wa;
        }


        @Override
        public WorkAssignment dispatchCarryWi() throws BizViolation {
            WorkAssignment wa = _testData.dispatchCarryWi();
            // The gkey is kept so that later sessions can rehydrate the work assignment. The
            // status is forced to ACCEPTED right after dispatch.
            _carryWaGkey = wa.getWorkassignmentGkey();
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            return wa;
        }

        @Override
        WorkAssignment dispatchCarryWiAsTwin() throws BizViolation {
            // Reuses the twin's work assignment if one exists for this CHE and WI, so both twins
            // can share one carry.
            WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(getCarryChe(), getCarryWi());
            _carryWaGkey = wa.getWorkassignmentGkey();
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            return wa;
        }

        public void twinWith(TlsDischargeSwappingTestData inTwinData) throws BizViolation {
            this._twinTestData = inTwinData;

            // Set the container equipment types to 2100
            updateContainerEqType(_testData, inTwinData.getTestData());

            // Twin the plans
            ControlTestUtils.twinUpPlans(getCarryWi(), inTwinData.getCarryWi());
        }

        private void updateContainerEqType(TlsVesselDischargeJobTestData ... inDataList) {

            for (BaseSingleCntrMoveTestData data : inDataList) {
                // Set the container equipment type to 2100
                Container ctr = Container.resolveCtrFromEq(data.getUfv().getUfvUnit().getPrimaryEq());
                ctr.upgradeEqType("2100", DataSourceEnum.USER_DBA);
                _hibernateApi.update(ctr);
            }
        }


        public void processAshToQcToLoad() throws BizViolation {
            _ashTasks.processAhtTravelToQcToLoad(getCarryWa(), new Date());
            // Travel to the QC is processed before leaving the origin. The flush writes both
            // updates before later lookups.
            _ashTasks.processAhtExitedOrigin(getCarryWa(), new Date());
            HibernateApi.getInstance().flush();
        }

        public void processAshArriveAtOrigin() throws BizViolation {
            _ashTasks.processAhtAtQcToLoad(getCarryWa(), getEciPositionFor("QCTP.QC102"), new Date());
        }

        public void targetLockedByAht(WorkAssignment inQcWa, String inUnitRefIds) throws BizViolation {
            // Casts _carryWaGkey to Long, so a carry dispatch must have run first.
            _qcTasks.processQcTargetLockedByAht(inQcWa, inUnitRefIds, (Long) _carryWaGkey, new Date());
        }

        public void handleContainerPicked() throws BizViolation {
            // TWIN mode only after twinWith has set a partner. Otherwise the lift is reported as
            // SINGLE.
            EciCraneLiftMode mode = _twinTestData != null ? EciCraneLiftMode.TWIN : EciCraneLiftMode.SINGLE;
            _ashTasks.processAhtLoadedAtQc(getCarryWa(), new Date(), mode);
        }

        /**
         * Identify container for the discharge WI. In case of TWIN, the containers of both WIs of the pair are
         * identified.
         *
         * @throws BizViolation on error in identification
         */
        public void identifyContainer() throws BizViolation {
            // In a twin, both WIs are identified in TWIN mode, each with its own QC work
            // assignment, ref id and transaction id.
            if (_twinTestData != null) {
                _qcTasks.processQcUnknownCntrIdentified(getQcWa(), getQcUnitRefId(), String.valueOf(getQcTranId()),
                        _testData.getUnitId(), 20, null, EciCraneLiftMode.TWIN);
                _qcTasks.processQcUnknownCntrIdentified(_twinTestData.getQcWa(), _twinTestData.getQcUnitRefId(),
                        String.valueOf(_twinTestData.getQcTranId()), _twinTestData.getUnitId(), 20, null, EciCraneLiftMode.TWIN);
            } else {
                _testData.identifyContainer(getQcWa());
            }
        }

        public void identifyContainer(WorkAssignment inQcWa, String inUnitRefIds) throws BizViolation {
            // Always reports a SINGLE lift and passes the measured weight, whatever the twin
            // state.
            _qcTasks.processQcUnknownCntrIdentified(inQcWa, inUnitRefIds, String.valueOf(_testData.getQcTransId()),
                    _testData.getUnitId(), null, new Double(_testData.getContainerMeasuredWeightKg()), EciCraneLiftMode.SINGLE);
        }

        @Override
        public Che getCarryChe() {
            return _testData.getCarryChe();
        }

        @Override
        public WorkAssignment getCarryWa() {
            // Rehydrated on each call, so it works in any later session. Before a dispatch,
            // _carryWaGkey holds no gkey.
            return WorkAssignment.hydrate(_carryWaGkey);
        }

        public WorkAssignment getQcWa() {
            // Only valid after completeDischargeToBr has stored the QC work assignment key.
            return WorkAssignment.hydrate(_fetchWa1Gkey);
        }

        @Override
        public WorkInstruction getCarryWi() {
            return _testData.getCarryWi();
        }

        public String getQcUnitRefId() {
            return _testData.getQcRefId();
        }

        public Long getQcTranId() {
            return _testData.getQcTransId();
        }

        @Override
        public String getUnitId() {
            return _testData.getUnitId();
        }

        @Override
        public TlsDischargeSwappingTestData getTwinTestData() {
            return _twinTestData;
        }

        public TlsVesselDischargeJobTestData getTestData() {
            return _testData;
        }

        /**
         * Dispatches the QC move and keeps its key for getQcWa. A known container completes to the
         * QC lane identified, an unknown one unidentified.
         */
        public void completeDischargeToBr(boolean inIdentifyCtr) throws BizViolation {
            final WorkAssignment qcWa = _testData.dispatchQcMove();
            assertNotNull(qcWa);
            _fetchWa1Gkey = qcWa.getPrimaryKey();
            if (inIdentifyCtr) {
                _testData.completeQcMoveKnownCtrFromVesselToQcLane(qcWa);
            } else {
                _testData.completeQcMoveUnknownCtrFromVesselToQcLane(qcWa);
            }
        }

    }

    protected final static Logger LOGGER = Logger.getLogger(BaseTlsDischargeSwappingTestCase.class);
}
