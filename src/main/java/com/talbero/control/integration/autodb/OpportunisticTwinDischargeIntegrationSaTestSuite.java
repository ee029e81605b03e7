/*
 * Drives two container discharges from a quay crane (QC), carried by AGVs to a yard stacking-crane
 * (ASC) block, against an emulated equipment-control database, and checks that the expected
 * workflow events arrive. resetSameDestinationData builds the jobs, units, work instructions
 * (WIs), dispatch map and emulation scenario. The test then registers this instance as the Mule
 * test component's event callback. executeTwinDischargeToSameBlock runs schedulers and the
 * dispatcher, inserts emulated QC command rows and triggers unit-capture web-service calls,
 * waiting on checklist items between steps. Meanwhile the overridden evaluateEventChecklist hook
 * filters each bus event through isEventOfInterest and marks items using the dispatch map and the
 * two static status maps. The shared state is _wiList, the job data fields, the inherited dispatch
 * map and the checklist. setUp must create the command helper before any insert.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvOpportunisticTwinCarryMoveFinder;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Ignore;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Test Suite for opportunistic carry move jobs using Auto DB enabled XPS-COL-AGV-QC
 */
@Ignore
public class OpportunisticTwinDischargeIntegrationSaTestSuite extends BaseOpportunisticTwinMoveSchedulerIntegrationTestCase
        implements EventCallback {

    /**
     * Passes the name to the superclass and raises the log level of the opportunistic twin carry
     * move finder and the extension callback to ALL, so their decisions appear in the test log.
     */
    public OpportunisticTwinDischargeIntegrationSaTestSuite(@NotNull String inS) {
        super(inS);
        LogUtils.setLogLevel(AgvOpportunisticTwinCarryMoveFinder.class, Level.ALL);
        LogUtils.setLogLevel(AbstractExtensionCallback.class, Level.ALL);
    }

    // If opp twin moves to the same block, assert communication back to the QCs with the multiple sequencing commands.
    // Verify wi sequences [fixme]
    public void fixmetestOpportunisticTwinCarryDischToSameBlock() throws Exception {
        // !IMPORTANT TEST REQUIREMENT:
        // This test should only be performed for ACTIVE SITE INTEGRATION, as we'll be inserting rows into ECS's DB.
        failIfNoAutoDbOrTeamsEci();

        // Must run before the timer and the callback registration: it purges and rebuilds units,
        // WIs, the dispatch map and the checklist, and installs the emulation scenario function
        // that the event flow depends on.
        resetSameDestinationData();

        _timer.reportInterval("Start Execution Timer", true);
        // Activating the test component and setting this instance as callback routes bus events
        // into evaluateEventChecklist while the scenario runs.
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);

        // The finally block removes the callback and deactivates the component even when a wait
        // times out or an assertion fails, so later tests get no events meant for this suite.
        try {
            executeTwinDischargeToSameBlock();

            reportResults();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Each waitForCheckListItem blocks for up to MAX_TESTCOMPLETION_TIME_SECS (180 s) until event
     * handling marks that item. The order matters because each step relies on state produced by
     * the one before it: the QC command row is inserted only after both unladen AGVs report
     * arriving at the ship.
     */
    private void executeTwinDischargeToSameBlock() throws Exception {
        // [ADV CHE SCHED] RUN UNLADEN JOBS (STOWED BLOCK)--------------------------------------------------
        runAdvancedAgvSchedulerAndAssertTwinControlAction();

        // #1. AGV->QC
        checkAgvPendingWorkAssignments();
        // Dispatching between the pending and active checks lets the active check log the
        // assignments the dispatcher has just started.
        runCheDispatcher(); // [INTERIM EVENT]
        checkAgvActiveWorkAssignments();
        // Marked in evaluateDischargeJobEvent when a CHE event reports step state
        // ATSHIPTOCOLLECTCNTR, keyed by that CHE's active work assignment.
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // [EMULATE ECS] Insert CONTAINER CMD row in SQL
        insertQcDischCommand(_dischData1, _dischData2);

        // [INTERIM EVENT] Ensure container is on platform
        waitForCheckListItem(DischargeJobCheckListItem.QC_FETCH_JOBS_CTR_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

        // [WS] Image and Identify Unit capture from TOS
        triggerDischUnitCapture("Image", _dischData1, _dischData2);
        // For each job, Image capture is triggered before Identify capture; both go through the
        // same web-service helper and differ only in the action string.
        triggerDischUnitCapture("Identify", _dischData1, _dischData2);

        // Comes from AGV_JOB_STATUS_MAP: status COMPLETED with job type AGV_VSL_RECEIVE on an
        // ITV_RECEIVE assignment lands in the unladen slot.
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // #2. AGV(Laden)->ASC
        // [ADV CHE SCHED] RUN LADEN JOBS (STOWED BLOCK)
        runCheDispatcher();
        // Laden dispatch is marked by processDispatchEvent for ITV_DELIVER assignments. Arrival is
        // marked when the CHE step state is ATROWTODROPCNTR.
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
        // Schedules only the distinct destination blocks of the jobs; in the same-destination data
        // this is a single block.
        runAscSchedulerForBlocks(getDestinationAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
        runCheDispatcher();

        // Set through FETCH_AND_PUT_JOB_STATUS_MAP when an ASC assignment with job type
        // ASC_INBOUND reaches ACCEPTED.
        waitForCheckListItem(DischargeJobCheckListItem.ASC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        // Marked only for an ECI_ECSUPDATE_ACKNOWLEDGED event whose ECI bus event type field is
        // ECI_ASC_ORDER_COMPLETED.
        waitForCheckListItem(DischargeJobCheckListItem.ASC_PUT_JOBS_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        runCheDispatcher();
        // DISCH_LADEN_JOBS_COMPLETED needs an AGV assignment with status COMPLETED and job type
        // AGV_ROW_DELIVER.
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    }

    /**
     * Logs the total elapsed time and the dispatch map before the checklist report, so the timing
     * and dispatch details are logged even when the checklist assertion fails.
     */
    private void reportResults() {
        _timer.reportTotalInterval("End Execution Timer");
        reportDispatchMap();
        reportAndAssertCheckList();
    }

    /**
     * Emulates one QC command row per job. The container length comes from initUnit, so the units
     * must already exist, and _autodbCommandEmulationHelper is only set once setUp passes its
     * adapter check.
     */
    private void insertQcDischCommand(BasicVesselDschOnAgvJobTestData... inDischJobs) {
        getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum();

        // Each job contributes its fetch CHE name, QC reference and transaction IDs, origin
        // position in ECS format, main-trolley position and container length; the two null
        // arguments are passed unchanged.
        for (BasicVesselDschOnAgvJobTestData data : inDischJobs) {
            _autodbCommandEmulationHelper.emulateQcCommandInsert(
                    data.getFetchCheName()  // CHE ID (fetch CHE)
                    , data.getQcRefId()
                    , data.getQcTransId()
                    , null // seq 1
                    , data.getOriginPositionEcsFormat()
                    , data.getAutoDbPosQcMainTrolley() // qc trolley
                    , data.getContainerLength()
                    , null);
        }
    }

    /**
     * Sends the same capture action for every given job, in argument order.
     */
    private void triggerDischUnitCapture(String inAction, BasicVesselDschOnAgvJobTestData... inDischJobs) throws Exception {
        for (BasicVesselDschJobTestData data : inDischJobs) {
            triggerUnitCapture(data.getCvId(), data.getQcRefId(), data.getQcTransId(), data.getFetchCheName(), data.getUnitId(), inAction);
        }
    }

    /**
     * The transaction ID is sent as its decimal string. The web-service scope comes from
     * _scopeCoordinatesWSType, not from the admin context's empty ScopeCoordinates.
     */
    private void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId, String inCheName, String inUnitId, String inAction) {
        LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);

        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
        // inAction is passed twice: once as the capture action and once as the final argument.
        CasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId), inCheName, inAction, inUnitId, null, adminUserContext, _scopeCoordinatesWSType, inAction);
    }

    @Override
    protected void setUp() throws Exception {
        // When the candidate ECI adapter types are not configured, setUp returns before
        // super.setUp. The command helper then stays null and nothing else is initialized.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            return;
        }
        super.setUp();
        // The helper is built from the emulation context's ESB configuration type and the adapter
        // ID. The assertion fails setup if no configuration type is present.
        EsbConfigurationTypeEnum esbConfigurationTypeEnum = getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();
        assertNotNull(esbConfigurationTypeEnum);
        _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // Supplies all 23 constants of DischargeJobCheckListItem as this suite's checklist,
        // including ones no handler here ever marks.
        return DischargeJobCheckListItem.values();
    }

    // ----------------------------------------------------
    /**
     * Here we mark Agv Stow-Block moves, and also Yard-Block moves (the latter is only if Moves involve the request
     * transaction IDs we keep tracks of.
     * Note: Blocks are already configured to be listening to moves events, not because of the WIs as well.
     */
    @Override
    @SuppressWarnings({"UnusedParameters"})
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // The payload is cast directly, so a message whose payload is not a BaseBusEvent throws
        // ClassCastException here.
        final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        // Events unrelated to the test jobs' assignments, CHEs or units are dropped before any
        // further lookup.
        if (!isEventOfInterest(inEvent)) {
            return;
        }

        // query for work assignment GKey. If not found, exit immediately.
        Serializable cheActiveWaKey = null;
        // An event carrying a CHE job step state is treated as a CHE event, and its primary key is
        // used to find that CHE's active work assignment.
        boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
        if (isEventForChe) {
            MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            cheActiveWaKey = getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector, inEvent.getEntityPrimaryKey());
            // return immediately if there is an error, OR there is no cheActiveWorkInstruction (assignment was deleted before event processing)
            if (messageCollector.hasError() || cheActiveWaKey == null) {
                return;
            }
        }

        // Runs for every event of interest, before the value-object lookup; it acts only when the
        // event's status is PENDING_DISPATCH or UNKNOWN.
        checkForDispatchEvent(inEvent);

        // Loads the assignment using the event's primary key, even for CHE events. When this comes
        // back null, evaluateDischargeJobEvent skips its status-change part but still runs the
        // step-state and ECI checks.
        final ValueObject waVao =
                CrudDelegate.retrieveValueObjectForEntity(
                        getEciUserContext()
                        , "WorkAssignment"
                        , inEvent.getEntityPrimaryKey()
                        , new String[]{
                                ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId()
                                , ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId()
                                , ControlCompoundField.WA_CHE_GKEY.getQualifiedId()
                                , ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()
                        });
        evaluateDischargeJobEvent(inEvent, waVao, cheActiveWaKey);

    }

    /**
     * Runs four independent checks, so one event can mark several items. The status is always read
     * from the event, while job type, move purpose and CHE kind come from the loaded value object.
     */
    private void evaluateDischargeJobEvent(BaseBusEvent inEvent, ValueObject inEventWaVao, Serializable inCheActiveWaGKey) {
        // Job status change event
        final WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        if (inEventWaVao != null) {
            final CheInstructionTypeEnum jobType = (CheInstructionTypeEnum) inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
            final WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
            final CheKindEnum cheKindEnum = (CheKindEnum) inEventWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId());

            // For AGVs, the (status, job type) lookup is split into the unladen or laden slot;
            // other CHE kinds get two nulls.
            ICheckListItem[] unladenAndLadenJobEvents = CheKindEnum.AGV.equals(cheKindEnum) ?
                    checkUnladenAndLadenJobEvents(statusChange, waMovePurposeEnum, jobType) : new ICheckListItem[] {null, null};

            ICheckListItem fetchJobEvent = null;
            ICheckListItem putJobEvent = null;
            if (CheKindEnum.ASC.equals(cheKindEnum)) {
                // Example: status ACCEPTED with job type ASC_INBOUND gives ASC_PUT_JOBS_ACCEPTED;
                // pairs not in the map give null.
                putJobEvent = (ICheckListItem) FETCH_AND_PUT_JOB_STATUS_MAP.get(statusChange, jobType);
            } else if (CheKindEnum.QC.equals(cheKindEnum)) {
                // For QCs, status UNKNOWN counts as dispatched, matching how the AGV map treats
                // UNKNOWN.
                if (WaStatusEnum.UNKNOWN.equals(statusChange)) {
                    fetchJobEvent = DischargeJobCheckListItem.QC_FETCH_JOBS_DISPATCHED;
                } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
                    fetchJobEvent = DischargeJobCheckListItem.QC_FETCH_JOBS_ACCEPTED;
                } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
                    fetchJobEvent = DischargeJobCheckListItem.QC_FETCH_JOBS_COMPLETED;
                }
            }

            // markEventReceived takes the key, then slots in this fixed order: unladen carry, QC
            // fetch, laden carry, ASC put. Every call in this class follows that order.
            markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchJobEvent, unladenAndLadenJobEvents[1], putJobEvent);
        }
        // active WI change event
        if (inCheActiveWaGKey != null) {
            // These items are keyed by the CHE's active assignment key, not the CHE key, so they
            // line up with the assignment keys recorded in the dispatch map.
            if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(inCheActiveWaGKey, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ARRIVED, null, null, null);
            } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(inCheActiveWaGKey, null, null, DischargeJobCheckListItem.DISCH_LADEN_JOBS_ARRIVED, null);
            }
        }

        // Requires both the outer acknowledgement event type and the inner ECI bus event type; an
        // acknowledgement of any other order is ignored.
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
                BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
            markEventReceived(inEvent.getEntityPrimaryKey(), null, null, null, DischargeJobCheckListItem.ASC_PUT_JOBS_COMPLETED_ACK);
        }

        // Marks the container-on-platform item that the execution waits for right after the QC
        // command insert.
        if (BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName().equals(inEvent.getEventType())) {
            markEventReceived(inEvent.getEntityPrimaryKey(), null, DischargeJobCheckListItem.QC_FETCH_JOBS_CTR_ON_PLATFORM, null, null);
        }
    }

    /**
     * Example: status SENT with job type AGV_ROW_DELIVER and purpose ITV_DELIVER gives
     * DISCH_LADEN_JOBS_SENT in index 1. Any purpose other than ITV_RECEIVE, null included, goes to
     * the laden slot.
     */
    private ICheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum, WaMovePurposeEnum inWaMovePurposeEnum, CheInstructionTypeEnum inJobType) {
        ICheckListItem[] unladenAndLadenJobEvents = {null, null};
        final ICheckListItem jobEvent = (ICheckListItem) AGV_JOB_STATUS_MAP.get(inWaStatusEnum, inJobType);
        if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWaMovePurposeEnum)) {
            unladenAndLadenJobEvents[0] = jobEvent;
        } else {
            unladenAndLadenJobEvents[1] = jobEvent;
        }

        return unladenAndLadenJobEvents;
    }

    // FIXME SEE WHAT IS GETTING MARKRED AND INLCUDE ASC PUT MOVES
    private void checkForDispatchEvent(BaseBusEvent inEvent) {
        // DISPATCH EVENT
        if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) &&
                !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            // Only predispatch (PENDING_DISPATCH) and dispatch (UNKNOWN) status events feed the
            // dispatch map.
            return; // not our event
        }
        // Reloads the assignment with its status and CHE fields, because processDispatchEvent
        // reads the stored status rather than the event's.
        final ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(
                getEciUserContext()
                , "WorkAssignment"
                , inEvent.getEntityPrimaryKey()
                , new String[]{ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId()
                        , ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId()
                        , ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId()
                        , ControlCompoundField.WA_CHE_GKEY.getQualifiedId()
                        , ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});
        if (waVao == null) {
            return; // not our event
        }
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // The message collector is not checked, so a failed lookup simply leaves fewer or no WI
        // keys.
        List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(
                getEciUserContext(), mc, waVao.getEntityPrimaryKey());
        // Attaches the WI keys to the value object under an ad hoc metafield, so
        // processDispatchEvent can read them without querying again for every dispatch-map entry.
        waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);
        // The same value object is offered to every job's dispatch checklist, so one assignment
        // can be recorded against more than one job.
        for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
            processDispatchEvent(waVao, entry.getValue(), (BaseSingleCntrMoveTestData) entry.getKey());
        }
    }

    /**
     * Makes three independent checks: whether the assignment's CHE is the job's fetch CHE, whether
     * it is the put CHE, and whether its WIs belong to this run.
     */
    private void processDispatchEvent(ValueObject inWaVao, DispatchCheckList inDispatchCheckList, BaseSingleCntrMoveTestData inData) {
        // 1. check if waVao is equal to the fetch/yardDrop/put chees -- check against fetch/put CHEs
        List<Serializable> wiGkeys = (List)inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
        Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
        CheKindEnum waCheKindEnum = (CheKindEnum)inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        WaMovePurposeEnum movePurpose = (WaMovePurposeEnum)inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        if (inData.getFetchCheGkey() != null &&
                inData.getFetchCheGkey().equals(waCheGkey)) {
            // Recording the key under the FETCH role lets isEventOfInterest match later status
            // events for this assignment.
            inDispatchCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
            if (CheKindEnum.QC.equals(waCheKindEnum)) {
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, DischargeJobCheckListItem.QC_FETCH_JOBS_DISPATCHED, null, null);
            } else {
                LOGGER.warn("Fetch CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
            }
        }
        if (inData.getPutCheGkey() != null &&
                inData.getPutCheGkey().equals(waCheGkey)) {
            inDispatchCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
            // Only TRANSFER_IN assignments of the put CHE count as ASC put dispatch; other
            // purposes are logged as warnings.
            if (WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose)) {
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, null, DischargeJobCheckListItem.ASC_PUT_JOBS_DISPATCHED);
            } else {
                LOGGER.warn("Put CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
            }
        }
        // One matching WI key from _wiList is enough, and the move purpose decides between the
        // unladen and laden carry roles.
        if (wiGkeys != null && isKnownWi(wiGkeys)) { // check if this event relates to our test data, then check if it includes WI's that we've expected
            if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
                inDispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
                // A PENDING_DISPATCH status marks predispatch and UNKNOWN marks dispatch; any
                // other status records the role without marking anything.
                if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_PREDISPATCHED, null, null, null);
                } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_DISPATCHED, null, null, null);
                }
                // After the unladen carry is recorded, the fetch, laden carry and put roles are
                // set to TBD_GKEY, overwriting any keys earlier events stored for them.
                inDispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
                inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
                inDispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);
            } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
                // The laden carry is marked dispatched whatever the status, since only
                // PENDING_DISPATCH or UNKNOWN events get here.
                inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, DischargeJobCheckListItem.DISCH_LADEN_JOBS_DISPATCHED, null);
            }
        }
    }

    /**
     * Work-assignment events match by the keys recorded in the dispatch map or by the assignment's
     * CHE; Che events match by CHE key; any event can also match by test unit. Returns true at the
     * first matching job.
     */
    private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
        boolean isWaOfInterest = false;
        boolean isCheOfInterest = false;
        boolean isWaCheOfInterest = false;

        // get the gkey of the che of the work assignment, if relevant
        Serializable waCheGKey = null;
        // The assignment's CHE key is looked up once, before the loop, and reused for every job.
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            if (waGkey != null) {
                ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(),
                        new String[]{
                                ControlCompoundField.WA_CHE_GKEY.getQualifiedId()
                        });
                // Stays null when no assignment is found; equals(null) then returns false in the
                // CHE comparisons below.
                waCheGKey = waVao != null ?
                        (Serializable) waVao.getFieldValue(ControlCompoundField.WA_CHE_GKEY)
                        : null;
            }
        }

        for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
            DispatchCheckList dispatchCheckList = entry.getValue();
            BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData) entry.getKey();

            // check events for WorkAssignments only
            if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
                final Serializable waGkey = inEvent.getEntityPrimaryKey();
                if (waGkey != null) {
                    isWaOfInterest =
                            waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) ||
                                    waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY)) ||
                                    waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) ||
                                    waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT));
                    isWaCheOfInterest =
                            data.getCarryCheGkey().equals(waCheGKey) ||
                                    data.getFetchCheGkey().equals(waCheGKey) ||
                                    data.getPutCheGkey().equals(waCheGKey);
                }
            } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
                isCheOfInterest =
                        data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey()) ||
                                data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey()) ||
                                data.getPutCheGkey().equals(inEvent.getEntityPrimaryKey());
            }
            // Checks the event against the job's unit yard visit key, which catches events for the
            // test units themselves.
            if (isWaOfInterest || isWaCheOfInterest || isCheOfInterest || isEventForTestUnit(inEvent, data.getUyvGkey())) {
                return true;
            }
        }
        return false;
    }

    // checks if Work Assignment with these WIs are valid for this test run
    private boolean isKnownWi(List<Serializable> inWiGKeys) {
        // Compares every candidate key with every known key and returns at the first match; an
        // empty list gives false.
        for (Serializable assertWi : inWiGKeys) {
            for (Serializable knownWi : _wiList) {
                if (assertWi.equals(knownWi)) {
                    return true; // even just one found -- good enough
                }
            }
        }
        return false;
    }

    @Override
    @Nullable
    protected List<Serializable> getAscBlocksToSchedule() {
        // Returning null means no ASC blocks are scheduled before the test; the destination blocks
        // are scheduled explicitly during execution instead.
        return null; // used in the PreTestBlockSchedules
    }

    /**
     * Resolves each job's destination block name in the STOWAGE_CONTAINERS bin context, skipping
     * names already handled. Example: two jobs bound for the same block give one gkey. It opens
     * and ends its own session at the yard.
     */
    private List<Serializable> getDestinationAscBlocksToSchedule() {
        List<Serializable> blockGkeys = new ArrayList<Serializable>();

        startHibernateAtYard1111();
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        //noinspection ConstantConditions
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        List<String> blocksAlreadyHandled = new ArrayList<String>(10);
        for (final BasicVesselDschToYardJobTestData data : _dischDataList) {
            final String originAscBlockName = data.getDestinationAscBlockName();
            if (!blocksAlreadyHandled.contains(originAscBlockName)) {
                // get the block also
                AbstractBin originBlock = model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
                // Fails the test when a destination block name does not resolve in the yard model.
                assertNotNull(originBlock);
                blockGkeys.add(originBlock.getAbnGkey());
                blocksAlreadyHandled.add(originAscBlockName);
            }
        }
        endHibernate();

        return blockGkeys;
    }

    private void checkAgvPendingWorkAssignments() throws BizViolation {
        startHibernateAtYard1111();
        for (final BasicVesselDschOnAgvJobTestData data : _dischDataList) {
            assertPendingWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Only logs the first pending assignment for the CHE, or placeholder values when there is
     * none.
     */
    private void assertPendingWorkAssignmentsForChe(Che inChe) throws BizViolation {
        final List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(inChe);
        if (waList != null && !waList.isEmpty()) {
            WorkAssignment wa = waList.get(0);
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                    wa.describeWa(),
                    wa.getWorkassignmentStatusEnum().getKey(),
                    wa.getWorkassignmentMovePurposeEnum().getKey(), inChe, inChe.getCheShortName()));
        } else {
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                    "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        }
    }

    private void checkAgvActiveWorkAssignments() throws BizViolation {
        startHibernateAtYard1111();
        for (final BaseCntrMoveTestData data : _dischDataList) {
            assertActiveWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Logs the active assignment and its first WI with that WI's unit ID, or placeholders when
     * there is no assignment or no WI.
     */
    private void assertActiveWorkAssignmentsForChe(Che inChe) throws BizViolation {
        WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(inChe);
        if (wa != null) {
            List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
            if (wis != null && !wis.isEmpty()) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                        wa.describeWa(),
                        wa.getWorkassignmentStatusEnum().getKey(),
                        wa.getWorkassignmentMovePurposeEnum().getKey(), inChe, inChe.getCheShortName(), wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                        wa.describeWa(),
                        wa.getWorkassignmentStatusEnum().getKey(),
                        wa.getWorkassignmentMovePurposeEnum().getKey(), inChe, inChe.getCheShortName(), "NONE", "NONE"));
            }
        } else {
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                    "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        }
    }

    /**
     * Takes the pool of the job's carry CHE and stores its key in _agvPoolGkey; the assertion
     * fails when the AGV has no pool.
     */
    private void setAgvPoolGKey(BaseCntrMoveTestData inData) {
        final ChePool pool = inData.getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
    }

    /**
     * Loads jobs 101 and 102 from the XML file. The Runnable is only stored here; it builds the
     * emulation scenario when the setup function is run.
     */
    private void initDataAndEmulation(final String inTestDataPath) {
        _dischData1 = VesselDischargeTestDataProvider.getTestData(inTestDataPath, "101"); // All AGV moves
        _dischData2 = VesselDischargeTestDataProvider.getTestData(inTestDataPath, "102"); // Diff FTS>WI's
        _dischDataList = Arrays.asList(_dischData1, _dischData2);

        setSetupEciEmulationScenarioFn(new Runnable() {
            @Override
            public void run() {
                final EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
                EciEmulationScenario eciEmulationScenario = eciEmulationTestHelper.createStandardEmulationScenario();

                for (final BasicVesselDschJobTestData data : _dischDataList) {
                    // Each QC reference ID gets four emulated steps: platform position, portal
                    // trolley position, on-ITV position, and on-ITV position combined with the TP
                    // position.
                    eciEmulationScenario.setReferenceIdToQcSteps(data.getQcRefId()
                            , new EciEmulationQcStepData(data.getAutoDbPosQcPlatform())
                            , new EciEmulationQcStepData(data.getQcPortalTrolleyPositionEcsFormat())
                            , new EciEmulationQcStepData(data.getPosOnItvEcsFormat())
                            , new EciEmulationQcStepData(data.getPosOnItvEcsFormat(), data.getAutoDbPosQcTp()));
                }

                // hackish but this is how currently using facility-specific data..
                if (_dischData1.getAutoDbPosQcTp().equals(_dischData2.getAutoDbPosQcTp())) {
                    // When both jobs share a TP position, one handoff key lists both reference
                    // IDs; otherwise each job gets its own key.
                    eciEmulationScenario.setHandoffVisitKeyToReferenceIds(_dischData2.getAutoDbPosQcTp()
                            , _dischData1.getQcRefId(), _dischData2.getQcRefId());
                } else {
                    eciEmulationScenario.setHandoffVisitKeyToReferenceIds(_dischData1.getAutoDbPosQcTp(), _dischData1.getQcRefId());
                    eciEmulationScenario.setHandoffVisitKeyToReferenceIds(_dischData2.getAutoDbPosQcTp(), _dischData2.getQcRefId());
                }

                eciEmulationTestHelper.getEciEmulationContext().setEciEmulationScenario(eciEmulationScenario);
            }
        });
    }

    // Reset both units ---------------------------------------------------
    private void resetSameDestinationData() throws BizViolation {
        // The yard model is switched first, so the data, units and bollard layout below are built
        // against it.
        changeModelForYard1111("585774");
        initDataAndEmulation(DISCH_DATA_SAME_DESTINATION);
        resetData();
        createDummyMove();
        startHibernateAtYard1111();
        // _wiList holds job 101's WI at index 0 and job 102's at index 1, because resetData
        // creates them before createDummyMove. Both get -EST_MOVE_TIME (-2), while the dummy WI
        // gets 0.
        updateWiEstimatedMoveTime(_wiList.get(0), -EST_MOVE_TIME);
        updateWiEstimatedMoveTime(_wiList.get(1), -EST_MOVE_TIME);
        endHibernate();
    }

    // Create a dummy WI, so the process will start on the first constraint.
    private void createDummyMove() throws BizViolation {
        // Job 103 only supplies the dummy container data and reuses job 101's fetch, carry and put
        // CHEs. It is not added to the dispatch map, but initUnit still appends its WI key to
        // _wiList, so isKnownWi also accepts it.
        final BasicVesselDschOnAgvJobTestData dummyData = VesselDischargeTestDataProvider.
                getTestData(DISCH_DATA_SAME_DESTINATION, "103"); // 103 being a unused XML trans, used only to extract the dummy CNTR data.

        dummyData.setFetchCheGkey(_dischData1.getFetchCheGkey());
        dummyData.setCarryCheGkey(_dischData1.getCarryCheGkey());
        dummyData.setPutCheGkey(_dischData1.getPutCheGkey());
        startHibernateAtYard1111();
        Serializable wiGKey = initUnit(dummyData);
        updateWiEstimatedMoveTime(wiGKey, 0);
        endHibernate();
    }

    /**
     * All units are created after every job's yard and CHEs exist, because initUnit needs the
     * fetch and carry CHEs. The bollard layout and the pool/POW setup run in separate sessions,
     * and the checklist is cleared last.
     */
    private void resetData() throws BizViolation {
        purgeData();
        resetDispachMap();
        setDataList(_dischDataList);

        startHibernateAtYard1111();
        // create (or for common CHEs, re-create) the CHEs
        for (BasicVesselDschJobTestData data : _dischDataList) {
            data.initYardAndChes();
            addToDispatchMap(data);
        }

        // create units
        for (BasicVesselDschOnAgvJobTestData data : _dischDataList) {
            initUnit(data);
        }
        endHibernate();

        // Re-layout bollards
        startHibernateAtYard1111();
        ControlTestUtils.layoutYardWithBollards();
        endHibernate();

        startHibernateAtYard1111();
        setAgvPoolGKey(_dischDataList.get(0));
        ensureYardPow();
        endHibernate();

        resetCheckList();
    }

    // Initialize container on vessel and get a WI planned for it
    private Serializable initUnit(BasicVesselDschOnAgvJobTestData inData) throws BizViolation {
        // Remove any existing unit (by ID and WI#)
        ControlTestUtils.purgeUnitAndRef(inData.getUnitId(), inData.getQcRefId());

        // Create unit on vessel
        final UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(inData.getUnitId(), EQUIP_TYPE_2100, inData.getCvId()
                , inData.getOrigin());
        final UnitFacilityVisit ufv = uyv.getUyvUfv();
        // The nominal length stored here is what insertQcDischCommand later sends as the container
        // length.
        inData.setContainerLength(inData.getUnitNominalLength(ufv));

        // Plan the discharge WI from the QC's POW to the destination

        final PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(inData.getFetchChe().getCheId(),
                ContextHelper.getThreadYard());
        WorkInstruction wi = ControlTestUtils.planUnitDsch(uyv, inData.getDestination(), pow);
        // Setting the intended CHE to the carry AGV ties the WI to that AGV for scheduling.
        wi.setFieldValue(MovesField.WI_INTENDED_CHE, inData.getCarryChe());
        // The WI key is recorded in creation order; isKnownWi and resetSameDestinationData both
        // rely on this list.
        _wiList.add(wi.getPrimaryKey());

        // Also assign A4 dispatch mode on a common and only POW
        pow.setPointofworkOwnerPool(inData.getCarryChe().getChePool());
        // Every job overwrites the owner pool and dispatch mode of its point of work; when jobs
        // share one, the last call wins.
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

        ControlTestUtils.findOrCreateTransferQueue();

        return wi.getPrimaryKey();
    }

    // ----------------------------------------------------

    private static final Category LOGGER = Logger.getLogger(OpportunisticTwinDischargeIntegrationSaTestSuite.class);
    /**
     * Ad hoc field used only to carry WI keys on a work-assignment value object between
     * checkForDispatchEvent and processDispatchEvent.
     */
    private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");

    /**
     * WI keys of this run, in creation order: job 101, job 102, then the dummy move.
     */
    private final List<Serializable> _wiList = new ArrayList<Serializable>(2);

    /**
     * Upper bound in seconds for each waitForCheckListItem call and for the ASC block scheduling.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;
    private static final String DISCH_DATA_SAME_DESTINATION = "testdata/steadystate/OpportunisticTwinDischToSameDestination.xml";
    /**
     * Keyed by (WaStatusEnum, CheInstructionTypeEnum) and filled in the static block; a missing
     * pair returns null.
     */
    private static final MultiKeyMap AGV_JOB_STATUS_MAP = new MultiKeyMap();
    /**
     * Despite its name, it holds only ASC_INBOUND put entries; QC fetch items are chosen in code
     * instead.
     */
    private static final MultiKeyMap FETCH_AND_PUT_JOB_STATUS_MAP = new MultiKeyMap();
    /**
     * Fixed scope IDs sent with every unit-capture web-service call.
     */
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
    private static final int EST_MOVE_TIME = 2;
    private static final String EQUIP_TYPE_2100 = "2100";

    // Auto DB Enablement mainly requires data from the following (from ECS Select file):
    // Vessel name (ship_id) and container IDs.
    private BasicVesselDschOnAgvJobTestData _dischData1;
    private BasicVesselDschOnAgvJobTestData _dischData2;
    private List<BasicVesselDschOnAgvJobTestData> _dischDataList;
    private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

    /**
     * Items are marked by event handling and then reported and asserted as the checklist.
     */
    private enum DischargeJobCheckListItem implements ICheckListItem {
        DISCH_UNLADEN_JOBS_PREDISPATCHED,
        DISCH_UNLADEN_JOBS_DISPATCHED,
        DISCH_UNLADEN_JOBS_INITIALIZED,
        DISCH_UNLADEN_JOBS_SENT,
        DISCH_UNLADEN_JOBS_ACCEPTED,
        DISCH_UNLADEN_JOBS_ARRIVED,
        DISCH_UNLADEN_JOBS_COMPLETED,

        DISCH_LADEN_JOBS_DISPATCHED,
        DISCH_LADEN_JOBS_INITIALIZED,
        DISCH_LADEN_JOBS_SENT,
        DISCH_LADEN_JOBS_ACCEPTED,
        DISCH_LADEN_JOBS_ARRIVED,
        DISCH_LADEN_JOBS_COMPLETED,

        ASC_PUT_JOBS_DISPATCHED,
        ASC_PUT_JOBS_INITIALIZED,
        ASC_PUT_JOBS_SENT,
        ASC_PUT_JOBS_ACCEPTED,
        ASC_PUT_JOBS_COMPLETED,
        ASC_PUT_JOBS_COMPLETED_ACK,  // Sending of 'Cpl' ECI ack

        QC_FETCH_JOBS_DISPATCHED,
        QC_FETCH_JOBS_ACCEPTED,
        QC_FETCH_JOBS_CTR_ON_PLATFORM,
        QC_FETCH_JOBS_COMPLETED
    }

    static {
        // Keeps this logger at INFO, which suppresses the per-event debug line in
        // evaluateEventChecklist.
        LOGGER.setLevel(Level.INFO);
        // Status UNKNOWN with AGV_VSL_RECEIVE counts as unladen dispatch; the AGV_ROW_DELIVER rows
        // below mirror this for the laden leg.
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_COMPLETED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_COMPLETED);

        // The ASC rows cover the same five statuses as the AGV rows, all for job type ASC_INBOUND.
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_DISPATCHED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_INITIALIZED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_SENT);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_ACCEPTED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_COMPLETED);
    }
}
