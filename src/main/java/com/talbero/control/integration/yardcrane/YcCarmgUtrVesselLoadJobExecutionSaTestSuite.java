/*
 * Drives a vessel-load job where a UTR carries a container that an ASC fetches from the origin ASC
 * block, then checks the persisted results. resetTestData loads and resets the data, clears the
 * checklist and turns off the decoupled-operations EC parameter. testVesselLoadJob registers the
 * suite as the Mule event callback and then calls executeVesselLoad. That method gives the UTR a
 * work assignment directly and checks that the ASC is not dispatched until the UTR reaches the
 * transfer point. It then waits for the ASC fetch to complete and moves the UTR out with a TVDR
 * event. The two WA gkeys stored during execution are shared with the event filter and with the
 * later checks, which inspect WAs, WIs, the unit's position, CHE states, EC events and ASC orders.
 */
package com.talbero.control.integration.yardcrane;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.yc.YcTranstainerVesselLoadTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Tests execution of Auto Job flow between control components including Load Job.
 */
@SuppressWarnings("WeakerAccess")
public class YcCarmgUtrVesselLoadJobExecutionSaTestSuite extends YcSchedulerIntegrationTestCase {

    public YcCarmgUtrVesselLoadJobExecutionSaTestSuite(String inS) {
        super(inS);
    }

    protected void setUp() throws Exception {
        super.setUp();
        ControlTestUtils.restartJmsPollingThreads();
    }

    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    public void testVesselLoadJob() throws Exception {
        failIfNoYcEci();
        resetTestData();
        _timer.reportInterval("Start Execution Timer", true);

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        // Activate the test component before registering the callback.
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        // The finally block removes the callback and deactivates the component even when execution
        // throws, before any of the checks run.
        try {
            executeVesselLoad();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }

        // These checks run after the callback is removed and rely on _ascMoveWaGkey and _utrWaGkey
        // having been set during executeVesselLoad.
        checkWorkAssignments();                             // confirm work assignments are as expected
        checkWorkInstructions();                            // confirm work instructions as expected
        checkUnitFacilityVisit();                           // confirm container position is correct

        checkChes();                                        // confirm Ches
        checkEcEvents();                                    // confirm EC events
        checkAscTransportOrders();
        checkAscCommandQueue();

    }

    protected void executeVesselLoad() throws Exception {
        // The UTR WA gkey is kept so isEventOfInterest can accept its events and checkEcEvents can
        // look up its TVDR event.
        _utrWaGkey = dispatchUtrDirectlyToJob((Long) _data.getCarryWiGkey(), (Long) _data.getCarryCheGkey()); // JobDispatcher:claim
        checkUtrActiveWorkAssignmentForLoadMove((Long) _data.getCarryWiGkey(), (Long) _data.getCarryCheGkey());

        startHibernateWithEciUser();
        _data.getFetchChe().getCheLastKnownLocPos();
        _data.getCarryChe().getCheLastKnownLocPos();
        endHibernate();

        // This first scheduling pass happens while the UTR is still away from the TP, so the
        // dispatcher run that follows must leave the ASC without an active WA.
        runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
        ISolveStatusEvent cheDispatcherRes = runCheDispatcher();
        assertAscIsNotDispatched();     // ASC should not be dispatched before the UTR reaches the TP

        arriveUtrAtTransferPointForWi((Long) _data.getCarryWiGkey(), (Long) _data.getCarryCheGkey());     // simulate UTR reaching TP
        cheDispatcherRes = runCheDispatcher();
        // From here on _ascMoveWaGkey is set, so handleFetchEvent starts marking checklist items
        // for events on this WA.
        _ascMoveWaGkey = assertAscIsDispatched();

        runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
        // The COMPLETED item is only marked by handleFetchEvent through the event callback, so
        // this wait depends on the callback registered in testVesselLoadJob.
        waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOB1_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);  // wait for ASC fetch to complete

