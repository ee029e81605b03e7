/*
 * Drives one rail discharge job end to end against a live scheduler and checks it through bus
 * events. A container leaves a rail transfer zone on an AGV and is put into an ASC block. Each
 * scenario method resets the test data, sets the rail transfer point's rack mode, and registers
 * this object as the event callback of the Mule test component. It then runs performScenario,
 * which alternates scheduler and dispatcher runs with waits on checklist items.
 * evaluateEventChecklist marks those items as events arrive, keyed by the work assignment stored
 * for each role in the dispatch map. _data, the dispatch map, _unladenWaGkey and _putAscWaGkey are
 * shared between the event callback and the scenario steps, and must be set before the steps that
 * read them.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.agv.AgvQaTestUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.ServicesField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Ignore;
import org.mule.api.MuleMessage;

@SuppressWarnings("unchecked")
@Ignore // Don't run during regular build.
public class BasicRailDischargeIntegrationSaTestSuite extends SchedulerIntegrationTestCase {

    /**
     * Timeout given to each waitForCheckListItem call on its own, so a full scenario with its many
     * waits can take several multiples of this.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 150;

    public BasicRailDischargeIntegrationSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Runs the scenario with isDischToRailRack left false. The AGV order is then expected with the
     * UNKNOWN destination door when it is entered. The callback is registered and the component
     * activated before performScenario, so the events produced by the scheduler and dispatcher
     * reach evaluateEventChecklist.
     */
    public void fixmetestRailDischarge() throws BizViolation, TimeoutException, InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        startHibernateWithEciUser();
        StackBlock railTzBlock = StackBlock.findStackBlock(_data.getTrackPlanTzName());
        // Applies the current rack flag to the rail track plan's transfer zone block. This runs in
        // its own session before the event component is switched on.
        ControlRailTestUtils.setRailTpToRack(railTzBlock, isDischToRailRack);
        endHibernate();
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);
        try {
            performScenario();
        } finally {
            // In finally, so a timeout or failed assertion in the scenario still detaches this
            // test from the shared Mule test component.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Raises logging for the listed packages and opens a session at the facility. It creates a
     * temporary transfer zone decker "78RM" of any transfer point type and fails at once if no key
     * comes back. It ends the session so each scenario starts its own.
     */
    protected void setUp() throws Exception {
        super.setUp();
        setLogLevel(Level.DEBUG);
        AgvQaTestUtils.setLogsMoreVerbose();
        startHibernateAtFcy111();
        Serializable tzDeckerGKey = DeckingTestUtils.createTemporaryTzDecker("78RM", DeckingTestUtils.TransferPointTypeEnum.ANY);
        assertNotNull("Temporary TZ Decker could not be created!", tzDeckerGKey);
        endHibernate();
    }

    protected void tearDown() throws Exception {
        // The base tear-down runs first, then the verbose logging switched on in setUp is turned
        // back down.
        super.tearDown();
        AgvQaTestUtils.setLogsLessVerbose();
        setLogLevel(Level.WARN);
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
    }

    /**
     * Sets one level on this fixed set of loggers: DEBUG from setUp and WARN from tearDown. The
     * class's own LOGGER is not in this set.
     */
    private static void setLogLevel(Level inLevel) {
        Logger.getLogger("com.talbero.control.eci").setLevel(inLevel);
        Logger.getLogger("com.talbero.control.esb").setLevel(inLevel);
        Logger.getLogger("com.talbero.control.eventbus").setLevel(inLevel);
        Logger.getLogger("dev.com.navis.control.flowlog").setLevel(inLevel);
        Logger.getLogger("com.talbero.external.framework.AbstractExtensionCallback").setLevel(inLevel);
    }

    /**
     * Gives the base class this suite's checklist enum, so checklist resets and waits work on
     * these items.
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    /**
     * Callback for every bus message while the component is active. Events that do not concern the
     * test's work assignments, carry CHE or unit are dropped first. Dispatch events then fill in
     * the role keys, and status changes and CHE job step states are mapped onto checklist items.
     * Put completion acknowledgements are checked last.
     */
    protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
        // The cast assumes every payload delivered here is a BaseBusEvent.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        if (!isEventOfInterest(inEvent)) {
            return;
        }

        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

        Serializable cheActiveWaKey = null;
        // An event counts as a CHE event only when it carries a job step state value.
        boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
        if (isEventForChe) {
            final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
            cheActiveWaKey = getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(), mc, inEvent.getEntityPrimaryKey());
            // A CHE event whose CHE has no active work assignment, or whose lookup reports an
            // error, is ignored entirely. Its dispatch, status and ack handling are skipped along
            // with it.
            if (mc.hasError() || cheActiveWaKey == null) {
                return;
            }
        }

        checkForDispatchEvent(inEvent);

        WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        LogUtils.forceLogAtDebug(LOGGER, "WA Status Change: " + statusChange);
        // One status event can mark the unladen, laden or put item, depending on which role key in
        // the dispatch map matches the entity key. The second item slot is null in every call in
        // this class.
        if (WaStatusEnum.SENDING.equals(statusChange)) {
            // Events mark as initialized
            markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_INITIALIZED, null, CheckListItem.LADEN_JOBS_INITIALIZED, CheckListItem.PUT_JOBS_INITIALIZED);
        } else if (WaStatusEnum.SENT.equals(statusChange)) {
            // Events mark as sent
            markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_SENT, null, CheckListItem.LADEN_JOBS_SENT, CheckListItem.PUT_JOBS_SENT);
        } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
            // Events mark as accepted
            markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_ACCEPTED, null, CheckListItem.LADEN_JOBS_ACCEPTED, CheckListItem.PUT_JOBS_ACCEPTED);
        } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
            // Events mark as completed
            markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_COMPLETED, null, CheckListItem.LADEN_JOBS_COMPLETED, CheckListItem.PUT_JOBS_COMPLETED);
        }

        // A lift is taken from the work instruction, not the work assignment. When the instruction
        // reaches CARRY_UNDERWAY, the work assignment it points to is used as the key for
        // PUT_JOBS_LIFTED.
        if (null != wiVao && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
            markEventReceived((Serializable) wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT), null, null, null, CheckListItem.PUT_JOBS_LIFTED);
        }
        if (cheActiveWaKey != null) {
            // The CHE's job step state decides the arrival item. At the rail to collect a
            // container means the unladen trip arrived, and at a row to drop a container means the
            // laden trip arrived. Both are keyed by the CHE's active work assignment.
            if (CheJobStepStateEnum.ATRAILTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(cheActiveWaKey, CheckListItem.UNLADEN_JOBS_ARRIVED, null, null, null);
            } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(cheActiveWaKey, null, null, CheckListItem.LADEN_JOBS_ARRIVED, null);
            }
        }

        // Runs for every event that passed the filters above, whatever its status value was.
        checkForPutJobsCompletedAck(inEvent);
    }

    public void fixmetestRailDischargeToRack() throws BizViolation, TimeoutException, InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        isDischToRailRack = true;
        resetTestData();
        startHibernateWithEciUser();
        StackBlock railTzBlock = StackBlock.findStackBlock(_data.getTrackPlanTzName());
        ControlRailTestUtils.setRailTpToRack(railTzBlock, isDischToRailRack);
        endHibernate();
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);
        try {
            performScenario();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Step order matters. Each dispatcher run is followed by a check that captures work assignment
     * keys, and each wait blocks until evaluateEventChecklist marks the item or the timeout
     * expires. The hand-off is simulated only after the unladen AGV has arrived, and ASC
     * scheduling starts only after the laden AGV has arrived at its row.
     */
    private void performScenario() throws BizViolation, TimeoutException, InterruptedException {
        runBasicAgvScheduler();

        checkPendingWorkAssignmentsForAgvs();

        runCheDispatcher();

        // Captures _unladenWaGkey from the AGV's active ITV_RECEIVE assignment. The order
        // assertion below and the later time-field checks use it.
        checkActiveWorkAssignmentsForAgvs();

        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);

        startHibernateAtYard1111();
        // The expected destination door depends on the rack flag: LOWROW for rack discharge,
        // UNKNOWN otherwise.
        getEciAssertionHelper().assertAgvOrderEntered(_unladenWaGkey, _data.getCarryCheName(), "RECEIVE", _data.getUnitId(), (Long) _data.getCarryWiGkey(), (isDischToRailRack ? DEST_DOOR_LOWROW : DEST_DOOR_UNKNOWN), null, null, null, null, getWqNameFromWiGkey(_data.getCarryWiGkey()));
        endHibernate();

        this.sleep(20);
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
        // The hand-off uses the AGV's last known position, so it must follow the unladen arrival
        // at the rail.
        handleRgcUnloadedToAgv();
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // A second dispatcher run after the unladen job completes dispatches the laden delivery.
        // The following check stores its ITV_DELIVER key on _data as the carry work assignment.
        runCheDispatcher();

        checkActiveWorkAssignmentsForAgvs();

        waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // Schedule the ASC blocks that receive the discharged containers
        List<Serializable> blockGkeys = this.getAscBlocksToSchedule();

        // One ASC scheduler run per distinct destination block, in the order the blocks were first
        // seen.
        for (Serializable blockGkey : blockGkeys) {
            runAscScheduler(blockGkey);
        }

        runCheDispatcher();

        // Stores the put CHE's active TRANSFER_IN assignment in _putAscWaGkey.
        // checkWorkInstructions and the put ack matching depend on it.
        checkWorkAssignmentsForAscs(CheRole.PUT, WaMovePurposeEnum.TRANSFER_IN);

        waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        reportDispatchMap();

        startHibernateAtYard1111();
        // At completion the same AGV order is expected with the YARDSIDE destination door.
        checkAutoDbAgvOrders();

        endHibernate();

        checkWorkInstructions();
    }

    /**
     * Checks final state after the put ack. Both the carry instruction and the first instruction
     * of the put ASC assignment must be COMPLETE with an AFT door direction. This holds even
     * though the hand-off set the unit's door to NORTH. The session is closed before the
     * time-field checks because each of them opens its own.
     */
    private void checkWorkInstructions() throws BizViolation {
        startHibernateAtYard1111();

        WorkInstruction carryWi = _data.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, carryWi.getWiMoveStage());
        DoorDirectionEnum carryWiDoorDirection = carryWi.getWiDoorDirection();
        assertNotNull("null carryWiDoorDirection", carryWiDoorDirection);
        assertEquals(DoorDirectionEnum.AFT, carryWiDoorDirection);

        Che putChe = _data.getPutChe();
        assertNotNull(putChe);

        WorkAssignment putWa = WorkAssignment.hydrate(_putAscWaGkey);
        assertNotNull(putWa);

        // Takes the first instruction only; an assignment with no instructions makes get(0) throw.
        WorkInstruction putWi = getControlFinder().findWorkInstructionsForWorkAssignment(putWa).get(0);
        assertNotNull(putWi);

        assertEquals(WiMoveStageEnum.COMPLETE, putWi.getWiMoveStage());
        DoorDirectionEnum putWiDoorDirection = putWi.getWiDoorDirection();
        assertNotNull("null putWiDoorDirection", putWiDoorDirection);
        assertEquals(DoorDirectionEnum.AFT, putWiDoorDirection);

        endHibernate();

        assertCarryCheTimeFields();
        assertPutCheTimeFields(putChe.getCheShortName(), putWi.getWiGkey(), putWa.getWorkassignmentGkey());
    }

    /**
     * Checks the carry instruction's move-history time fields against events for the given CHE,
     * event code and work assignment. The first fetch-ready stamp belongs to the unladen
     * assignment. Dispatch, arrival, put-ready, carry-complete and put stamps belong to the laden
     * assignment. The put CHE dispatch stamp is checked against the put ASC assignment.
     */
    private void assertCarryCheTimeFields() {
        startHibernateAtYard1111();

        WorkInstruction carryWi = _data.getCarryWi();
        String carryCheName = _data.getCarryChe().getCheShortName();
        String putCheName = _data.getPutChe().getCheShortName();
        // Set by checkActiveWorkAssignmentsForAgvs from the ITV_DELIVER assignment after the
        // second dispatcher run.
        Serializable ladenAgvDschWaGkey = _data.getCarryWaGkey();

        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, carryCheName, "ARCO", _unladenWaGkey);

        // Also compares the fetch time with the carry role's move event, choosing events in
        // ascending applied-date order.
        assertWiMvEventTimeField(carryWi, CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, carryCheName, "DSPT", ladenAgvDschWaGkey);

        assertWiMvhsTimeField(carryWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, carryCheName, "AYDR", ladenAgvDschWaGkey);
        // Three different time fields are expected to come from the same "AYDR" event of the laden
        // assignment.
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, carryCheName, "AYDR", ladenAgvDschWaGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_COMPLETE, carryCheName, "AYDR", ladenAgvDschWaGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT, carryCheName, "CMPL", ladenAgvDschWaGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, putCheName, "DSPT", _putAscWaGkey);

        assertWiMvEventTimeField(carryWi, CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        endHibernate();
    }

    @Override
    protected void assertPutCheTimeFields(@NotNull final String inPutCheName, @NotNull final Serializable inPutWiGkey, @NotNull final Serializable inPutCheWaGkey) {
        startHibernateAtYard1111();
        WorkInstruction putWi = WorkInstruction.hydrate(inPutWiGkey);

        assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, inPutCheName, "DSPT", inPutCheWaGkey);
        assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, inPutCheName, "DSPT", inPutCheWaGkey);
        assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, inPutCheName, "DSPT", inPutCheWaGkey);

        assertWiMvhsTimeField(putWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, inPutCheName, "ERAC", inPutCheWaGkey);
        assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, inPutCheName, "ERAC", inPutCheWaGkey);
        assertWiMvEventTimeField(putWi, CheMoveRoleTypeEnum.PUT, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_FETCH, inPutCheName, "LRTP", inPutCheWaGkey);

        assertWiMvEventTimeField(putWi, CheMoveRoleTypeEnum.PUT, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        endHibernate();
    }

    /**
     * Must run inside an open session; performScenario opens one around this call. Its arguments
     * match the order-entered check except for the YARDSIDE door.
     */
    private void checkAutoDbAgvOrders() throws BizViolation {
        getEciAssertionHelper().assertAgvOrderCompleted(_unladenWaGkey, _data.getCarryCheName(), "RECEIVE", _data.getUnitId(), (Long) _data.getCarryWiGkey(), DEST_DOOR_YARDSIDE, null, null, null, null, getWqNameFromWiGkey(_data.getCarryWiGkey()));
    }

    /**
     * Marks PUT_JOBS_COMPLETED_ACK once an ECS update acknowledgement for a completed ASC order
     * has been received for the put work assignment of every job.
     */
    private void checkForPutJobsCompletedAck(BaseBusEvent inEvent) {
        // Events without an entity key cannot match any put assignment and are skipped.
        final Serializable primaryKey = inEvent.getEntityPrimaryKey();
        if (primaryKey == null) {
            return;
        }

        // Two conditions must hold: the event is an ECS update acknowledgement, and the
        // acknowledged bus event type is an ASC order completion.
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())) {
            if (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                final CheRole role = CheRole.PUT;
                final ICheckListItem item = CheckListItem.PUT_JOBS_COMPLETED_ACK;
                boolean needCheckJobs = false;
                // Marks the item on each checklist whose put key equals the event key.
                // needCheckJobs stays false when every match was already marked, so a repeated
                // acknowledgement does not mark the global item again.
                for (BaseCntrMoveTestData data : getDataList()) {
                    // Each data entry has a checklist, created in resetTestData.
                    DispatchCheckList checklist = getDispatchMap().get(data);
                    if (primaryKey.equals(checklist.getWaKey(role))) {
                        if (!checklist.isMarked(role, item)) {
                            checklist.markItem(role, item);
                            needCheckJobs = true;
                        }
                    }
                    LOGGER.info("JobEvent: Item State[key=" + checklist.getWaKey(role) + " role=" + role + " item=" + item + " value=" + checklist.isMarked(role, item) + "]");
                }
                // The global item is marked only when every job's checklist has it. With the
                // single job created by resetTestData, the first matching ack is enough.
                if (needCheckJobs && itemMarkedForAllJobs(role, item)) {
                    markCheckListItem(item);
                }
            }
        }

    }

    /**
     * Handles only work assignment events with PENDING_DISPATCH or UNKNOWN status. It loads the
     * assignment's status, move purpose and CHE key, then attaches its instruction keys to the
     * value object under a local metafield. Every job is then given the chance to claim the
     * assignment.
     */
    private void checkForDispatchEvent(@NotNull final BaseBusEvent inEvent) {

        if (!(WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) || (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))))) {
            return;
        }
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(),
                new String[]{ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
                        ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
                        ControlCompoundField.WA_CHE_GKEY.getQualifiedId()});
        // No value object means the assignment could not be loaded, so nothing is recorded.
        if (waVao == null) {
            return;
        }
        final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
        waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);

        for (BaseCntrMoveTestData data : getDataList()) {
            processDispatchEvent(waVao, (BasicRailDschJobTestData) data);
        }
    }

    /**
     * Matches one dispatched assignment against one job and records its key under the right role.
     * A TRANSFER_IN assignment for the job's put CHE becomes the PUT key. An assignment containing
     * the job's carry instruction becomes the UNLADEN_CARRY key for ITV_RECEIVE or the LADEN_CARRY
     * key for ITV_DELIVER.
     */
    private void processDispatchEvent(@NotNull final ValueObject inWaVao, BasicRailDschJobTestData inData) {
        List<Serializable> wiGkeys = (List) inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
        // An assignment without instructions cannot be tied to a job.
        if (wiGkeys == null || wiGkeys.isEmpty()) {
            return;
        }
        DispatchCheckList dispatchCheckList = getDispatchMap().get(inData);
        final Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
        final WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

        if (inData.getPutCheGkey() != null && inData.getPutCheGkey().equals(waCheGkey) && WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose)) {
            dispatchCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
            dispatchCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_DISPATCHED_TO_ASC);
        }

        if (wiGkeys.contains(inData.getCarryWiGkey())) {
            if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
                dispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
                // PENDING_DISPATCH marks predispatch and UNKNOWN marks dispatch. For example, an
                // ITV_RECEIVE event first in PENDING_DISPATCH and later in UNKNOWN marks both
                // items under the same unladen key.
                if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    dispatchCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED_TO_AGV);
                } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    dispatchCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_DISPATCHED_TO_AGV);
                }
                // Each ITV_RECEIVE match resets the fetch, laden and put keys to TBD_GKEY until
                // later events fill them in.
                dispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
                dispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
                dispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);
            } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
                dispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
                dispatchCheckList.markItem(CheRole.LADEN_CARRY, CheckListItem.LADEN_JOBS_DISPATCHED_TO_AGV);
            }

        }
        for (CheRole role : CheRole.values()) {
            LOGGER.info("DispatchEvent: Item State[key=" + dispatchCheckList.getWaKey(role) + " role=" + role + "]");
        }
    }

    /**
     * Returns true as soon as one job finds the event relevant. For work assignments, that means a
     * PENDING_DISPATCH or UNKNOWN status, or a key equal to any of the four role keys; a SENT
     * event whose key equals the LADEN_CARRY key qualifies. For CHEs, the key must equal the job's
     * carry CHE. Any other event must concern the job's unit visit.
     */
    private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
        boolean isOfInterest = false;

        for (BaseCntrMoveTestData data : getDataList()) {
            BasicRailDschJobTestData testData = (BasicRailDschJobTestData) data;
            DispatchCheckList dispatchCheckList = getDispatchMap().get(testData);
            // The event's entity name is compared with the simple class name, so only
            // WorkAssignment and Che events take these two branches.
            if (WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
                if (WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) || WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    isOfInterest = true;
                }
                if (!isOfInterest) {
                    Serializable waGkey = inEvent.getEntityPrimaryKey();
                    isOfInterest = waGkey != null && (waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) || waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY))
                            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) || waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT)));

                }
            } else if (Che.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
                isOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
            }
            if (isOfInterest || isEventForTestUnit(inEvent, testData.getUyvGkey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves each job's destination block name within the "STOWAGE_CONTAINERS" bin context to a
     * bin key. A name already handled is skipped, so two jobs to the same block give one key.
     */
    protected List<Serializable> getAscBlocksToSchedule() {
        List<Serializable> blockGkeys = new ArrayList<Serializable>();
        startHibernateAtYard1111();
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        List<String> blocksAlreadyHandled = new ArrayList<String>();

        for (BaseCntrMoveTestData data : getDataList()) {
            BasicRailDschJobTestData testData = (BasicRailDschJobTestData) data;
            String destinationAscBlockName = testData.getDestinationAscBlockName();
            if (!blocksAlreadyHandled.contains(destinationAscBlockName)) {
                AbstractBin destinationAscBlock = model.findDescendantBinFromInternalSlotString(destinationAscBlockName, binContext);
                blockGkeys.add(destinationAscBlock.getAbnGkey());
                blocksAlreadyHandled.add(destinationAscBlockName);
            }
        }

        endHibernate();
        return blockGkeys;
    }

    /**
     * Pool key stored by resetTestData; it is null until that has run.
     */
    @Override
    protected Serializable getAhtPoolToSchedule() {
        return _agvPoolGkey;
    }

    /**
     * Only logs the first pending assignment of each carry CHE, or a placeholder line when there
     * is none; nothing is asserted here.
     */
    private void checkPendingWorkAssignmentsForAgvs() throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            Che che = data.getCarryChe();
            List<WorkAssignment> was = getControlFinder().findPendingWAsForChe(che);
            if (was != null && !was.isEmpty()) {
                WorkAssignment wa = was.get(0); //Test only supports one assignment per che
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), che, che.getCheShortName()));
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName()));
            }
        }
        endHibernate();
    }

    /**
     * Simulates the fetch CHE putting each container onto the AGV at the AGV's last known
     * position. The unit visit is moved there with its door facing north and saved. The previous
     * work instruction is completed with the fetch CHE recorded for all three roles. The carry
     * instruction records the fetch CHE as its fetch CHE.
     */
    private void handleRgcUnloadedToAgv() throws BizViolation, TimeoutException, InterruptedException {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            BasicRailDschJobTestData testData = (BasicRailDschJobTestData) data;
            Che agv = testData.getCarryChe();
            LocPosition handOffPosition = agv.getCheLastKnownLocPos();
            Unit unit = testData.getCarryWi().getWiUfv().getUfvUnit();
            ControlRailTestUtils.handOffContainer(this.getName(), unit, handOffPosition, false, true);
            UnitFacilityVisit ufv = testData.getCarryWi().getWiUfv();
            LocPosition newUfvPosition = handOffPosition;
            // Copies location type, id, key and slot from the AGV position and sets only the
            // orientation to NORTH.
            LocPosition newUfvPositionWithPosOrientation = LocPosition.createLocPosition(newUfvPosition.getPosLocType(), newUfvPosition.getPosLocId(), newUfvPosition.getPosLocGkey(), newUfvPosition.getPosSlot(), DoorDirectionEnum.NORTH.getKey());
            // Place the unit at the hand-off position with its door facing north
            ufv.correctPosition(newUfvPositionWithPosOrientation, false);
            ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
            HibernateApi.getInstance().saveOrUpdate(ufv);
            // Now update the previous work instruction
            Che rgc = testData.getFetchChe();
            WorkInstruction fetchWi = testData.getCarryWi().getPreviousWorkInstruction();
            fetchWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            fetchWi.updateMvhsFetchCheIndex(rgc.getCheId());
            fetchWi.updateMvhsFetchCheId(rgc.getCheShortName());
            fetchWi.updateMvhsCarryCheIndex(rgc.getCheId());
            fetchWi.updateMvhsCarryCheId(rgc.getCheShortName());
            fetchWi.updateMvhsPutCheIndex(rgc.getCheId());
            fetchWi.updateMvhsPutCheId(rgc.getCheShortName());
            // Now update the carry moves
            WorkInstruction carryWi = testData.getCarryWi();
            carryWi.updateMvhsFetchCheIndex(rgc.getCheId());
            carryWi.updateMvhsFetchCheId(rgc.getCheShortName());
            _hibernateApi.saveOrUpdate(fetchWi);
            _hibernateApi.saveOrUpdate(carryWi);
        }

        endHibernate();

    }

    /**
     * Logs each carry CHE's active assignment with its first instruction and records keys by
     * purpose. ITV_RECEIVE sets _unladenWaGkey and ITV_DELIVER sets the carry assignment key on
     * _data. With no active assignment, only a line naming the previous instruction is logged.
     */
    private void checkActiveWorkAssignmentsForAgvs() throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            BasicRailDschJobTestData testData = (BasicRailDschJobTestData) data;
            Che che = data.getCarryChe();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
            if (wa != null) {
                List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
                WaMovePurposeEnum workassignmentMovePurposeEnum = wa.getWorkassignmentMovePurposeEnum();
                if (wis != null && !wis.isEmpty()) {
                    LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), workassignmentMovePurposeEnum.getKey(), che, che.getCheShortName(), wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));
                } else {
                    LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), workassignmentMovePurposeEnum.getKey(), che, che.getCheShortName(), "NONE", "NONE"));
                }
                if (WaMovePurposeEnum.ITV_RECEIVE.equals(workassignmentMovePurposeEnum)) {
                    _unladenWaGkey = wa.getWorkassignmentGkey();
                }
                if (WaMovePurposeEnum.ITV_DELIVER.equals(workassignmentMovePurposeEnum)) {
                    _data.setCarryWaGkey(wa.getWorkassignmentGkey());
                }
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName(), testData.getCarryWi().getPreviousWorkInstruction().describeWi(), testData.getCarryWi().getWiUfv().getPrimaryEqId()));
            }
        }
        endHibernate();
    }

    /**
     * Picks the fetch CHE for the FETCH role and the put CHE for any other role, then looks up its
     * active assignment of the given purpose. Any assignment found is written to _putAscWaGkey,
     * whatever the role, and with several jobs the last one found wins.
     */
    private void checkWorkAssignmentsForAscs(CheRole inRole, WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            BasicRailDschJobTestData testData = (BasicRailDschJobTestData) data;
            Che che = CheRole.FETCH.equals(inRole) ? testData.getFetchChe() : testData.getPutChe();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che, inWaMovePurposeEnum);
            if (wa != null) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), che, che.getCheShortName(), testData.getCarryWi().getPreviousWorkInstruction().describeWi(), testData.getCarryWi().getWiUfv().getPrimaryEqId()));
                _putAscWaGkey = wa.getWorkassignmentGkey();
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName(), testData.getCarryWi().getPreviousWorkInstruction().describeWi(), testData.getCarryWi().getWiUfv().getPrimaryEqId()));
            }
        }
        endHibernate();
    }

    /**
     * Sets up shared state in order. First the AGV pool is found or created and its key and name
     * stored. Then the default job data is reset and installed, and the dispatch map rebuilt with
     * a fresh checklist for that one job. The ASC point of work is given the AGV pool as owner
     * pool and dispatch mode A4, and finally the rail yard is laid out.
     */
    private void resetTestData() throws BizViolation {
        startHibernateAtYard1111();
        ChePool agvPool = ControlTestUtils.findOrCreateChePool(CHE_POOL_NAME);
        _agvPoolGkey = agvPool.getPoolGkey();
        endHibernate();
        ControlTestUtils.setAhtPoolName(CHE_POOL_NAME);

        startHibernateWithEciUser();
        BasicRailDschJobTestData data = BasicRailDschJobTestData.getDefaultData();
        data.reset();
        setTestData(data);
        endHibernate();

        startHibernateWithEciUser();
        List<BasicRailDschJobTestData> dataList = new ArrayList<BasicRailDschJobTestData>();
        dataList.add(data);
        setDataList(dataList);
        resetDispachMap();
        for (BaseCntrMoveTestData testData : getDataList()) {
            getDispatchMap().put(testData, new SchedulerIntegrationTestCase.DispatchCheckList());
        }
        PointOfWork ascPow = ControlTestUtils.findOrCreatePow("ASC", null);
        ascPow.updatePointofworkOwnerPool(agvPool);
        ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        endHibernate();
        // Lay out the rail yard before the scenario starts
        startHibernateAtYard1111();
        ControlRailTestUtils.layoutRailYard();
        endHibernate();
    }

    /**
     * Can be called once per instance: a second call fails on assertNull. It also clears the
     * stand-alone flag, resets the checklist and starts the execution timer.
     */
    public void setTestData(BasicRailDschJobTestData inData) {
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true);
    }

    /**
     * Progress markers for the unladen AGV trip, the laden AGV trip and the ASC put.
     * evaluateEventChecklist and its helpers mark them per role, and performScenario waits on a
     * subset of them.
     */
    private enum CheckListItem implements ICheckListItem {
        UNLADEN_JOBS_PREDISPATCHED_TO_AGV,
        UNLADEN_JOBS_DISPATCHED_TO_AGV,
        UNLADEN_JOBS_INITIALIZED,
        UNLADEN_JOBS_SENT,
        UNLADEN_JOBS_ACCEPTED,
        UNLADEN_JOBS_ARRIVED,
        UNLADEN_JOBS_COMPLETED,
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
        PUT_JOBS_COMPLETED_ACK
    }

    public BasicRailDschJobTestData getTestData() {
        return _data;
    }

    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    /**
     * Start at -1 until checkActiveWorkAssignmentsForAgvs and checkWorkAssignmentsForAscs capture
     * the real assignment keys.
     */
    private Serializable _unladenWaGkey = -1;
    private Serializable _putAscWaGkey = -1;
    private Serializable _agvPoolGkey;
    private BasicRailDschJobTestData _data;
    private static final String YARD_MODEL_CODE = "45002G";
    private static final String CHE_POOL_NAME = "AGVRAIL";
    /**
     * Local field id used only to pass instruction keys from checkForDispatchEvent to
     * processDispatchEvent inside the work assignment value object.
     */
    private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");
    /**
     * Destination door values expected in the AGV order assertions: YARDSIDE at completion, and
     * LOWROW or UNKNOWN on entry depending on the rack flag.
     */
    private static final String DEST_DOOR_YARDSIDE = "YARDSIDE";
    private static final String DEST_DOOR_LOWROW = "LOWROW";
    private static final String DEST_DOOR_UNKNOWN = "UNKNOWN";
    /**
     * True only in the rack scenario. It chooses both the transfer point setup and the expected
     * entry door.
     */
    public boolean isDischToRailRack = false;
    private static final Logger LOGGER = Logger.getLogger(BasicRailDischargeIntegrationSaTestSuite.class);

    static {
        // Holds this class's logger at INFO. setLogLevel does not touch it, so the LOGGER.debug
        // call in evaluateEventChecklist produces no output.
        LOGGER.setLevel(Level.INFO);
    }
}
