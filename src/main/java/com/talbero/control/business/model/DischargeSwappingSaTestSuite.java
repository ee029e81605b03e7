/*
 * Tests discharge swapping: a container discharged from the vessel onto an AGV other than the one
 * its carry work instruction was dispatched to should end up linked to the receiving AGV's work
 * assignment, and the displaced assignments should move to other work instructions or be released.
 * Each test builds one DischargeSwappingTestData per container, dispatches carry work, replays AGV
 * and QC events through AgvTasks and QcTasks, and then asserts which work instruction points at
 * which work assignment. Each single-threaded phase runs between startHibernateAtYard1111 and
 * endHibernate, and work assignments are looked up again by key at the start of the next phase.
 * Yard, QC and AGV keys are created once and kept in static fields that later tests reuse. Two
 * tests run competing calls on two pooled threads, each inside its own persistence callback.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.MoveHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The tests share static setup state, so they depend on setUp having run its one-time branch in
 * the same JVM before any DischargeSwappingTestData is built.
 */
public class DischargeSwappingSaTestSuite extends BaseMockEciControlTestCase {

    /**
     * JUnit 3 passes the test method name here, and the base class uses it to pick the test to
     * run.
     */
    public DischargeSwappingSaTestSuite(String inS) {
        super(inS);
    }

	/**
	 * Runs before every test: the first run builds the yard model and the Che records, and every
	 * run turns off event distribution and purges moves and history, so one test's moves cannot
	 * leak into the next.
	 */
	@Override
	protected void setUp()throws Exception {
        super.setUp();

        // JUnit 3 creates a new instance for each test method, so the guard is a static flag
        // rather than an instance field; it is what limits the expensive yard reset to the first
        // test in the JVM.
        if (!_testEnvInitialized) {
            // Raises logging for the control manager to DEBUG and sets QcTasks to INFO, so swap
            // decisions show up in the test log.
            Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
            Logger.getLogger(QcTasks.class).setLevel(Level.INFO);
            // The order matters: the workflow rule artifacts and the yard model change come before
            // the session opens, and the Che reset needs that open session because it writes QC,
            // ASC and AGV records and stores their keys in the static fields.
            resetWorkflowRulesArtifacts();
            changeModelForYard1111(YARD_MODEL_CODE);
            startHibernateAtYard1111();
            resetYardAndCheData();
            endHibernate();

            _testEnvInitialized = true;
        }

        // Event distribution stays off for the whole test and is switched back on in tearDown, so
        // events raised by the replayed crane and AGV calls are not distributed while a test runs.
        EventBusTestUtils.setEventDistribution(false);
        // Moves and history are purged in their own short session before each test, so the work
        // instructions and move histories asserted later come only from the current test.
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();
    }



    /**
     * Event distribution is restored after super.tearDown, which leaves the shared event bus
     * setting as it was before setUp for any later suite.
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
	    EventBusTestUtils.setEventDistribution(true);
    }

    /**
     * Two containers are dispatched to AGV01 and AGV02, but CTR1 is discharged onto AGV02. The
     * test expects the two work assignments to trade work instructions, and AGV02's move history
     * and carried list to show CTR1.
     */
    public void testBasicDischSwapping() throws BizViolation {
        DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
        DischargeSwappingTestData testData2 = initTestData(CTR_2, "010185", "010241.1", "AGV02", 200L);

        // Both carry work instructions are dispatched in one session, and each helper marks its
        // assignment ACCEPTED before the session ends.
        startHibernateAtYard1111();
        WorkAssignment wa1 = testData1.dispatchCarryWi();
        WorkAssignment wa2 = testData2.dispatchCarryWi();
        endHibernate();


        startHibernateAtYard1111();
        // The assignment object from the previous session is replaced by one looked up by its key
        // in the new session before AGV and QC events are applied to it.
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        // AGV02 goes to the QC to load
        testData2.processAgvToQcToLoad();
        // CTR1 goes from vessel to AGV02
        testData1.dischargeContainerOnAgv("AGV.AGV02.C.F");

        // Completion is reported against wa2, the assignment of the AGV that physically received
        // CTR1, not against CTR1's own wa1.
        testData2.completeAgvLoadedAtQc(wa2);
        endHibernate();

        startHibernateAtYard1111();
        // Both assignments are looked up again after the swap session commits, so the assertions
        // compare the persisted links rather than objects held from before the swap.
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();

        // Assert that ctr1 wi is now linked to agv02's wa
        assertWiLinkedToWa(wi1, wa2);
        // Assert that agv01's wa has been transferred to the ctr2 wi
        assertWiLinkedToWa(wi2, wa1);
        //The agv should now carry ctr1 to block
        assertCarryMoveHistory(testData1.getCarryWi(), testData2.getCarryChe());
        // Passing only wi1 also checks that CTR2's work instruction is not reported as carried by
        // AGV02.
        assertCheIsCarryingWis(testData2.getCarryChe(), wi1);
        endHibernate();
    }

    /**
     * Only CTR1 is dispatched (to AGV01), and CTR2, which has no assignment, is discharged onto
     * AGV01. The expected outcome is that wa1 moves to wi2 and wi1 is left without any assignment,
     * so it can be dispatched again.
     */
    public void testSwapWithUnDispatchedWI() throws BizViolation {
        DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
        DischargeSwappingTestData testData2 = initTestData(CTR_2, "010185", "010241.1", "AGV02", 200L);

        startHibernateAtYard1111();
        WorkAssignment wa1 = testData1.dispatchCarryWi();
        endHibernate();


        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        // AGV01 goes to the QC to load
        testData1.processAgvToQcToLoad();
        // CTR2 goes from vessel to AGV01
        testData2.dischargeContainerOnAgv("AGV.AGV01.C.F");

        // The AGV that was loaded reports completion with its own assignment, wa1, even though the
        // container it holds belongs to CTR2.
        testData1.completeAgvLoadedAtQc(wa1);
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        // wi1 is read after the swap, and it must have lost wa1 because wa1 is now linked to wi2.
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();

        // Assert that WA1 has been transferred to ctr2 WI
        assertWiLinkedToWa(wi2, wa1);
        //The agv should now carry ctr2 to block
        assertCheIsCarryingWis(testData1.getCarryChe(), wi2);
        //Assert that ctr1 wi is Dispatchable
        assertWiItvDispatchable(wi1);
        endHibernate();
    }

