/*
 * Runs one twin vessel-discharge scenario end to end against the TLS interface and checks what it
 * leaves behind. resetTestData builds the yard, units and work instructions, and starts a fresh
 * capture of TLS requests. performTestScenario then drives the flow in a fixed order: place the
 * carrier, run the ASH scheduler, emulate the QC fetch, wait for the laden job, run the ASC
 * scheduler and wait for both ASC acknowledgements. After that it checks the captured requests in
 * order. Each step opens and ends its own hibernate session, so entities are kept between steps
 * only as gkey fields and hydrated again when needed.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CHEStatusRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.DriveTimeRequest;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.STSCycleEvent;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.TwinQCDischargeTarget;
import com.talbero.control.beans.tls.TwinTarget;
import com.talbero.control.beans.tls.UpdateContainerRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.data.tls.TlsVesselTwinDschJobTestData;
import com.talbero.control.integration.BaseTwinVesselDischargeJobSchedulerTestCase;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Standalone test for twin QC dsch job creation with TLS integration.
 */
public class TlsTwinVesselDischargeJobExecutionSaTestSuite extends BaseTwinVesselDischargeJobSchedulerTestCase implements TlsXmlNames {
    
    /**
     * Passes the test name to the base case and turns on full logging for the extension callback
     * and the AGV helpers, so a failed run leaves a detailed trace.
     */
    public TlsTwinVesselDischargeJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
        LogUtils.setLogLevel(AbstractExtensionCallback.class, Level.ALL);
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    /**
     * Test the twin QC dsch job creation scheduling
     */
    public void testTwinDischarge() throws BizViolation {
        // The TLS ECI check runs before the checklist and the data are reset.
        failIfNoTlsEci();
        resetCheckList();
        resetTestData();
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * Runs the same scenario with the discharge bento background-job flag on; the flag must be set
     * before testTwinDischarge is called to take effect.
     */
    public void testTwinDischargeBentoViaBgndJob() throws BizViolation {
        setRunDischargeBentoBgndJob(true);
        testTwinDischarge();
    }

    // -------------------------------------------------------------------------

    @Override
    protected void resetTestData() throws BizViolation {
        // Fixed at false, so both containers are later set to FWD, and the second container's
        // expected TLS DoorOrientation is NORTH, the same as the first.
        _dischargeWithDiffDoors = false;
        LOGGER.info(String.format("Running test with %s door directions when discharged", _dischargeWithDiffDoors ? "different" : "same"));
        changeModelForYard1111("TlsTwVd");
        startHibernateAtYard1111();

        setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER,  true);

        // AHTs are purged, and then the session is ended and reopened so the test data below is
        // built in a new session.
        ControlTestUtils.purgeAllAhts();
        endHibernate();
        startHibernateAtYard1111();
        TlsVesselTwinDschJobTestData twinDschJobTestData = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();

        // Fake QC work-assignment creation must be switched on before reset() so that reset builds
        // the data with it.
        twinDschJobTestData.setUseFakeQcWaCreation(true);
        twinDschJobTestData.reset();
        ControlTestUtils.layoutYardWithBollards();
        endHibernate();
        startHibernateAtYard1111();

        // A new capture instance per run; STSCycleEvent, DriveTimeRequest and CHEStatusRequest are
        // left out, so the indexes in checkEciRequests count only job and container requests.
        _tlsRequests = TlsAssertRequests.getNewInstance();
        _tlsRequests.doNotCapture(STSCycleEvent.class, DriveTimeRequest.class, CHEStatusRequest.class);

        // start both units with aft doors and make the carry moves non-definite
        twinDschJobTestData.getUfv1().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        twinDschJobTestData.getUfv2().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        twinDschJobTestData.getCarryWi1().updateIsDefiniteMove(false);
        twinDschJobTestData.getCarryWi2().updateIsDefiniteMove(false);

        setData(twinDschJobTestData);

        // Must be set before ensureYardPow below, which hydrates this pool;
        // runAshAdvancedScheduler also schedules against it.
        _ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinDschJobTestData);
        // Becomes -1L if the destination block is not found.
        _destinationBlockGKey = getBlockGKey(twinDschJobTestData.getDest1AscBlockName());
        ensureYardPow();
        endHibernate();
    }

    @Override
    protected boolean shouldStartAhtScheduler() {
        // Not started automatically, because executeTwinDischarge runs the ASH scheduler itself at
        // a chosen point.
        return false;
    }

    @Override
    protected boolean shouldStartAscScheduler() {
        // Likewise, the ASC scheduler runs only when executeTwinDischarge calls it, after the
        // laden AGV job has completed.
        return false;
    }

    @Override
    protected void performTestScenario() throws Exception {
        // The request check must follow execution because it reads what _tlsRequests captured
        // during the run.
        executeTwinDischarge();
        checkEciRequests();
    }

    /**
     * Walks the captured requests by index 0 to 5: the twin QC pick order, updates for unit 2 and
     * then unit 1, the twin ground job, and single pick/ground jobs for unit 1 and then unit 2. It
     * then requires the total to be exactly six.
     */
    protected void checkEciRequests() {
        _tlsRequests.log();
        TlsVesselTwinDschJobTestData dschData = (TlsVesselTwinDschJobTestData) _dschData;

        // The work-queue name is read inside its own session, before the session closes.
        startHibernateAtYard1111();
        WorkInstruction dschCarryWi = dschData.getCarryWi1();
        String dschWqName = dschCarryWi.getWiWorkQueue().getWqName();
        endHibernate();

        int nextReqIndex = 0;

        // 1st carry order request
        _tlsRequests.assertRequestSent(nextReqIndex++)
                .assertRootType(AddJobOrderRequest.class).assertJob().assertJobSteps().save().assertJobStep(JobTypeEnum.PICK.value(), true)
                // Pick Target
                .assertTypeInstance("Target", TwinQCDischargeTarget.class).assertElement("QCID").assertValue(dschData.getFetchChe1Name()).up()
                .assertElement("VesselVisitID").assertValue(dschData.getOrigin1CvId()).up()
                .assertElement("WorkQueueID").assertValue(dschWqName).up();
        // update info request
        _tlsRequests.assertRequestSent(nextReqIndex++)
                .assertRootType(UpdateContainerRequest.class).assertElement("UpdateInfo").assertElement("Name").assertAttribute("Name", dschData.getUnit2Id());
        
        // update info request for the other container in move
        _tlsRequests.assertRequestSent(nextReqIndex++)
                .assertRootType(UpdateContainerRequest.class).assertElement("UpdateInfo").assertElement("Name").assertAttribute("Name", dschData.getUnit1Id());
        
        // consider north door orientation for both containers by default
        String defaultOrientation = CardinalDirectionEnum.NORTH.value();
        // Used for Container2 only when _dischargeWithDiffDoors is true; otherwise both containers
        // expect NORTH.
        String oppositeOrientation = CardinalDirectionEnum.SOUTH.value();
        // AddJobOrderRequest for truck twin move
        _tlsRequests.assertRequestSent(nextReqIndex++)
                .assertRootType(AddJobOrderRequest.class).assertJob().assertJobSteps()
                .assertJobStep(JobTypeEnum.GROUND.value(), true)
                    .assertTypeInstance("Target", TwinTarget.class)
                    .assertElement("Container1ID").assertAttribute("Name", dschData.getUnit2Id()).up()
                    .assertElement("Container1HandlingPosition")
                        .assertTypeInstance("Stack", FixedStack.class).up()
                            .assertElement("Tier").up()
                            .assertElement("DoorOrientation").assertValue(defaultOrientation).up().up()
                .assertElement("Container2ID").assertAttribute("Name", dschData.getUnit1Id()).up()
                .assertElement("Container2HandlingPosition")
                    .assertTypeInstance("Stack", FixedStack.class).up()
                        .assertElement("Tier").up()
                        .assertElement("DoorOrientation").assertValue(_dischargeWithDiffDoors ? oppositeOrientation : defaultOrientation).up();

        // save() marks the JobSteps level before the PICK step is checked, and restore() returns
        // there so the GROUND step is looked up from the same level.
        _tlsRequests.assertRequestSent(nextReqIndex++)
                .assertRootType(AddJobOrderRequest.class).assertJob().assertJobSteps().save().assertJobStep(JobTypeEnum.PICK.value(), true)
                .assertTypeInstance("Target", SingleTarget.class).restore()
                .assertJobStep(JobTypeEnum.GROUND.value(), true)
                .assertTypeInstance("Target", SingleTarget.class)
                .assertElement("ContainerID").assertAttribute("Name", dschData.getUnit1Id()).up();
        _tlsRequests.assertRequestSent(nextReqIndex++)
                .assertRootType(AddJobOrderRequest.class).assertJob().assertJobSteps().save().assertJobStep(JobTypeEnum.PICK.value(), true)
                .assertTypeInstance("Target", SingleTarget.class)
                .restore()
                .assertJobStep(JobTypeEnum.GROUND.value(), true)
                .assertTypeInstance("Target", SingleTarget.class)
                .assertElement("ContainerID").assertAttribute("Name", dschData.getUnit2Id()).up();
        // Fails if any request beyond the six checked above was captured.
        _tlsRequests.assertRequestCount(nextReqIndex);
    }

    @Override
    protected void checkWorkInstructions() {
        startHibernateWithEciUser();

        WorkInstruction dschCarryWi1 = _dschData.getCarryWi1();
        assertEquals(WiMoveStageEnum.COMPLETE, dschCarryWi1.getWiMoveStage());
        assertFalse(dschCarryWi1.isActualSequenceBlank());

        WorkInstruction dschCarryWi2 = _dschData.getCarryWi2();
        assertEquals(WiMoveStageEnum.COMPLETE, dschCarryWi2.getWiMoveStage());
        assertFalse(dschCarryWi2.isActualSequenceBlank());

        // The two carry WIs must end at different to-positions, so the twins cannot share one
        // transfer point.
        assertFalse("expected twin discharges to go through different WS TPs, found " + dschCarryWi1.getWiToPosition() + ", " + dschCarryWi2.getWiToPosition(), dschCarryWi1.getWiToPosition().isSamePosition(dschCarryWi2.getWiToPosition()));

        // Both carry WIs must be flagged as twin fetch, which shows the pair was moved as one job.
        assertEquals(Boolean.TRUE, dschCarryWi1.getMvhsTwinFetch());
        assertEquals(Boolean.TRUE, dschCarryWi2.getMvhsTwinFetch());

        WorkInstruction putDischWi1 = WorkInstruction.hydrate(_putDisch1WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, putDischWi1.getWiMoveStage());
        assertTrue(putDischWi1.isActualSequenceBlank());

        WorkInstruction putDischWi2 = WorkInstruction.hydrate(_putDisch2WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, putDischWi2.getWiMoveStage());
        assertTrue(putDischWi2.isActualSequenceBlank());

        endHibernate();
    }

    @Override
    protected void checkUfvs() {
        startHibernateWithEciUser();

        assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S40_YARD, _dschData.getUfv1().getUfvTransitState());
        assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S40_YARD, _dschData.getUfv2().getUfvTransitState());

        // assert the final door directions of the units
        assertEquals(DoorDirectionEnum.NORTH, _dschData.getUfv1().getUfvDoorDirection());
        assertEquals(DoorDirectionEnum.NORTH, _dschData.getUfv2().getUfvDoorDirection());

        endHibernate();
    }

    @Override
    protected void checkEcEvents() {
        startHibernateWithEciUser();

        // Both containers share one unladen receive assignment and one laden deliver assignment
        // (dsch1), but each has its own ASC put assignment.
        checkAgvReceiveFromQcEvents(_dschData.getCarryCheName(), _unladenAgvDschWaGkey, "TEST0000021");
        checkAgvReceiveFromQcEvents(_dschData.getCarryCheName(), _unladenAgvDschWaGkey, "TEST0000022");

        checkAgvDeliverToAscEvents(_dschData.getCarryCheName(), _ladenAgvDsch1WaGkey, "TEST0000021");
        checkAgvDeliverToAscEvents(_dschData.getCarryCheName(), _ladenAgvDsch1WaGkey, "TEST0000022");

        checkAscContainerMoveEvents(_dschData.getPutChe1Name(), _putAscDsch1WaGkey, "TEST0000021");
        checkAscContainerMoveEvents(_dschData.getPutChe1Name(), _putAscDsch2WaGkey, "TEST0000022");

        endHibernate();
    }

    /**
     * Runs the advanced ASH scheduler for the pool saved in resetTestData only.
     */
    private void runAshAdvancedScheduler() {
        ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(), _ahtPoolGKey);
    }

    private void executeTwinDischarge() throws Exception {
        // Order matters: the carrier is placed at the QC transfer point before scheduling, and the
        // QC move is emulated and completed before the waits.
        resetCheLocToCollectDischJob();
        runAshAdvancedScheduler();
        emulateQcDischarge();
        identifyAndCompleteDschCtrOffQc();

        // Each wait is bounded by MAX_TESTCOMPLETION_TIME_SECS; the ASC scheduler is run only
        // after the laden job is reported complete.
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _destinationBlockGKey);

        // Must follow the ASC scheduler, because updateAscMoveStartTime asserts that an ASC move
        // already exists for each carry WI.
        reviseAscMoveTimes();

        // Ensure that ASC is commanded to put containers
        waitForCheckListItem(CheckListItem.ASC_DSCH_1_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
    }

    private void emulateQcDischarge() throws Exception {
        startHibernateAtYard1111();
        // Only indexes 0 and 1 are used, so the dispatch is expected to return at least two
        // assignments, one per container.
        WorkAssignment[] fetchWa = _dschData.dispatchQcMove();
        _dschData.moveFromVesselToMainTrolley(fetchWa);
        _dschData.moveUnknownFromMainTrolleyToQcLane(fetchWa);
        // The gkeys are kept because the session ends here; identifyAndCompleteDschCtrOffQc
        // hydrates them again in a new session.
        _dschQcWaGkeys = new Serializable[2];
        _dschQcWaGkeys[0] = fetchWa[0].getWorkassignmentGkey();
        _dschQcWaGkeys[1] = fetchWa[1].getWorkassignmentGkey();
        endHibernate();
    }

    private void identifyAndCompleteDschCtrOffQc() throws Exception {
        startHibernateAtYard1111();
        WorkAssignment[] fetchWa = new WorkAssignment[2];
        fetchWa[0] = WorkAssignment.hydrate(_dschQcWaGkeys[0]);
        fetchWa[1] = WorkAssignment.hydrate(_dschQcWaGkeys[1]);
        _dschData.identifyContainer(fetchWa);
        _dschData.completeQcMove(fetchWa);
        // The first container gets AFT only when the flag is set and FWD otherwise, while the
        // second always gets FWD; both carry WIs' door directions are passed along with them.
        _dschData.updateDoorDirections(_dischargeWithDiffDoors ? DoorDirectionEnum.AFT : DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                       _dschData.getCarryWi1().getWiDoorDirection(), _dschData.getCarryWi2().getWiDoorDirection());

        endHibernate();
    }

    private void ensureYardPow() {
        // Runs inside the session opened by resetTestData, and it finds or creates a POW named
        // YARD for the AGV pool.
        ChePool agvPool = ChePool.hydrate(_ahtPoolGKey);
        ControlTestUtils.findOrCreatePow("YARD", agvPool);
    }

    private void resetCheLocToCollectDischJob() {
        startHibernateAtYard1111();
        // Places the carry CHE at the origin QC transfer point before the ASH scheduler runs.
        AgvTestUtils.positionAhtAtTz(_dschData.getCarryChe(), _dschData.getOrigin1QcTp());
        endHibernate();
    }

    @NotNull
    private static Serializable getBlockGKey(String inBlockName) {
        StackBlock block = StackBlock.findStackBlock(inBlockName);
        // Returns -1L as a sentinel when no block has that name, which keeps the @NotNull
        // contract.
        return (block != null) ? block.getPrimaryKey() : -1L;
    }

    /**
     * Staggers the ASC start times: the move for carry WI 1 starts now, and the move for WI 2
     * starts one minute later. For example, 10:00 and 10:01, which puts the first container's move
     * ahead.
     */
    private void reviseAscMoveTimes() {
        startHibernateAtYard1111();
        updateAscMoveStartTime(_dschData.getCarryWi1(), new Date());
        updateAscMoveStartTime(_dschData.getCarryWi2(), ControlTestUtils.incrementByMinute(new Date(), 1));
        endHibernate();
    }

    /**
     * Finds the ASC WI tied to the given ASH WI, then the ASC move for that WI's gkey, and sets
     * its start time. The test fails on an assertion if either lookup is null.
     */
    private static void updateAscMoveStartTime(WorkInstruction inAshWi, Date inStartTime) {
        IAscMoveManager ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
        WorkInstruction ascWi = getControlFinder().findRelatedAscWi(inAshWi);
        assertNotNull("Asc wi is null", ascWi);
        AscMove ascMove = ascMoveManager.findMoveByWorkInstruction(ascWi.getWiGkey());
        assertNotNull("No Asc move scheduled for " + inAshWi.describeWi(), ascMove);
        ascMove.setAscmoveStartTime(inStartTime);
    }

    /**
     * Two QC work-assignment gkeys, written by emulateQcDischarge and read by
     * identifyAndCompleteDschCtrOffQc.
     */
    private Serializable[] _dschQcWaGkeys;
    private Serializable _ahtPoolGKey;
    private Serializable _destinationBlockGKey;
    private TlsAssertRequests _tlsRequests;
    /**
     * Set only in resetTestData; it selects the door directions sent and the NORTH or SOUTH
     * expected for container 2.
     */
    private boolean _dischargeWithDiffDoors;

    private static final Logger LOGGER = Logger.getLogger(TlsTwinVesselDischargeJobExecutionSaTestSuite.class);
}
