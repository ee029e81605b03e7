/*
 * Integration test that drives a UTR vessel-load job in which the ASC must reposition the
 * container, then checks the ASC work, orders, commands and events.
 * executeVesselLoadWithReposition runs the stages in order: dispatch the UTR, run the scheduler
 * for the ASC block and the CHE dispatcher, move the UTR into the transfer zone, run both again,
 * and wait for the reposition to finish. While that runs, bus events come back through
 * evaluateEventChecklist. isEventOfInterest filters them and records the reposition drive
 * instruction, work assignment and related WI gkeys in fields. handleRepositionEvent marks
 * checklist items from the drive instruction status. The final check methods hydrate entities by
 * those recorded gkeys, so they depend on the events having arrived during execution.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.yc.YcTranstainerVesselLoadTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Tests to exercise the vessel load job for a UTR when a reposition is required for the carry CHE to reach cntr to stow
 * Time Killer Alert : these tests are timing sensitive - and the actual time it takes for the tests to be executed should be manually checked in
 * the log files that are produced when the test are run.  If needed, the time values should be adjusted accordingly
 */
public class YcCarmgUtrVesselLoadWithRepositionJobExecutionSaTestSuite extends YcSchedulerIntegrationTestCase {
    /**
     * Set from the first DriveInstruction event that carries a non-null DI_WORK_ASSIGNMENT;
     * checkWorkAssignments, checkEcEvents and the ASC order and command checks all look up this
     * gkey.
     */
    private Long _repositionWaGkey; // for reposition move ordered for ASC
    /**
     * Set once from the first DriveInstruction event whose DI_RELATED_WORK_INSTRUCTION_GKEY is
     * non-null; later values are ignored.
     */
    private Long _repositionRelatedWiGkey; // the WI gkey that is related to the reposition move that was dispatched - should be the WIgkey for the carry
    /**
     * Loaded fresh by resetTestData at the start of each test, so no other member may touch it
     * before that call.
     */
    protected YcTranstainerVesselLoadTestData _data;
    /**
     * Overwritten by every WorkAssignment event whose status is UNKNOWN and purpose TRANSFER_OUT,
     * unless its gkey is the UTR's WA; later WA events for this gkey count as of interest.
     */
    private Long _ascMoveWaGkey; // the gkey for the WA for the ASC move that is the part of the reposition job
    /**
     * Returned by dispatchUtrDirectlyToJob; isEventOfInterest leaves this gkey out when it picks
     * the ASC move WA.
     */
    private Long _utrWaGkey; // the gkey for the UTR WA that is related to the carry move - once UTR arrives the WA is for the reposition move
    /**
     * Gkey of the first DriveInstruction event seen; handleRepositionEvent only marks checklist
     * items for events on this gkey.
     */
    private Long _repositionDiGkey;

    private static final String YARD_MODEL_CODE = "62958_006";

    private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