    /**
     * A chain of two swaps across three AGVs. First CTR1 goes onto AGV03, so wa3 and wa1 trade.
     * Then CTR2 goes onto AGV01, which now holds CTR3's work through wa1, so wa1 goes to wi2 and
     * wa2 ends up with wi3.
     */
    public void testSwapBySkippingOneInQueue() throws BizViolation {
        DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
        DischargeSwappingTestData testData2 = initTestData(CTR_2, "010185", "010241.1", "AGV02", 200L);
        DischargeSwappingTestData testData3 = initTestData(CTR_3, "010195", "010221.1", "AGV03", 300L);

        startHibernateAtYard1111();
        WorkAssignment wa1 = testData1.dispatchCarryWi();
        WorkAssignment wa2 = testData2.dispatchCarryWi();
        WorkAssignment wa3 = testData3.dispatchCarryWi();
        endHibernate();


        startHibernateAtYard1111();
        wa3 = WorkAssignment.hydrate(wa3.getWorkassignmentGkey());
        testData3.processAgvToQcToLoad();
        testData1.dischargeContainerOnAgv("AGV.AGV03.C.F");

        // This first completion settles the wa1 and wa3 exchange; the assertions below check it
        // before the second swap starts.
        testData3.completeAgvLoadedAtQc(wa3);
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        wa3 = WorkAssignment.hydrate(wa3.getWorkassignmentGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi3 = testData3.getCarryWi();

        // Assert that ctr1 wi is now linked with ctr3's wa
        assertWiLinkedToWa(wi1, wa3);
        // Assert that ctr1 WA has been linked with ctr3 wi
        assertWiLinkedToWa(wi3, wa1);
        endHibernate();

        startHibernateAtYard1111();
        // AGV01 still has wa1, now linked to wi3, and it is sent to the QC for the second round.
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());

        testData1.processAgvToQcToLoad();
        testData2.dischargeContainerOnAgv("AGV.AGV01.C.F");

        testData1.completeAgvLoadedAtQc(wa1);
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        wa3 = WorkAssignment.hydrate(wa3.getWorkassignmentGkey());
        // wi3 is fetched again because the second swap moves it from wa1 to wa2.
        wi3 = testData3.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();

        //Assert that ctr2 wi has been linked to ctr1's original wa
        assertWiLinkedToWa(wi2, wa1);
        //Assert that ctr3 wi has been linked to ctr2's original wa
        assertWiLinkedToWa(wi3, wa2);
        endHibernate();
    }

    /**
     * CTR1 and CTR2 were dispatched to different AGVs, but both are discharged onto AGV01 at two
     * different slot positions. Both work instructions should then sit on wa1 and be carried by
     * AGV01, and AGV02's now unneeded wa2 should be in PENDING_REJECTION.
     */
    public void testDischTwoSinglesDispForDiffAgvOnOneAgv() throws BizViolation {
        DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
        DischargeSwappingTestData testData2 = initTestData(CTR_2, "010185", "010241.1", "AGV02", 200L);

        startHibernateAtYard1111();
        WorkAssignment wa1 = testData1.dispatchCarryWi();
        WorkAssignment wa2 = testData2.dispatchCarryWi();
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        // Both CTRs go on same Agv, to Block (single)
        testData1.processAgvToQcToLoad();
        // Two single-lift discharges in a row: each call dispatches its own QC fetch assignment
        // and reports its own trolley-to-AGV move.
        testData1.dischargeContainerOnAgv("AGV.AGV01.F.F");
        testData2.dischargeContainerOnAgv("AGV.AGV01.R.F");

        // A single completion on wa1 covers both containers, because both were placed on AGV01.
        testData1.completeAgvLoadedAtQc(wa1);
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();

        //Assert that ctr1 wi is linked to the agv1's wa
        assertWiLinkedToWa(wi1, wa1);
        //Assert that ctr2 wi has been linked to the agv1's wa
        assertWiLinkedToWa(wi2, wa1);
        //The agv1 should now carry ctr1 and ctr2 to block
        assertCheIsCarryingWis(testData1.getCarryChe(), wi1, wi2);
        //Assert that Agv2 wa has been canceled
        assertWaCanceled(wa2);
        endHibernate();
    }

	/**
	 * The twinned CTR1 and CTR2 share one AGV01 assignment, but only CTR1 is discharged. The twin
	 * that was not handled must then have no assignment and a false ITV dispatch flag.
	 */
	public void testDischOneOfTwin() throws BizViolation {
	   DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
	   // Both test data objects name AGV01, because a twin pair shares one carry Che.
	   DischargeSwappingTestData testData2 = initTestData(CTR_2, "010185", "010241.1", "AGV01", 100L);

	   startHibernateAtYard1111();
	   // The twin link is kept on testData1 only; testData2 keeps no reference back, so twin lift
	   // handling works only through testData1.
	   testData1.twinWith(testData2);
	   endHibernate();

	   startHibernateAtYard1111();
	   // One assignment is created for the twinned work instruction of testData1, and it is
	   // recorded as testData1's carry assignment only.
	   WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
	   endHibernate();

	   startHibernateAtYard1111();
	   wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
	   // Only CTR1 of the twins is discharged onto AGV01
	   testData1.processAgvToQcToLoad();
	   // A SINGLE lift is used, so only CTR1's fetch assignment and QC events are produced, even
	   // though testData1 has a twin.
	   testData1.dischargeContainerOnAgv("AGV.AGV01.C.F");

	   testData1.completeAgvLoadedAtQc(wa1);
	   endHibernate();

	   startHibernateAtYard1111();
	   wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
       testData1.getCarryWi();
       WorkInstruction wi2 = testData2.getCarryWi();

	   // Assert the other twin wi is still dispatchable
	   assertWiItvDispatchable(wi2);
	   endHibernate();
    }

	/**
	 * plan1 & plan2 are twinned and linked to the same WA which is linked to an AGV.
	 * plan3 & plan4 are twinned and linked to the same WA of another AGV.
	 * CTR1 alone is discharged onto the second AGV.
	 *
	 * Result:
	 * plan1 is linked to the second AGV's WA, plan2 and plan3 are linked to the first AGV's WA
	 * and plan4 is dispatchable. After CTR4 is discharged onto the first AGV, plan4 is linked
	 * to the first AGV's WA and plan2 and plan3 are dispatchable.
	 */
	public void testDischOneOfTwinOnDifferentAgv() throws BizViolation {
	   // Two twin pairs: CTR1 and CTR2 on AGV01, CTR3 and CTR4 on AGV02. Only CTR1 is discharged
	   // onto AGV02, and later only CTR4 onto AGV01, which checks how partial twin swaps
	   // redistribute the four work instructions.
	   DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
	   DischargeSwappingTestData testData2 = initTestData(CTR_2, "010185", "010241.1", "AGV01", 100L);
	   DischargeSwappingTestData testData3 = initTestData(CTR_3, "010191", "010161.1", "AGV02", 200L);
	   DischargeSwappingTestData testData4 = initTestData(CTR_4, "010192", "010181.1", "AGV02", 200L);

	   startHibernateAtYard1111();
	   testData1.twinWith(testData2);
	   testData3.twinWith(testData4);
	   endHibernate();

	   startHibernateAtYard1111();
	   // The pairs are dispatched through testData1 and testData3, and those are the only objects
	   // that hold a carry assignment key; that is why the later AGV moves go through testData1
	   // and testData3.
	   WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
	   WorkAssignment wa2 = testData3.dispatchCarryWiAsTwin();
	   endHibernate();

	   startHibernateAtYard1111();
	   wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
	   //Second agv goes to qc to get the 20ft
	   testData3.processAgvToQcToLoad();
	   //CTR1 gets discharged to agv02
	   testData1.dischargeContainerOnAgv("AGV.AGV02.C.F");

	   // AGV02 reports completion with its own wa2 after receiving CTR1.
	   testData3.completeAgvLoadedAtQc(wa2);
	   endHibernate();

	   startHibernateAtYard1111();
	   wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
	   wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
	   WorkInstruction wi1 = testData1.getCarryWi();
	   WorkInstruction wi2 = testData2.getCarryWi();
	   WorkInstruction wi3 = testData3.getCarryWi();
	   WorkInstruction wi4 = testData4.getCarryWi();

	   //assert wi1 is now linked to the wa of the AGV it was discharged on
	   assertWiLinkedToWa(wi1, wa2);

	   //assert wi2 is still linked to wa1
	   assertWiLinkedToWa(wi2, wa1);

	   assertWiLinkedToWa(wi3, wa1);

	   // After the first swap, wa2 holds wi1 and wa1 holds wi2 and wi3, so wi4 is the only work
	   // instruction with no assignment.
	   assertWiItvDispatchable(wi4);
	   endHibernate();

	   startHibernateAtYard1111();
	   wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
	   //First agv goes to qc to get the 20ft
	   testData1.processAgvToQcToLoad();
	   //CTR4 gets discharged to agv01
	   testData4.dischargeContainerOnAgv("AGV.AGV01.C.F");
	   // This second completion moves wi4 onto wa1, and the assertions below expect wi2 and wi3 to
	   // be released from it.
	   testData1.completeAgvLoadedAtQc(wa1);
	   endHibernate();

	   startHibernateAtYard1111();
	   wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
	   wi2 = testData2.getCarryWi();
	   wi3 = testData3.getCarryWi();
	   wi4 = testData4.getCarryWi();

	   // wa2 is not checked in this phase; the final state only covers wa1 and the two work
	   // instructions it gave up.
	   assertWiLinkedToWa(wi4, wa1);
	   assertWiItvDispatchable(wi2);
	   assertWiItvDispatchable(wi3);
	   endHibernate();
   }