        // This runs only after the fetch is complete, so the ASC has finished with the container
        // before the UTR releases the TP.
        moveUtrOutOfTransferPoint((Long) _data.getCarryWiGkey());   // physically moves UTR out of TP and into container

        // now scan with Scheduler until done with loading, but WITHOUT firing any external events
        runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
        cheDispatcherRes = runCheDispatcher();                  // rerun
        // After the load the ASC must have no active WA left.
        assertAscIsNotDispatched();
    }

    /**
     * Creates a work assignment for the UTR and assigns the work instruction to it.
     *
     * @param inWiGkey the WI gkey
     * @param inUtrCheGkey the UTR CHE gkey
     * @return the gkey of the created UTR work assignment
     */
    protected Long dispatchUtrDirectlyToJob(Long inWiGkey, Long inUtrCheGkey) {
        // The WA is created with UNKNOWN status and purpose, and its gkey is read while the
        // session is still open. An exception propagates after the session is closed, so the
        // method returns only after a successful create.
        Long utrWaGkey = null;
        startHibernateWithEciUser();
        try {
            // Claim instruction for UTR (but do not remove from ASC)
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Che utrChe = Che.hydrate(inUtrCheGkey);

            // Establish work assignment
            WorkAssignment utrWa = null;
            utrWa = WorkAssignment.create(utrChe);
            utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
            utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
            utrWaGkey = utrWa.getWorkassignmentGkey();

            // Linking the WI to the UTR WA as its ITV assignment is what
            // checkUtrActiveWorkAssignmentForLoadMove and moveUtrOutOfTransferPoint later read
            // back.
            wi.updateWiItvWorkAssignment(utrWa);

            getControlDispatcher().updateWorkInstructionDispatchFields(wi, utrChe, null);
        } finally {
            endHibernate();
        }
        return utrWaGkey;
    }

    /**
     * Places the UTR at a yard position built from the origin TZ position and the unit's basic
     * length, then clears the WI's carry-CHE fields. It also sets the UTR's location and job step
     * and deletes the AYCO event. Any exception is logged and turned into fail().
     */
    protected void arriveUtrAtTransferPointForWi(Long inWiGkey, Long inUtrCheGkey) {

        startHibernateWithEciUser();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Che utrChe = Che.hydrate(inUtrCheGkey);

            LocPosition tpLocPosition = LocPosition.createYardPosition(_data.getUyv().getUyvYard(), _data.getOriginTzPosition(), null, wi.getWiUfv().getBasicLength(), true);
            assertNotNull("Unable to execute arriveUtrAtTransferPointForWi() - unable to create LocPos for the TZ", tpLocPosition);

            // Find the UTR's active work assignment
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(Preconditions.checkNotNull(utrChe));

            AscTestUtils.arriveUtrAtTpForOutboundMove(utrChe, tpLocPosition, wa);

            wi.updateMvhsCarryCheId(null);
            wi.setFieldValue(MovesField.MVHS_CARRY_CHE_INDEX, null);
            _hibernateApi.save(wi);

            utrChe.setCheLastKnownLocPos(tpLocPosition);
            // ATROWTOCOLLECTCNTR is one of the from-states that moveUtrOutOfTransferPoint accepts
            // when it advances the UTR to TOSHIPTODROPCNTR.
            utrChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
            utrChe.setCheLastJobstepTransition(new Date());

            // Now delete this arrival event so it does not hang around
            deleteEcEventForChe(utrChe.getCheShortName(), "AYCO");
        } catch (Exception e) {
            LOGGER.error("Exception caught advancing UTR to TP", e);
            fail();
        } finally {
            endHibernate();
        }
    }

    /**
     * The lookup goes through the WI's ITV work assignment, so this passes only if
     * dispatchUtrDirectlyToJob linked the WI to a WA owned by this UTR.
     */
    protected void checkUtrActiveWorkAssignmentForLoadMove(Long inWiGkey, Long inUtrCheGkey) {
        startHibernateWithEciUser();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Che utrChe = Che.hydrate(inUtrCheGkey);
            WorkAssignment wa = wi.getWiItvWorkAssignment();
            assertEquals("WorkInstruction should be assigned to UTR", utrChe, wa.getWorkassignmentChe());
        } finally {
            endHibernate();
        }
    }

    /**
     * Assertion failures are Errors, so they pass through the catch unchanged; only other
     * exceptions are logged and converted to fail().
     */
    protected void assertAscIsNotDispatched() {
        startHibernateWithEciUser();
        try {
            Che asc = _data.getFetchChe();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(asc);
            assertNull("Should be no WA for the ASC", wa);
        } catch (Exception e) {
            LOGGER.error("Failure to get WA", e);
            fail();
        } finally {
            endHibernate();
        }
    }

    /**
     * Returns the gkey of the ASC's active WA. The second null check runs after the session is
     * closed and covers the case where the try block exits without setting waGkey.
     */
    protected Long assertAscIsDispatched() {
        Long waGkey = null;

        startHibernateWithEciUser();
        try {
            Che asc = _data.getFetchChe();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(asc);
            assertNotNull("Should be a dispatched WA for ASC", wa);
            LOGGER.debug("ASC dispatched to " + wa.describeWa());
            waGkey = wa.getWorkassignmentGkey();
        } catch (Exception e) {
            LOGGER.error("Failure to get WA", e);
            fail();
        } finally {
            endHibernate();
        }
        assertNotNull("ASC WA gkey should not be null", waGkey);
        return waGkey;
    }

    /**
     * Checklist items for the first ASC fetch job; handleFetchEvent marks INITIALIZED through
     * COMPLETED as the ASC WA status changes.
     */
    protected enum LoadJobCheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
        ASC_FETCH_JOB1_DISPATCHED, ASC_FETCH_JOB1_INITIALIZED, ASC_FETCH_JOB1_SENT, ASC_FETCH_JOB1_ACCEPTED, ASC_FETCH_JOB1_COMPLETED
    }

    /**
     * UTR physically moves out of TP area and over to the container, registering a TVDR event.
     *
     * @param inUtrWiGkey the UTR WI gkey
     */
    protected void moveUtrOutOfTransferPoint(Long inUtrWiGkey) {

        startHibernateWithEciUser();
        try {
            // Now update transport to TVDR
            WorkInstruction utrWi = WorkInstruction.hydrate(inUtrWiGkey);
            WorkAssignment utrWa = utrWi.getWiItvWorkAssignment(); // Get active work assignment

            Che utrChe = utrWa.getWorkassignmentChe();

            // advance move stage and transport
            getControlManager().advanceWiMoveStage(utrWi, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
            getControlManager().updateHistoryChesForCarryOnly(utrWi, utrWa.getWorkassignmentChe());
            getControlManager().advanceWorkAssignmentStatus(utrWa, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

            utrChe.setCheLastTime(ArgoUtils.timeNow());
            // Either at-row or at-ship collect state is accepted as the source, and both lead to
            // TOSHIPTODROPCNTR, which checkChes asserts for the carry CHE.
            getControlManager().advanceCheJobStepState(utrChe, Arrays.asList(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR)
                    , CheJobStepStateEnum.TOSHIPTODROPCNTR);

            String ecEventName = "TVDR";          // i.e release TP
            LocPosition locPos = utrChe.getCheLastKnownLocPos();

            // The TVDR event is registered even when the UTR has no known position, but TP
            // occupancy is only ended when a position exists to end it at.
            getControlManager().registerEcEvent(ecEventName, new Date(), utrWa, locPos);
            if (null != locPos) {
                getControlManager().registerTpOccupancyEnd(locPos, utrChe, ecEventName);
            }

        } catch (Exception e) {
            LOGGER.error("Error moving UTR out of TP" + e);
            fail();
        } finally {
            endHibernate();
        }
    }

    @Override
    protected boolean allowUseOfOtimizationExtensions() {
        return false;
    }

    @Override
    protected List<Serializable> getAscBlocksToSchedule() {
        // Opens its own session to find the origin ASC block by name and returns that block's gkey
        // as the only entry in the list. It is called before each scheduling pass.
        startHibernateWithEciUser();
        try {
            StackBlock ascBlock = YardTestUtils.findStackBlock(_data.getOriginAscBlockName());
            return Arrays.asList((Serializable) ascBlock.getAbnGkey());
        } finally {
            endHibernate();
        }
    }

    @Override
    protected Long getAhtPoolToSchedule() {
        // A null pool means no AHT pool is scheduled in this suite.
        return null;
    }

    /**
     * Checks that the carry WI ended at CARRY_UNDERWAY and then, in a separate session, checks its
     * move-history CHE ids.
     */
    private void checkWorkInstructions() {
        startHibernateWithEciUser();
        WorkInstruction wi = WorkInstruction.hydrate(_data.getCarryWiGkey());
        assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
        endHibernate();

        assertWiMvhsCheIdFields();
    }

    private void assertWiMvhsCheIdFields() {
        startHibernateWithEciUser();
        WorkInstruction wi = WorkInstruction.hydrate(_data.getCarryWiGkey());
        // The move history must name the fetch, carry and put CHEs from the test data.
        assertMoveHistoryCheId(wi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
        endHibernate();
    }

    /**
     * Fails with the UFV in the message when the unit has no last known position; otherwise the
     * position's slot must not be the same object as the origin.
     */
    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        UnitFacilityVisit ufv = _data.getUfv();
        LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
        if (null == ufvLastKnownPosition) {
            fail(String.format("null last known position for UFV(%s)", ufv));
        } else {
            assertNotSame(_data.getOrigin(), ufvLastKnownPosition.getPosSlot());
        }
        endHibernate();
    }


    /**
     * The fetch CHE must be back to IDLE after its WA completes, while the carry CHE keeps the
     * state set in moveUtrOutOfTransferPoint.
     */
    private void checkChes() {
        startHibernateWithEciUser();
        assertEquals(CheJobStepStateEnum.IDLE, _data.getFetchChe().getCheJobStepStateEnum());
        assertEquals(CheJobStepStateEnum.TOSHIPTODROPCNTR, _data.getCarryChe().getCheJobStepStateEnum());
        endHibernate();
    }

    private void checkEcEvents() {
        startHibernateWithEciUser();
        // The ASC move events are checked against the fetch CHE's WA, and the TVDR event against
        // the UTR's WA, both for the test unit.
        checkAscContainerMoveEvents(_data.getFetchCheName(), _ascMoveWaGkey, _data.getUnitId());
        assertEcEvent(_data.getCarryCheName(), "TVDR", _utrWaGkey, _data.getUnitId(), true);
        reportUncheckedEcEvents(_data.getUnitId());
        endHibernate();
    }

    /**
     * Checks the EC events expected for an ASC rehandle work assignment.
     *
     * @param inCheName the ASC name
     * @param inWaGkey the rehandle WA gkey
     * @param inUnitId the unit id
     */
    @SuppressWarnings("ConstantConditions")
    protected void checkAscContainerMoveEventsForRehandle(String inCheName, Serializable inWaGkey, String inUnitId) {
        List<String> events = new ArrayList<String>();
        WorkAssignment wa = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, inWaGkey);
        assertTrue("Should only be called for rehandle WA", WaMovePurposeEnum.REHANDLE.equals(wa.getWorkassignmentMovePurposeEnum()));
        events.addAll(Arrays.asList("DSPT", "ERTP", "LRTP", "CMPL"));
        for (String eventId : events) {
            assertEcEvent(inCheName, eventId, inWaGkey, inUnitId, true);
        }
        assertEcEvent(inCheName, "IDLE", null, null, true);
        LOGGER.info("checkAscContainerMoveEventsForRehandle(" + inWaGkey + ", " + inCheName + ", " + inUnitId + "): " + events);
    }

    private void checkAscTransportOrders() throws BizViolation {
        // The origin position in ECS format is passed as both the from and to position of the
        // order.
        getEciAssertionHelper().assertAscOrderCompleted(_ascMoveWaGkey, _data.getFetchCheName(), _data.getUnitId(),
                _data.getOriginPositionEcsFormat(), _data.getOriginPositionEcsFormat(), null);
    }

    private void checkAscCommandQueue() throws BizViolation {
        getEciAssertionHelper().assertAscCommandCompleted(_ascMoveWaGkey, _data.getFetchCheName(), _data.getUnitId(),
                _data.getOriginPositionEcsFormat(), _data.getOriginPositionEcsFormat());
    }

    private void checkWorkAssignments() {
        startHibernateWithEciUser();
        // The ASC WA read here is the one stored by assertAscIsDispatched, and it must have
        // reached COMPLETED.
        final WorkAssignment ascWa = WorkAssignment.hydrate(_ascMoveWaGkey);
        assertEquals(WaStatusEnum.COMPLETED, ascWa.getWorkassignmentStatusEnum());
        endHibernate();
    }

    @Override
    protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
        return LoadJobCheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // The payload is cast to BaseBusEvent without a check, and each event is logged before
        // filtering. Only events that pass isEventOfInterest reach handleFetchEvent.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        if (!isEventOfInterest(inEvent)) {
            return;
        }

        final Object primaryKey = inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        handleFetchEvent(primaryKey, inEvent);
    }

    protected void handleFetchEvent(Object inPrimaryKey, BaseBusEvent inEvent) {
        // The event's primary key is compared with the ASC WA gkey. Until assertAscIsDispatched
        // sets that gkey, no checklist item is marked.
        if (null != _ascMoveWaGkey && _ascMoveWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            final String unitId = _data.getUnitId();
            markCheckListWaStatusChange(inEvent, unitId
                    , LoadJobCheckListItem.ASC_FETCH_JOB1_INITIALIZED
                    , LoadJobCheckListItem.ASC_FETCH_JOB1_SENT
                    , LoadJobCheckListItem.ASC_FETCH_JOB1_ACCEPTED
                    , LoadJobCheckListItem.ASC_FETCH_JOB1_COMPLETED
            );
        }
    }

    /**
     * WA events count only when their gkey is the ASC or UTR WA gkey, and Che events only for the
     * fetch or carry CHE. Anything else is delegated to isEventForTestUnit with the vessel visit
     * gkey. For example, a WA event for _utrWaGkey passes here, but handleFetchEvent then ignores
     * it because it does not match the ASC WA.
     */
    private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
        boolean isOfInterest = false;
        if (WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            assert (null != waGkey);
            isOfInterest = waGkey.equals(_ascMoveWaGkey) || waGkey.equals(_utrWaGkey);
        } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
            isOfInterest = ((_data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey())) || (_data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey())));
        }
        return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
    }

    /**
     * _data is replaced on each resetTestData call; the two gkeys stay null until
     * executeVesselLoad sets them.
     */
    protected YcTranstainerVesselLoadTestData _data;
    private Long _ascMoveWaGkey;
    private Long _utrWaGkey;

    private static final String YARD_MODEL_CODE = "62958_006";
    /**
     * This bound, in seconds, is used for each scheduling pass and for the checklist wait.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

    protected void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        _data = YcTranstainerVesselLoadTestData.getVesselLoadJobTestData();
        _data.reset();
        resetCheckList();
        // The decoupled-operations EC parameter is set to false within the same session as the
        // data reset.
        ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(YcCarmgUtrVesselLoadJobExecutionSaTestSuite.class);

}
