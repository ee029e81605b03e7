/*
 * Exercises how the CHE dispatch solver treats AGVs whose battery is RED and AGVs leaving the BTP
 * block. Each test follows the same path: it sets up WorkAssignments and WorkInstructions inside a
 * yard session, calls runCheDispatchProblem, and then checks WA statuses, error details, intended
 * CHEs or cancel-request events in a new session. setUp rebuilds a small yard for every test, with
 * two AGVs, TZ blocks A, C and B each tied to a storage block, an ASC with zones, and an apron
 * block. It also turns battery dispatching on and turns workflows and event distribution off.
 * Tests that need a second solver pass first mark the old reposition WA REJECTED and set the AGV
 * IDLE themselves.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Solution Acceptance test for redispatching AGVs from the battery exchange across different scenarios
 */
public class AhtRedispatchAgvsFromBatteryExchangeSaTestSuite extends BaseMockEciControlTestCase {

    /**
     * Storage block names. AST is associated with TZ A, which is where createRepositionWa aims its
     * drive instruction. CST is associated with the alternative TZ C.
     */
    protected static final String AGV_TZ_STOW_BLOCK_NAME = "AST";
    protected static final String ALT_TZ_STOW_BLOCK_NAME = "CST";

    /**
     * Storage block associated with TZ B under the group name passed to createTestData, which
     * setUp gives as RECHARGE.
     */
    private static final String BTP_STOW_BLOCK_NAME = "BTP";

    /**
     * Short names of the two AGVs. Most tests use TEST_AGV_ID. Only
     * testAgvDispatchedFromBtpIsCancelledForProductiveWa uses OTHER_AGV_ID.
     */
    protected static final String TEST_AGV_ID = "AGV01";
    protected static final String OTHER_AGV_ID = "AGV02";
    /**
     * These fields are static, so the gkeys written by createTestData during each setUp are
     * visible to every test instance. They are reassigned on each setUp after purgeAllAgvs has
     * removed the previous AGVs.
     */
    protected static Serializable _testAgvGkey;
    protected static Serializable _otherAgvGkey;

    // Block/Zone names for yard build out
    protected static final String AGV_TZ_NAME = "A";
    protected static final String ALT_TZ_NAME = "C";
    protected static final String BTPTZ = "B";
    /**
     * Primary key of TZ block B. purgeWisWasAndUnits uses it at teardown to remove units that
     * reference that bin.
     */
    protected Serializable _btpBlockGkey;

    /**
     * Yard model that setUp switches to before any test data is built.
     */
    private static String YARD_MODEL_CODE = "BATTREDSPT";
    // Stack status chars marking a stack for direct access
    private static final String STACK_STATUS_DIRECT = "      D";

    /**
     * Solver time limit in seconds. runCheDispatchProblem converts it with TimeUnit, so 1000
     * becomes 1,000,000 ms.
     */
    protected static final long CHE_DISPATCH_TIMEOUT_IN_SECONDS = 1000;

    /**
     * Logical block created at the end of createTestData. The units loaded onto the AGV in the
     * laden, twin and D2b tests start here.
     */
    public static final String APRON_BLOCK_ID = "APRN";

    private static final Logger LOGGER = Logger.getLogger(AhtRedispatchAgvsFromBatteryExchangeSaTestSuite.class);