    /**
     * Constructor
     *
     * @param inS     - Inbound test string
     */
    public YcCarmgUtrVesselLoadWithRepositionJobExecutionSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        ControlTestUtils.restartJmsPollingThreads();
    }


    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    /**
     * Test to run VL scenario for an inbound unit on a UTR where reposition is involved
     * Afterwards checks the work assignments, UFV, CHEs, ASC orders and commands, and reports unchecked EC events
     *
     * @throws Exception
     */
    public void testVesselLoadJobWithReposition() throws Exception {
        // Checked before any data is reset, so the test fails at once when the yard crane ECI is
        // not available.
        failIfNoYcEci();

        // Reset before the event callback is switched on, so the cleared checklist and fresh data
        // are in place when the first event arrives.
        resetTestData();

        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        //Test with main components
        muleComponent.setActive(true);
        // From here on, bus events reach this test's callback, which fills the reposition gkey
        // fields the later checks read.
        muleComponent.setEventCallback(this);
        try {
            executeVesselLoadWithReposition();
        } finally {
            // Runs in finally so the callback is detached and the component deactivated even if
            // execution throws.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }

        // These checks run only after execution has finished; each relies on gkeys captured from
        // events while the callback was active.
        checkWorkAssignments();
        checkUnitFacilityVisit();
        checkChes();
        checkAscTransportOrders();
        checkAscCommandQueue();
        checkEcEvents();

    }

    /**
     * Runs the scheduler once per block gkey and returns the results in the same order;
     * getAscBlocksToSchedule gives a single block, so the list here has one element.
     */
    private List<ISolveStatusEvent> runCarmgSchedulerForBlocks(@NotNull List<Serializable> inGkeys) {

        List<ISolveStatusEvent> res = new ArrayList<ISolveStatusEvent>();

        for (Serializable gkey : inGkeys) {

            res.add(runCarmgScheduler(gkey));

        }

        return res;
    }

    /**
     * Stages must run in this order. Before the UTR reaches the transfer zone, the ASC must have
     * no active WA and the scheduler must plan no move for the unit. After arrival it must plan
     * exactly one TRANSFER_OUT move with sequence 1, and that still holds after the reposition
     * completes.
     */
    protected void executeVesselLoadWithReposition() throws Exception {
        List<ISolveStatusEvent> scheedulerRes = new ArrayList<ISolveStatusEvent>();
        //Dispatched work
        _utrWaGkey = dispatchUtrDirectlyToJob((Long) _data.getCarryWiGkey(), (Long) _data.getCarryCheGkey());
        checkUtrActiveWorkAssignmentForLoadMove((Long) _data.getCarryWiGkey(), (Long) _data.getCarryCheGkey());

        //Run ASC and UTR Business objects
        startHibernateWithEciUser();
        // Reads the last known positions of both CHEs inside a session, before the scheduler and
        // dispatcher run.
        _data.getFetchChe().getCheLastKnownLocPos();
        _data.getCarryChe().getCheLastKnownLocPos();

        endHibernate();

        //have the scheduler run AFTER the UTR is dispatched to all the standard ASC if there are any
        scheedulerRes = runCarmgSchedulerForBlocks(getAscBlocksToSchedule());

        //Run jobber
        ISolveStatusEvent cheDispatcherRes = runCheDispatcher();

        assertAscIsNotDispatched();
        // An empty expected list makes the size check require zero planned moves for the unit.
        assrttUnitMoveProperties(scheedulerRes, _data.getUnitId(), Collections.<MoveWaProperty>emptyList());

        arriveUtrAtTransferZoneForWi((Long) _data.getCarryWiGkey(), (Long) _data.getCarryCheGkey());

        scheedulerRes = runCarmgSchedulerForBlocks(getAscBlocksToSchedule());
        assrttUnitMoveProperties(scheedulerRes, _data.getUnitId(),
                Arrays.asList(new MoveWaProperty(WaMovePurposeEnum.TRANSFER_OUT, 1)));

        cheDispatcherRes = runCheDispatcher();

        // Blocks until handleRepositionEvent has marked the COMPLETE item for the recorded drive
        // instruction, or the given limit is reached.
        waitForCheckListItem(LoadJobCheckListItem.ASC_REPOSITION_COMPLETE, 15L);

        scheedulerRes = runCarmgSchedulerForBlocks(getAscBlocksToSchedule());
        assrttUnitMoveProperties(scheedulerRes, _data.getUnitId(),
                Arrays.asList(new MoveWaProperty(WaMovePurposeEnum.TRANSFER_OUT, 1)));

    }

    /**
     * Builds the UTR's work assignment by hand instead of through dispatch: the WA is created for
     * the UTR with UNKNOWN status and purpose, linked to the WI as its ITV WA, and the WI dispatch
     * fields are filled. The gkey is read inside the session and returned, or null if a step
     * throws before it is read.
     */
    protected Long dispatchUtrDirectlyToJob(Long inWiGkey, Long inUtrCheGkey) {
        Long utrWaGkey = null;

        startHibernateWithEciUser();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Che utrChe = Che.hydrate(inUtrCheGkey);
            WorkAssignment utrWa = null;

            // create WA for this CHE here
            utrWa = WorkAssignment.create(utrChe);
            utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
            // UNKNOWN purpose keeps this WA from matching the TRANSFER_OUT test that
            // isEventOfInterest uses to find the ASC move WA.
            utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);

            utrWaGkey = utrWa.getWorkassignmentGkey();

            wi.updateWiItvWorkAssignment(utrWa);
            // update the WI dispatch fields for the UTR
            getControlDispatcher().updateWorkInstructionDispatchFields(wi, utrChe, null);
        } finally {
            endHibernate();

        }
        return utrWaGkey;
    }

    /**
     * Simulates the UTR arriving at the transfer zone. The TZ slot position is resolved, and its
     * ancestor bin at level 2 gives the block name. The UTR is then placed at that block with an
     * empty slot, set to TOROWTOCOLLECTCNTR and stamped with the current time. Any exception is
     * logged and the test failed, and the session always ends.
     */
    protected void arriveUtrAtTransferZoneForWi(Long inWiGkey, Long inUtrCheGkey) {
        startHibernateWithEciUser();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Che utrChe = Che.hydrate(inUtrCheGkey);

            LocPosition tpLocPosition = LocPosition.createYardPosition(
                    _data.getUyv().getUyvYard(), _data.getOriginTzPosition(), null, wi.getWiUfv().getBasicLength(), true);

            assertNotNull("Unable to execute arriveUtrAtTransferZoneForWi() - unable to create LocPos for the TZ", tpLocPosition);

            // set UTR's CheLastKnownLocPos to the block of the TZ position
            EquipBasicLengthEnum basicLength = wi.getWiUyv().getUyvUfv().getBasicLength();
            // The level 2 ancestor is taken as the block; its name is used to build a position
            // with no slot inside it.
            AbstractBin blockBin = tpLocPosition.getPosBin().findAncestorBinAtLevel(2L);
            String blockName = blockBin.getAbnName();
            LocPosition tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blockName, "", basicLength, true);
            utrChe.setCheLastKnownLocPos(tzLocPosition);
            // set UTR status to wait for instruction @TZ per TOROWTOCOLLECTCNTR
            utrChe.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

            // set last JobStepTransition timestamp to current time
            Date ljss = new Date();
            LOGGER.debug("UTR arriving into the TZ = setCheLastJobstepTransition set w/ " + ljss + " for " + utrChe);
            utrChe.setCheLastJobstepTransition(ljss);

        } catch (Exception e) {
            LOGGER.error("Exception caught advancing UTR to Tz", e);
            fail();
        } finally {
            endHibernate();

        }
    }

    /**
     * Checks that the WI's ITV work assignment belongs to the given UTR, as set up by
     * dispatchUtrDirectlyToJob.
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
     * Passes only when the fetch CHE has no active work assignment; an exception during the lookup
     * is logged and fails the test.
     */
    protected void assertAscIsNotDispatched() {

        startHibernateWithEciUser();
        try {

            Che asc = _data.getFetchChe();
            //Find active WA
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(asc);
            assertNull("Should be no WA for the ASC", wa);

        } catch (Exception e) {
            LOGGER.error("Failure to get WA", e);
            fail();
        } finally {
            endHibernate();
        }

    }

    protected Long assertAscIsDispatched() {

        Long waGkey = null;
        startHibernateWithEciUser();
        try {

            Che asc = _data.getFetchChe();
            //Find active WA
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


    @Override
    protected boolean allowUseOfOtimizationExtensions() {
        return false;
    }

    @Override
    protected List<Serializable> getAscBlocksToSchedule() {
        startHibernateWithEciUser();
        try {
            //Allow scheduling over the ASC for the test
            StackBlock ascBlock = YardTestUtils.findStackBlock(_data.getOriginAscBlockName());
            return Arrays.asList((Serializable) ascBlock.getAbnGkey());
        } finally {
            endHibernate();
        }
    }

    @Override
    protected Long getAhtPoolToSchedule() {
        return null;
    }

    private void checkDriveInstruction() {
        startHibernateWithEciUser();
        DriveInstruction di = DriveInstruction.hydrate(_repositionDiGkey);
        LOGGER.debug("DI : " + di.getDiStatus() + " : " + di.getDiPosition() + " : " + di.toString());
        endHibernate();
    }

    private void checkWorkInstructions() {
        startHibernateWithEciUser();
        WorkInstruction wi = WorkInstruction.hydrate(_data.getCarryWiGkey());
        assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
        endHibernate();
        assertWiMvhsCheIdFields();
    }

    /**
     * Ensure CHE Names are correct
     */
    private void assertWiMvhsCheIdFields() {
        startHibernateWithEciUser();
        WorkInstruction wi = WorkInstruction.hydrate(_data.getCarryWiGkey());
        assertMoveHistoryCheId(wi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
        endHibernate();
    }

    /**
     * After the job the unit's last known slot must equal its origin slot; a null position fails
     * with the UFV in the message instead of throwing on the slot read.
     */
    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        UnitFacilityVisit ufv = _data.getUfv();

        LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
        if (ufvLastKnownPosition == null) {
            fail(String.format("null last known position for UFV(%s)", ufv));
        }
        assertEquals(_data.getOrigin(), ufvLastKnownPosition.getPosSlot());
        endHibernate();
    }

    /**
     * The fetch CHE must be back in IDLE once the reposition is done.
     */
    private void checkChes() {
        startHibernateWithEciUser();

        assertEquals(CheJobStepStateEnum.IDLE, _data.getFetchChe().getCheJobStepStateEnum());

        endHibernate();
    }

    /**
     * Asserts the reposition event for the fetch CHE on the recorded reposition WA, then reports
     * any of the unit's EC events no assertion has looked at.
     */
    private void checkEcEvents() {
        startHibernateWithEciUser();
        assertEcEvent(_data.getFetchCheName(), "RPSN", _repositionWaGkey, null, true);
        reportUncheckedEcEvents(_data.getUnitId());
        endHibernate();
    }

    private void checkAscTransportOrders() throws BizViolation {
        // The same origin ECS position is passed for both position arguments, matching
        // checkUnitFacilityVisit's expectation that the unit ends in its origin slot.
        getEciAssertionHelper().assertAscOrderCompleted(_repositionWaGkey, _data.getFetchCheName(), null, _data.getOriginPositionEcsFormat(), _data.getOriginPositionEcsFormat(), null);

    }

    private void checkAscCommandQueue() throws BizViolation {
        getEciAssertionHelper().assertAscCommandCompleted(_repositionWaGkey, _data.getFetchCheName(), null, _data.getOriginPositionEcsFormat(), _data.getOriginPositionEcsFormat());

    }

    private void checkWorkAssignments() {

        startHibernateWithEciUser();
        // The reposition WA recorded from drive instruction events must reach COMPLETED.
        assertEquals(WaStatusEnum.COMPLETED, WorkAssignment.hydrate(_repositionWaGkey).getWorkassignmentStatusEnum());
        endHibernate();
    }


    @Override
    protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
        return LoadJobCheckListItem.values();
    }

    /**
     * Load Test Check-list
     */
    protected enum LoadJobCheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
        ASC_REPOSITION_PLANNED,
        ASC_REPOSITION_UNDERWAY,
        ASC_REPOSITION_COMPLETE,
    }

    @Override
    protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // isEventOfInterest is called for every payload, even ones it rejects, because it also
        // records the reposition gkeys as a side effect.
        if (!isEventOfInterest(inEvent)) return;

        handleRepositionEvent(inEvent.getFieldValue(inEvent.getPrimaryKeyField()), inEvent);

    }

    /**
     * Ignores every event until _repositionDiGkey is set and matches the event's primary key; a DI
     * status other than the three listed marks nothing.
     */
    protected void handleRepositionEvent(Object inPrimaryKey, BaseBusEvent inEvent) {

        if (_repositionDiGkey != null && _repositionDiGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            if (inEvent.getFieldValue(ControlField.DI_STATUS) != null) {
                DriveInstructionStatusEnum diStatus = (DriveInstructionStatusEnum) inEvent.getFieldValue(ControlField.DI_STATUS);
                if (DriveInstructionStatusEnum.PLANNED.equals(diStatus)) {
                    markCheckListItem(LoadJobCheckListItem.ASC_REPOSITION_PLANNED);
                } else if (DriveInstructionStatusEnum.UNDERWAY.equals(diStatus)) {
                    markCheckListItem(LoadJobCheckListItem.ASC_REPOSITION_UNDERWAY);
                } else if (DriveInstructionStatusEnum.COMPLETE.equals(diStatus)) {
                    markCheckListItem(LoadJobCheckListItem.ASC_REPOSITION_COMPLETE);
                }
            }
        }

    }

    /**
     * Only entities named WorkAssignment, Che or DriveInstruction are looked at here. WA events
     * matter if they are the ASC move or UTR WA, and CHE events if they are the fetch or carry
     * CHE. Every DriveInstruction event counts and fills any of the three reposition gkeys still
     * null. Anything else still passes if isEventForTestUnit accepts it for the test unit's visit.
     */
    private boolean isEventOfInterest(@NotNull final BaseBusEvent inEvent) throws BizViolation {

        boolean isOfInterest = false;
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            assert waGkey != null;

            if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) &&
                    WaMovePurposeEnum.TRANSFER_OUT.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM))
                    && !waGkey.equals(_utrWaGkey)
                    ) {
                _ascMoveWaGkey = (Long) waGkey;
                LOGGER.debug("Got the event for the start of the ASC fetch : " + inEvent);
            }

            // Evaluated after the capture above, so the WA event that first identifies the ASC
            // move counts as of interest itself.
            isOfInterest = waGkey.equals(_ascMoveWaGkey) || waGkey.equals(_utrWaGkey);

        } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
            isOfInterest = _data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey()) || _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
        } else if ("DriveInstruction".equals(inEvent.getPrimaryEntityName())) {
            LOGGER.debug("repo event of interest  : " + inEvent);
            isOfInterest = true;
            // Only the first DriveInstruction seen is kept, so later drive instructions never
            // replace it in handleRepositionEvent's filter.
            if (_repositionDiGkey == null) {
                _repositionDiGkey = (Long) inEvent.getEntityPrimaryKey();
                assertNotNull(_repositionDiGkey);
            }
            if (inEvent.getFieldValue(ControlField.DI_WORK_ASSIGNMENT) != null
                    && _repositionWaGkey == null) {
                _repositionWaGkey = (Long) inEvent.getFieldValue(ControlField.DI_WORK_ASSIGNMENT);
            }
            if (inEvent.getFieldValue(ControlField.DI_RELATED_WORK_INSTRUCTION_GKEY) != null
                    && _repositionRelatedWiGkey == null) {
                _repositionRelatedWiGkey = (Long) inEvent.getFieldValue(ControlField.DI_RELATED_WORK_INSTRUCTION_GKEY);
            }

        }

        return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
    }

    /**
     * Loads and resets the shared test data and clears the checklist. It then sets the decoupled
     * operations EC parameter to false and seeds the fetch CHE's last known position at a fixed
     * yard slot. The CHE is updated and flushed before the session ends, so later sessions hydrate
     * the seeded state.
     */
    protected void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        _data = YcTranstainerVesselLoadTestData.getVesselLoadJobTestData();
        _data.reset();
        resetCheckList();
        // Set the decoupled operations EC parameter
        ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);

        //Seed FETCH CHE position
        Che fetchChe = _data.getFetchChe();

        fetchChe.setCheLastKnownLocPos(LocPosition.createYardPosition(
                _data.getUyv().getUyvYard(), "010402.1", null, _data.getUfv().getBasicLength(), true));

        LOGGER.debug("CHE " + _data.getFetchChe() + " LAST KNOWN POS SET TO : " + _data.getFetchChe().getCheLastKnownLocPos());

        HibernateApi.getInstance().update(_data.getFetchChe());
        HibernateApi.getInstance().flush();
        // Reset session - Hydrating all entities fresh by new session.
        // No operations must track state after this.
        endHibernate();
    }

    /**
     * Returns the planned moves for the unit from one scheduler result; an empty list comes back
     * when the results model is null or the unit is not in it. The completion event must be
     * non-null and an AscSolveCompletionEvent, or the test fails.
     */
    private List<IAscMove> getUnitMoves(@NotNull final ISolveStatusEvent inISolveStatusEvent, @NotNull final String inUnitId) {
        //Pull the resulting snapshot for the current CarmgScheduler run
        assertNotNull(inISolveStatusEvent.getCompletionEvent());
        assertTrue(inISolveStatusEvent.getCompletionEvent() instanceof AscSolveCompletionEvent);
        AscSolveCompletionEvent ascSolveCompletionEvent = (AscSolveCompletionEvent) inISolveStatusEvent.getCompletionEvent();
        IAscModel results = ascSolveCompletionEvent.getResultsModel();

        //Find the unit
        if (results != null) {
            IndexSet<IAscUnit> units = results.getUnits();
            IAscUnit unit = units.findByNameKey(inUnitId);

            //If the unit is found, return its moves
            if (unit != null) {
                return unit.getMoves();

            }
        }
        return Collections.emptyList();
    }

    /**
     * First requires the number of moves gathered over all results to equal the number of expected
     * entries; for example, an empty list requires no moves. Every move is then compared with
     * every entry: the purpose always, the WA status only when non-null, and the sequence only
     * when set. The hydration of each move's AscMove runs inside the session opened here.
     */
    private void assrttUnitMoveProperties(@NotNull final List<ISolveStatusEvent> inISolveStatusEvents, @NotNull final String inUnitId,
                                          @NotNull final List<MoveWaProperty> inMoveWaProperties) {
        List<IAscMove> moves = new ArrayList<IAscMove>();
        startHibernateWithEciUser();
        for (ISolveStatusEvent event : inISolveStatusEvents) {
            moves.addAll(getUnitMoves(event, inUnitId));
        }

        assertEquals(inMoveWaProperties.size(), moves.size());
        for (IAscMove move : moves) {
            for (MoveWaProperty moveWaProperty : inMoveWaProperties) {
                //Assert that the move has the right move purpose
                assertEquals(moveWaProperty.getWaMovePurposeEnum(), move.getMovePurpose());

                //Pull the work assignment and verify its properties
                AscMove moveEntity = AscMove.hydrate(move.getMoveGkey());
                WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
                assertNotNull(wa);

                //Assert the wa status
                if (moveWaProperty.getWaStatusEnum() != null) {
                    assertEquals(moveWaProperty.getWaStatusEnum(), wa.getWorkassignmentStatusEnum());
                }

                //Assert expect sequence, if one is set
                if (moveWaProperty.getExpectedSequence() != MoveWaProperty.MOVE_SEQ_UNSET) {
                    assertEquals("Move (" + move + ") did not have the expected sequence number", moveWaProperty.getExpectedSequence(), move.getAssignedSequence());
                }


            }
        }
        endHibernate();
    }

    /**
     * Represents the properties of a move to be validatated
     */
    private class MoveWaProperty {

        /**
         * Constructor
         *
         * @param inWaMovePurposeEnum - the move type
         * @param inWaStatusEnum      - the move status
         */
        public MoveWaProperty(WaMovePurposeEnum inWaMovePurposeEnum, WaStatusEnum inWaStatusEnum) {
            _waMovePurposeEnum = inWaMovePurposeEnum;
            _waStatusEnum = inWaStatusEnum;
        }

        /**
         * Constructor
         *
         * @param inWaMovePurposeEnum - the move type
         * @param inWaStatusEnum      - the move status
         * @param inExpectedSequence  - the expected sequence
         */
        public MoveWaProperty(final WaMovePurposeEnum inWaMovePurposeEnum, final WaStatusEnum inWaStatusEnum, final int inExpectedSequence) {
            _waMovePurposeEnum = inWaMovePurposeEnum;
            _waStatusEnum = inWaStatusEnum;
            _expectedSequence = inExpectedSequence;
        }

        /**
         * @param inWaMovePurposeEnum the move purpose to be expected
         * @param inExpectedSequence  the expected sequence number
         */
        public MoveWaProperty(final WaMovePurposeEnum inWaMovePurposeEnum, final int inExpectedSequence) {
            this._waMovePurposeEnum = inWaMovePurposeEnum;
            this._expectedSequence = inExpectedSequence;
        }

        /**
         * @return the move type
         */
        public WaMovePurposeEnum getWaMovePurposeEnum() {
            return _waMovePurposeEnum;
        }

        /**
         * @return the move status
         */
        public WaStatusEnum getWaStatusEnum() {
            return _waStatusEnum;
        }

        /**
         * @return the expected sequence number
         */
        public int getExpectedSequence() {
            return _expectedSequence;
        }

        private WaMovePurposeEnum _waMovePurposeEnum;
        private WaStatusEnum _waStatusEnum;
        /**
         * Starts at -1, the same value as MOVE_SEQ_UNSET, so the (purpose, status) constructor
         * leaves the sequence check off.
         */
        private int _expectedSequence = -1;
        public static final int MOVE_SEQ_UNSET = -1;
    }

    /**
     * The logger
     */
    private static final Logger LOGGER = Logger.getLogger(YcCarmgUtrVesselLoadWithRepositionJobExecutionSaTestSuite.class);

}