    /**
     * plan1 & plan2 are twinned and linked to the same WA which is linked to an AGV.
     * plan3 & plan4 are twinned and linked to the same WA of another AGV.
     * plan1 & plan2 are twin discharged onto the second AGV.
     *
     * plan1 and plan2 are now linked to the second AGV's WA.
     * plan3 and plan4 are now linked to the first AGV's WA.
     */
    public void testSwapTwinDischarge() throws BizViolation {
        // Each twin pair has its own AGV. The pair of AGV01 is discharged as a twin lift onto
        // AGV02, so the two assignments should trade whole pairs: wa2 gets wi1 and wi2, and wa1
        // gets wi3 and wi4.
        DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
        DischargeSwappingTestData testData2 = initTestData(CTR_2, "010185", "010241.1", "AGV01", 100L);
        DischargeSwappingTestData testData3 = initTestData(CTR_3, "010191", "010161.1", "AGV02", 200L);
        DischargeSwappingTestData testData4 = initTestData(CTR_4, "010192", "010181.1", "AGV02", 200L);

        startHibernateAtYard1111();
        // Both pairs have to be twinned before dispatch, because dispatchCarryWiAsTwin looks up or
        // creates one assignment for the twinned work instruction.
        testData1.twinWith(testData2);
        testData3.twinWith(testData4);
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
        WorkAssignment wa2 = testData3.dispatchCarryWiAsTwin();
        endHibernate();

        startHibernateAtYard1111();
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        // Only AGV02, the receiver, travels to the QC. The twin discharge from testData1 then
        // dispatches two fetch assignments and reports both trolley-to-AGV moves, one per slot
        // string.
        testData3.processAgvToQcToLoad();
        //CTR1 and CTR2 get twin discharged to agv02
        testData1.dischargeContainerOnAgvAsTwin("AGV.AGV02.F.F", "AGV.AGV02.R.F");

        testData3.completeAgvLoadedAtQc(wa2);
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());

        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();
        // wa2 is not looked up again in this phase, and it is compared with the links read from
        // wi1 and wi2 in the current session.
        assertWiLinkedToWa(wi1, wa2);
        assertWiLinkedToWa(wi2, wa2);

