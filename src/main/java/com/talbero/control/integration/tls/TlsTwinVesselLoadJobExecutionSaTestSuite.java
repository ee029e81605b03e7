/*
 * Integration test that drives one twin vessel load through the TLS equipment interface and checks
 * what it sent and what it left behind. resetTestData rebuilds the yard, load data, AGV pool and a
 * fresh request recorder, and stores the pool and origin block keys in fields. executeTwinLoad
 * runs the ASC scheduler on the origin block, and only after ASC load 2 completes does it run the
 * advanced ASH scheduler on the pool. checkEciRequests then walks the recorded AddJobOrderRequest
 * messages by index. The other overrides verify work assignments, work instructions, move-history
 * CHE ids and equipment events against the same load data.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.util.CompassDirectionUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.control.ControlConfig;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SingleTwinBuildTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.TwinQCLoadTarget;
import com.talbero.control.beans.tls.TwinTarget;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.esb.tls.transformers.TlsCompassDirectionUtil;
import com.talbero.control.integration.BaseTwinVesselLoadJobSchedulerTestCase;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TlsTwinVesselLoadJobExecutionSaTestSuite extends BaseTwinVesselLoadJobSchedulerTestCase implements TlsXmlNames {

    /**
     * Sets the log level for AbstractExtensionCallback to ALL and turns on more verbose AGV
     * logging for every test built from this suite.
     */
    public TlsTwinVesselLoadJobExecutionSaTestSuite(@NotNull String inTestName) {
        super (inTestName);
        LogUtils.setLogLevel(AbstractExtensionCallback.class, Level.ALL);
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    public void testTwinLoad() throws BizViolation {
        // Fails at once when no TLS ECI is available, before any yard data is touched; after that
        // the checklist is reset before the test data and the scenario run.
        failIfNoTlsEci();

        resetCheckList();
        resetTestData();
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    @Override
    protected void resetTestData() throws BizViolation {

        // Each hibernate session here is ended before the next one starts, so the model change and
        // AHT purge are done before the load data is reset and the yard is laid out.
        changeModelForYard1111("TlsTwVl");
        startHibernateAtYard1111();

        setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true);

        ControlTestUtils.purgeAllAhts();
        endHibernate();

        startHibernateAtYard1111();
        TlsVesselTwinLoadJobTestData twinLoadJobTestData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        twinLoadJobTestData.reset();

        ControlTestUtils.layoutYardWithBollards();
        endHibernate();

        startHibernateAtYard1111();
        // A new recorder per reset means request index 0 in checkEciRequests is the first request
        // of this run.
        _tlsRequests = TlsAssertRequests.getNewInstance();

        // Sets the carry CHE's last known position to unknown before the load data is registered
        // with setData.
        twinLoadJobTestData.getCarryChe().setCheLastKnownLocPos(LocPosition.getUnknownPosition());
        setData(twinLoadJobTestData);

        // The pool key must be stored before ensureYardPow, which hydrates the pool from it in
        // this same session; runAshAdvancedScheduler reuses it later.
        _ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadJobTestData);
        // Holds -1 when the origin ASC block is not found.
        _originBlockGKey = getBlockGKey(twinLoadJobTestData.getOrigin1AscBlockName());
        ensureYardPow();
        endHibernate();
    }

    @Override
    protected boolean shouldStartAhtScheduler() {
        return false;
    }

    @Override
    protected boolean shouldStartAscScheduler() {
        return false;
    }


    @Override
    protected void performTestScenario() throws Exception {
        executeTwinLoad();
        checkEciRequests();
    }


    /**
     * Checks requests in send order: nextReqIndex is post-incremented once per block, so the four
     * blocks check indexes 0 to 3, and the final count check rejects any extra request.
     */
    protected void checkEciRequests() {
        _tlsRequests.log();
        TlsVesselTwinLoadJobTestData loadData = (TlsVesselTwinLoadJobTestData) _loadData;
        int nextReqIndex = 0;

        // Request 0 is an ASC job for unit 1, with unit 2 as its twin partner in the GROUND step;
        // each handling position's AreaID is the TZ name of that unit's origin block. save and
        // restore return the cursor to the job steps so the GROUND step can be found after the
        // PICK check.
        _tlsRequests
            .assertRequestSent(nextReqIndex++)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertJobSteps()
                    .save()
                    .assertJobStep(JobTypeEnum.PICK.value(), true)
                        .assertTypeInstance("Target", SingleTarget.class)
                    .restore()
                    .assertJobStep(JobTypeEnum.GROUND.value(), true)
                        .assertTypeInstance("Target", SingleTwinBuildTarget.class)
                            .assertElement("ContainerID")
                                .assertAttribute("Name", loadData.getUnit1Id())
                                .up()
                            .assertTypeInstance("HandlingPosition", SlotPosition.class)
                                .assertElement("Stack")
                                .assertElement("AreaID").assertValue(loadData.getOrigin1AscBlockTzName())
                                .up().up().up()
                            .assertElement("TwinContainerID")
                                .assertAttribute("Name", loadData.getUnit2Id())
                                .up()
                            .assertTypeInstance("TwinContainerHandlingPosition", SlotPosition.class)
                                .assertElement("Stack")
                                .assertElement("AreaID").assertValue(loadData.getOrigin2AscBlockTzName())
                                .up().up().up();

        // Request 1 mirrors request 0 with the roles swapped: unit 2 is the main container and
        // unit 1 is the twin.
        _tlsRequests
            .assertRequestSent(nextReqIndex++)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertJobSteps()
                    .save()
                    .assertJobStep(JobTypeEnum.PICK.value(), true)
                        .assertTypeInstance("Target", SingleTarget.class)
                    .restore()
                    .assertJobStep(JobTypeEnum.GROUND.value(), true)
                        .assertTypeInstance("Target", SingleTwinBuildTarget.class)
                            .assertElement("ContainerID")
                                .assertAttribute("Name", loadData.getUnit2Id())
                                .up()
                            .assertTypeInstance("HandlingPosition", SlotPosition.class)
                                .assertElement("Stack")
                                .assertElement("AreaID").assertValue(loadData.getOrigin2AscBlockTzName())
                                .up().up().up()
                            .assertElement("TwinContainerID")
                                .assertAttribute("Name", loadData.getUnit1Id())
                                .up()
                            .assertTypeInstance("TwinContainerHandlingPosition", SlotPosition.class)
                                .assertElement("Stack")
                                .assertElement("AreaID").assertValue(loadData.getOrigin1AscBlockTzName())
                                .up().up().up();

        // Request 2 is the twin pick, with Container1ID as unit 2 and Container2ID as unit 1.
        _tlsRequests
            .assertRequestSent(nextReqIndex++)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertJobSteps()
                    .assertJobStep(JobTypeEnum.PICK.value(), true)
                        .assertTypeInstance("Target", TwinTarget.class)
                            .assertElement("Container1ID")
                                .assertAttribute("Name", loadData.getUnit2Id())
                            .up()
                            .assertElement("Container2ID")
                                .assertAttribute("Name", loadData.getUnit1Id())
                            .up()
            ;

        // determine the work queue and composition orientation expected in the QC load job
        startHibernateAtYard1111();
        // Carry WI 1's work queue gives the berthing used for the bow direction, and its name is
        // the expected WorkQueueID in the QC request.
        WorkInstruction loadCarryWi = loadData.getCarryWi1();
        WorkQueue loadWq = loadCarryWi.getWiWorkQueue();
        CompassDirectionEnum vesselBowDir = CompassDirectionEnum.UNKNOWN;
        try {
            VesselVisitBerthing vvb = getControlManager().findBerthingForVesselWorkQueue(loadWq);
            // A BizViolation from either lookup fails the test, so vesselBowDir never stays
            // UNKNOWN past this point.
            vesselBowDir = getControlManager().getVesselCompassDirection(vvb);
        } catch (BizViolation inBizViolation) {
            fail("Can't determine vv berthing using loadWq, reason: " + inBizViolation);
        }
        CompassDirectionEnum compositionOrientation = CompassDirectionEnum.UNKNOWN;
        try {
            // Part 0 of each destination position is read as the bay; a non-numeric part throws
            // NumberFormatException, which the catch turns into a test failure.
            int bay1 = Integer.valueOf(loadData.getDest1PosParts().getPart(0));
            int bay2 = Integer.valueOf(loadData.getDest2PosParts().getPart(0));
            // For example, bays 14 and 12 give the vessel bow direction, while 12 and 14 give the
            // opposite direction; equal bays also give the opposite direction.
            compositionOrientation = bay1 > bay2
                    ? vesselBowDir
                    : CompassDirectionUtils.getOppositeDirection(vesselBowDir);
        } catch (Exception inFailed) {
            fail("Can't determine CompositionOrientation, reason: " + inFailed);
        }
        // The session is closed before the QC request is checked; from here on the checks use only
        // the values already read.
        endHibernate();

        // assert JobOrder::TwinPickDropJob::QuayCraneTandemLoadGroundStep
        _tlsRequests
            .assertRequestSent(nextReqIndex++)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertElement("CHEID").assertValue(loadData.getCarryCheName()).up()
                .assertJobSteps()
                    .assertJobStep(JobTypeEnum.GROUND.value(), true)
                        .assertTypeInstance("Target", TwinQCLoadTarget.class)
                            .assertElement("QCID").assertValue(loadData.getPutChe1Name()).up()
                            .assertElement("VesselVisitID").assertValue(loadData.getDest1CvId()).up()
                            .assertElement("WorkQueueID").assertValue(loadWq.getWqName()).up()
                            .assertElement("FrontContainerID").assertAttribute("Name", loadData.getUnit2Id()).up()
                            .assertElement("FrontContainerLoadInformation").up()
                            .assertElement("BackContainerID").assertAttribute("Name", loadData.getUnit1Id()).up()
                            .assertElement("BackContainerLoadInformation").up()
                            .assertElement("CompositionOrientation")
                                .assertValue(TlsCompassDirectionUtil.convertCompass2Orientation(compositionOrientation).value()).up();

        // Passes only when exactly the four checked requests were sent.
        _tlsRequests.assertRequestCount(nextReqIndex);
    }


    @Override
    protected void checkWorkAssignments() {

        startHibernateWithEciUser();
        // Checks all four work assignments: both ASC fetches, and the unladen and laden AGV load
        // jobs.
        assertWaComplete(_fetchAscLoad1WaGkey);
        assertWaComplete(_fetchAscLoad2WaGkey);
        assertWaComplete(_unladenAgvLoadWaGkey);
        assertWaComplete(_ladenAgvLoadWaGkey);
        endHibernate();
    }


    @Override
    protected void checkWorkInstructions() {

        startHibernateWithEciUser();
        assertWiComplete(_fetchLoad1WiGkey);
        assertWiComplete(_fetchLoad2WiGkey);

        // Lifted DPL not distinguished with Move stage, all are CARRY_COMPLETE
        WorkInstruction wi = _loadData.getCarryWi1();
        // Both carry WIs are expected at CARRY_COMPLETE rather than a later stage.
        assertEquals(WiMoveStageEnum.CARRY_COMPLETE, wi.getWiMoveStage());

        wi = _loadData.getCarryWi2();
        assertEquals(WiMoveStageEnum.CARRY_COMPLETE, wi.getWiMoveStage());

        assertWiMvhsCheIdFields();
    }


    @Override
    protected void assertWiMvhsCheIdFields() {
        startHibernateWithEciUser();
        // Each fetch WI is hydrated from the stored key; a null WI, and likewise a null carry WI,
        // is skipped by the checks below.
        WorkInstruction fetchWi1 = WorkInstruction.hydrate(_fetchLoad1WiGkey);
        WorkInstruction fetchWi2 = WorkInstruction.hydrate(_fetchLoad2WiGkey);
        WorkInstruction carryWi1 = _loadData.getCarryWi1();
        WorkInstruction carryWi2 = _loadData.getCarryWi2();

        if (carryWi1 != null) {
            // Carry WIs expect the carry CHE twice and then their own put CHE; each fetch WI
            // expects its fetch CHE in all three places.
            assertMoveHistoryCheId(carryWi1, _loadData.getCarryCheName(), _loadData.getCarryCheName(), _loadData.getPutChe1Name());
        }
        if (carryWi2 != null) {
            assertMoveHistoryCheId(carryWi2, _loadData.getCarryCheName(), _loadData.getCarryCheName(), _loadData.getPutChe2Name());
        }
        if (fetchWi1 != null) {
            assertMoveHistoryCheId(fetchWi1, _loadData.getFetchChe1Name(), _loadData.getFetchChe1Name(), _loadData.getFetchChe1Name());
        }
        if (fetchWi2 != null) {
            assertMoveHistoryCheId(fetchWi2, _loadData.getFetchChe2Name(), _loadData.getFetchChe2Name(), _loadData.getFetchChe2Name());
        }

        endHibernate();
    }


    @Override
    protected void checkUnitFacilityVisit() {
    }

    @Override
    protected void checkEcEvents() {
        startHibernateWithEciUser();

        // Each ASC's move events are checked against its own fetch assignment; both AGV
        // deliver-to-QC checks use the single laden AGV assignment, one for each unit.
        checkAscContainerMoveEvents(_loadData.getFetchChe1Name(), _fetchAscLoad1WaGkey, "TEST0000011");
        checkAscContainerMoveEvents(_loadData.getFetchChe2Name(), _fetchAscLoad2WaGkey, "TEST0000012");
        checkAgvDeliverToQcEvents(_loadData.getCarryCheName(), _ladenAgvLoadWaGkey, "TEST0000011");
        checkAgvDeliverToQcEvents(_loadData.getCarryCheName(), _ladenAgvLoadWaGkey, "TEST0000012");

        endHibernate();
    }


    /**
     * The ASH advanced scheduler is only run after ASC load 2 completes, and each wait is bounded
     * by MAX_TESTCOMPLETION_TIME_SECS.
     */
    private void executeTwinLoad() {
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _originBlockGKey);

        waitForCheckListItem(CheckListItem.ASC_LOAD_2_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        runAshAdvancedScheduler();
        waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    }


    private void runAshAdvancedScheduler() {
        // Runs against the AGV pool whose key was stored by resetTestData.
        ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(), _ahtPoolGKey);
    }

    /**
     * Must run inside an open session after _ahtPoolGKey is set; it finds or creates the YARD POW
     * for that AGV pool.
     */
    private void ensureYardPow() {
        ChePool agvPool = ChePool.hydrate(_ahtPoolGKey);
        ControlTestUtils.findOrCreatePow("YARD", agvPool);
    }

    /**
     * Opens its own session to set the CHE's suspend-auto-dispatch flag and saves it with an
     * update.
     */
    private void resetShuttle(Serializable inCheGKey, boolean inSuspend) {
        startHibernateAtYard1111();
        Che ash = Che.hydrate(inCheGKey);
        ash.setCheSuspendAutoDispatch(inSuspend);
        _hibernateApi.update(ash);
        endHibernate();
    }


    @NotNull
    private static Serializable getBlockGKey(String inBlockName) {
        StackBlock block = StackBlock.findStackBlock(inBlockName);
        return block != null
                ?
                block.getPrimaryKey()
                :
                Long.valueOf(-1);
    }



    private static final Logger LOGGER = Logger.getLogger(TlsTwinVesselLoadJobExecutionSaTestSuite.class);

    /**
     * Key of the AGV pool assigned for twin moves, set in resetTestData.
     */
    private Serializable _ahtPoolGKey;
    /**
     * Origin ASC block key, or -1, set in resetTestData.
     */
    private Serializable _originBlockGKey;
    /**
     * Request recorder, replaced on each resetTestData.
     */
    private TlsAssertRequests _tlsRequests;
}