    public AhtRedispatchAgvsFromBatteryExchangeSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * The yard model is switched before createTestData builds AGVs, blocks and zones in it, and
     * the RECHARGE argument becomes the association group of the BTP storage block. Battery
     * dispatching is enabled for the Yard1111 test user context only after the data exists.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);
        createTestData("RECHARGE");

        ControlTestUtils.setUseOfCheDispatcherBatteryDispatching(getTestUserContextAtYrd1111(), true);

        // Workflows and event distribution stay off for the whole test and are switched back on in
        // tearDown. Verbose AGV logging is turned on here and is not reset.
        AutomationTestUtils.disableWorkFlows();
        EventBusTestUtils.setEventDistribution(false);
        AgvTestUtils.setMoreVerboseLogging(true);

        // The live positionable cache for the thread's yard key is cleared last, after the AGVs
        // and blocks have been recreated.
        sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
    }

    @Override
    protected void tearDown() throws Exception {
        // Moves, history and BTP units are purged before the base teardown runs. The event and
        // workflow switches that setUp turned off are restored only after super.tearDown returns.
        purgeWisWasAndUnits();

        super.tearDown();

        EventBusTestUtils.setEventDistribution(true);
        AutomationTestUtils.enableWorkFlows();
    }

    /**
     * If an AGV is set to have a Red battery status and there is a pending WorkAssignment for it, then
     * the WorkAssignment is rejected and the WorkInstruction's intended CHE is set to null.
     */
    public void testRedAgvPendingDispatchWaIsCancelled() {
        // Arrange
        AtomicLong productiveWaGkey = new AtomicLong();
        // The AtomicLong is a mutable holder. The lambda can only capture effectively final
        // locals, so the new WA gkey is set inside this session and read back in the later
        // asserting session.
        sessionForYard1111().invokeRunnable(() -> {
            // Set the AGV to RED battery
            Che carryChe = getChe(_testAgvGkey);
            // IDLE together with RED is the case under test. initAgv left the AGV REPOSITIONING,
            // so the job step state has to be reset here.
            carryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
            carryChe.setCheEnergyStateEnum(BatteryStateEnum.RED);

            // Planned pending work
            productiveWaGkey.set(createPendingProductiveWa(_testAgvGkey, 2));

        }).throwIfError();

        // Act
        runCheDispatchProblem();

        // Assert
        sessionForYard1111().invokeRunnable(() -> {
            // The WA is loaded again by gkey in a new session, so the assertions read the state
            // the solver left behind.
            WorkAssignment wa = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, productiveWaGkey.get());
            assertEquals("WorkAssignment should be rejected", WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
            // The expected error detail is built from enum keys and the AGV short name: "Cancelled
            // pending dispatch " + ITV_RECEIVE key + " for " + RED key + " Battery Status Agv " +
            // short name. Any change to this wording in the dispatcher has to be matched here.
            assertEquals("WorkAssignment cancelled for wrong reason", "Cancelled pending dispatch " + WaMovePurposeEnum.ITV_RECEIVE.getKey() + " for "
                    + BatteryStateEnum.RED.getKey() + " Battery Status Agv " + getChe(_testAgvGkey).getCheShortName(), wa.getWorkassignmentErrorDetails());
            // Only the first WI linked to the WA is checked. createPendingProductiveWa links one
            // WI, the UNIT0000001 move, and the test expects its intended CHE to have been
            // cleared.
            List<IJobStepModelInstruction> wiList = getControlFinder().findJobStepModelInstructionsForWorkAssignment(wa);
            assertNull("The intended che field should be null", ((WorkInstruction) wiList.get(0)).getWiIntendedChe());
        }).throwIfError();
    }

    /**
     * Tests if sending any reposition work assignments to an AGV whose battery is RED will be canceled.
     */
    public void testRedAgvPendingDispatchRepositionIsCancelled() {
        // Arrange
        AtomicLong itvWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            // Set the AGV to RED battery
            Che carryChe = getChe(_testAgvGkey);
            // The setup matches the productive case, but the pending WA is an ITV_REPOSITION. It
            // is created by createRepositionWa, which also sets the AGV's last known position to
            // B001003.
            carryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
            carryChe.setCheEnergyStateEnum(BatteryStateEnum.RED);

            // Planned pending work
            itvWaGkey.set(createRepositionWa(_testAgvGkey, WaStatusEnum.PENDING_DISPATCH));
        }).throwIfError();

        // Act
        runCheDispatchProblem();

        // Assert
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, itvWaGkey.get());
            assertEquals("WorkAssignment should be rejected", WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
            // createRepositionWa creates no WI, so only the status and the error detail are
            // checked. Here the purpose key in the message is ITV_REPOSITION.
            assertEquals("WorkAssignment cancelled for wrong reason", "Cancelled pending dispatch " + WaMovePurposeEnum.ITV_REPOSITION.getKey() + " for "
                    + BatteryStateEnum.RED.getKey() + " Battery Status Agv " + getChe(_testAgvGkey).getCheShortName(), wa.getWorkassignmentErrorDetails());
        }).throwIfError();
    }


    /**
     * If an AGV carries the first job of a twin set and its battery is RED, the pending work assignment
     * for the second twin is not cancelled.
     */
    public void testRedAgvWithPendingDispatchSecondTwinIsNotCancelled() {
        // Arrange
        AtomicLong productiveWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            Che carryChe = getChe(_testAgvGkey);
            // Two units are created, one on the apron and one at CS001. Both are planned to
            // B001003 and then twinned, which makes wi2 the second twin of wi1.
            UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard("UNIT0000002","2200", APRON_BLOCK_ID);
            UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard("UNIT0000003","2200", "CS001");

            WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1,"B001003");
            WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2,"B001003");
            ControlTestUtils.twinUpPlans(wi1, wi2);

            // Puts wi1 on the AGV at the AFT position, so the AGV carries the first twin while wi2
            // stays in the yard.
            getControlDispatcher().correctWiOnItv(carryChe, wi1, CarryPositionEnum.AFT, DoorDirectionEnum.EAST);
            carryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
            carryChe.setCheEnergyStateEnum(BatteryStateEnum.RED);

            // Planned pending work
            productiveWaGkey.set(createPendingSecondTwinWa(_testAgvGkey, 2, wi2));
        }).throwIfError();

        // Act
        runCheDispatchProblem();

        // Assert
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, productiveWaGkey.get());
            // A RED AGV that holds the first twin keeps its pending WA for the second twin, which
            // was created with dispatch order TWIN_SECOND.
            assertEquals("WorkAssignment should not be rejected", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
        }).throwIfError();
    }

    /**
     * Tests if sending an AGV with a RED and laden status has any pending reposition work assignments and if that AGV's twin
     * second WorkInstruction has a pending WorkAssignment that that reposition work assignment will not be canceled.
     */
    public void testRedFirstTwinLadenAgvPendingRepositionWaIsNotCancelled() {
        // Arrange
        AtomicLong itvWaGkey = new AtomicLong();
        AtomicLong productiveWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard("UNIT0000002","2200", APRON_BLOCK_ID);
            UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard("UNIT0000003","2200", "CS001");

            WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1,"B001003");
            WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2,"B001003");
            ControlTestUtils.twinUpPlans(wi1, wi2);

            Che carryChe = getChe(_testAgvGkey);
            // Dispatch only the first work instruction of the twin
            getControlDispatcher().correctWiOnItv(carryChe, wi1, CarryPositionEnum.AFT, DoorDirectionEnum.EAST);
            // The job step state is not set to IDLE here. The AGV therefore keeps the
            // REPOSITIONING state from initAgv, unlike the unladen RED tests.
            carryChe.setCheEnergyStateEnum(BatteryStateEnum.RED);

            // Planned pending work
            itvWaGkey.set(createRepositionWa(_testAgvGkey, WaStatusEnum.PENDING_DISPATCH));
            // The same AGV gets two pending WAs: a reposition WA and the TWIN_SECOND WA for wi2.
            // The test expects neither of them to be rejected.
            productiveWaGkey.set(createPendingSecondTwinWa(carryChe.getCheGkey(), 2, wi2));
        }).throwIfError();

        // Act
        runCheDispatchProblem();

        // Assert
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, itvWaGkey.get());
            assertEquals("WorkAssignment should not be rejected", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());

            WorkAssignment productiveWa = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, productiveWaGkey.get());
            assertEquals("WorkAssignment should not be rejected", WaStatusEnum.PENDING_DISPATCH, productiveWa.getWorkassignmentStatusEnum());
        }).throwIfError();

    }

    /**
     * Because the twin flow is different for when there is a pending move with a different reserved ID, this requires its own test.
     *
     * Expect the pending ITV_RECEIVE WA to be canceled because the battery status is RED.
     */
    public void testLadenRedAgvDifferentPendingItvReceiveWaCancelled() {
        // Arrange
        AtomicLong productiveWaGkey = new AtomicLong();
        // Both units start on the apron, unlike the twin tests above, where the second unit starts
        // at CS001.
        sessionForYard1111().invokeRunnable(() -> {
            UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard("UNIT0000002","2200", APRON_BLOCK_ID);
            UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard("UNIT0000003","2200", APRON_BLOCK_ID);

            WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1,"B001003");
            WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2,"B001003");
            ControlTestUtils.twinUpPlans(wi1, wi2);

            Che carryChe = getChe(_testAgvGkey);
            // Both twin work instructions are carried by the AGV
            getControlDispatcher().correctWiOnItv(carryChe, wi1, CarryPositionEnum.AFT, DoorDirectionEnum.EAST);
            // Both twins are now on the AGV, at AFT and FWD. The pending ITV_RECEIVE WA created
            // next is therefore for a different unit, UNIT0000001, not for either twin.
            getControlDispatcher().correctWiOnItv(carryChe, wi2, CarryPositionEnum.FWD, DoorDirectionEnum.EAST);
            carryChe.setCheEnergyStateEnum(BatteryStateEnum.RED);

            // Planned pending work
            productiveWaGkey.set(createPendingProductiveWa(_testAgvGkey, 2));
        }).throwIfError();

        // Act
        runCheDispatchProblem();

        // Assert
        assertProductiveWaIsRejected(productiveWaGkey);
    }

    /**
     * A RED AGV carrying a unit has its pending productive work assignment cancelled.
     */
    public void testRedAgvWithD2bWaIsCancelled() {
        // Arrange
        AtomicLong productiveWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard("UNIT0000002","4200", APRON_BLOCK_ID);
            WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv,"B001003");

            Che carryChe = getChe(_testAgvGkey);
            // The AGV carries one unit from the apron at AFT and no twin is involved, so the
            // pending WA for UNIT0000001 is expected to be rejected.
            getControlDispatcher().correctWiOnItv(carryChe, wi, CarryPositionEnum.AFT, DoorDirectionEnum.EAST);
            carryChe.setCheEnergyStateEnum(BatteryStateEnum.RED);

            // Planned pending work
            productiveWaGkey.set(createPendingProductiveWa(_testAgvGkey, 2));
        }).throwIfError();

        // Act
        runCheDispatchProblem();

        // Assert
        assertProductiveWaIsRejected(productiveWaGkey);
    }

    /**
     * Asserts that the work assignment was rejected and its work instruction's intended CHE was cleared.
     */
    protected void assertProductiveWaIsRejected(AtomicLong inProductiveWaGkey) {
        // Precondition: at least one WI must be linked to the WA, because get(0) throws on an
        // empty list. The first WI is cast to WorkInstruction so its intended CHE can be read.
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, inProductiveWaGkey.get());
            assertEquals("WorkAssignment should be rejected", WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());

            // Check WAs intended che field
            List<IJobStepModelInstruction> wiList = getControlFinder().findJobStepModelInstructionsForWorkAssignment(wa);
            assertNull("The intended che field should be null", ((WorkInstruction) wiList.get(0)).getWiIntendedChe());
        }).throwIfError();
    }


    /**
     * ITV_REPOSITION from BTP are canceled to start productive move
     */
    public void testAgvPendingRepositionFromBtpIsCancelledForItvWa() {
        AtomicLong itvWaGkey = new AtomicLong();
        AtomicLong productiveWaGkey = new AtomicLong();
        // The reposition WA is still PENDING_DISPATCH and the productive WA is projected 2 seconds
        // ahead. With productive work this close, the reposition is expected to be replaced.
        sessionForYard1111().invokeRunnable(() -> {
            // Reposition Wa is in pending dispatch now
            itvWaGkey.set(createRepositionWa(_testAgvGkey, WaStatusEnum.PENDING_DISPATCH));
            // New Wa is expected 2 seconds from now
            productiveWaGkey.set(createPendingProductiveWa(_testAgvGkey, 2));

            // getChe runs after createRepositionWa has set the last known position to B001003.
            // IDLE replaces the REPOSITIONING state set by initAgv.
            getChe(_testAgvGkey).setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        }).throwIfError();
        // Dispatch CHE to the WA!
        runCheDispatchProblem();

        // Two checks follow. The AGV's active WA must be ITV_RECEIVE, and the reposition WA,
        // reloaded by gkey, must be REJECTED.
        assertItvReceiveIsDispatched((Long) _testAgvGkey);
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment repositionWa = WorkAssignment.hydrate(itvWaGkey.get());
            assertNotNull("Expect repositionWa to not be null",repositionWa);
            assertEquals("ITV_REPOSITION WA should be cancelled", WaStatusEnum.REJECTED,
                    repositionWa.getWorkassignmentStatusEnum());
        }).throwIfError();
    }

    /**
     * New productive wa are planned in future. Reposition is not interrupted
     */
    public void testAgvPendingRepositionFromBtpNotCancelledForFutureItvWa() {
        AtomicLong itvWaGkey = new AtomicLong();
        AtomicLong productiveWaGkey = new AtomicLong();
        // Compare with the test above: here the reposition is already SENT and the productive WA
        // is 300 seconds away. The AGV is expected to keep ITV_REPOSITION, and the productive WA
        // stays PENDING_DISPATCH.
        sessionForYard1111().invokeRunnable(() -> {
            // Reposition Wa is already sent
            itvWaGkey.set(createRepositionWa(_testAgvGkey, WaStatusEnum.SENT));
            // New Wa is expected 5 minutes from now
            productiveWaGkey.set(createPendingProductiveWa(_testAgvGkey, 300));

            getChe(_testAgvGkey).setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        }).throwIfError();
        // Dispatch CHE to the WA!
        runCheDispatchProblem();

        assertItvRepositionIsKept((Long) _testAgvGkey);
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment productiveWa = WorkAssignment.hydrate(productiveWaGkey.get());
            assertNotNull("Expecting a productive WA", productiveWa);
            // Next WA is still in pending dispatch
            assertEquals("Expect productive wa to be pending dispatch", WaStatusEnum.PENDING_DISPATCH, productiveWa.getWorkassignmentStatusEnum());
        }).throwIfError();
    }

    /**
     * AGV dispatched from BTP to the yard will have current WA cancelled.
     *
     * New productive wa are dispatched.
     */
    public void testAgvDispatchedFromBtpIsCancelledForProductiveWa() {
        // Arrange
        AtomicLong itvWaGkey = new AtomicLong();
        AtomicLong productiveWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            // Uses the other AGV, which keeps the REPOSITIONING state from initAgv through the
            // first pass. Its reposition WA is ACCEPTED rather than pending.
            itvWaGkey.set(createRepositionWa(_otherAgvGkey, WaStatusEnum.ACCEPTED));
            productiveWaGkey.set(createPendingProductiveWa(_otherAgvGkey, 2));
        }).throwIfError();
        // The queue is taken before the first run and passed to assertCancelRequestedForWa with
        // the reposition gkey. The first pass is expected to request cancellation of the ACCEPTED
        // reposition.
        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
        runCheDispatchProblem();

        assertCancelRequestedForWa(eventBlockingQueue, itvWaGkey.get());
        sessionForYard1111().invokeRunnable(() -> {
            Che carryChe = getChe(_otherAgvGkey);

            // The test completes the cancellation itself before the second pass: it marks the old
            // reposition REJECTED and sets the AGV IDLE.
            WorkAssignment originalReposition = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, itvWaGkey.get());
            originalReposition.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
            carryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        }).throwIfError();
        LOGGER.info("Running again");
        runCheDispatchProblem();

        // After the second pass, the productive ITV_RECEIVE WA is expected to be the other AGV's
        // active WA.
        assertItvReceiveIsDispatched((Long) _otherAgvGkey);
    }

    /**
     * AGV dispatched from BTP to the yard will have its WA cancelled.
     * New productive WA planned, but not dispatched since the stacks of the AGV transfer zone are blocked.
     */
    public void testRepositionFromBtpCanceledAndProductiveWaHasDispViolation() {
        // Arrange
        AtomicLong itvWaGkey = new AtomicLong();
        AtomicLong productiveWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            // Same two-pass flow as the test above, but with the test AGV. tempBlockStacksInBlock
            // is called on TZ block A with an empty stack list and the reason "Testing".
            itvWaGkey.set(createRepositionWa(_testAgvGkey, WaStatusEnum.ACCEPTED));
            productiveWaGkey.set(createPendingProductiveWa(_testAgvGkey, 2));

            // Ensure productive WA will not dispatch
            ControlTestUtils.tempBlockStacksInBlock(AGV_TZ_NAME, Collections.emptyList(), "Testing");
        }).throwIfError();
        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
        runCheDispatchProblem();

        assertCancelRequestedForWa(eventBlockingQueue, itvWaGkey.get());
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment originalReposition = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, itvWaGkey.get());
            originalReposition.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
            getChe(_testAgvGkey).setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        }).throwIfError();
        LOGGER.info("Running again");
        runCheDispatchProblem();
        sessionForYard1111().invokeRunnable(() -> {
            Che carryChe = getChe(_testAgvGkey);
            // After the second pass the AGV must hold a new ITV_REPOSITION WA. Its gkey must
            // differ from the first reposition's gkey, and its status must not be
            // PENDING_REJECTION.
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(carryChe);
            assertNotNull(wa);
            assertEquals("Expecting " + WaMovePurposeEnum.ITV_REPOSITION + " to be active wa move purpose", WaMovePurposeEnum.ITV_REPOSITION, wa.getWorkassignmentMovePurposeEnum());
            assertFalse("Expected new reposition WA", Long.valueOf(itvWaGkey.get()).equals(wa.getWorkassignmentGkey()));
            assertNotSame("Not expecting WA to be PENDING_REJECTION", WaStatusEnum.PENDING_REJECTION, wa.getWorkassignmentStatusEnum());

            // Assert that new productive was produced but not dispatched
            WorkAssignment productiveWa = WorkAssignment.hydrate(productiveWaGkey.get());
            // The blocked productive WA is left in PENDING_DISPATCH instead of being rejected.
            assertNotNull("Productive WA should exist", productiveWa);
            assertEquals("Expecting productive WA to be in PENDING DISPATCH", WaStatusEnum.PENDING_DISPATCH, productiveWa.getWorkassignmentStatusEnum());
        }).throwIfError();
    }

    /**
     * AGV dispatched from BTP to the yard will have its WA cancelled.
     * With the yard laid out and the AGV transfer zone blocked, nothing should dispatch.
     */
    public void testFailedRedispatchFromBtpAndNoPBs() {
        // Differs from the previous test only by running ControlTestUtils.layoutYard in its own
        // session before setting anything up. With this layout, the second pass is expected to
        // leave the AGV with no active WA at all.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.layoutYard()).throwIfError();
        // Arrange
        AtomicLong itvWaGkey = new AtomicLong();
        AtomicLong productiveWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            itvWaGkey.set(createRepositionWa(_testAgvGkey, WaStatusEnum.ACCEPTED));
            productiveWaGkey.set(createPendingProductiveWa(_testAgvGkey, 2));

            // Ensure productive WA will not dispatch
            ControlTestUtils.tempBlockStacksInBlock(AGV_TZ_NAME, Collections.emptyList(), "Testing");
        }).throwIfError();
        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
        runCheDispatchProblem();

        assertCancelRequestedForWa(eventBlockingQueue, itvWaGkey.get());
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment originalReposition = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, itvWaGkey.get());
            originalReposition.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
            getChe(_testAgvGkey).setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        }).throwIfError();
        LOGGER.info("Running again");
        runCheDispatchProblem();
        sessionForYard1111().invokeRunnable(() -> {
            Che carryChe = getChe(_testAgvGkey);
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(carryChe);
            assertNull(wa);
        }).throwIfError();
    }

    /**
     * Laden AGV dispatched from BTP is not cancelled for repositioning
     */
    public void testLadenAgvDispatchedFromBtpIsNotCancelledForItvWa() {
        AtomicLong itvWaGkey = new AtomicLong();
        AtomicLong productiveWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard("UNIT0000002","4200", APRON_BLOCK_ID);
            WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv,"B001003");

            Che carryChe = getChe(_testAgvGkey);
            // The unit is carried at the CENTER position. The next session checks that
            // ControlUtils.isTheCheLaden reports the AGV as laden before the solver runs.
            getControlDispatcher().correctWiOnItv(carryChe, wi, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST);

            itvWaGkey.set(createRepositionWa(_testAgvGkey, WaStatusEnum.ACCEPTED));
            productiveWaGkey.set(createPendingProductiveWa(_testAgvGkey, 2));
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            Che carryChe = getChe(_testAgvGkey);
            assertTrue("Expect agv to be laden", ControlUtils.isTheCheLaden(carryChe));
        }).throwIfError();

        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
        runCheDispatchProblem();

        // A laden AGV leaving the BTP keeps its ACCEPTED reposition: no cancel request is made and
        // ITV_REPOSITION stays active.
        assertCancelNotRequestedForWa(eventBlockingQueue, itvWaGkey.get());
        assertItvRepositionIsKept((Long) _testAgvGkey);
    }

    /**
     * AGV dispatched from BTP to the yard will NOT be cancelled if there is no productive work.
     */
    public void testAgvDispatchedFromBtpWithNoOtherWaIsNotCancelled() {
        AtomicLong itvWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            // Only the reposition WA exists, with no productive WA that could pull the AGV away.
            itvWaGkey.set(createRepositionWa(_testAgvGkey, WaStatusEnum.ACCEPTED));
        }).throwIfError();
        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
        runCheDispatchProblem();

        assertCancelNotRequestedForWa(eventBlockingQueue, itvWaGkey.get());
        assertItvRepositionIsKept((Long) _testAgvGkey);
    }

    /**
     * Not sent from third party location
     */
    public void testAgvRepositioningButNotFromBtpIsNotCancelled() {
        AtomicLong itvWaGkey = new AtomicLong();
        AtomicLong productiveWaGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            // Reposition Wa is accepted
            itvWaGkey.set(createRepositionWa(_testAgvGkey, WaStatusEnum.ACCEPTED));
            // New Wa is expected 2 seconds from now
            productiveWaGkey.set(createPendingProductiveWa(_testAgvGkey, 2));
            // Clears the last known position that createRepositionWa set to B001003, so the AGV is
            // no longer recorded at that position when the solver runs.
            getChe(_testAgvGkey).setCheLastKnownLocPos(null);
        }).throwIfError();

        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
        runCheDispatchProblem();

        assertCancelNotRequestedForWa(eventBlockingQueue, itvWaGkey.get());
        assertItvRepositionIsKept((Long) _testAgvGkey);
    }

    /**
     * Uses HibernateApi.getInstance() rather than _hibernateApi and needs an open session. All
     * callers run inside sessionForYard1111 runnables.
     */
    protected Che getChe(Serializable inCheGkey) {
        return (Che)HibernateApi.getInstance().get(Che.class, inCheGkey);
    }

    /**
     * Removes moves and history, then removes any units that reference TZ block B, using the gkey
     * saved in createTestData.
     */
    protected void purgeWisWasAndUnits() {
        sessionForYard1111().invokeRunnable(() -> {
            purgeMovesAndHistory();
            YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(_btpBlockGkey));
        }).throwIfError();
    }

    /**
     * Opens its own yard session. The assertion fails when the AGV has no active WA or when that
     * WA's move purpose differs from the one expected.
     */
    public void assertActiveItvMovePurposeForChe(WaMovePurposeEnum inWaMovePurposeEnum, Long inAgvGkey) {
        sessionForYard1111().invokeRunnable(() -> {
            Che carryChe = (Che)HibernateApi.getInstance().get(Che.class, inAgvGkey);
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(carryChe);
            assertNotNull(wa);
            assertEquals("Expecting " + inWaMovePurposeEnum.toString() + " to be active wa move purpose", inWaMovePurposeEnum, wa.getWorkassignmentMovePurposeEnum());
        }).throwIfError();
    }

    /**
     * Each call runs the CHE_DISPATCHER problem for the Yard1111 user context with a new
     * DefaultCheDispatchSolveContext over a TestCheDispatchConfigurationProvider. The run is
     * capped at the timeout constant converted to milliseconds.
     */
    protected void runCheDispatchProblem() {
        OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111()
                , ControlProblemTypeEnum.CHE_DISPATCHER.getId()
                , new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider())
                , TimeUnit.SECONDS.toMillis(CHE_DISPATCH_TIMEOUT_IN_SECONDS));
    }

    /**
     * Uses two sessions. The first deletes stack statuses, AGVs, every TZ association of the yard
     * bin model and the three test units. The second then rebuilds the yard from that cleared
     * state.
     */
    protected void createTestData(@NotNull String inTzaGroupName) throws BizViolation{
        // Clean up any pre existing data
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.purgeAllStackStatusRecords();
            ControlTestUtils.purgeAllAgvs();
            List<TransferZoneAssociation> tzAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(
                    ControlTestUtils.getYardBinModel());
            for(TransferZoneAssociation association : tzAssociations) {
                _hibernateApi.delete(association);
            }
            // These three unit ids are the only ones the tests in this class create. Purging them
            // here means createUnitInYard does not meet units left over from an earlier test.
            ControlTestUtils.purgeUnits("UNIT0000001", "UNIT0000002", "UNIT0000003");

        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            // Create AGVs
            Che testAgv = initAgv(TEST_AGV_ID);
            // The static AGV gkeys are reassigned on every setUp, because the AGVs purged above
            // are created again here.
            _testAgvGkey = testAgv.getCheGkey();
            Che otherAgv = initAgv(OTHER_AGV_ID);
            _otherAgvGkey = otherAgv.getCheGkey();

            // Create the 3 TZs - "A", "C", "B"
            AbstractBin agvTzBlock = createTZ(AGV_TZ_NAME);
            assertNotNull(agvTzBlock);
            AbstractBin altTzBlock = createTZ(ALT_TZ_NAME);
            assertNotNull(agvTzBlock);
            AbstractBin btpBlock = createTZ(BTPTZ);
            // B is the BTP TZ. Its key is kept for the teardown purge.
            _btpBlockGkey = btpBlock.getPrimaryKey();
            assertNotNull(btpBlock);

            // Create the STORAGE blocks - AST for AGV_TZ
            StackBlock agvTzStowageBlock = initTestAscBlock(AGV_TZ_STOW_BLOCK_NAME);
            assertNotNull(agvTzStowageBlock);

            StackBlock altTzStowageBlock = initTestAscBlock(ALT_TZ_STOW_BLOCK_NAME);
            assertNotNull(agvTzStowageBlock);

            StackBlock btpStowageBlock = initTestAscBlock(BTP_STOW_BLOCK_NAME);
            assertNotNull(btpStowageBlock);

            // Associate storage blocks to respective TZ
            TransferZoneAssociation assnA = YardTestUtils.findOrCreateTransferZoneAssociation(agvTzStowageBlock, agvTzBlock, "AscBlock",
                    TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
            assertNotNull(assnA);

            YardTestUtils.findOrCreateTransferZoneAssociation(altTzStowageBlock, altTzBlock, "AscBlock",
                    TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
            assertNotNull(assnA);

            // Only the BTP association uses the group name supplied by the caller. The
            // associations for A and C use AscBlock.
            TransferZoneAssociation assnD = YardTestUtils.findOrCreateTransferZoneAssociation(btpStowageBlock, btpBlock, inTzaGroupName,
                    TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
            assertNotNull(assnD);

            // Mark stacks A001001 and C001001 with direct stack status
            setStackStatusDirect("A001001");
            // TZ block B gets no direct status and keeps the one initialized by createTZ.
            setStackStatusDirect("C001001");

            // Create the ASC with zones over the AST block and transfer zone A
            Che che = ControlTestUtils.initAscChe("ASC01");
            // ASC01 gets two zones, one over the AST storage block and one over TZ block A.
            // agvTzBlock is declared as AbstractBin, so it is cast back to StackBlock for the
            // BlockRange.
            CheZone zone = ControlTestUtils.findOrCreateCheZone(che, new BlockRange(agvTzStowageBlock, 1,1,1,1,0,0));
            assertNotNull(zone);

            zone = ControlTestUtils.findOrCreateCheZone(che, new BlockRange((StackBlock)agvTzBlock, 1,3,1,2,0,0));
            assertNotNull(zone);

            // Make the apron block
            YardTestUtils.findOrCreateLogicalBlock(APRON_BLOCK_ID, YardBlockPurposeEnum.APRN);
            // The parallel-buffer layout runs last, after the apron block exists.
            sessionForYard1111().invokeRunnable(() -> ControlTestUtils.layoutYardWithParallelBuffers()).throwIfError();
        }).throwIfError();
    }

    /**
     * Shared by the AST, CST and BTP storage blocks, so all three get the default ASC block and
     * section field changes and the same size arguments.
     */
    protected StackBlock initTestAscBlock(String inAscBlockName) {
        return ControlTestUtils.initAscBlock(inAscBlockName, YardTestUtils.getDefaultAscBlockFieldChanges(),
                YardTestUtils.getDefaultAscSectionFieldChanges(), 1, 1, 1, 1);
    }

    /**
     * New AGVs start REPOSITIONING with lift status FULL. Tests that need an idle AGV set
     * CheJobStepStateEnum.IDLE themselves.
     */
    protected Che initAgv(@NotNull String inAgvName) {
        Che agv = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);
        assertNotNull(agv);
        agv.setCheJobStepStateEnum(CheJobStepStateEnum.REPOSITIONING);
        agv.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        return agv;
    }

    protected StackBlock createTZ(String inTzName) {
        // Create the transfer zone block with its sections and stacks
        YardTestUtils.purgeStackStatusEntities(inTzName);
        // Stack status entities are purged before the block is found or created, so a rerun starts
        // with none for this block.
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        assertNotNull(tz);
        // The flush comes before units are purged by the block's gkey and before sections and
        // stacks are built on it.
        HibernateApi.getInstance().flush();
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(tz.getAbnGkey()));
        // Builds sections and stacks with the default straddle TZ section changes and allows the
        // move kinds VeslLoad, VeslDisch and YardMove. Stack status is initialized last, once the
        // stacks exist.
        YardTestUtils.createOrUpdateSectionsAndStacks(tz, 1, 3, 1, 2,
                YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
        YardTestUtils.createOrUpdateMoveKindsAllowed(tz,  new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad,
                WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
        YardTestUtils.initializeStackStatusForBlock(tz);
        return tz;
    }

    /**
     * Static because it calls only static helpers. It overwrites the status chars of the stack
     * status found or created for the named bin.
     */
    protected static void setStackStatusDirect(@NotNull String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars(STACK_STATUS_DIRECT);
    }

    /**
     * Shorthand for assertActiveItvMovePurposeForChe with ITV_RECEIVE. Like the reposition variant
     * below, it runs in its own session.
     */
    public void assertItvReceiveIsDispatched(Long inAgvGkey) {
        assertActiveItvMovePurposeForChe(
                WaMovePurposeEnum.ITV_RECEIVE, inAgvGkey);
    }

    /**
     * Shorthand for assertActiveItvMovePurposeForChe with ITV_REPOSITION, used where the solver is
     * expected to leave the reposition active.
     */
    public void assertItvRepositionIsKept(Long inAgvGkey) {
        assertActiveItvMovePurposeForChe(
                WaMovePurposeEnum.ITV_REPOSITION, inAgvGkey);
    }

    /**
     * Creates a pending ITV_RECEIVE WA for the CHE, projected inOffset seconds from now.
     */
    public Long createPendingProductiveWa(Serializable inCheGkey, int inOffset) throws BizViolation {
        // Plan a new wa as well
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard("UNIT0000001","4200", "AS001");
        // Each call creates UNIT0000001 at AS001 and plans its yard move to B001003.
        // createTestData purges that unit id before each test.
        WorkInstruction pendingWi = ControlTestUtils.planUnitYardMove(uyv,"B001003");

        // Now plan the work instruction for this AGV
        Che carryChe = getChe(inCheGkey);
        // The WI's intended CHE is set to the AGV before the WA exists. The rejection tests expect
        // the dispatcher to clear it again.
        pendingWi.updateIntendedChe(carryChe);

        // Create the WA with the Che / WaStatusEnum / WaMovePurposeEnum
        WorkAssignment productiveWa = WorkAssignment.create(carryChe,
                WaStatusEnum.PENDING_DISPATCH,
                WaMovePurposeEnum.ITV_RECEIVE);

        // Relate the WA to the pending WI
        pendingWi.updateWiItvWorkAssignment(productiveWa);
        // The gkey is taken once the WI is linked. The projection that follows sets both start and
        // end to now plus inOffset seconds: with 2 both times are 2 seconds ahead, and with 300
        // both are 300 seconds ahead.
        Long productiveWaGkey = productiveWa.getWorkassignmentGkey();

        // Project the WA's job step at the given offset
        JobStepProjection.createJobStepProjection(productiveWa,
                CheJobStepStateEnum.IDLE,
                JobExecutionOrderEnum.SINGLE,
                DateUtils.addSeconds(ArgoUtils.timeNow(),inOffset),
                DateUtils.addSeconds(ArgoUtils.timeNow(),inOffset));
        return productiveWaGkey;
    }

    /**
     * Works like createPendingProductiveWa, but the WA is linked to the given twin WI instead of a
     * newly planned one. Both the WI's dispatch order and the job step projection are set to
     * TWIN_SECOND.
     */
    public Long createPendingSecondTwinWa(Serializable inCheGkey, int inOffset, WorkInstruction inTwinWi) throws BizViolation {
        // Create a further unit in the yard
        ControlTestUtils.createUnitInYard("UNIT0000001","4200", "AS001");

        // Now plan the work instruction for this AGV
        Che carryChe = getChe(inCheGkey);
        inTwinWi.updateIntendedChe(carryChe);


        // Create the WA with the Che / WaStatusEnum / WaMovePurposeEnum
        WorkAssignment productiveWa = WorkAssignment.create(carryChe,
                WaStatusEnum.PENDING_DISPATCH,
                WaMovePurposeEnum.ITV_RECEIVE);

        // Relate the WA to the pending WI
        inTwinWi.updateWiItvWorkAssignment(productiveWa);
        inTwinWi.updateWiItvDispatchOrder(JobExecutionOrderEnum.TWIN_SECOND.convertTo());
        Long productiveWaGkey = productiveWa.getWorkassignmentGkey();

        // Project the WA's job step at the given offset
        JobStepProjection.createJobStepProjection(productiveWa,
                CheJobStepStateEnum.IDLE,
                JobExecutionOrderEnum.TWIN_SECOND,
                DateUtils.addSeconds(ArgoUtils.timeNow(),inOffset),
                DateUtils.addSeconds(ArgoUtils.timeNow(),inOffset));
        // Returns the gkey of the new PENDING_DISPATCH ITV_RECEIVE WA so the test can reload it in
        // its asserting session.
        return productiveWaGkey;
    }

    /**
     * Creates a reposition WA in the given status for an AGV last seen at the BTP.
     */
    public Long createRepositionWa(Serializable inCheGkey, WaStatusEnum inWaStatusEnum) throws BizViolation{
        // The AGV's last known position is set to yard position B001003 in the thread yard before
        // the WA is created. testAgvRepositioningButNotFromBtpIsNotCancelled clears it again
        // afterwards.
        Che carryChe = getChe(inCheGkey);
        LocPosition btpLocPos = LocPosition.createYardPosition(
                ContextHelper.getThreadYard(),
                "B001003",
                null,
                EquipBasicLengthEnum.BASIC20, true);


        carryChe.setCheLastKnownLocPos(btpLocPos);
        // The drive instruction is of type REPOSITION and its destination is resolved from TZ A's
        // name in the thread yard. It is attached to the new ITV_REPOSITION WA, created in the
        // status the caller gives.
        DriveInstruction driveInstruction = DriveInstruction.createDriveInstruction(
                LocPosition.resolvePosition(getFcy111(), LocTypeEnum.YARD, ContextHelper.getThreadYardId(), AGV_TZ_NAME, null, EquipBasicLengthEnum.BASIC20),
                DriveInstructionTypeEnum.REPOSITION);
        // Create the WA with the Che / WaStatusEnum / WaMovePurposeEnum

        WorkAssignment repositionWa = WorkAssignment.create(carryChe, inWaStatusEnum, WaMovePurposeEnum.ITV_REPOSITION);
        // Only the WA gkey is returned. The drive instruction is reached through its link to the
        // WA.
        driveInstruction.setDiWorkAssignment(repositionWa);
        return repositionWa.getWorkassignmentGkey();
    }

}
