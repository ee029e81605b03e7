/*
 * Drives inter-block container move integration tests: each test loads jobs from XML, runs the AGV
 * and ASC schedulers and the CHE dispatcher in a fixed sequence, and waits until bus events
 * confirm each job stage. The Mule test component is handed this instance as its event callback,
 * and evaluateEventChecklist turns each bus message into checklist marks. It filters through
 * isEventOfInterest, records the work assignment key for each role in a job's DispatchCheckList
 * via checkForDispatchEvent and processDispatchEvent, and then marks items for status changes,
 * lifts, row arrivals and put acknowledgements. The shared state is the data list, the dispatch
 * map and _ahtPoolGkey, all rebuilt by resetTestData, which must run before the scenario.
 * awaitResults finishes by reconciling and asserting the checklist.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.esb.mule.StandardAutoDbEmulationScenarioCallback4;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Base/abstract Test for check InterBlockJobs.
 *
 */
public abstract class BaseInterBlockMoveSchedulerTestCase extends SchedulerIntegrationTestCase {

    /**
     * Kept at INFO by the static block and not touched by setLogLevel, so the debug trace in
     * evaluateEventChecklist is not printed unless this level is lowered.
     */
    protected static final Logger LOGGER = Logger.getLogger(BaseInterBlockMoveSchedulerTestCase.class);

    static {
        LOGGER.setLevel(Level.INFO);
    }

    /**
     * Passes the test name straight to the base test case.
     */
    public BaseInterBlockMoveSchedulerTestCase(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // The base setup runs first so the yard session used below is available; decking penalties
        // are then installed inside a yard 1111 session before any scheduling.
        super.setUp();

        setLogLevel(Level.DEBUG);

        // turn on more verbose data for some log statements
        AgvTestUtils.setMoreVerboseLogging(true);

        sessionForYard1111().invokeRunnable(ControlTestUtils::setupDeckingPenalties);
    }

    @Override
    protected void tearDown() throws Exception {
        // Restores the scheduler-related loggers to WARN after the base teardown, undoing the
        // DEBUG level set in setUp.
        super.tearDown();

        setLogLevel(Level.WARN);

        // reset back to non-verbose logging
        AgvTestUtils.setMoreVerboseLogging(false);
    }

    /**
     * Sets one level on the six emulation, dispatch, manager, decker and transfer zone loggers so
     * setUp and tearDown switch them together.
     */
    private static void setLogLevel(Level inLevel) {
        Logger.getLogger(StandardAutoDbEmulationScenarioCallback4.class).setLevel(inLevel);
        Logger.getLogger(AbstractExtensionCallback.class).setLevel(inLevel);
        Logger.getLogger(ControlDispatcherPea.class).setLevel(inLevel);
        Logger.getLogger(ControlManagerPea.class).setLevel(inLevel);
        Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(inLevel);
        Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(inLevel);
    }

