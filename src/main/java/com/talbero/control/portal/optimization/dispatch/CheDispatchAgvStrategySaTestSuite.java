/*
 * Exercises the CHE dispatcher's handling of AGV work assignments, as a suite of test methods run
 * against one yard. Most tests follow the same order. They purge AGV data and reset the test data
 * inside a persistence session. They then pre-dispatch a work assignment (WA) and copy the needed
 * gkeys into locals before the session ends. After that they run the dispatch problem outside any
 * session and check the result, either through the completion event or by reloading entities in a
 * fresh session. Shared configuration comes from the string constants, which initializeTestData
 * copies into BasicInterBlockJobTestData. Shared setup comes from helpers that create WAs with a
 * chosen job step projection date. Some tests also capture bus events in a queue registered before
 * the dispatcher runs, and assert that a cancel request was raised.
 */
package com.talbero.control.portal.optimization.dispatch;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.taskhandlers.BaseTaskHandlerTestCase;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.TestDefaultCheDispatchSolveStrategy;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * Tests the che dispatching strategy for AGVs.
 */
public class CheDispatchAgvStrategySaTestSuite
    extends BaseAgvDispatchTestCase {

    /**
     * Block, CHE and slot names handed to BasicInterBlockJobTestData by initializeTestData. Each
     * origin and destination slot appears twice, once as a plain position and once in the ECS text
     * form given to the matching setter. The _2 slots are used when a test needs a second unit
     * that must not share a slot with the first.
     */
    private static final String AGV_NAME = "D-AGV";
    private static final String FETCH_ASC_NAME = "F-ASC";
    private static final String CARRY_ASC_NAME = "C-ASC";
    /**
     * initializeTestData appends "0000001" to form the unit id. testNoDispatchToIdleAgvCarryingWi
     * hard-codes "DAGV0000002" for its second unit, so changing this prefix also means changing
     * that literal.
     */
    private static final String UNIT_PREFIX = "DAGV";
    private static final String ORIGIN_ASC_BLOCK_NAME = "03ASC";
    private static final String ORIGIN_ASC_WS_TZ_NAME = "03WS";
    private static final String ORIGIN_POSITION = "030261.1";
    private static final String ORIGIN_POSITION_2 = "030261.2";
    private static final String ORIGIN_AUTODB_POSITION = "YARD.03ASC.1.026.1";
    private static final String ORIGIN_TZ_POSITION = "030421.1";
    private static final String ORIGIN_AUTODB_TZ_POSITION = "WSTP.03WS.1";
    private static final String DESTINATION_ASC_BLOCK_NAME = "04ASC";
    private static final String DESTINATION_ASC_WS_TZ_NAME = "04WS";
    private static final String DESTINATION_POSITION = "040181.1";
    private static final String DESTINATION_POSITION_2 = "040181.2";
    private static final String DESTINATION_AUTODB_POSITION = "YARD.04ASC.1.018.1";
    private static final String DESTINATION_TZ_POSITION = "040421.1";
    private static final String DESTINATION_AUTODB_TZ_POSITION = "WSTP.04WS.1";
    /**
     * Used by testRechargeWaAtTpIsNotCancelledWhenAgvHasProductiveWa in two roles: as the group
     * name of the TZ block it creates, and as the target passed to preDispatchItvServiceMove.
     */
    private static final String DESTINATION_AGV_TZ = "WSTP.01WS.1";
    /**
     * The slot that the recharge test marks with a stack status and then expects as the slot of
     * the servicing drive instruction's position.
     */
    private static final String CHARGING_TP = "010421";

    /**
     * Builds one pending ITV_RECEIVE WA for the given CHE and points every given WI at it. It then
     * writes a job step projection dated inJspDate and flushes. The date is what the dispatcher
     * ranks and filters by. testBestAgvFailedDispatchValidations uses it to give two AGVs WAs
     * projected two minutes apart. The CHE is put into IDLE first, so the WA starts from a known
     * job-step state.
     */
    private static WorkAssignment predispatchCarryWisWithJspDate(List<WorkInstruction> inWorkInstructions, Che inCarryChe, Date inJspDate) {
        inCarryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        WorkAssignment wa = WorkAssignment.create(
                inCarryChe,
                WaStatusEnum.PENDING_DISPATCH,
                WaMovePurposeEnum.ITV_RECEIVE
        );
        // With an empty list the WA is created with no WI pointing at it.
        // testWaWithNoReferencingWi shows that such a WA is not dispatched.
        for (WorkInstruction wi : inWorkInstructions) {
            wi.updateWiItvWorkAssignment(wa);
        }

        // The bean is looked up by the name "jobStepManager". The cast throws if that bean is not
        // an IJobStepManager.
        IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");
        // The projection date decides dispatchability. runJobStepProjectionTest shows that a date
        // six minutes ahead or one hour behind is not dispatched, while two minutes ahead still
        // is.
        jsm.createOrUpdateJobStepProjection(wa, inJspDate, JobStepRevisionReasonEnum.WA_PREDISPATCH);

        HibernateApi.getInstance().flush(); // Flush so other objects take note.
        return wa;
    }

    /**
     * JUnit-3 style constructor: the test name is handed to BaseAgvDispatchTestCase, which selects
     * the method to run.
     */
    public CheDispatchAgvStrategySaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        // The base setup must run first, because the session and thread yard used in the next
        // statement come from it.
        super.setUp();
        // Clears the live positionable cache for the thread's current yard in its own session.
        // Each test therefore starts without positions cached by an earlier test. throwIfError
        // turns a failure inside the runnable into a setUp failure instead of silently ignoring
        // it.
        sessionForYard1111().invokeRunnable(
            () -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
    }

    /**
     * Baseline case: one AGV and one pre-dispatched WA for the carry WI. The dispatcher must
     * assign that WA to that AGV. Most tests below change one condition of this setup and expect
     * the opposite result.
     */
    public void testWorkInstructionDispatch() throws Exception {
        // Gkeys are kept as Serializable locals declared outside the try, so they outlive the
        // session closed in finally. Entities loaded in that session are not used after it ends.
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            // Purging before reset(true) keeps the test data's AGV as the only dispatch candidate.
            // Otherwise leftovers from other tests could take the WA and make the agvGkey
            // comparison fail.
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();
            // The projection is dated now, which falls inside the window the dispatcher accepts,
            // unlike the dates used by runJobStepProjectionTest.
            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        // These run after endHibernate. They check that each getter produced a key before the
        // dispatcher is run against it.
        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        // Runs only after the setup session has ended, so the solver works from what that session
        // wrote rather than from the in-memory entities built above.
        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        assertWaDispatched(cheDispatchSolution, waGkey, agvGkey);
    }

    /**
     * Checks that a hold on the unit blocks dispatch. The WA must stay PENDING_DISPATCH and carry
     * error details explaining why.
     */
    public void testUnsuccessfulDispatchDueToWiHoldForUnladenAgv() throws Exception {
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            // Make sure there is an agv to get work
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();
            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        // Now put a HOLD that the AGV should not move the unit.
        startHibernateAtYard1111();
        try {
            // The hold is added in its own session after the WA already exists. Pre-dispatch
            // therefore succeeds, and only the later dispatch meets the hold. The hold is keyed by
            // the UNIT_YARD_MOVE event and the test data's unit id.
            ControlTestUtils.createHoldForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), testData.getUnitId());
        } finally {
            endHibernate();
        }
        // The completion event is not inspected here. The outcome is read from the persisted WA in
        // the next session instead.
        runCheDispatchProblem();

        // Now make sure the WA cannot be dispatched and the details are populated
        startHibernateAtYard1111();
        try {
            // Reloaded by gkey in a fresh session, so the status and error details are the ones
            // the dispatcher stored, not stale values from the setup session.
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            String errorDetails = wa.getWorkassignmentErrorDetails();
            assertNotNull("The error details should be populated", errorDetails);
            assertEquals("The WA should have a PENDING DISPATCH status",
                    WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
        } finally {
            endHibernate();
        }
    }

    /**
     * Tests that a che dispatch for a WA containing some 'non-operable' WIs is not prevented from being dispatched.
     *
     * @throws Exception - test data setup or dispatching test failure.
     */
    public void testServiceEventWorkInstructionDispatch() throws Exception {
        // ufvGkey is captured in the session but not asserted on below.
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        Serializable ufvGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // set the work queue of the carry wi to inactive so that the WA has PatW non-appointable
            WorkInstruction wi = testData.getCarryWi();
            UnitFacilityVisit ufv = wi.getWiUfv();
            ufvGkey = ufv.getUfvGkey();
            WorkQueue wq = wi.getWiWorkQueue();
            // The carry WI's work queue is deactivated before pre-dispatch, so the WA is built
            // around a WI whose queue is inactive.
            wq.setActive(Boolean.FALSE);

            // Pre-dispatch the WIs from IDLE to its partner CHEs and creating the shared WA.
            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        // Only the absence of a dispatch exception is asserted. Whether the WA actually reached
        // the AGV is not checked in this test.
        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        // Verify the no errors occurred.
        assertTrue("The CheDispatchSolveCompletionEvent does not have a dispatch exception",
            !cheDispatchSolution.getDispatchExceptions().hasError());
    }

    /**
     * Tests that a drive instruction to a transfer zone position will be dispatched
     * to an AGV when it is available.
     *
     * @throws Exception - test data setup or dispatching test failure.
     */
    public void testAgvRepositionDispatch() throws Exception {
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // The WA is built around a REPOSITION drive instruction to the destination TZ position
            // rather than a work instruction. The dispatcher must still hand it to the same AGV.
            WorkAssignment wa = predisaptchWaForDriveInstruction(
                    agv.getCheGkey(),
                    testData.getDestinationTzPosition(),
                    DriveInstructionTypeEnum.REPOSITION, new Date());

            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        assertWaDispatched(cheDispatchSolution, waGkey, agvGkey);
    }

    public void testAgvServicingDispatch() throws Exception {
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // Same setup as testAgvRepositionDispatch except the drive instruction type is
            // SERVICING, so both DI types are covered by one expectation.
            WorkAssignment wa = predisaptchWaForDriveInstruction(
                    agv.getCheGkey(),
                    testData.getDestinationTzPosition(),
                    DriveInstructionTypeEnum.SERVICING, new Date());

            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        assertWaDispatched(cheDispatchSolution, waGkey, agvGkey);
    }

    /**
     * Tests that a work instruction will not be dispatched to an AGV that already has an active work assignment.
     *
     * @throws Exception - test data setup or dispatching test failure.
     */
    public void testAgvWithActiveWa() throws Exception {
        // Checks that an AGV already busy with an active WA is not given a second one.
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        Serializable activeWaGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();
            // The active WA is created before the pending one in the same session. With only this
            // AGV left after the purge, no other candidate exists, so the pending WA has nowhere
            // to go.
            WorkAssignment activeWa = createActiveWaForAgv(agv);
            activeWaGkey = activeWa.getWorkassignmentGkey();

            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);
        assertNotNull("The che should have an active work assignment.", activeWaGkey);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        // The returned dispatch actions are not used. The check is done by assertWaNotDispatched
        // below.
        getWaDispatchActions(cheDispatchSolution);

        // The single WA should not be dispatched.
        assertWaNotDispatched(cheDispatchSolution, waGkey);
    }

    /**
     * Tests that a work assignment no longer referenced by any work instruction will NOT be dispatched to an AGV.
     *
     * @throws Exception - if a test validation (BizAssertionError) or a BizViolation during setup or WA creation occurs.
     */
    public void testWaWithNoReferencingWi() throws Exception {
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // Pre-dispatch the WIs from IDLE to its partner CHEs and creating the shared WA.
            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date());

            // Remove the referencing wi from this WA.
            List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
            // Every WI found for the WA is detached by setting its ITV WA to null. The WA stays
            // pending but nothing references it any more. This happens in the same session, so the
            // detachment is written with the rest of the setup.
            for (WorkInstruction wi : wiList) {
                wi.updateWiItvWorkAssignment(null);
            }
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        getWaDispatchActions(cheDispatchSolution);

        // The single WA should not be dispatched.
        assertWaNotDispatched(cheDispatchSolution, waGkey);
    }

    /**
     * Tests that more than one WA pending dispatch will not cause an error dispatching them and that one of them
     * gets dispatched.
     *
     * @throws Exception - if a test validation (BizAssertionError) or a BizViolation during setup or WA creation occurs.
     */
    public void testMoreThanOneWaPendingDispatch() throws Exception {
        // Checks that two pending WAs competing for one AGV cause no error, and that the
        // earlier-projected one wins.
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey1 = null;
        Serializable waGkey2 = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            // Make sure there is only one agv available.
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // Both projection dates are derived from one reading of the clock, so their gap is
            // exactly the 10000 ms added below.
            long now = ArgoUtils.timeNow().getTime();
            // Dispatch the WIs from IDLE to its partner CHEs and creating the shared WA.

            WorkAssignment wa1 = predispatchWaForWorkInstruction(testData, new Date(now));
            waGkey1 = wa1.getWorkassignmentGkey();
            // wa2 is projected 10000 ms, or 10 seconds, after wa1. With a single AGV only one of
            // them can be dispatched.
            WorkAssignment wa2 = predispatchWaForWorkInstruction(testData, new Date(now + 10000L));
            waGkey2 = wa2.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null [1].", waGkey1);
        assertNotNull("The work assignment gkey should not be null [2].", waGkey2);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();

        // Only wa1 is asserted. Its projection at now is earlier than wa2's at now plus 10 s, and
        // the test expects that WA to be the one given to the AGV.
        assertWaDispatched(cheDispatchSolution, waGkey1, agvGkey);
    }

    /**
     * Make sure that a WA with a CARRY_UNDERWAY referencing work instruction is not dispatched.
     * @throws Exception - if a test validation (BizAssertionError) or a BizViolation during setup or WA creation occurs.
     */
    public void testWaReferencingCarryUnderwayWi() throws Exception {
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        Serializable extraWiGkey = null;

        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();

        try {
            // Make sure there is only one agv available.
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // Dispatch the WIs from IDLE to its partner CHEs and creating the shared WA.
            long now = ArgoUtils.timeNow().getTime();
            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date(now));
            waGkey = wa.getWorkassignmentGkey();
            // Adds a second unit whose WI is attached to the same WA and forced to CARRY_UNDERWAY.
            // The WA then references a WI that is already being carried, which must keep it from
            // being dispatched.
            WorkInstruction extraWi = planUnitInYard("WFCU0000001", "2270", ORIGIN_POSITION, DESTINATION_POSITION, wa, WiMoveStageEnum.CARRY_UNDERWAY );
            extraWiGkey = extraWi.getWiGkey();

        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);
        assertNotNull("The extra work instruction created to referenced the single wa should not be null", extraWiGkey);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();

        assertWaNotDispatched(cheDispatchSolution, waGkey);
    }

    /**
     * Test that a work assignment with a single work instruction complete does not get dispatched.
     * @throws Exception - if a test validation (BizAssertionError) or a BizViolation during setup or WA creation occurs.
     */
    public void testWaReferencingCarryCompleteWi() throws Exception {

        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        Serializable extraWiGkey = null;

        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            // Make sure there is only one agv available.
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // Create a WA with a completed work instruction.
            long now = ArgoUtils.timeNow().getTime();
            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date(now));
            waGkey = wa.getWorkassignmentGkey();
            // Same as the CARRY_UNDERWAY case, but the extra WI is forced to CARRY_COMPLETE
            // instead.
            WorkInstruction extraWi = planUnitInYard("WFCC0000001", "2270", ORIGIN_POSITION, DESTINATION_POSITION, wa, WiMoveStageEnum.CARRY_COMPLETE );
            extraWiGkey = extraWi.getWiGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);
        assertNotNull("The extra work instruction created to referenced the single wa should not be null", extraWiGkey);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();

        assertWaNotDispatched(cheDispatchSolution, waGkey);
    }

    /**
     * Contrived scenario to test that a work assignment with a CARRY_UNDERWAY and COMPLETE wis does not get dispatched.
     * @throws Exception - if a test validation (BizAssertionError) or a BizViolation during setup or WA creation occurs.
     */
    public void testWaReferencingCarryUnderwayAndCompletedWis() throws Exception {

        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        Serializable extraCompletedWiGkey = null;
        Serializable extraCarriedWiGkey = null;

        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            // Make sure there is only one agv available.
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // Created a WA with a completed work instruction at one location.
            long now = ArgoUtils.timeNow().getTime();
            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date(now));
            waGkey = wa.getWorkassignmentGkey();
            // The first of two extra units, both attached to the same WA. This one is
            // CARRY_COMPLETE and uses the first pair of slots.
            WorkInstruction extraCompletedWi = planUnitInYard("WFCC0000002", "2270", ORIGIN_POSITION, DESTINATION_POSITION, wa, WiMoveStageEnum.CARRY_COMPLETE  );
            extraCompletedWiGkey = extraCompletedWi.getWiGkey();
            // And a carry underway wi at another location.
            WorkInstruction extraCarriedWi = planUnitInYard("WFCU0000003", "2270", ORIGIN_POSITION_2, DESTINATION_POSITION_2, wa, WiMoveStageEnum.CARRY_UNDERWAY);
            extraCarriedWiGkey = extraCarriedWi.getWiGkey();

        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);
        assertNotNull("The extra completed work instruction created to referenced the single wa should not be null", extraCompletedWiGkey);
        assertNotNull("The extra carried work instruction created to referenced the single wa should not be null", extraCarriedWiGkey);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();

        assertWaNotDispatched(cheDispatchSolution, waGkey);
    }

    /**
     * Tests that an obsolete AGV will not be dispatched work.
     *
     * @throws Exception - if a test failure or a BizViolation during setup occurs.
     */
    public void testDispatchToObsoleteAgvs() throws Exception {
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // Mark the AGV as Obsolete and make sure it's not used for dispatching.
            agv.setXpeCheLifeCycleState(LifeCycleStateEnum.OBSOLETE);

            // The WA is pre-dispatched after the lifecycle change, in the same session. The AGV is
            // therefore already obsolete when the dispatcher runs.
            WorkAssignment wa = predispatchWaForWorkInstruction(testData, ArgoUtils.timeNow());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        assertWaNotDispatched(cheDispatchSolution, waGkey);
    }

    /**
     * Tests that an AGV with auto dispatch suspended will not be dispatched work.
     *
     * @throws Exception - if a test failure or a BizViolation during setup occurs.
     */
    public void testDispatchToAutoSuspendedAgv() throws Exception {
        // AGV's auto suspend flag is set to true
        List<Serializable> gkeys = initializeDispatchToAgvSetAutoSuspendFlag(Boolean.TRUE);
        // Index order comes from initializeDispatchToAgvSetAutoSuspendFlag: the WA gkey is at 0
        // and the AGV gkey at 1.
        Serializable waGkey = gkeys.get(0);
        Serializable cheGkey = gkeys.get(1);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        assertWaNotDispatched(cheDispatchSolution, waGkey);
    }

    /**
     * Tests that an AGV with auto dispatch not suspended will be dispatched work.
     *
     * @throws Exception - if a test failure or a BizViolation during setup occurs.
     */
    public void testDispatchToNotAutoSuspendedAgv() throws Exception {
        // AGV's auto suspend flag is set to false
        List<Serializable> gkeys = initializeDispatchToAgvSetAutoSuspendFlag(Boolean.FALSE);
        // Same setup as the suspended case with the flag FALSE. Here the WA must go to the AGV
        // whose gkey is at index 1.
        Serializable waGkey = gkeys.get(0);
        Serializable cheGkey = gkeys.get(1);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        assertWaDispatched(cheDispatchSolution, waGkey, cheGkey);
    }

    /**
     * Shared setup for the two auto-suspend tests. It applies inAutoSuspendFlag to the only AGV
     * before pre-dispatching the WA. It returns a two-element list holding the WA gkey, then the
     * AGV gkey, after asserting neither is null.
     */
    public List<Serializable> initializeDispatchToAgvSetAutoSuspendFlag(Boolean inAutoSuspendFlag) throws Exception {
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            // An AGV is available, so the WA should be dispatched to it.
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            // Set whether auto dispatch is suspended for the itv
            agv.setCheSuspendAutoDispatch(inAutoSuspendFlag);

            WorkAssignment wa = predispatchWaForWorkInstruction(testData, ArgoUtils.timeNow());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);
        // The list order is fixed and the callers depend on it. Swapping these two adds would
        // break both suspend tests.
        List<Serializable> gkeys = new ArrayList<>();
        gkeys.add(waGkey);
        gkeys.add(agvGkey);

        return gkeys;
    }

    /**
     * Tests that a WA whose job step projection is in the future is not dispatched.
     *
     * @throws Exception - if a test failure or a BizViolation during setup occurs.
     */
    public void testFutureJobStepProjection() throws Exception {
        // 360000 ms is six minutes, so the projection lies six minutes in the future.
        runJobStepProjectionTest(ArgoUtils.timeNow().getTime() + 360000L);
    }

    /**
     * Tests that a WA whose job step projection is too old is not dispatched.
     *
     * @throws Exception - if a test failure or a BizViolation during setup occurs.
     */
    public void testExpiredJobStepProjection() throws Exception {
        // 3600000 ms is one hour, so the projection lies an hour in the past.
        runJobStepProjectionTest(ArgoUtils.timeNow().getTime() - 3600000L);
    }

    /**
     * Tests that a pending WA is not dispatched to an idle AGV which is still carrying a work instruction
     * whose delivery was aborted.
     *
     * @throws Exception - if a test failure or a BizViolation during setup occurs.
     */
    public void testNoDispatchToIdleAgvCarryingWi() throws Exception {
        // Two independent data sets share the same CHEs. The first provides a container that ends
        // up left on the AGV. The second provides the pending WA that must not be given to that
        // AGV.
        BasicInterBlockJobTestData testData = initializeTestData();
        BasicInterBlockJobTestData testOtherData = initializeTestData();

        // A distinct unit id and the _2 slots keep the second unit apart from the first data set's
        // unit and positions.
        testOtherData.setUnitId("DAGV0000002");  // from the other physical position
        testOtherData.setOrigin(ORIGIN_POSITION_2);
        testOtherData.setDestination(DESTINATION_POSITION_2);

        Serializable waGkey = null;
        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);
            // The 2nd set of data has same che's as 1st set.
            testOtherData.initUnits(testData.getFetchCheGkey(), testData.getCarryCheGkey(),
                    testData.getPutCheGkey());
            // Only the second data set's WA is pre-dispatched here. The first data set is driven
            // through a real carry below.
            WorkAssignment wa = predispatchWaForWorkInstruction(testOtherData, new Date());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        // Load the container of the first set of data onto the AGV.
        startHibernateAtYard1111();
        // Dispatches the first data set's carry WI and completes the ASC load onto the AGV.
        // dispatchItvIfLaden then yields the delivery WA for the now-laden AGV.
        WorkAssignment prevWa = testData.dispatchCarryWi();
        testData.completeAscLoadContainerOnAgv(prevWa);
        WorkAssignment deliverWa = getControlDispatcher().dispatchItvIfLaden(prevWa, true);

        // Cause the deliverWa to be closed
        getControlDispatcher().abortDispatch(deliverWa, null, "EXECUTION_FAILED");
        // The delivery WA was aborted with problem code "EXECUTION_FAILED" just before this
        // session closed. The container is therefore left on the AGV with no active delivery.
        endHibernate();

        //Verify the wa, JSM and WI states
        startHibernateAtYard1111();
        // Confirms the state the test relies on: WA ABORTED, WI still CARRY_UNDERWAY and not
        // suspended, and the CHE IDLE. The AGV thus looks idle while still holding a unit.
        testData.assertCarryWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY,
                WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
        endHibernate();

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        // The second data set's WA must not go to this AGV, even though the AGV reports IDLE.
        assertWaNotDispatched(cheDispatchSolution, waGkey);
    }

    /**
     * Shared body of the projection-window tests. inDispatchTime is epoch milliseconds and becomes
     * the WA's projection date. The result is always expected to be not dispatched, so callers
     * pass only times outside the accepted window.
     */
    private void runJobStepProjectionTest(long inDispatchTime) throws Exception {
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);
            Che agv = assertOnAgv(testData);
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date(inDispatchTime));
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        assertWaNotDispatched(cheDispatchSolution, waGkey);
    }

    /**
     * Tests that a WA is not dispatched to an AGV when all transfer points of the origin block
     * are temporarily blocked.
     *
     * @throws Exception - test data setup or dispatching test failure.
     */
    public void testUnsuccessfulAgvDispatchDueToTempBlockedTps() throws Exception {
        Serializable agvGkey = null;
        Serializable agvChePoolgkey = null;
        Serializable waGkey = null;
        Long originBlockGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            testData.reset(true);

            // The origin block is looked up by name and its gkey is kept as a Long. The transfer
            // points are blocked only after the session ends, using that gkey.
            StackBlock originBlock = StackBlock.findStackBlock(testData.getOriginAscBlockName());
            assertNotNull(originBlock);
            originBlockGkey = originBlock.getAbnGkey();

            Che agv = assertOnAgv(testData);
            agvGkey = agv.getCheGkey();
            agvChePoolgkey = agv.getChePool().getPoolGkey();

            WorkAssignment wa = predispatchWaForWorkInstruction(testData, new Date());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        // Blocking happens after the WA already exists, so pre-dispatch succeeds and only the
        // dispatch sees every ROWHIGH transfer point of the origin block blocked.
        tempBlockAllTransferPoints(originBlockGkey, TZBlockAssociationEnum.ROWHIGH);

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        // A dispatch exception is expected, and the WA must stay PENDING_DISPATCH rather than be
        // dispatched or rejected.
        assertTrue("The CheDispatchSolveCompletionEvent does not have a dispatch exception",
                cheDispatchSolution.getDispatchExceptions().hasError());
        assertWaInPendingDispatchState(waGkey);
    }

    /**
     * Verify that the dispatcher throws the right validation exception. This is to verify the best agv which failed
     * the validation will be added to the dispatch exception event.
     * @throws Exception Test exception
     */
    public void testBestAgvFailedDispatchValidations() throws Exception {
        Serializable waGkey2 = null;
        Serializable waGkey3 = null;
        Serializable agvGkey3 = null;
        Long originBlockGkey = null;
        BasicInterBlockJobTestData testData = initializeTestData();

        startHibernateAtYard1111();
        try {
            purgeAllAgvData();
            // Units and CHEs are purged by name before they are recreated. A rerun therefore does
            // not meet leftovers from an earlier run.
            ControlTestUtils.purgeUnit("TEST2222");
            ControlTestUtils.purgeChe("AGV2");
            ControlTestUtils.purgeUnit("TEST3333");
            ControlTestUtils.purgeChe("AGV3");

            testData.reset(true);

            StackBlock originBlock = StackBlock.findStackBlock(testData.getOriginAscBlockName());
            assertNotNull(originBlock);
            originBlockGkey = originBlock.getAbnGkey();

            // Best AGV found is AGV2, this will fail the battery soc check
            Che agv2 = ControlTestUtils.initAhtChe("AGV2", CheKindEnum.AGV);
            // Both the YELLOW energy state and the charging flag are set on AGV2, which is the
            // combination this test expects to fail the dispatch validation.
            agv2.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
            agv2.setCheIsCharging(true);
            // The unit sits in slot 030422.1 and is planned to 040422.1. AGV3's unit below uses
            // the next slots, so the two WIs do not share positions.
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard("TEST2222", "4200", "030422.1");
            UnitFacilityVisit ufv = uyv.getUyvUfv();
            ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
            WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv, "040422.1");
            // The WI is tied to AGV2 through its intended CHE before the WA is built, and the WA
            // is created for AGV2 as well.
            wi2.setFieldValue(MovesField.WI_INTENDED_CHE, agv2);

            WorkAssignment itvWa2 = predispatchCarryWisWithJspDate(Arrays.asList(wi2), agv2, new Date());
            waGkey2 = itvWa2.getWorkassignmentGkey();

            // Backup ITV, this is the one that will be dispatched because AGV2 does not meet the battery soc requirement
            Che agv3 = ControlTestUtils.initAhtChe("AGV3", CheKindEnum.AGV);
            agvGkey3 = agv3.getCheGkey();

            UnitYardVisit uyv3 = ControlTestUtils.createUnitInYard("TEST3333", "4200", "030423.1");
            UnitFacilityVisit ufv3 = uyv3.getUyvUfv();
            ufv3.updateCurrentDoorDir(DoorDirectionEnum.AFT);
            WorkInstruction wi3 = ControlTestUtils.planUnitYardMove(uyv3, "040423.1");
            wi3.setFieldValue(MovesField.WI_INTENDED_CHE, agv3);
            // wa3's projection is two minutes later than wa2's, taken in the test user's time
            // zone. wa3 is still expected to be dispatched below, so two minutes ahead stays
            // inside the window, while six minutes ahead does not.
            Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
            calendar.add(Calendar.MINUTE, 2);
            Date dateAfter2Min = calendar.getTime();
            WorkAssignment itvWa3 = predispatchCarryWisWithJspDate(Arrays.asList(wi3), agv3, dateAfter2Min);
            waGkey3 = itvWa3.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        CheDispatchSolveCompletionEvent cheDispatchSolution = runCheDispatchProblem();
        // Both outcomes are expected together: a dispatch exception from AGV2's failed validation,
        // and a successful dispatch of wa3 to AGV3.
        assertTrue("The CheDispatchSolveCompletionEvent does not have a dispatch exception",
                   cheDispatchSolution.getDispatchExceptions().hasError());

        assertWaInPendingDispatchState(waGkey2);
        assertWaDispatched(cheDispatchSolution, waGkey3, agvGkey3);

        startHibernateAtYard1111();
            // A fresh session reads both WAs. Error details must be set only on the WA whose AGV
            // failed validation.
            WorkAssignment agvWa2 = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey2);
            WorkAssignment agvWa3 = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey3);
            assertNotNull("WorkAssignment should have error details set.", agvWa2.getWorkassignmentErrorDetails());
            assertNull("WorkAssignment should not have error details set.", agvWa3.getWorkassignmentErrorDetails());
        endHibernate();
    }

    public void testAgvLadenDispatchWithPendingRepositionWa() throws BizViolation {
        // Switches the yard model used by this test before any session opens.
        changeModelForYard1111("710261");
        startHibernateAtYard1111();
        // Removes all AHTs so that only the discharge data's AGV takes part.
        ControlTestUtils.purgeAllAhts();

        BasicVesselDschOnAgvJobTestData dischargeData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        dischargeData.reset();

        endHibernate();
        startHibernateAtYard1111();

        // The yard layout is built in its own session, between the data reset and the first
        // dispatch.
        ControlTestUtils.layoutYardWithParallelBuffers();

        endHibernate();
        startHibernateAtYard1111();
        // Drives the discharge until the AGV is laden: the carry WI is dispatched, the AGV travels
        // to the QC, the QC places the container on it, and the load at the QC is completed.
        WorkAssignment dischargeReceiveWa = dischargeData.dispatchCarryWi();
        assertNotNull("Discharge move not dispatched", dischargeReceiveWa);

        dischargeData.processAgvTravelToQcToLoad();
        dischargeData.completeQcMoveCtrFromVesselToAgvViaPlatform(dischargeData.initiateQcMove());
        dischargeData.completeAgvLoadedAtQc(dischargeReceiveWa);

        endHibernate();
        startHibernateAtYard1111();
        StackBlock destTzBlock = StackBlock.findStackBlock(dischargeData.getDestinationAscBlockTzName());

        // Keep the first column TP as reposition destination and temp block all others.
        String repositionDestination = null;
        // Walks the destination TZ block's stacks. The first stack with column index 1 becomes the
        // reposition target, and every stack with another column index is temp-blocked. For
        // example, with columns 1, 2 and 3, the column-1 name is kept and 2 and 3 are blocked. A
        // second column-1 stack is neither kept nor blocked.
        for (YardStack tpStack : YardStack.findYardStacksOwnedByBlock(destTzBlock.getAbnGkey())) {

            if (tpStack.getAstColIndex() == 1) {
                repositionDestination = repositionDestination == null ? tpStack.getAbnName() : repositionDestination;
            } else {
                StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), tpStack, "testAgvLadenDispatchWithPendingRepositionWa");
            }
        }

        // A pending reposition WA to the one open TP is created for the laden AGV. The returned WA
        // is not kept.
        preDispatchRepositionWa(dischargeData.getCarryChe(), repositionDestination);

        endHibernate();
        startHibernateAtYard1111();
        // With the reposition WA pending and the other TPs blocked, a manual laden dispatch must
        // return no delivery WA.
        WorkAssignment deliveryWa = getControlDispatcher().manuallyDispatchLadenItv(dischargeData.getCarryChe());
        assertNull("Laden Agv should not be dispatched", deliveryWa);

        endHibernate();
        startHibernateAtYard1111();
        // Rebuilds the carry WI's original destination as a 40-foot yard position and writes it
        // back onto the WI before the full dispatcher runs.
        LocPosition originalDestinationLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), dischargeData.getDestination(), "",
                EquipBasicLengthEnum.BASIC40,
                true);

        dischargeData.getCarryWi().updateWiPosition(originalDestinationLoc);

        endHibernate();
        // The full dispatcher runs outside any session with the test user context. Afterwards the
        // AGV must hold an active ITV_DELIVER WA.
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();

        deliveryWa = getControlFinder().findActiveWorkAssignmentForChe(dischargeData.getCarryChe(), WaMovePurposeEnum.ITV_DELIVER);
        assertNotNull("Laden delivery should have succeeded", deliveryWa);

        endHibernate();
    }
    /**
     * Test Detail:
     *   Create the WA for recharge (ITV_SERVICING)
     *   Check the wa is created with pending dispatch
     * Step 1
     *   Dispatch ITV for the carry work instruction
     * Result
     *   WA For recharge should not be rejected
     */
    public void testRechargeWaAtTpIsNotCancelledWhenAgvHasProductiveWa() throws Exception {

        // A one-element array lets the anonymous callback below store the AGV gkey. A plain local
        // would have to be effectively final.
        final Serializable [] agvGkey = new Serializable[]{null};
        Serializable waGkey = null;
        final BasicInterBlockJobTestData testData = initializeTestData();

        // Setup runs through a persistence callback, so the purge, the reset and the suspend flag
        // are written in one transaction. Auto-dispatch is suspended so the AGV is not handed work
        // before the servicing WA exists.
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {

            protected void doInTransaction() {
                try {
                    purgeAllAgvData();
                    testData.reset(true);
                    Che agv = assertOnAgv(testData);
                    agvGkey[0] = agv.getCheGkey();

                    //Allow itv not to get dispatched
                    agv.setCheSuspendAutoDispatch(true);

                } catch (BizViolation bv) {}
            }
        });

        // Creates the ASC and WS TZ blocks with DESTINATION_AGV_TZ as group name, in their own
        // session, before the servicing pre-dispatch looks up that group.
        createTzBlocksWithGroupName("01ASC", "01WS", DESTINATION_AGV_TZ);

        //mark stack as a charging position
        startHibernateAtYard1111();
        // CHARGING_TP is marked before pre-dispatch, because the servicing drive instruction is
        // expected to be placed at that slot.
        StackStatusTestUtils.setStackStatus(CHARGING_TP, "         C");
        //manual preDispatch for recharging
        WorkAssignment wa = getControlDispatcher().preDispatchItvServiceMove(agvGkey[0], DESTINATION_AGV_TZ);
        assertNotNull("ITV service work assignment is not created", wa);
        waGkey = wa.getWorkassignmentGkey();
        //check the drive instruction linked with this WA
        DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(wa);
        assertNotNull("DriveInstruction not found",di);

        //check DI position should be 010421 (CHARGING_TP)
        assertTrue("DI position is not a Charging TP",di.getDiPosition().getPosSlot().equals(CHARGING_TP));

        // The servicing WA must be ITV_SERVICING and still PENDING_DISPATCH before any productive
        // work exists.
        assertEquals("WorkAssignment move purpose ", WaMovePurposeEnum.ITV_SERVICING,
                wa.getWorkassignmentMovePurposeEnum());
        assertEquals(WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());

        //second WA is created before the dispatch problem runs
        WorkAssignment carryWa = testData.dispatchCarryWi();

        // The carry WA from dispatchCarryWi is ITV_RECEIVE in UNKNOWN status. The AGV now has a
        // productive WA alongside the pending servicing WA when the dispatcher runs.
        assertTrue("Wa move purpose is not ITV_RECEIVE",
                WaMovePurposeEnum.ITV_RECEIVE.equals(carryWa.getWorkassignmentMovePurposeEnum()));
        assertTrue("Wa status is not UNKNOWN", WaStatusEnum.UNKNOWN.equals(carryWa.getWorkassignmentStatusEnum()));
        endHibernate();

        runCheDispatchProblem();

        startHibernateAtYard1111();
        // Only the servicing WA's status is checked, and it must not be REJECTED. Any other status
        // passes.
        WorkAssignment servicingWa = (WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, waGkey);
        assertNotNull("Servicing work assignment not found",servicingWa);
        assertFalse("Wa status is Rejected", WaStatusEnum.REJECTED.equals(servicingWa.getWorkassignmentStatusEnum()));
        endHibernate();
    }

    public void testDispatchAdditionalAht() throws Exception {
        startHibernateAtYard1111();

        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData.reset();

        // A pending WA is created first. It is expected to be REJECTED once the additional-AHT
        // request is dispatched.
        WorkAssignment pendingWa = predispatchWaForWorkInstruction(testData, ArgoUtils.timeNow());

        WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
        // Requesting an additional AHT for the carry WI's work queue creates an ITV receive drive
        // instruction. The next line finds it by the queue's gkey.
        getControlManager().requestAdditionalAhtForWorkQueue(wq);
        DriveInstruction di = getControlFinder().findItvReceiveDriveInstructionToDispatch(wq.getWqGkey());
        assertNotNull("Expecting a drive instruction for " + wq, di);
        endHibernate();

        // The pool comes from the owner of the work queue's point of work. The carry CHE is moved
        // into it, so the pool-scoped dispatch below can reach it.
        ChePool pool = wq.getWqPowViaWorkShift().getPointofworkOwnerPool();
        startHibernateAtYard1111();
        testData.getCarryChe().setChePool(pool);
        endHibernate();

        // The dispatch problem runs with the pool given as the context entity, by class simple
        // name and gkey.
        runCheDispatchProblemWithEntityInContext(ChePool.class.getSimpleName(), pool.getPoolGkey());

        startHibernateAtYard1111();
            // Checks four effects of dispatching the extra AHT. The new WA carries the requested
            // DI. The earlier pending WA is REJECTED. The WI's intended CHE is cleared. The CHE is
            // no longer listed among the pool's AGVs for scheduling.
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(testData.getCarryChe());
            assertNotNull("Expecting a work assignment for " + testData.getCarryChe(), wa);
            DriveInstruction dispatchedDi = DriveInstruction.findBy(wa.getWorkassignmentGkey());
            assertEquals("Expecting the drive instruction to be dispatched to the WA", di.getDiGkey(), dispatchedDi.getDiGkey());
            pendingWa = WorkAssignment.hydrate(pendingWa.getPrimaryKey());
            assertEquals("Work assignment should be rejected", WaStatusEnum.REJECTED, pendingWa.getWorkassignmentStatusEnum());
            assertNull("Work instruction intended CHE should be null", testData.getCarryWi().getWiIntendedChe());

            IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper", IAgvSchedulerDbHelper.class);
            List<Che> chesForScheduling = dbHelper.listChes(testData.getCarryChe().getChePool().getPrimaryKey(), Lists.newArrayList(CheKindEnum.AGV));
            assertFalse("CHEs for scheduling should not contain " + testData.getCarryChe(), chesForScheduling.contains(testData.getCarryChe()));
        endHibernate();
    }

    public void testCancelAdditionalAhtWaIfDiCanceled() throws Exception {
        startHibernateAtYard1111();
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData.reset();
        predispatchWaForWorkInstruction(testData, ArgoUtils.timeNow());
        endHibernate();

        startHibernateAtYard1111();
            WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
            ChePool pool = wq.getWqPowViaWorkShift().getPointofworkOwnerPool();
            getControlManager().requestAdditionalAhtForWorkQueue(wq);
            DriveInstruction di = getControlFinder().findItvReceiveDriveInstructionToDispatch(wq.getWqGkey());
        endHibernate();

        // The queue is obtained before either dispatch run, so cancel events raised during the
        // runs are captured for assertCancelRequestedForWa.
        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

        startHibernateAtYard1111();
            testData.getCarryChe().setChePool(pool);
        endHibernate();

        runCheDispatchProblemWithEntityInContext(ChePool.class.getSimpleName(), pool.getPoolGkey());

        startHibernateAtYard1111();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(testData.getCarryChe());
            assertNotNull("Expecting a work assignment for " + testData.getCarryChe(), wa);
            DriveInstruction dispatchedDi = DriveInstruction.findBy(wa.getWorkassignmentGkey());
            assertEquals("Expecting the drive instruction to be dispatched to the WA", di.getDiGkey(), dispatchedDi.getDiGkey());
            // After the DI is cancelled, the WA and CHE are pushed into in-progress states. The
            // next dispatch cannot simply abandon the WA and has to request its cancellation
            // instead.
            dispatchedDi.cancelDriveInstruction();
            // Simulate situation where both work queue and ITV are in progress and WA cannot be abandoned or cancelled
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            testData.getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        endHibernate();

        runCheDispatchProblem();
        // wa was loaded in a closed session, but only its gkey is read here.
        assertCancelRequestedForWa(eventBlockingQueue, wa.getWorkassignmentGkey());
    }

    public void testCleanupOrphanWaOfWi() throws Exception {
        BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        // AtomicLong holds the WA gkey across lambdas, whose captured locals must be effectively
        // final.
        AtomicLong waGKey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            loadData.reset();
            WorkAssignment wa = loadData.dispatchCarryWi();
            waGKey.set(wa.getWorkassignmentGkey());
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = loadData.getCarryWi();
            // Detaching the WI in a later session leaves the dispatched WA with no WI, which makes
            // it an orphan for the next dispatch run.
            wi.updateWiItvWorkAssignment(null);
        }).throwIfError();

        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

        runCheDispatchProblem();

        // The dispatch run must raise a cancel request for the orphaned WA, found among the events
        // captured after the queue was registered.
        assertCancelRequestedForWa(eventBlockingQueue, waGKey.get());
    }

    public void testCleanupOrphanWaOfDi() throws Exception {
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        sessionForYard1111().invokeRunnable(() -> {
            testData.reset();
            predispatchWaForWorkInstruction(testData, ArgoUtils.timeNow());
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
            // The additional-AHT request is made in a second session after the pending WA is
            // committed, as in testDispatchAdditionalAht.
            getControlManager().requestAdditionalAhtForWorkQueue(wq);
        }).throwIfError();

        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
        AtomicLong poolGkey = new AtomicLong();
        AtomicLong diGKey = new AtomicLong();
        // Captures the pool gkey and the DI gkey as longs, and moves the carry CHE into the pool
        // so the pool-scoped run can dispatch the DI to it.
        sessionForYard1111().invokeRunnable(() -> {
            WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
            ChePool pool = wq.getWqPowViaWorkShift().getPointofworkOwnerPool();
            assertNotNull(pool);
            poolGkey.set(pool.getPoolGkey());

            testData.getCarryChe().setChePool(pool);
            DriveInstruction di = getControlFinder().findItvReceiveDriveInstructionToDispatch(wq.getWqGkey());
            assertNotNull(di);
            diGKey.set(di.getDiGkey());
        }).throwIfError();

        runCheDispatchProblemWithEntityInContext(ChePool.class.getSimpleName(), poolGkey.get());

        AtomicLong waGKey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(testData.getCarryChe());
            assertNotNull("Expecting a work assignment for " + testData.getCarryChe(), wa);
            waGKey.set(wa.getWorkassignmentGkey());
            DriveInstruction dispatchedDi = DriveInstruction.findBy(wa.getWorkassignmentGkey());
            // longValue() compares against the primitive held by the AtomicLong, so the check is
            // by value and not by object identity.
            assertEquals("Expecting the drive instruction to be dispatched to the WA", diGKey.get(),
                         dispatchedDi.getDiGkey().longValue());
            // Unlinking the DI from its WA makes the dispatched WA an orphan, which the next full
            // dispatch run must detect.
            dispatchedDi.setDiWorkAssignment(null);
        }).throwIfError();

        runCheDispatchProblem();

        assertCancelRequestedForWa(eventBlockingQueue, waGKey.get());
    }

    /**
     * Calls shouldCancelOrphanItvWa directly on a strategy instance, without running the solver.
     * It checks the decision for several move purposes of one orphaned WA.
     */
    public void testShouldCancelOrphanItvWa() {
        BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        AtomicLong waGKey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            loadData.reset();
            WorkAssignment wa = loadData.dispatchCarryWi();
            waGKey.set(wa.getWorkassignmentGkey());
        }).throwIfError();

        AtomicLong anotherPendingWaGKey = new AtomicLong();
        // Create another dummy WA to make the test Che not orphan
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = loadData.getCarryWi();
            wi.updateWiItvWorkAssignment(null);
            // The extra pending WA for the same CHE, together with a fresh last job-step
            // transition, gives the CHE other current work while the original WA has none.
            WorkAssignment anotherPendingWa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(loadData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
            anotherPendingWaGKey.set(anotherPendingWa.getWorkassignmentGkey());
            loadData.getCarryChe().setCheLastJobstepTransition(new Date());
        }).throwIfError();

        TestDefaultCheDispatchSolveStrategy cheDispatcher = new TestDefaultCheDispatchSolveStrategy();
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment orphanWa = WorkAssignment.hydrate(waGKey.get());
            // The orphan is a dispatched WA in UNKNOWN status whose only WI was detached in the
            // previous session.
            assertEquals(WaStatusEnum.UNKNOWN, orphanWa.getWorkassignmentStatusEnum());
            boolean cancelRequested = cheDispatcher.shouldCancelOrphanItvWa(orphanWa);
            assertTrue("Should request to cancel the orphan WA", cancelRequested);

            WorkAssignment anotherPendingWa = WorkAssignment.hydrate(anotherPendingWaGKey.get());
            // Deleting the extra WA lets the next session check that cancellation is still
            // requested when the CHE has no other pending WA.
            _hibernateApi.delete(anotherPendingWa);
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment orphanWa = WorkAssignment.hydrate(waGKey.get());
            boolean cancelRequested = cheDispatcher.shouldCancelOrphanItvWa(orphanWa);
            assertTrue("Should request to cancel the orphan WA", cancelRequested);
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            // reposition wa
            WorkAssignment orphanWa = WorkAssignment.hydrate(waGKey.get());
            // Each case sets the move purpose just before the call, so the result does not depend
            // on what an earlier session left on the WA.
            orphanWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_REPOSITION);
            boolean cancelRequested = cheDispatcher.shouldCancelOrphanItvWa(orphanWa);
            assertTrue("Should request cancel for orphan reposition WA", cancelRequested);
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            // unordered move wa
            WorkAssignment orphanWa = WorkAssignment.hydrate(waGKey.get());
            // An AHT_UNORDERED WA is the only purpose checked here for which no cancel is
            // requested.
            orphanWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.AHT_UNORDERED);
            boolean cancelRequested = cheDispatcher.shouldCancelOrphanItvWa(orphanWa);
            assertFalse("Should request cancel for orphan unordered move WA", cancelRequested);
        }).throwIfError();

    }

    public void testVesselDischargeWithRepositionOrderRejected() throws BizViolation {
        // Switches the yard model before the discharge data is reset.
        changeModelForYard1111("NIKI");
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        Serializable[] repositionWaKey = new Serializable[1];
        Serializable[] itvDeliverWaKey = new Serializable[1];

        sessionForYard1111().invokeRunnable(()->{
            testData.reset();
            ControlTestUtils.layoutYardWithParallelBuffers();
        });
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
            WorkAssignment fetchWa = testData.initiateQcMove();
            testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
            testData.completeAgvLoadedAtQc(agvReceiveWa);
            // The destination TZ is made congested after the AGV is laden, so the laden dispatch
            // that follows cannot go straight to its destination.
            ControlTestUtils.makeTransferZoneCongested(testData.getDestinationAscBlockTzName());
        });
        sessionForYard1111().invokeRunnable(() -> {
            // With the TZ congested, attemptLadenItvDispatch still returns an ITV_DELIVER WA, and
            // the next session expects it to be PENDING_DISPATCH.
            WorkAssignment agvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(testData.getCarryChe());
            assertNotNull("ITV_DELIVER was not created", agvDeliverWa);
            itvDeliverWaKey[0] = agvDeliverWa.getPrimaryKey();
        });
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment agvDeliverWa = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, itvDeliverWaKey[0]);
            assertTrue("ITV_DELIVER was is not in PENDING_DISPATCH state ", WaStatusEnum.PENDING_DISPATCH.equals(agvDeliverWa.getWorkassignmentStatusEnum()));
        });
        // run CheDispatcher
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        // After the first dispatcher run the delivery is still pending, and the AGV has an
        // ITV_REPOSITION WA in UNKNOWN status instead. Its gkey is kept for the second run.
        sessionForYard1111().invokeRunnable(()-> {
            WorkAssignment agvDeliverWa = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, itvDeliverWaKey[0]);
            assertTrue("ITV_DELIVER was is not in PENDING_DISPATCH state ", WaStatusEnum.PENDING_DISPATCH.equals(agvDeliverWa.getWorkassignmentStatusEnum()));
            WorkAssignment reposWa = getControlFinder().findActiveWorkAssignmentForChe(testData.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION);
            assertNotNull("ITV_REPOSITION wa not found for the CHE " + testData.getCarryChe(), reposWa);
            repositionWaKey[0] = reposWa.getPrimaryKey();
            assertTrue("ITV_REPOSITION was is not in UNKNOWN state ", WaStatusEnum.UNKNOWN.equals(reposWa.getWorkassignmentStatusEnum()));
        }).throwIfError();

        // run CheDispatcher again
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment repositionWa = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, repositionWaKey[0]);
            // After a second run the reposition WA must not have become REJECTED.
            assertFalse("ITV_REPOSITION was is not in REJECTED state ", WaStatusEnum.REJECTED.equals(repositionWa.getWorkassignmentStatusEnum()));
        }).throwIfError();
    }

    public void testVesselDischargeRepositionOrderAbortNoChangeToWiAndChe() throws BizViolation {
        // Same discharge and congestion setup as the previous test, under a different model. Here
        // the reposition order is aborted through the task handler.
        changeModelForYard1111("SANK");
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        Serializable[] repositionWaKey = new Serializable[1];
        Serializable[] itvDeliverWaKey = new Serializable[1];

        sessionForYard1111().invokeRunnable(()->{
            testData.reset();
            ControlTestUtils.layoutYardWithParallelBuffers();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
            WorkAssignment fetchWa = testData.initiateQcMove();
            testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
            testData.completeAgvLoadedAtQc(agvReceiveWa);
        }).throwIfError();
        // Congestion is applied in its own session after the AGV is laden, and before the laden
        // dispatch attempt.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.makeTransferZoneCongested(testData.getDestinationAscBlockTzName())).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment agvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(testData.getCarryChe());
            assertNotNull("ITV_DELIVER work assignment not created", agvDeliverWa);
            itvDeliverWaKey[0] = agvDeliverWa.getPrimaryKey();
            assertTrue("ITV_DELIVER work assignment is not in PENDING_DISPATCH state ", WaStatusEnum.PENDING_DISPATCH.equals(agvDeliverWa.getWorkassignmentStatusEnum()));
        }).throwIfError();
        // run CheDispatcher
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        sessionForYard1111().invokeRunnable(()-> {
            WorkAssignment agvDeliverWa = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, itvDeliverWaKey[0]);
            assertTrue("ITV_DELIVER work assignment is not in PENDING_DISPATCH state ", WaStatusEnum.PENDING_DISPATCH.equals(agvDeliverWa.getWorkassignmentStatusEnum()));
            WorkAssignment reposWa = getControlFinder().findActiveWorkAssignmentForChe(testData.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION);
            assertNotNull("ITV_REPOSITION work assignment not found for the CHE " + testData.getCarryChe(), reposWa);
            assertTrue("ITV_REPOSITION work assignment is not in UNKNOWN state ", WaStatusEnum.UNKNOWN.equals(reposWa.getWorkassignmentStatusEnum()));
            repositionWaKey[0] = reposWa.getPrimaryKey();
        }).throwIfError();

        // run the order aborted task handler for the reposition order
        sessionForYard1111().invokeRunnable(() -> {
            // Builds the handler input from the reposition WA's gkey and the problem code
            // "EXECUTION_FAILED", then runs the "HandleAgvOrderAborted" extension in the thread's
            // user context.
            WorkAssignment repositionWa = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, repositionWaKey[0]);
            Map<MetafieldId, Serializable> params = new HashMap<>();
            params.put(ArgoField.WORKASSIGNMENT_GKEY, repositionWa.getPrimaryKey());
            params.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "EXECUTION_FAILED");
            ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(),
                    "HandleAgvOrderAborted",
                    BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), params));
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            // The abort must close only the reposition WA. The discharge WI must not be bypassed,
            // and the CHE's auto-dispatch must not be suspended.
            WorkAssignment repositionWa = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, repositionWaKey[0]);
            assertTrue("ITV_REPOSITION not aborted",WaStatusEnum.ABORTED.equals(repositionWa.getWorkassignmentStatusEnum()));
            WorkInstruction dischWi = testData.getCarryWi();
            assertFalse("Discharge work instruction is by-passed", dischWi.isBypassed());
            assertFalse(testData.getCarryChe().getCheSuspendAutoDispatch());
        }).throwIfError();

        // Un-block the Order TP and reattempt dispatch
        sessionForYard1111().invokeRunnable( () -> {
            // Clearing CHEs that reference the TZ block's bins frees the order TP, so the next
            // dispatcher run can move the delivery on.
            StackBlock wsTz = YardTestUtils.findStackBlock(testData.getDestinationAscBlockTzName());
            assertNotNull(wsTz);
            YardTestUtils.clearChesReferencingBins(Arrays.asList(wsTz.getAbnGkey()));
        }).throwIfError();
        // run CheDispatcher again; the ITV_DELIVER is expected to be in UNKNOWN state afterwards
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        sessionForYard1111().invokeRunnable(() -> {
         // After the third run, the delivery WA is expected in UNKNOWN status, no longer
         // PENDING_DISPATCH.
         WorkAssignment agvDeliverWa = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, itvDeliverWaKey[0]);
         assertTrue("ITV_DELIVER work assignment is not in PENDING_DISPATCH state ", WaStatusEnum.UNKNOWN.equals(agvDeliverWa.getWorkassignmentStatusEnum()));
        }).throwIfError();
    }

    /**
     * Pre-Dispatches a re-position DriveInstruction for the given {@link Che}. The destination is
     * passed as an argument.
     *
     * @param inAht         ITV / AHT for which the DriveInstruction is created
     * @param inPosition    Destination position for the re-position AHT Order
     * @return WorkAssignment of newly created DriveInstruction
     */
    private static WorkAssignment preDispatchRepositionWa(Che inAht, String inPosition) throws BizViolation {
        // Needs an open session with a thread yard, which supplies the position's yard. The slot
        // name is turned into a 40-foot yard position with an empty second argument.
        LocPosition destination = LocPosition.createYardPosition(
                ContextHelper.getThreadYard(),
                inPosition,
                "",
                EquipBasicLengthEnum.BASIC40,
                true);

        // findOrCreate may return an existing REPOSITION DI to this position for the AHT. In
        // either case it is re-linked below to the newly created WA.
        DriveInstruction di = DriveInstruction.findOrCreateDriveInstructionToPosition(inAht, destination, DriveInstructionTypeEnum.REPOSITION);
        // A new pending ITV_REPOSITION WA is created on every call, even when the DI already
        // existed.
        WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAht, WaMovePurposeEnum.ITV_REPOSITION);
        // Link DI with its WA.
        di.setDiWorkAssignment(workAssignment);
        return workAssignment;
    }


    /**
     * Returns test data initialized with predefined parameters.
     *
     * @return test data initialized with predefined parameters.
     */
    protected BasicInterBlockJobTestData initializeTestData() {
        // Returns a new, unreset object on each call. Callers run reset(true) or initUnits later
        // inside a session. Two calls therefore give independent data sets, as
        // testNoDispatchToIdleAgvCarryingWi relies on.
        BasicInterBlockJobTestData testData = new BasicInterBlockJobTestData();
        testData.setUnitId(UNIT_PREFIX + "0000001");
        testData.setFetchCheName(FETCH_ASC_NAME);
        testData.setCarryCheName(AGV_NAME);
        testData.setPutCheName(CARRY_ASC_NAME);
        testData.setOriginAscBlockName(ORIGIN_ASC_BLOCK_NAME);
        testData.setOriginAscBlockTzName(ORIGIN_ASC_WS_TZ_NAME);
        testData.setOrigin(ORIGIN_POSITION);
        testData.setOriginPositionEcsFormat(ORIGIN_AUTODB_POSITION);
        testData.setOriginTzPosition(ORIGIN_TZ_POSITION);
        testData.setItvPositionAtOriginTzEcsFormat(ORIGIN_AUTODB_TZ_POSITION);
        testData.setDestinationAscBlockName(DESTINATION_ASC_BLOCK_NAME);
        testData.setDestinationAscBlockTzName(DESTINATION_ASC_WS_TZ_NAME);
        testData.setDestination(DESTINATION_POSITION);
        testData.setDestinationPositionEcsFormat(DESTINATION_AUTODB_POSITION);
        testData.setDestinationTzPosition(DESTINATION_TZ_POSITION);
        testData.setAscPositionAtDestinationTzEcsFormat(DESTINATION_AUTODB_TZ_POSITION);
        return testData;
    }

    /**
     * Creates a container and an in-yard unit visit at inOriginPosition, then plans a yard move to
     * inDestinationPosition. It attaches the resulting WI to inWa and forces the given move stage.
     * It must run inside a session, because the planning uses the thread yard.
     */
    private WorkInstruction planUnitInYard(@NotNull final String inContainerId, @NotNull final String inEquipType,
                              @NotNull final String inDestinationPosition, @NotNull final String inOriginPosition,
                              @NotNull final WorkAssignment inWa, @NotNull final WiMoveStageEnum inMoveStage) throws Exception {
        Container container = InventoryTestUtils.createContainer(inContainerId, inEquipType);
        // Stops early with a clear message if container creation returns null, before the visit is
        // built on it.
        assertNotNull("The container was not created", container);
        UnitFacilityVisit ufv = InventoryTestUtils.createInYardUfv(container, inOriginPosition);
        WorkInstruction extraWi =
                ControlTestUtils.planUnitYardMove(ufv.getUyvForYard(ContextHelper.getThreadYard()), inDestinationPosition);
        extraWi.updateWiItvWorkAssignment(inWa);
        // The move stage is forced after the WA link, so the WA already references a WI in that
        // stage when the dispatcher runs.
        extraWi.updateWiMoveStage(inMoveStage);

        return extraWi;
    }


    /**
     * Opens and closes its own session, so callers invoke it between sessions, as the recharge
     * test does before marking the charging slot.
     */
    private void createTzBlocksWithGroupName(String inAscBlock, String inTzBlockName, String inGroupName) {
        startHibernateAtYard1111();
        // Create ASC and ASC WS TZ block as provided.
        StackBlock ascBlock = ControlTestUtils.initAscBlock(inAscBlock);
        ControlTestUtils.initWsTz(ascBlock, inTzBlockName, inGroupName);
        endHibernate();
    }

    /**
     * Sets the AGV's auto-dispatch suspension flag to null, not FALSE, inside its own session. The
     * session is closed in finally even if the lookup fails.
     */
    private void resetCheAutoSuspendFlag(@NotNull Serializable inAgvGkey) {
        startHibernateAtYard1111();
        try{
            // Clear the auto dispatch suspension flag of the AGV.
            Che agv = (Che) HibernateApi.getInstance().get(Che.class, inAgvGkey);
            agv.setCheSuspendAutoDispatch(null);
        } finally {
            endHibernate();
        }
    }

}