        WorkInstruction wi3 = testData3.getCarryWi();
        WorkInstruction wi4 = testData4.getCarryWi();
        assertWiLinkedToWa(wi3, wa1);
        assertWiLinkedToWa(wi4, wa1);
   	    endHibernate();
   }


    /**
     * Both containers are discharged to the QC platform and identified, so their fetch is underway.
     * CTR1 is then put from the platform onto AGV02.
     *
     * Result:
     * plan1 is linked to wa2 and plan2 is linked to wa1.
     */
    public void testDischSwapFetchUnderwayContainers() throws BizViolation {
        // Giving platform positions sends both containers through the QC platform. With the
        // position set, dischargeContainer and dischargeOnAgv add the platform legs.
        DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L, "QCPLATFORM.QC102.LS.C");
        DischargeSwappingTestData testData2 = initTestData(CTR_2, "010185", "010241.1", "AGV02", 200L, "QCPLATFORM.QC102.WS.C");

        startHibernateAtYard1111();
        WorkAssignment wa1 = testData1.dispatchCarryWi();
        WorkAssignment wa2 = testData2.dispatchCarryWi();
        endHibernate();

        startHibernateAtYard1111();
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        // AGV02 goes to the QC before either container is fetched, so it is waiting there when
        // CTR1 later comes off the platform.
        testData2.processAgvToQcToLoad();

        // Each container gets its own QC fetch assignment, and that assignment is passed to the
        // platform and identification events that follow.
        WorkAssignment fetchWa1 = testData1.dispatchQcMove();
        // This reports the vessel-to-trolley and trolley-to-platform moves and then the
        // identification of the unit, which the assertions below expect to leave the work
        // instruction in FETCH_UNDERWAY.
        testData1.dischargeToPlatformAndIdentify(fetchWa1);

        WorkAssignment fetchWa2 = testData2.dispatchQcMove();
        testData2.dischargeToPlatformAndIdentify(fetchWa2);
        endHibernate();

        // Both move stages are checked in a new session, so they reflect what the previous session
        // committed.
        startHibernateAtYard1111();
        //FETCH underway for both containers
        assertEquals(WiMoveStageEnum.FETCH_UNDERWAY, testData1.getCarryWi().getWiMoveStage());
        assertEquals(WiMoveStageEnum.FETCH_UNDERWAY, testData2.getCarryWi().getWiMoveStage());
        endHibernate();

        // The fetch assignment is looked up by key in this session. Because testData1 has a
        // platform position, the two-argument dischargeOnAgv first reports the platform-to-trolley
        // lift and then the trolley-to-AGV02 move.
        startHibernateAtYard1111();
        // CTR1 goes from platform to AGV02
        testData1.dischargeOnAgv("AGV.AGV02.C.F", WorkAssignment.hydrate(fetchWa1.getPrimaryKey()));
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();

        // Assert that ctr1 wi has been linked to wa2
        assertWiLinkedToWa(wi1, wa2);
        // Assert that wa1 has been linked to ctr2 wi
        assertWiLinkedToWa(wi2, wa1);

        // The AGV2 is carrying CTR 1 from the platform to block
        assertCarryMoveHistory(testData1.getCarryWi(), testData2.getCarryChe());
        // The AGV2 is carrying CTR 1 from the platform to block
        assertCheIsCarryingWis(testData2.getCarryChe(), wi1);
        endHibernate();
    }

    /**
     * AGV02's WA for CTR2 is only predispatched. CTR2 is discharged onto AGV01.
     *
     * WI2 is now linked with WA1.
     * WA2 now is linked with WI1.
     */
    public void testSwapFromPredispatchedAgv() throws BizViolation {
        // CTR2's AGV02 assignment is only pre-dispatched (PENDING_DISPATCH) when CTR2 lands on
        // AGV01. The swap must still give wa2 to wi1, and when the pending wa2 is dispatched
        // later, its status is expected to be UNKNOWN.
        DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
        DischargeSwappingTestData testData2 = initTestData(CTR_2, "010185", "010241.1", "AGV02", 200L);

        startHibernateAtYard1111();
        WorkAssignment wa1 = testData1.dispatchCarryWi();
        // The pre-dispatch asks for an ITV_RECEIVE move with ROWHIGH for both transfer locations,
        // undefined transfer type requests, and the current time.
        WorkAssignment wa2 = getControlDispatcher().preDispatchUnitMove(testData2.getCarryWi(),
                                                               testData2.getCarryChe().getCheGkey(),
                                                               WaMovePurposeEnum.ITV_RECEIVE,
                                                               TransferLocationEnum.ROWHIGH,
                                                               QueueServerClass.getUndefinedTransferTypeRequest(),
                                                               TransferLocationEnum.ROWHIGH,
                                                               QueueServerClass.getUndefinedTransferTypeRequest(),
                                                               new Date());
        // Both checks run before the swap: the new assignment must be PENDING_DISPATCH and already
        // linked to wi2.
        assertEquals("Work Assignment status should be ", WaStatusEnum.PENDING_DISPATCH,  wa2.getWorkassignmentStatusEnum());
        assertWiLinkedToWa(testData2.getCarryWi(), wa2);
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        //AGV01 goes to the QC and is loaded with CTR2
        testData1.processAgvToQcToLoad();
        testData2.dischargeContainerOnAgv("AGV.AGV01.C.F");
        testData2.completeAgvLoadedAtQc(wa1);
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();

        // Assert that ctr2 wi has been linked to wa1
        assertWiLinkedToWa(wi2, wa1);
        // Assert that wa2 has been linked to ctr1 wi
        assertWiLinkedToWa(wi1, wa2);

        // Agv01 is carrying ctr2 to the Block
        assertCarryMoveHistory(testData2.getCarryWi(), testData1.getCarryChe());
        // Agv01 is carrying ctr2 to the Block
        assertCheIsCarryingWis(testData1.getCarryChe(), wi2);
        endHibernate();

        startHibernateAtYard1111();
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        // Dispatching the pending wa2 happens only after the swap has moved it to wi1, and the
        // result of that dispatch is what the status check below reads.
        wa2 = getControlDispatcher().dispatchPendingWorkAssignment(wa2);
        endHibernate();

        startHibernateAtYard1111();
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        // UNKNOWN is the status this test expects from dispatching a pending assignment after the
        // swap moved it to another work instruction.
        assertEquals("Work Assignment status should be ", WaStatusEnum.UNKNOWN,  wa2.getWorkassignmentStatusEnum());
        endHibernate();
    }

    /*
    *    CTR1 & CTR2 are twins dispatched for AGV01 and are discharged onto AGV02 from two threads at once.
    *
    *    Result:
    *    wi1 and wi2 are linked to wa2
    *    wi3 is linked to wa1
    */
    public void testDischSwapMultipleThreads() throws Exception {
        // CTR1 and CTR2 are twins on AGV01 and go through the platform positions, while CTR3 is a
        // single on AGV02. The two twins are then placed on AGV02 from two threads at the same
        // time.
        DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L, "QCPLATFORM.QC102.LS.C");
        DischargeSwappingTestData testData2 = initTestData(CTR_2,  "010185", "010241.1", "AGV01", 100L, "QCPLATFORM.QC102.WS.C");
        DischargeSwappingTestData testData3 = initTestData(CTR_3, "010186", "010221.1", "AGV02", 200L);

        startHibernateAtYard1111();
        testData1.twinWith(testData2);
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
        // CTR3 gets an ordinary single dispatch, and its assignment wa2 is the one that should
        // receive both twins.
        WorkAssignment wa2 = testData3.dispatchCarryWi();
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        testData1.processAgvToQcToLoad();

        // Both fetch assignments are created in the main-thread session and passed to the worker
        // threads as keys.
        WorkAssignment fetchWa1 = testData1.dispatchQcMove();
        WorkAssignment fetchWa2 = testData2.dispatchQcMove();


        // Both containers are reported as lifted from the vessel to the main trolley in TWIN mode.
        // No platform leg is reported here, even though platform positions were given.
        QcTasks.processQcUnknownCntrHandled(fetchWa1, testData1.getQcRefId(), testData1.getTranId(), getEciPositionFor("VESSEL.CLAD01"), getEciPositionFor("QCSPREADER.QC102.M.C.C"), EciCraneLiftMode.TWIN);
        QcTasks.processQcUnknownCntrHandled(fetchWa2, testData2.getQcRefId(), testData2.getTranId(), getEciPositionFor("VESSEL.CLAD01"), getEciPositionFor("QCSPREADER.QC102.M.C.C"), EciCraneLiftMode.TWIN);
        // A call on testData1 identifies both units, because testData1 is the object that holds
        // the twin link and sends the second identification for fetchWa2.
        testData1.identifyContainer(fetchWa1, fetchWa2, EciCraneLiftMode.TWIN);

        endHibernate();

        // Final copies let the anonymous callables below refer to the fetch assignments. Only
        // their keys are used, and each thread looks the assignment up in its own transaction.
        final WorkAssignment _fetchWa1 = fetchWa1;
        final WorkAssignment _fetchWa2 = fetchWa2;
        // Each callable opens its own transaction through sessionForYard1111().invoke and reports
        // one known-unit move from the trolley to an AGV02 slot. The returned object is only a
        // marker that call() finished without throwing.
        Callable discharge1OnAgv2 = new Callable() {
            public Object call() throws Exception {
                sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                    protected void doInTransaction() {
                        try {
                        //CTR1 gets discharged onto AGV02
                            WorkAssignment wa = WorkAssignment.hydrate(_fetchWa1.getPrimaryKey());
                            // This thread places CTR1 at one AGV02 slot string, and the other
                            // thread places CTR2 at a different slot string of the same AGV.
                            QcTasks.processQcKnownCntrHandled(wa, testData1.getQcRefId(),testData1.getTranId(), getEciPositionFor("QCSPREADER.QC102.M.C.C"), getEciPositionFor("AGV.AGV02.R.U"), EciCraneLiftMode.TWIN, null);
                        }
                        catch(BizViolation inBv) {
                            failOnException(inBv.getMessage(), inBv);
                        }
                    }});
                return new Object();
            }
        };
        Callable discharge2OnAgv2 = new Callable() {
            public Object call() throws Exception {
                sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                    protected void doInTransaction() {
                        try {
                        //CTR2 gets discharged onto AGV02
                            WorkAssignment wa = WorkAssignment.hydrate(_fetchWa2.getPrimaryKey());
                            // This thread uses testData2's own QC reference and transaction id,
                            // because each thread reports only its own container.
                            QcTasks.processQcKnownCntrHandled(wa, testData2.getQcRefId(),testData2.getTranId(), getEciPositionFor("QCSPREADER.QC102.M.C.C"), getEciPositionFor("AGV.AGV02.F.U"), EciCraneLiftMode.TWIN, null);
                        }
                        catch(BizViolation inBv) {
                            failOnException(inBv.getMessage(), inBv);
                        }
                    }});
                return new Object();
            }
        };
        // The two tasks are not ordered against each other, because both run on a two-thread pool
        // and run at the same time.
        List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
        tasks.add(discharge1OnAgv2);
        tasks.add(discharge2OnAgv2);
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        // invokeAll blocks until both tasks have finished, either normally or by throwing.
        List<Future<Object>> results = executorService.invokeAll(tasks);
        for(Future<Object> obj : results) {
            // Because the futures are already complete, get returns at once; if a task threw, get
            // throws ExecutionException, which fails the test, and otherwise the non-null marker
            // is checked.
            assertNotNull(obj.get(5, TimeUnit.SECONDS));
        }

        startHibernateAtYard1111();
        wa2 = WorkAssignment.hydrate(wa2.getPrimaryKey());
        //AGV2 loaded with the 2 twins
        testData1.completeAgvLoadedAtQc(wa2);
        endHibernate();

        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
        wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();
        WorkInstruction wi3 = testData3.getCarryWi();

        // Assert that ctr1 wi has been linked to wa2
        assertWiLinkedToWa(wi1, wa2);
        // Assert that wa2 has been linked to ctr2 wi
        assertWiLinkedToWa(wi2, wa2);
        // Assert that ctr3 wi is now linked to wa1
        assertWiLinkedToWa(wi3, wa1);
        endHibernate();
    }

    /** CTR2 has a predispatched WA for AGV02 and is discharged onto AGV01 while another thread
    *   dispatches that pending WA.
    *
    *   WI2 will be carried by AGV01 only.
    */
    public void testWiBeingDischargedProcessedByCheDispatcherThread() throws Exception {
        // CTR2 has only a pre-dispatched assignment for AGV02 while it is being placed on AGV01.
        // One thread places it while another dispatches that pending assignment, and in the end
        // AGV01 must be the only carrier of wi2.
        DischargeSwappingTestData testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
        DischargeSwappingTestData testData2 = initTestData(CTR_2, "010186", "010221.1", "AGV02", 200L);

        startHibernateAtYard1111();
        testData1.dispatchCarryWi();
        // The key is taken out as a final local, so the dispatcher thread can look up wa2 in its
        // own transaction.
        WorkAssignment wa2 = testData2.preDispatchWi();
        final Serializable wa2Gkey = wa2.getWorkassignmentGkey();
        endHibernate();

        startHibernateAtYard1111();
        //AGV01 goes to the QC to load
        testData1.processAgvToQcToLoad();
        //This makes CTR2 Fetch Underway
        WorkAssignment fetchWa2 = testData2.dispatchQcMove();

        // CTR2 is reported as lifted from the vessel as a SINGLE; this fetch is what puts it into
        // FETCH_UNDERWAY before the threads start.
        QcTasks.processQcUnknownCntrHandled(fetchWa2, testData2.getQcRefId(), testData2.getTranId(), getEciPositionFor("VESSEL.CLAD01"), getEciPositionFor("QCSPREADER.QC102.M.C.C"), EciCraneLiftMode.SINGLE);
        // A null second assignment is passed; with SINGLE mode, identifyContainer never reads it.
        testData2.identifyContainer(fetchWa2, null, EciCraneLiftMode.SINGLE);
        endHibernate();

        final WorkAssignment _fetchWa2 = fetchWa2;
        // Places CTR2 at an AGV01 slot string from inside its own transaction, in a race with the
        // dispatcher callable below.
        Callable<Object> dischargeWI2OnAgv1 = new Callable<Object>() {
            public Object call() {
                sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                    protected void doInTransaction() {
                        try {
                            //CTR2 gets discharged onto AGV01
                            WorkAssignment wa = WorkAssignment.hydrate(_fetchWa2.getPrimaryKey());
                            QcTasks.processQcKnownCntrHandled(wa, testData2.getQcRefId(),testData2.getTranId(), getEciPositionFor("QCSPREADER.QC102.M.C.C"), getEciPositionFor("AGV.AGV01.R.U"), EciCraneLiftMode.SINGLE, null);
                        }
                        catch(BizViolation inBv) {
                            failOnException(inBv.getMessage(), inBv);
                        }
                    }});
                return new Object();
            }
        };

        // Dispatches the pending assignment of wi2 inside a separate transaction, so both threads
        // may act on wi2 while the other transaction is still open.
        Callable<Object> dispatchPendingWaForWI2 = new Callable<Object>() {
            public Object call() {
                sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                    protected void doInTransaction() {
                        try {
                            //Force the WA to be available for dispatch
                            WorkAssignment wa = WorkAssignment.hydrate(wa2Gkey);
                            getControlDispatcher().dispatchPendingWorkAssignment(wa);
                            //Keep the transaction open briefly while the discharge thread runs
                            Thread.sleep(50);
                        }
                        catch(BizViolation inBv) {
                            failOnException(inBv.getMessage(), inBv);
                        }
                        catch(InterruptedException inEx) {
                            failOnException(inEx.getLocalizedMessage(), inEx);
                        }
                    }});
                return new Object();
            }
        };

        List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
        // The dispatcher task is added first, but with a two-thread pool that order does not
        // decide which transaction commits first.
        tasks.add(dispatchPendingWaForWI2);
        tasks.add(dischargeWI2OnAgv1);
        ExecutorService executorService = Executors.newFixedThreadPool(2);

        List<Future<Object>> results = executorService.invokeAll(tasks);
        for(Future<Object> obj : results) {
            assertNotNull(obj.get(5, TimeUnit.SECONDS));
        }

        startHibernateAtYard1111();
        WorkInstruction wi2 = testData2.getCarryWi();

        //wi2 should be carried by agv01
        assertEquals("WI move history carry che id ", testData1.getCarryChe().getCheId(), wi2.getMvhsCarryCheIndex());
        assertEquals("WI move history carry che name ", testData1.getCarryChe().getCheShortName(), wi2.getMvhsCarryCheId());

        // The finder must return exactly one work instruction for AGV01, and it must be wi2; this
        // rules out wi2 being carried by both AGVs as well as AGV01 carrying anything else.
        List<WorkInstruction>  wiOnAgv01  = getControlFinder().findWorkInstructionsCarriedByItvOrChe(testData1.getCarryChe());
        assertNotNull(wiOnAgv01 );
        assertEquals("Work instruction carried by [" + testData1.getCarryChe().getCheShortName() + "] should be ", 1, wiOnAgv01.size());
        assertTrue("Work instruction carried by [" + testData1.getCarryChe().getCheShortName() + "] should contain ", wiOnAgv01.contains(wi2));
        endHibernate();
    }


    /**
     * Compares the work assignment read from the work instruction's ITV link with the expected one
     * by equals, and uses describeWi in the failure message.
     */
    private void assertWiLinkedToWa(WorkInstruction inWi, WorkAssignment inWa) {
        assertEquals(inWi.describeWi() + " should be linked to WorkAssignment ", inWa, inWi.getWiItvWorkAssignment());
    }

    /**
     * A work instruction counts as dispatchable again only when two things hold: it has no ITV
     * work assignment and its ITV dispatch flag is false.
     */
    private void assertWiItvDispatchable(WorkInstruction inWorkInstruction) {
        WorkAssignment wa = inWorkInstruction.getWiItvWorkAssignment();
        assertNull("WI should not be linked to any WA, but linked to " + wa, wa);
        assertFalse("WI's ecStateItvDispatch should be false ", inWorkInstruction.getWiEcStateItvDispatch());
    }

    /**
     * PENDING_REJECTION is the status these tests accept as meaning the assignment was cancelled
     * after its work moved elsewhere.
     */
    private void assertWaCanceled(WorkAssignment inWa) {
        assertEquals("Wa status is not canceled ", WaStatusEnum.PENDING_REJECTION, inWa.getWorkassignmentStatusEnum());
    }

    /**
     * Reads the move history of the work instruction, which must exist, and checks it against the
     * expected carrier.
     */
    private void assertCarryMoveHistory(WorkInstruction inWi, Che inCarryChe) {

        MoveHistory moveHistory = inWi.getWiMoveHistory();
        assertNotNull(moveHistory);
        // The Che short name is compared with MvhsCarryCheId and the Che id with
        // MvhsCarryCheIndex, exactly as the getters are named.
        assertEquals("MoveHistory's Carry Che should be ", inCarryChe.getCheShortName(), moveHistory.getMvhsCarryCheId());
        assertEquals("MoveHistory's Carry Che Index should be ", inCarryChe.getCheId(), moveHistory.getMvhsCarryCheIndex());
    }

    /**
     * Runs once from the first setUp, inside an open session, and fills the static Che key fields
     * that initTestData and DischargeSwappingTestData read later.
     */
    private void resetYardAndCheData() {
        initAscBlockAndChe();
        initQcChe();
        initAgvs();
    }

    private void initQcChe() {
        // The QC key stored here is passed to initUnits for every container, so every test
        // discharges at QC102.
        _qc102CheGkey = ControlTestUtils.initQcChe(QC102, "QC102T").getCheGkey();
    }

    private void initAscBlockAndChe() {
        // Two ASC blocks and their Che records are created; their keys are stored, and this code
        // reads them nowhere else.
        _asc01CheGkey = ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", null, "ASC01").getCheGkey();
        _asc02CheGkey = ControlTestUtils.initAscBlockAndChe("02ASC", "02WS", null, "ASC02").getCheGkey();
    }

    private void initAgvs() {
        // Builds the short names by appending the digit to "AGV0", so i from 1 to 5 gives AGV01 to
        // AGV05; the pattern fits only single-digit numbers, so 10 would give AGV010.
        for(int i = 1; i <= 5; i++) {
            String agvShortName = "AGV0" + i;
            // The map goes from short name to Che key, and it is how initTestData turns a carry
            // Che name such as AGV02 into the key passed to initUnits.
            _agvChe.put(agvShortName, ControlTestUtils.initAgvChe(agvShortName).getCheGkey());
        }
    }

    /**
     * Uses a null platform position, which makes every discharge go straight from the trolley to
     * the AGV.
     */
    private DischargeSwappingTestData initTestData(String inUnitId, String inOrigin, String inDestination, String inCarryCheName, Long inTranId) throws BizViolation {
        return initTestData(inUnitId, inOrigin, inDestination, inCarryCheName, inTranId, null);
    }

    /**
     * Creates and initializes the test data in its own session, so the units and Che resets are
     * committed before the test opens its dispatch session.
     */
    private DischargeSwappingTestData initTestData(String inUnitId, String inOrigin, String inDestination, String inCarryCheName, Long inTranId, String inPlatformPos) throws BizViolation {
        startHibernateAtYard1111();
        DischargeSwappingTestData testData = new DischargeSwappingTestData(inUnitId, inOrigin, inDestination, inCarryCheName, inTranId, inPlatformPos);
        testData.initTestData();
        endHibernate();
        return testData;
    }

    /**
     * Static so it survives across test instances, along with the one-time setup flag; a name that
     * is not in the map gives a null key.
     */
    private static Map<String, Serializable> _agvChe = new HashMap<String, Serializable>();
    private static final String YARD_MODEL_CODE = "40286";
    /**
     * Set after the first successful one-time setup; if that setup throws, the flag stays false
     * and the next test tries again.
     */
    private static boolean _testEnvInitialized = false;

    //Shared Entities
    private static final String CV_ID = "CLAD01";
    /**
     * These constants are not read by the code shown; the three position constants below are used
     * by the discharge helpers.
     */
    private static final String QUEUE_A = "WQA";
    private static final String QUEUE_B = "WQB";
    private static final String QC102 = "QC102";
    private static final String TEAMS_POS_QC102_TP = "QCTP.QC102";
    /**
     * Origin and main trolley positions are the endpoints of every vessel-to-trolley event
     * reported by dischargeContainer and dischargeToPlatform.
     */
    private static final String TEAMS_POS_ORIGIN = "VESSEL.CLAD01";
    private static final String TEAMS_POS_MAIN_TROLLEY = "QCSPREADER.QC102.M.C.C";

    /**
     * Unit ids for up to five containers; setUp purges moves before each test, so tests can reuse
     * the same ids.
     */
    private static final String CTR_1 = "TEST1434001";
    private static final String CTR_2 = "TEST1434002";
    private static final String CTR_3 = "TEST1434003";
    private static final String CTR_4 = "TEST1434004";
    private static final String CTR_5 = "TEST1434005";

    /**
     * Set by resetYardAndCheData in the one-time setup; only the QC key is read by the code shown.
     */
    private static Serializable _asc01CheGkey;
    private static Serializable _asc02CheGkey;
    private static Serializable _qc102CheGkey;



    private static final Logger LOGGER = Logger.getLogger(DischargeSwappingSaTestSuite.class);

    /**
     * Wraps one container's data and adds the state the swap tests need: the carry assignment key
     * for later lookups, keys of the fetch assignments it dispatched, and an optional twin partner
     * whose QC events it sends for twin lifts. It is an inner class so it can call the outer
     * test's dispatcher, position and session helpers.
     */
    private class DischargeSwappingTestData {
        /**
         * Kept as keys rather than objects, so the same assignment can be looked up again in a
         * later session.
         */
        private Serializable _fetchWa1Gkey;
        private Serializable _fetchWa2Gkey;
        private Serializable _carryWaGkey;
        private BasicVesselDschOnAgvJobTestData _testData;
        /**
         * Set only on the object whose twinWith was called; when it is null, every twin-mode
         * branch skips the partner's events.
         */
        private DischargeSwappingTestData _twinTestData;

        /**
         * Only unit id, origin, destination and carry Che name override the defaults, and the
         * other five overrides are null. The platform position is stored even when null, and a
         * null value is what turns off the platform legs.
         */
        private DischargeSwappingTestData(String inUnitId, String inOrigin, String inDestination, String inCarryCheName, Long inTranId, String inPlatformPosition) {
            _testData = BasicVesselDschOnAgvJobTestData.getDefaultDataWithOverrides(
                    inUnitId, inOrigin, inDestination, inCarryCheName, null, null, null, null, null);
            _testData.setTeamsPosQcPlatform(inPlatformPosition);
        }

        /**
         * Must run inside an open session. It creates the units for QC102 and the AGV named by the
         * carry Che, then resets the fetch, carry and put Che.
         */
        private void initTestData() throws BizViolation {
            // The AGV key comes from the static map filled in setUp, so a carry Che name outside
            // AGV01 to AGV05 yields a null key here.
            _testData.initUnits(_qc102CheGkey, _agvChe.get(_testData.getCarryCheName()), null);
            resetChe(_testData.getFetchChe());
            resetChe(_testData.getCarryChe());
            resetChe(_testData.getPutChe());
        }

        /**
         * A null Che is skipped; otherwise the Che is put in an IDLE job step and WORKING status,
         * so dispatch from earlier tests does not carry over.
         */
        private void resetChe(Che inChe) throws BizViolation {
            if(inChe != null) {
                inChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                inChe.setCheStatusEnum(CheStatusEnum.WORKING);
            }
        }

        /**
         * Saves the partner for twin-lift events and twins the two carry work instructions. Only
         * this side keeps the link, so twin discharges must be started from this object.
         */
        private void twinWith(DischargeSwappingTestData inTestData) throws BizViolation {
            _twinTestData = inTestData;
            // Needs an open session and both work instructions already created by initTestData.
            ControlTestUtils.twinUpPlans(getCarryWi(), inTestData.getCarryWi());
        }

        /**
         * Pre-dispatches the carry work instruction to this object's carry Che as ITV_RECEIVE with
         * NONE transfer locations. It does not set _carryWaGkey, so getCarryWa cannot be used
         * after this call alone.
         */
        private WorkAssignment preDispatchWi() throws BizViolation {
            WorkAssignment wa = getControlDispatcher().preDispatchUnitMove(getCarryWi(),
                                                               getCarryChe().getCheGkey(),
                                                               WaMovePurposeEnum.ITV_RECEIVE,
                                                               TransferLocationEnum.NONE,
                                                               QueueServerClass.getUndefinedTransferTypeRequest(),
                                                               TransferLocationEnum.NONE,
                                                               QueueServerClass.getUndefinedTransferTypeRequest(),
                                                               new Date());
            // A null pre-dispatch result fails the test here, before callers read the assignment's
            // key.
            Assert.assertNotNull(wa);
            return wa;
        }

        /**
         * The assignment key is saved before the status change, so getCarryWa can look it up
         * later; processAgvToQcToLoad depends on this call or its twin variant having run first.
         */
        private WorkAssignment dispatchCarryWi() throws BizViolation {
            WorkAssignment wa = _testData.dispatchCarryWi();
            _carryWaGkey = wa.getWorkassignmentGkey();
            // ACCEPTED is set directly on the object and is written when the session ends, so the
            // AGV is treated as having taken the job before the travel events run.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            return wa;
        }

        /**
         * Looks up or creates the one assignment shared by a twinned pair. Only this object
         * records the key, so the partner's getCarryWa stays unset.
         */
        private WorkAssignment dispatchCarryWiAsTwin() throws BizViolation {
            WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(getCarryChe(), getCarryWi());
            _carryWaGkey = wa.getWorkassignmentGkey();
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            return wa;
        }


       /**
        * Sends the AGV of this object's carry assignment to the QC transfer point: a travel event,
        * then an arrival event stamped with the current time. It needs a prior carry dispatch.
        */
       void processAgvToQcToLoad() throws BizViolation {
            AgvTasks.processAgvTravelToQcToLoad(getCarryWa());
            // The arrival time is taken after the travel call returns, so it cannot be earlier
            // than the travel event.
            Date timeAtDestination = Calendar.getInstance().getTime();
            AgvTasks.processAgvAtQcToLoad(getCarryWa(), getEciPositionFor(TEAMS_POS_QC102_TP), timeAtDestination);
            // Flushing writes the AGV changes to the database before the QC discharge events that
            // follow in the same session read them.
            HibernateApi.getInstance().flush();

        }

        /**
         * Takes the assignment as a parameter because, after a swap, the AGV that was loaded may
         * hold another container's assignment.
         */
        void completeAgvLoadedAtQc(WorkAssignment inCarryWa) throws BizViolation {
            _testData.completeAgvLoadedAtQc(inCarryWa);
        }

        /**
         * Each call returns a fresh result from the wrapped data, so the twin path below calls it
         * twice to get two fetch assignments.
         */
        WorkAssignment dispatchQcMove() throws BizViolation {
            return _testData.dispatchQcMove();
        }

        /**
         * Single discharge of this container onto one AGV slot, with no second slot and no second
         * fetch assignment.
         */
        void dischargeContainerOnAgv(String inAgvPos) throws BizViolation {
            dischargeContainer(inAgvPos, null, EciCraneLiftMode.SINGLE);
        }

        void dischargeContainerOnAgvAsTwin(String inAgvPos1, String inAgvPos2) throws BizViolation {
            dischargeContainer(inAgvPos1, inAgvPos2, EciCraneLiftMode.TWIN);
        }

        /**
         * Replays a full discharge: fetch dispatch, vessel-to-trolley lift, an optional platform
         * drop, identification, and placement on the AGV. With TWIN mode and a partner set, every
         * event is repeated for the partner with the partner's QC reference and ids.
         */
        void dischargeContainer(String inAgvPos, String inAgvPos2, EciCraneLiftMode inLiftMode) throws BizViolation {
            // The key is saved on this object and the assignment is looked up again by key, so the
            // events below work on the assignment of the current session.
            _fetchWa1Gkey = dispatchQcMove().getWorkassignmentGkey();
            WorkAssignment fetchWa1 = WorkAssignment.hydrate(_fetchWa1Gkey);

            WorkAssignment fetchWa2 = null;
            // A second fetch assignment is dispatched in TWIN mode even without a partner, but
            // without a partner no QC events are sent for it.
            if(EciCraneLiftMode.TWIN.equals(inLiftMode)) {
                _fetchWa2Gkey = dispatchQcMove().getWorkassignmentGkey();
                fetchWa2 = WorkAssignment.hydrate(_fetchWa2Gkey);
            }

            // The first lift reports an unknown container moving from the vessel position to the
            // main trolley.
            QcTasks.processQcUnknownCntrHandled(fetchWa1, getQcRefId(), getTranId(), getEciPositionFor(TEAMS_POS_ORIGIN), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), inLiftMode);

            if(EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                QcTasks.processQcUnknownCntrHandled(fetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(), getEciPositionFor(TEAMS_POS_ORIGIN), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), inLiftMode);
            }

            // Only a non-null platform position adds the trolley-to-platform legs; a null position
            // goes straight from the trolley to the AGV.
            if(_testData.getTeamsPosQcPlatform() != null) {
                dischargeToPlatform(fetchWa1, fetchWa2, inLiftMode);
            }

            // Identification comes before placement on the AGV, so the known-container move below
            // refers to a unit the QC has already named.
            identifyContainer(fetchWa1, fetchWa2, inLiftMode);
            dischargeOnAgv(inAgvPos, inAgvPos2, fetchWa1, fetchWa2, inLiftMode);
        }

        void dischargeOnAgv(String inAgvPos, WorkAssignment inFetchWa) throws BizViolation {
            dischargeOnAgv(inAgvPos, null, inFetchWa, null, EciCraneLiftMode.SINGLE);
        }


        /**
         * With a platform set, it first reports lifting the container from the platform back onto
         * the trolley; it then reports the known container moving from the trolley to the AGV
         * slot, and does the same for the twin partner's slot in TWIN mode.
         */
        void dischargeOnAgv(String inAgvPos, String inAgvPos2, WorkAssignment inFetchWa1, WorkAssignment inFetchWa2, EciCraneLiftMode inLiftMode) throws BizViolation {
            // The platform check uses this object's position, but the twin's lift uses the
            // partner's own platform position.
            if(_testData.getTeamsPosQcPlatform() != null) {
                QcTasks.processQcUnknownCntrHandled(inFetchWa1, getQcRefId(), getTranId(), getEciPositionFor(_testData.getTeamsPosQcPlatform()), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), inLiftMode);
                if(EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                    QcTasks.processQcUnknownCntrHandled(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(), getEciPositionFor(_twinTestData.getTeamsPosQcPlatform()), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), inLiftMode);
                }
            }

            // The final leg uses the known-container event, because identification has already
            // happened by this point in every caller shown.
            QcTasks.processQcKnownCntrHandled(inFetchWa1, getQcRefId(), getTranId(), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), getEciPositionFor(inAgvPos), inLiftMode, null);
            // The partner's container goes to the second slot string, which is null in single mode
            // and is used only on this twin branch.
            if(EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                QcTasks.processQcKnownCntrHandled(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), getEciPositionFor(inAgvPos2), inLiftMode, null);
            }
        }

        /**
         * Names the unit on each fetch assignment using its QC reference. In TWIN mode with a
         * partner, the partner's unit is identified on the second assignment.
         */
        void identifyContainer(WorkAssignment inFetchWa1, WorkAssignment inFetchWa2, EciCraneLiftMode inLiftMode) throws BizViolation {
            QcTasks.processQcUnknownCntrIdentified(inFetchWa1, getQcRefId(), getUnitId(), null);
            if(EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                QcTasks.processQcUnknownCntrIdentified(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getUnitId(), null);
            }
        }

        /**
         * Reports two unknown-container legs per container: vessel to main trolley, then main
         * trolley to the platform position. This is the path after which the tests expect
         * FETCH_UNDERWAY.
         */
        void dischargeToPlatform(WorkAssignment inFetchWa1, WorkAssignment inFetchWa2, EciCraneLiftMode inLiftMode) throws BizViolation {
            QcTasks.processQcUnknownCntrHandled(inFetchWa1, getQcRefId(), getTranId(), getEciPositionFor(TEAMS_POS_ORIGIN), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), inLiftMode);
            if(EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                QcTasks.processQcUnknownCntrHandled(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(), getEciPositionFor(TEAMS_POS_ORIGIN), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), inLiftMode);
            }

            // The drop uses this object's platform position; if it is null, the destination
            // position comes from a null name.
            QcTasks.processQcUnknownCntrHandled(inFetchWa1, getQcRefId(), getTranId(), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), getEciPositionFor(_testData.getTeamsPosQcPlatform()), inLiftMode);
            if(EciCraneLiftMode.TWIN.equals(inLiftMode) && _twinTestData != null) {
                QcTasks.processQcUnknownCntrHandled(inFetchWa2, _twinTestData.getQcRefId(), _twinTestData.getTranId(), getEciPositionFor(TEAMS_POS_MAIN_TROLLEY), getEciPositionFor(_twinTestData.getTeamsPosQcPlatform()), inLiftMode);
            }
        }

        /**
         * Single-lift version: platform drop and identification for one fetch assignment, without
         * placing the container on an AGV.
         */
        void dischargeToPlatformAndIdentify(WorkAssignment inFetchWa1) throws BizViolation {
            dischargeToPlatform(inFetchWa1, null, EciCraneLiftMode.SINGLE);
            identifyContainer(inFetchWa1, null, EciCraneLiftMode.SINGLE);
        }

        /**
         * Twin version; the partner's events are sent only if twinWith was called on this object.
         */
        void dischargeToPlatformAndIdentifyAsTwin(WorkAssignment inFetchWa1, WorkAssignment inFetchWa2) throws BizViolation {
            dischargeToPlatform(inFetchWa1, inFetchWa2, EciCraneLiftMode.TWIN);
            identifyContainer(inFetchWa1, inFetchWa2, EciCraneLiftMode.TWIN);
        }

        /**
         * General form with the lift mode chosen by the caller; a SINGLE mode ignores the second
         * assignment.
         */
        void dischargeToPlatformAndIdentify(WorkAssignment inFetchWa1, WorkAssignment inFetchWa2, EciCraneLiftMode inLiftMode) throws BizViolation {
            dischargeToPlatform(inFetchWa1, inFetchWa2, inLiftMode);
            identifyContainer(inFetchWa1, inFetchWa2, inLiftMode);
        }

        Che getFetchChe() {
            return _testData.getFetchChe();
        }

        Che getCarryChe() {
            return _testData.getCarryChe();
        }

        WorkInstruction getCarryWi() {
            return _testData.getCarryWi();
        }

        /**
         * Looks up the carry assignment by the key saved at dispatch, so every call returns the
         * assignment of the current session.
         */
        public WorkAssignment getCarryWa() {
            return WorkAssignment.hydrate(_carryWaGkey);
        }

        String getQcRefId() {
            return _testData.getQcRefId();
        }

        String getTeamsPosQcPlatform() {
            return _testData.getTeamsPosQcPlatform();
        }

        /**
         * The QC transaction id is stored as a number in the wrapped data, and the QC event calls
         * need it as a string.
         */
        String getTranId() {
            return String.valueOf(_testData.getQcTransId());
        }

        /**
         * The unit id that identifyContainer reports, including for the twin partner.
         */
        public String getUnitId() {
            return _testData.getUnitId();
        }
    }

}