    /**
     * Basic variant with no drive-time emulation; the finally block detaches this callback and
     * deactivates the Mule component even when a wait or check throws, so the component is not
     * left active with this instance attached.
     */
    public void testInterBlockJobExecutionBasic() throws BizViolation {
        failIfNoCandidateEci();

        resetTestData(false);

        // The interval starts after data setup, so the total reported by awaitResults covers only
        // scenario execution.
        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            runScenario(true);
            awaitResults();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Advanced variant: resetTestData(true) also calls assignTzAssociationGroup, and the
     * drive-time emulation uses the pool key stored by resetTestData, so that call must come
     * first.
     */
    public void testInterBlockJobExecutionAdvanced() throws BizViolation {
        failIfNoCandidateEci();

        resetTestData(true);

        startHibernateAtYard1111();
        // Run quick emulation of AHT moves
        ControlTestUtils.createAndRunAutoDbDriveTimeEmulationHelper(getAhtPoolToSchedule());
        endHibernate();

        _timer.reportInterval("Start Execution Timer", true);

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            runScenario(false);
            awaitResults();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Runs the interblock scenario.
     * The basic variant uses the basic AGV scheduler and runs the fetch/put cycle a second time.
     * The advanced variant uses the advanced AGV scheduler and, in the second phase, only waits for the
     * unladen jobs to complete.
     * @param inIsBasic true for the basic variant, false for the advanced one
     * @throws BizViolation
     */
    private void runScenario(boolean inIsBasic) throws BizViolation {
        // Both variants start by scheduling AGV work; only the scheduler differs.
        if (inIsBasic) {
            runBasicAgvScheduler();
        } else {
            runAdvancedAgvScheduler();
        }


        // Logs the pending and then the active AGV assignments around a dispatch run; these checks
        // only log and never fail the test.
        checkPendingWorkAssignmentsForAgvs();
        runCheDispatcher();
        checkActiveWorkAssignmentsForAgvs();

        // get a list of all ASC blocks involved in these drayoff/drayon moves
        List<Serializable> blockGkeys = getAscBlocksToSchedule();

        // Run scheduler to generate ASC Fetch WIs
        for (Serializable blockGkey : blockGkeys) {
            runAscScheduler(blockGkey);
        }

        // Run dispatcher to assign FETCH to ASC and update CHE states
        runCheDispatcher();

        // Only the fetch CHE of each job is inspected here, with TRANSFER_OUT as the move purpose.
        checkWorkAssignmentsForAscs(CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);

        // Populate CheckListItem-s
        waitForCheckListItem(CheckListItem.FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // Fetch completion and unladen completion are both required before the dispatcher can hand
        // out the laden carry and the put.
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // Run dispatcher again to assign LADEN and FETCH
        runCheDispatcher();

        // The laden AGV must have arrived at the row before the ASC scheduler runs again to plan
        // the put.
        waitForCheckListItem(CheckListItem.LADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        for (Serializable blockGkey : blockGkeys) {
            runAscScheduler(blockGkey);
        }

        // In the advanced variant the AGV scheduler is run once more before the dispatcher assigns
        // the put.
        if (!inIsBasic) {
            // Run AGV1 latency for reassignment
            runAdvancedAgvScheduler();
        }

        runCheDispatcher();

        checkWorkAssignmentsForAscs(CheRole.PUT, WaMovePurposeEnum.TRANSFER_IN);

        // Phase one ends when every job's put has been acknowledged; resetCheckList then clears
        // the items, inside the lock on the item values, so the second phase starts from empty
        // marks.
        waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        // Done with advanced or first phase of basic

        reportDispatchMap();

        // Reinitialize before processing event callbacks
        synchronized (getCheckListItemValues()) {
            // Prepare metrics collection
            resetCheckList();
        }

        // Basic variant: the AGV scheduler runs again and the whole fetch, carry and put cycle
        // repeats; the advanced variant only dispatches and waits for the unladen jobs.
        if (inIsBasic) {
            runBasicAgvScheduler();
        }

        checkPendingWorkAssignmentsForAgvs();
        runCheDispatcher();
        checkActiveWorkAssignmentsForAgvs();

        if (inIsBasic) {
            for (Serializable blockGkey : blockGkeys) {
                runAscScheduler(blockGkey);
            }

            runCheDispatcher();

            checkWorkAssignmentsForAscs(CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);

            // Populate CheckListItem-s
            waitForCheckListItem(CheckListItem.FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
            waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

            // Run dispatcher again to assign LADEN and FETCH
            runCheDispatcher();

            waitForCheckListItem(CheckListItem.LADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
            waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

            for (Serializable blockGkey : blockGkeys) {
                runAscScheduler(blockGkey);
            }

            // Run dispatcher again to assign PUT to ASC and update CHE states
            runCheDispatcher();

            checkWorkAssignmentsForAscs(CheRole.PUT, WaMovePurposeEnum.TRANSFER_IN);

            waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        } else {
            // Advanced second phase stops at unladen completion; awaitResults then waits for
            // PUT_JOBS_COMPLETED_ACK, which checkForPutJobsCompletedAck must set again after the
            // reset.
            waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        }
    }

    /**
     * Adds the StackBlock found as the level 2 ancestor of the position's bin; when that ancestor
     * is not a StackBlock the downcast gives null and the list is left unchanged.
     */
    protected void obtainAbstractBlockFroLocPosition(@NotNull LocPosition inLocPosition, @NotNull List<AbstractBlock> inOutAbstractBlockList) {
        AbstractBin bin = inLocPosition.getPosBin();
        AbstractBin blockBin = bin.findAncestorBinAtLevel(2L);
        StackBlock block = StackBlock.downcast(blockBin);
        if (block != null) {
            inOutAbstractBlockList.add(block);
        }
    }

    /**
     * Waits once more for the put acknowledgement, then detaches the callback before reconciling,
     * so no further events change the marks while they are checked.
     */
    protected void awaitResults() {
        waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        EventBusTestUtils.getTestComponent().removeEventCallback(this);
        _timer.reportTotalInterval("End Execution Timer");


        reportDispatchMap();
        reconcileCheckList();
        reportAndAssertCheckList();
    }

    /**
     * Each stage has the same lifecycle items, and evaluateEventChecklist passes them in unladen,
     * fetch, laden, put order when marking.
     */
    protected enum CheckListItem implements ICheckListItem {
        // order items are in affects the order they are displayed in the report
        UNLADEN_JOBS_PREDISPATCHED_TO_AGV,
        UNLADEN_JOBS_DISPATCHED_TO_AGV,
        UNLADEN_JOBS_INITIALIZED,
        UNLADEN_JOBS_SENT,
        UNLADEN_JOBS_ACCEPTED,
        UNLADEN_JOBS_ARRIVED,
        UNLADEN_JOBS_COMPLETED,
        FETCH_JOBS_DISPATCHED_TO_ASC,
        FETCH_JOBS_INITIALIZED,
        FETCH_JOBS_SENT,
        FETCH_JOBS_ACCEPTED,
        FETCH_JOBS_LIFTED,
        FETCH_JOBS_COMPLETED,
        LADEN_JOBS_DISPATCHED_TO_AGV,
        LADEN_JOBS_INITIALIZED,
        LADEN_JOBS_SENT,
        LADEN_JOBS_ACCEPTED,
        LADEN_JOBS_ARRIVED,
        LADEN_JOBS_COMPLETED,
        PUT_JOBS_DISPATCHED_TO_ASC,
        PUT_JOBS_INITIALIZED,
        PUT_JOBS_SENT,
        PUT_JOBS_ACCEPTED,
        PUT_JOBS_LIFTED,
        PUT_JOBS_COMPLETED,
        PUT_JOBS_COMPLETED_ACK,
        ;
    }

    /**
     * Supplies this class's items to the base class, which reads, resets and locks on them.
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }


    /**
     * Handles one bus message; the payload is cast to BaseBusEvent, so any other payload type
     * throws ClassCastException.
     */
    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("Evaluate->" + inEvent);

        // Ignore events that are not for active WAs
        if (! isEventOfInterest(inEvent)) {
            return;
        }

        // Non-null only when the event concerns a work instruction; it is used further down to
        // detect the carry-underway stage.
        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);


        Serializable cheActiveWaKey = null;
        // A CHE job step state field marks a CHE event; its entity key is the CHE gkey, and a CHE
        // without an active work assignment is ignored entirely.
        boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
        if (isEventForChe) {
            // Get active WA to be compared with WA level
            cheActiveWaKey = getActiveWorkAssignmentForCheGkey(inEvent.getEntityPrimaryKey());
            if (cheActiveWaKey == null) {
                return;
            }
        }

        // Dispatch tracking runs before status marking, so a newly dispatched work assignment has
        // its role key recorded before any item is marked against it.
        checkForDispatchEvent(inEvent);

        WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);

        // Each status maps to one item per stage; the work assignment key in the event decides
        // which job and stage the mark applies to.
        if (WaStatusEnum.SENDING.equals(statusChange)) {
            markEventReceived(inEvent.getEntityPrimaryKey(),
                    CheckListItem.UNLADEN_JOBS_INITIALIZED,
                    CheckListItem.FETCH_JOBS_INITIALIZED,
                    CheckListItem.LADEN_JOBS_INITIALIZED,
                    CheckListItem.PUT_JOBS_INITIALIZED
            );
        } else if (WaStatusEnum.SENT.equals(statusChange)) {
            markEventReceived(inEvent.getEntityPrimaryKey(),
                    CheckListItem.UNLADEN_JOBS_SENT,
                    CheckListItem.FETCH_JOBS_SENT,
                    CheckListItem.LADEN_JOBS_SENT,
                    CheckListItem.PUT_JOBS_SENT
            );
        } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
            markEventReceived(inEvent.getEntityPrimaryKey(),
                    CheckListItem.UNLADEN_JOBS_ACCEPTED,
                    CheckListItem.FETCH_JOBS_ACCEPTED,
                    CheckListItem.LADEN_JOBS_ACCEPTED,
                    CheckListItem.PUT_JOBS_ACCEPTED
            );
        } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
            markEventReceived(inEvent.getEntityPrimaryKey(),
                    CheckListItem.UNLADEN_JOBS_COMPLETED,
                    CheckListItem.FETCH_JOBS_COMPLETED,
                    CheckListItem.LADEN_JOBS_COMPLETED,
                    CheckListItem.PUT_JOBS_COMPLETED
            );
        }

        // A work instruction in CARRY_UNDERWAY is taken as a lift, keyed by the instruction's CHE
        // work assignment, with null in the unladen and laden positions so only the fetch and put
        // lifted items are offered.
        if (wiVao != null
                && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
            markEventReceived((Serializable) wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT),
                    null,
                    CheckListItem.FETCH_JOBS_LIFTED,
                    null,
                    CheckListItem.PUT_JOBS_LIFTED
            );
        }

        // Row arrival comes from the CHE step state: ATROWTOCOLLECTCNTR gives the unladen arrival
        // and ATROWTODROPCNTR the laden arrival, both keyed by the CHE's active work assignment.
        if (cheActiveWaKey != null) {
            if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(cheActiveWaKey,
                        CheckListItem.UNLADEN_JOBS_ARRIVED,
                        null,
                        null,
                        null
                );
            } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(cheActiveWaKey,
                        null,
                        null,
                        CheckListItem.LADEN_JOBS_ARRIVED,
                        null
                );
            }
        }

        checkForPutJobsCompletedAck(inEvent);
    }

    /**
     * Marks the put acknowledgement per job and raises the global item only when every job is
     * marked. Events without an entity key are skipped.
     */
    private void checkForPutJobsCompletedAck(BaseBusEvent inEvent) {
        Serializable primaryKey = inEvent.getEntityPrimaryKey();
        if (primaryKey == null) {
            return;
        }
        // Only an acknowledged ECS update whose inner ECI event type is an ASC order completion
        // counts.
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))
        ) {
            CheRole role = CheRole.PUT;
            ICheckListItem item = CheckListItem.PUT_JOBS_COMPLETED_ACK;
            boolean needCheckJobs = false;

            // Relies on resetTestData having put a DispatchCheckList for every job in the data
            // list. The state line is logged for each job, matched or not.
            for (BaseCntrMoveTestData data : getDataList()) {
                DispatchCheckList checklist = getDispatchMap().get(data);
                // The isMarked check makes duplicate acknowledgements harmless: a job is marked at
                // most once and needCheckJobs stays false for a repeat.
                if (primaryKey.equals(checklist.getWaKey(role)) && !checklist.isMarked(role, item)) {
                    checklist.markItem(role, item);
                    needCheckJobs = true;
                }
                LOGGER.info("JobEvent: Item State[key=" + checklist.getWaKey(role) + " role=" + role + " item=" + item + " value=" + checklist.isMarked(role, item) + "]");
            }
            // The global item is checked only after a new per-job mark; with two jobs, the first
            // acknowledgement marks one job and the second raises PUT_JOBS_COMPLETED_ACK.
            if (needCheckJobs && itemMarkedForAllJobs(role, item)) {
                markCheckListItem(item);
            }
        }
    }

    /**
     * Only PENDING_DISPATCH and UNKNOWN work assignment events are processed; the assignment is
     * reloaded with its status, move purpose and CHE gkey, and a missing record is skipped.
     */
    private void checkForDispatchEvent(@NotNull BaseBusEvent inEvent) {
        if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))
                && !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            return;
        }
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(),
                new String[]{ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(), ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(), ControlCompoundField.WA_CHE_GKEY.getQualifiedId()});
        if(waVao == null){
            return;
        }
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // The work instruction gkeys are stored on the value object under a local metafield id so
        // processDispatchEvent can read them with the other fields.
        List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
        waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);

        // Every job sees the same assignment; the cast requires the provider to return
        // BasicInterBlockJobTestData for each entry.
        for (BaseCntrMoveTestData data : getDataList()) {
            processDispatchEvent(waVao, (BasicInterBlockJobTestData) data);
        }
    }

    /**
     * Records which role a dispatched work assignment fills for one job and marks its dispatch
     * item. Fetch and put are matched by CHE gkey plus move purpose, and the carry roles by the
     * job's carry work instruction being in the assignment's list.
     */
    private void processDispatchEvent(@NotNull ValueObject inWaVao, BasicInterBlockJobTestData inData) {
        List<Serializable> wiGkeys = (List) inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
        // An assignment with no work instructions is ignored for every role, including fetch and
        // put.
        if (wiGkeys == null || wiGkeys.isEmpty()) {
            return;
        }

        DispatchCheckList dispatchCheckList = getDispatchMap().get(inData);
        Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
        WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        // A fetch match needs the job's fetch CHE, the assignment's CHE and TRANSFER_OUT; for
        // example fetch CHE 42 with a TRANSFER_OUT assignment on CHE 42 sets the FETCH key and
        // marks FETCH_JOBS_DISPATCHED_TO_ASC.
        if (inData.getFetchCheGkey() != null && inData.getFetchCheGkey().equals(waCheGkey)
                && WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
            dispatchCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
            dispatchCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_DISPATCHED_TO_ASC);
        }
        if (inData.getPutCheGkey() != null && inData.getPutCheGkey().equals(waCheGkey)
                && WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose)) {
            dispatchCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
            dispatchCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_DISPATCHED_TO_ASC);
        }
        // ITV_RECEIVE is the unladen carry and ITV_DELIVER the laden one; PENDING_DISPATCH counts
        // as predispatch and UNKNOWN as dispatch.
        if (wiGkeys.contains(inData.getCarryWiGkey())) {
            if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
                dispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
                if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    dispatchCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED_TO_AGV);
                } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    dispatchCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_DISPATCHED_TO_AGV);
                }

                //Set TBD_GKEY for consistency
                if (dispatchCheckList.getWaKey(CheRole.FETCH) == null) {
                    // FETCH keeps a real key once one is set, but LADEN_CARRY and PUT are reset to
                    // TBD_GKEY on every ITV_RECEIVE dispatch of this job's carry instruction, even
                    // if they were set before.
                    dispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
                }
                dispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
                dispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);
            } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
                dispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
                dispatchCheckList.markItem(CheRole.LADEN_CARRY, CheckListItem.LADEN_JOBS_DISPATCHED_TO_AGV);
            }
        }

        // Logs the key held for each role after the update.
        for (CheRole role : CheRole.values()) {
            LOGGER.info("DispatchEvent: Item State[key=" + dispatchCheckList.getWaKey(role) + " role=" + role + "]");
        }
    }

    /**
     * True at the first job that claims the event; a flag already true from an earlier job would
     * have returned, so each loop pass starts with it false.
     */
    private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
        boolean isOfInterest = false;
        for (BaseCntrMoveTestData data : getDataList()) {
            BasicInterBlockJobTestData testData = (BasicInterBlockJobTestData) data;
            DispatchCheckList dispatchCheckList = getDispatchMap().get(testData);
            // Any PENDING_DISPATCH or UNKNOWN work assignment passes, since its role is not known
            // until processDispatchEvent matches it; other statuses must match a key already
            // recorded for one of the four roles.
            if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
                // return TRUE for PENDING_DISPATCH or UNKNOWN regardless if there's already an active wa
                if (WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))
                        || WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    isOfInterest = true;
                }
                if (!isOfInterest) {
                    Serializable waGkey = inEvent.getEntityPrimaryKey();
                    isOfInterest = waGkey != null
                            && (waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH))
                            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY))
                            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY))
                            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT))
                    );
                }
            } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
                // CHE events pass only for the job's carry CHE; a null carry CHE gkey would throw
                // here.
                isOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
            }
            if (isOfInterest) {
                return true;
            }

            // Falls back to isEventForTestUnit with the job's unit gkey for events matched by
            // neither branch.
            if (isEventForTestUnit(inEvent, testData.getUyvGkey())) {
                return true;
            }

        }
        return false;
    }

    /**
     * Returns the gkeys of the origin and destination ASC blocks of all jobs, without duplicates,
     * in order of first appearance: origin B1 and destination B2, then B2 and B3, give the gkeys
     * of B1, B2 and B3.
     */
    @Override
    protected List<Serializable> getAscBlocksToSchedule() {
        List<Serializable> blockGkeys = new ArrayList<Serializable>();
        startHibernateAtYard1111();
        // Names are resolved as internal slot strings within the STOWAGE_CONTAINERS bin context of
        // the thread's yard bin model, inside a yard 1111 session.
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        List<String> blocksAlreadyHandled = new ArrayList<String>();

        for (BaseCntrMoveTestData data : getDataList()) {
            BasicInterBlockJobTestData testData = (BasicInterBlockJobTestData) data;
            String originAscBlockName = testData.getOriginAscBlockName();
            // Duplicates are detected by block name, not gkey, before the lookup.
            if (!blocksAlreadyHandled.contains(originAscBlockName)) {
                AbstractBin originAscBlock = model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
                blockGkeys.add(originAscBlock.getAbnGkey());
                blocksAlreadyHandled.add(originAscBlockName);
            }

            String destAscBlockName = testData.getDestinationAscBlockName();
            if (!blocksAlreadyHandled.contains(destAscBlockName)) {
                AbstractBin originAscBlock = model.findDescendantBinFromInternalSlotString(destAscBlockName, binContext);
                blockGkeys.add(originAscBlock.getAbnGkey());
                blocksAlreadyHandled.add(destAscBlockName);
            }
        }
        endHibernate();
        return blockGkeys;
    }

    /**
     * The pool of the first job's carry CHE, as stored by resetTestData; it is null until that has
     * run.
     */
    @Override
    protected Serializable getAhtPoolToSchedule() {
        return _ahtPoolGkey;
    }

    private Serializable _ahtPoolGkey;

    /**
     * Logs the first pending assignment for each job's carry CHE, or a placeholder line when it
     * has none; nothing is asserted.
     */
    protected void checkPendingWorkAssignmentsForAgvs() throws BizViolation {
        startHibernateAtYard1111();
        // verify agv was assigned WAs
        for (BaseCntrMoveTestData data : getDataList()) {
            Che che = data.getCarryChe();

            List<WorkAssignment> was = getControlFinder().findPendingWAsForChe(che);
            if (was != null && !was.isEmpty()) {
                WorkAssignment wa = was.get(0);
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                                                 wa.describeWa(),
                                                 wa.getWorkassignmentStatusEnum().getKey(),
                                                 wa.getWorkassignmentMovePurposeEnum().getKey(),
                                                 che,
                                                 che.getCheShortName())
                );
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                                                 "NA",
                                                 "UNASSIGNED", // status
                                                 "UNKNOWN",
                                                 che,
                                                 che.getCheShortName())
                );
            }
        }
        endHibernate();
    }

    /**
     * Logs each carry CHE's active assignment with its first work instruction; without an active
     * assignment it logs the job's own carry work instruction instead.
     */
    protected void checkActiveWorkAssignmentsForAgvs() throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            BasicInterBlockJobTestData testData = (BasicInterBlockJobTestData) data;
            Che che = data.getCarryChe();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);

            if (wa != null) {
                List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
                if (wis != null && !wis.isEmpty()) {
                    LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                                                     wa.describeWa(),
                                                     wa.getWorkassignmentStatusEnum().getKey(),
                                                     wa.getWorkassignmentMovePurposeEnum().getKey(),
                                                     che,
                                                     che.getCheShortName(),
                                                     wis.get(0).describeWi(),
                                                     wis.get(0).getWiUfv().getPrimaryEqId())
                    );
                } else {
                    LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                                                     wa.describeWa(),
                                                     wa.getWorkassignmentStatusEnum().getKey(),
                                                     wa.getWorkassignmentMovePurposeEnum().getKey(),
                                                     che,
                                                     che.getCheShortName(),
                                                     "NONE",
                                                     // fetch WI
                                                     "NONE")
                    );
                }
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                                                 "NA",
                                                 "UNASSIGNED", // status
                                                 "UNKNOWN",
                                                 che,
                                                 che.getCheShortName(),
                                                 testData.getCarryWi().describeWi(),
                                                 testData.getCarryWi().getWiUfv().getPrimaryEqId())
                );
            }
        }
        endHibernate();
    }

    /**
     * Logs each job's active ASC assignment with the given move purpose. Any role other than FETCH
     * selects the put CHE.
     */
    protected void checkWorkAssignmentsForAscs(CheRole inRole, WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            BasicInterBlockJobTestData testData = (BasicInterBlockJobTestData) data;
            Che che = CheRole.FETCH.equals(inRole) ? testData.getFetchChe() : testData.getPutChe();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che, inWaMovePurposeEnum);

            // The instruction described is the one before the carry instruction, or the text
            // "null" when there is none.
            String wiDesc = testData.getCarryWi().getPreviousWorkInstruction() == null
                    ? "null"
                    : testData.getCarryWi().getPreviousWorkInstruction().describeWi();

            if (wa != null) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                                                 wa.describeWa(),
                                                 wa.getWorkassignmentStatusEnum().getKey(),
                                                 wa.getWorkassignmentMovePurposeEnum().getKey(),
                                                 che,
                                                 che.getCheShortName(),
                                                 wiDesc,
                                                 testData.getCarryWi().getWiUfv().getPrimaryEqId())
                );
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                                                 "NA",
                                                 "UNASSIGNED", // status
                                                 "UNKNOWN",
                                                 che,
                                                 che.getCheShortName(),
                                                 wiDesc,
                                                 testData.getCarryWi().getWiUfv().getPrimaryEqId())
                );
            }
        }
        endHibernate();
    }

    /**
     * Reloads the jobs from the subclass XML, gives each job a fresh DispatchCheckList and stores
     * the carry pool key. It then deletes all ASC moves and, for the advanced variant, assigns the
     * association group, all within one yard session.
     */
    protected void resetTestData(boolean inIsAdvanced) throws BizViolation {
        startHibernateAtYard1111();
        setDataList(getTestDataProvider().setUpDataFromXml(getTestDataXml()));
        resetDispachMap();
        for (BaseCntrMoveTestData data : getDataList()) {
            getDispatchMap().put(data, new SchedulerIntegrationTestCase.DispatchCheckList());
        }

        // The pool comes from the first job only, so the XML must yield at least one job and the
        // first one needs a carry CHE in a pool.
        ChePool pool = getDataList().get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _ahtPoolGkey = pool.getPoolGkey();

        // empty AscMoves
        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        // Moves left from an earlier run are removed so the ASC scheduler starts from none.
        ascMoveManager.deleteMoves();

        if (inIsAdvanced) {
            assignTzAssociationGroup();
        }
        endHibernate();

        // Runs after the session closes, so both tests begin with no checklist items marked.
        resetCheckList();
    }

    /**
     * Looks up the CHE's active work assignment key through the business facade; a fresh message
     * collector is used and its messages are not read, so a null result is all the caller sees.
     */
    protected Serializable getActiveWorkAssignmentForCheGkey(Serializable inCheGkey) {
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        return getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector, inCheGkey);
    }

    /**
     * A new provider is created on each call; subclasses can override this to load different job
     * data.
     */
    protected InterBlockTestDataProvider getTestDataProvider() {
        return new InterBlockTestDataProvider();
    }

    /**
     * Returns the XML from which resetTestData builds the job list.
     */
    protected abstract String getTestDataXml();

    /**
     * Local key used only to carry the work instruction gkeys on a work assignment value object
     * from checkForDispatchEvent to processDispatchEvent.
     */
    private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");

    /**
     * Used as the limit for each waitForCheckListItem call separately, so a basic run with its
     * many waits can last far longer in total.
     */
    protected static final int MAX_TESTCOMPLETION_TIME_SECS = 300; // 5  minutes
}
