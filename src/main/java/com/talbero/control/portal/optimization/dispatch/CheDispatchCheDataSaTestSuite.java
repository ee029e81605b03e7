package com.talbero.control.portal.optimization.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.portal.dispatch.CheDispatchJobData;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.framework.persistence.HibernateApi;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests using strange data, for example: is there an AGV that is stuck because the che pool is bad.
 */
public class CheDispatchCheDataSaTestSuite extends BaseDispatchTestCase {

    private static final String AGV_NAME = "D-AGV";
    private static final String FETCH_ASC_NAME = "F-ASC";
    private static final String CARRY_ASC_NAME = "C-ASC";

    private static final String UNIT_PREFIX = "DAGV";

    private static final String ORIGIN_ASC_BLOCK_NAME = "03ASC";
    private static final String ORIGIN_ASC_WS_TZ_NAME = "03WS";
    private static final String ORIGIN_POSITION = "030261.1";
    private static final String ORIGIN_AUTODB_POSITION = "YARD.03ASC.1.026.1";
    private static final String ORIGIN_TZ_POSITION = "030421.1";
    private static final String ORIGIN_AUTODB_TZ_POSITION = "WSTP.03WS.1";

    private static final String DESTINATION_ASC_BLOCK_NAME = "04ASC";
    private static final String DESTINATION_ASC_WS_TZ_NAME = "04WS";
    private static final String DESTINATION_POSITION = "040181.1";
    private static final String DESTINATION_AUTODB_POSITION = "YARD.04ASC.1.018.1";
    private static final String DESTINATION_TZ_POSITION = "040421.1";
    private static final String DESTINATION_AUTODB_TZ_POSITION = "WSTP.04WS.1";

    /**
     * A class that interfaces with the test implementation of {@link BaseDispatchTestCase} to create AGVs and test them
     * being dispatched.
     */
    private BaseAgvDispatchTestCase _agvDispatchTestCase;

    private BaseAscDispatchTestCase _ascDispatchTestCase;

    public CheDispatchCheDataSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        _agvDispatchTestCase = new BaseAgvDispatchTestCase("");

        _ascDispatchTestCase = new BaseAscDispatchTestCase("");
        // The ASC helper needs its own setUp because its model-writing and scheduler calls are
        // used directly.
        _ascDispatchTestCase.setUp();
        // Verbose logging stays on for the whole test and is turned back down in tearDown.
        setLogsMoreVerbose();
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        setLogsLessVerbose();
    }


    /**
     * Each call also creates a new ITV_RECEIVE work assignment with a job step projection starting
     * at the given time, even when the AGV already exists.
     */
    protected Che findOrCreateAgv(@NotNull String inShortName, @NotNull ChePool inChePool,
                                  @NotNull Date inEarliestJspStartTime) {

        Che agv = ControlTestUtils.findOrCreateChe(inShortName, CheKindEnum.AGV, inChePool, null);
        createWaAndJsp(agv, WaMovePurposeEnum.ITV_RECEIVE, inEarliestJspStartTime);
        return agv;
    }

    /**
     * Creates a pending-dispatch Work Assignment with a Job Step Projection
     *
     * @param inChe              {@link Che} that the resulting {@link WorkAssignment} is to be created for
     * @param inMovePurposeEnum  {@link WaMovePurposeEnum}
     * @param inJspStartTime     {@link Date}
     * @return                   {@link WorkAssignment}
     */
    protected WorkAssignment createWaAndJsp(@NotNull Che inChe, @NotNull WaMovePurposeEnum inMovePurposeEnum,
                                                   @NotNull Date inJspStartTime) {
        // The work assignment is created in pending-dispatch state, so it is a candidate for the
        // solver rather than already dispatched.
        WorkAssignment agvWa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inChe, inMovePurposeEnum);
        createJsp(agvWa, inJspStartTime);
        return agvWa;
    }

    /**
     * The projection gets its start time and is then linked to the work assignment. Nothing else
     * keeps a reference to it here.
     */
    protected void createJsp(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inJspStartTime) {
        MockJobStepProjection agvJsp = new MockJobStepProjection();
        agvJsp.updateStartTime(inJspStartTime);
        agvJsp.updateWorkAssignment(inWorkAssignment);
    }

    /**
     * Returns the current time shifted back. For example, 90 seconds becomes 90000 ms earlier than
     * now.
     */
    protected Date subtractSecondsFromNow(long inSeconds) {
        return new Date(System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(inSeconds, TimeUnit.SECONDS));
    }


    /**
     * Initialize test data, make an agv, check that it is on the yard, predispatch the wa,
     * dispatch the AGV's che pool and assert the wa is dispatched to the AGV.
     */
    public void testSuccessfulDispatchToAgvInChePool() throws Exception {
        Long agvGkey = null;
        Long agvChePoolGkey = null;
        Long waGkey = null;
        // Building the test data only sets fields, so it can happen before the Hibernate session
        // starts.
        BasicInterBlockJobTestData testData = initializeTestData();
        startHibernateAtYard1111();
        try {
            _agvDispatchTestCase.purgeAllAgvData();
            // Reset after purging, so the AGV and its work assignment are built on a yard with no
            // leftover AGV data.
            testData.reset(true);

            //Assert AGV is on the yard. Must be in a ChePool.
            Che agv = _agvDispatchTestCase.assertOnAgv(testData);

            // Keep only gkeys from inside the session. The entities are not used after
            // endHibernate, while the Long keys carry over to the solver run.
            agvGkey = agv.getCheGkey();
            agvChePoolGkey = agv.getChePool().getPoolGkey();

            //Predispatch the WAST.
            WorkAssignment wa = _agvDispatchTestCase.predispatchWaForWorkInstruction(testData, new Date());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        // Fail here, before solving, if the session block ended early and left a key unset.
        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolGkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);

        //Run dispatcher on AGV
        CheDispatchSolveCompletionEvent completionEvent =
                runCheDispatchProblemWithEntityInContext("ChePool", agvChePoolGkey);

        //Assert dispatched work assignment to AGV
        _agvDispatchTestCase.assertWaDispatched(completionEvent, waGkey, agvGkey);
    }

    /**
     * Dispatching a che pool the AGV is not in should not dispatch the AGV's work assignment.
     */
    public void testUnsuccessfulDispatchAgvInChePool() throws Exception {
        Long agvGkey = null;
        Long agvChePoolGkey = null;
        Long waGkey = null;
        Long anotherChePoolGkey = null;

        BasicInterBlockJobTestData testData = initializeTestData();
        startHibernateAtYard1111();

        try {
            _agvDispatchTestCase.purgeAllAgvData();
            testData.reset(true);
            Che agv = _agvDispatchTestCase.assertOnAgv(testData);
            agvGkey = agv.getCheGkey();
            agvChePoolGkey = agv.getChePool().getPoolGkey();
            WorkAssignment wa = _agvDispatchTestCase.predispatchWaForWorkInstruction(testData, new Date());
            waGkey = wa.getWorkassignmentGkey();

            // Create a different che pool
            ChePool anotherChePool = ControlTestUtils.findOrCreateChePool("ANTHR");
            anotherChePoolGkey = anotherChePool.getPoolGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The AGV gkey should not be null.", agvGkey);
        assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolGkey);
        assertNotNull("The work assignment gkey should not be null.", waGkey);
        assertNotNull("The additional Che Pool was not created", anotherChePoolGkey);
        // If both pools were the same, the negative check below would not test pool filtering at
        // all.
        assertFalse("The additional che pool should not be the same as the che pool assigned to the agv", agvChePoolGkey.equals(anotherChePoolGkey));

        //Run dispatcher on AGV using ChePool, where AGV is not placed
        CheDispatchSolveCompletionEvent completionEvent =
                runCheDispatchProblemWithEntityInContext("ChePool", anotherChePoolGkey);

        //Assert work assignment is not dispatched to AGV
        _agvDispatchTestCase.assertWaNotDispatched(completionEvent, waGkey);

    }

    /**
     * After the ASC's moves are reordered, the idle ASC should not get another dispatch.
     */
    public void testStoppingDispatchToIdleAscAlreadyWorking() throws Exception {

        //1. Load the block model with the ASC and its moves.
        String filePath = "testdata/ascdata/dispatcher/CheDispatcherSaTestSuite.testStoppingDispatchToIldAscAlreadyWorking.xlsx";
        // writeModelOnly hands back the block gkey as a plain object; the cast assumes it is a
        // Long, and it is used to look up moves and run the scheduler.
        Long blockGkey = (Long) _ascDispatchTestCase.writeModelOnly(filePath);

        Long ascChePoolGkey = null;
        Long uyvGkey = null;
        Long cheGkey = null;

        startHibernateAtYard1111();
        try {
            Che asc = Che.findCheByShortName("C04XYE", ContextHelper.getThreadYard());
            assertNotNull("The ASC should have been found in the database", asc);
            cheGkey = asc.getCheGkey();

            // The ASC gets its own pool so that dispatching this pool covers only this ASC.
            ChePool ascChePool = ControlTestUtils.findOrCreateChePool("ASC-CP");

            // Put asc in che pool
            asc.updateChePoolEntity(ascChePool);
            ascChePoolGkey = ascChePool.getPoolGkey();

            // Get uyv of the 04XY000001 move
            AscMove ascMove = _ascDispatchTestCase.findMoveForContainer("04XY000001", blockGkey);
            // The UYV gkey is the key the dispatch action for this move is expected under.
            uyvGkey = ascMove.getAscmoveUyv().getUyvGkey();

        } finally {
            endHibernate();
        }
        assertNotNull("An ASC che pool should have been created", ascChePoolGkey);
        assertNotNull("The UYV tied to the container should have been found in the database", uyvGkey);
        assertNotNull("The ASC performing the moves should have been found in the database", cheGkey);

        //2. Run ASCID scheduling.
        AscSchedulerTestResults testResults = _ascDispatchTestCase.runAscidScheduler(blockGkey);
        // Dispatch in step 3 depends on the scheduler having sequenced the block's moves, so it
        // must succeed first.
        testResults.assertSuccess();

        //3.1 Run CHeDispatchSolver
        CheDispatchSolveCompletionEvent completionEvent1 =
                runCheDispatchProblemWithEntityInContext("ChePool", ascChePoolGkey);
        // Dispatch actions from the first solve, used to confirm the ASC gets the INTRASTACK move
        // for 04XY000001.
        Map<Serializable, CheDispatchJobData> unitDispatchActions1 = _ascDispatchTestCase.getUnitDispatchActions(completionEvent1);
        _ascDispatchTestCase.assertOnCheUnitDispatchAction(unitDispatchActions1, WaMovePurposeEnum.INTRASTACK, uyvGkey, cheGkey);
        // Make sure that one is dispatched

        //3.2 Change the ordering of the ASC Moves
        startHibernateAtYard1111();
        try {
            // Reload the ASC by gkey in the new session, because the Che loaded in the earlier
            // session belongs to a session that has since ended.
            Che asc = (Che)HibernateApi.getInstance().get(Che.class, cheGkey);
            assertNotNull("The ASC should have been found in the database", asc);
            // The ASC must still be idle here. Otherwise a missing dispatch in step 4 could come
            // from the ASC being busy rather than from the reordering.
            assertTrue("The asc should still be idle", CheJobStepStateEnum.IDLE.equals(asc.getCheJobStepStateEnum()));

            AscMove ascMove03 = _ascDispatchTestCase.findMoveForContainer("04XY000003", blockGkey);
            assertNotNull("An asc move should have been created for 04XY000003", ascMove03);
            // Put the 04XY000003 move first
            ascMove03.setAscmoveSequenceIndex(1l);

            AscMove ascMove01 = _ascDispatchTestCase.findMoveForContainer("04XY000001", blockGkey);
            assertNotNull("An asc move should have been created for 04XY000001", ascMove01);
            // Change order so the 04XY000001 move is second
            ascMove01.setAscmoveSequenceIndex(2l);
        } finally {
            endHibernate();
        }

        //4. Run CHeDispatchSolver again and assert the ASC gets no dispatch.
        CheDispatchSolveCompletionEvent completionEvent2 =
                runCheDispatchProblemWithEntityInContext("ChePool", ascChePoolGkey);

        Map<Serializable, CheDispatchJobData> unitDispatchActions2 = _ascDispatchTestCase.getUnitDispatchActions(completionEvent2);
        // The second solve must not send the ASC another job, even though the move order has
        // changed.
        _ascDispatchTestCase.assertNoDispatchForChe(unitDispatchActions2, cheGkey, 2);

    }


    /**
     * The basic data results from a predictable set up with inter block moves.
     * @return the initialized {@link BasicInterBlockJobTestData}
     */
    protected BasicInterBlockJobTestData initializeTestData() {
        BasicInterBlockJobTestData testData = new BasicInterBlockJobTestData();
        // Unit ID
        testData.setUnitId(UNIT_PREFIX+"0000001");
        // Drivers
        testData.setFetchCheName(FETCH_ASC_NAME);
        // The AGV carries between blocks, while one ASC fetches at the origin and the other puts
        // at the destination.
        testData.setCarryCheName(AGV_NAME);
        testData.setPutCheName(CARRY_ASC_NAME);
        // Origin Blocks
        testData.setOriginAscBlockName(ORIGIN_ASC_BLOCK_NAME);
        testData.setOriginAscBlockTzName(ORIGIN_ASC_WS_TZ_NAME);
        // Origin Block info
        testData.setOrigin(ORIGIN_POSITION);
        testData.setOriginPositionEcsFormat(ORIGIN_AUTODB_POSITION);
        testData.setOriginTzPosition(ORIGIN_TZ_POSITION);
        testData.setItvPositionAtOriginTzEcsFormat(ORIGIN_AUTODB_TZ_POSITION);
        // Destination Block info
        testData.setDestinationAscBlockName(DESTINATION_ASC_BLOCK_NAME);
        testData.setDestinationAscBlockTzName(DESTINATION_ASC_WS_TZ_NAME);
        testData.setDestination(DESTINATION_POSITION);
        testData.setDestinationPositionEcsFormat(DESTINATION_AUTODB_POSITION);
        testData.setDestinationTzPosition(DESTINATION_TZ_POSITION);
        testData.setItvPositionAtDestTzEcsFormat(DESTINATION_AUTODB_TZ_POSITION);
        return testData;
    }

    /**
     * In some of the tests, we are reinitializing the JobStepProjection's work assignment. However, there is no public method
     * for this. So we use a subclass of the JobStepProjection to do this.
      */
    private static class MockJobStepProjection extends JobStepProjection {
        /**
         * Nullable, so a projection can also be detached from its work assignment.
         */
        public void updateWorkAssignment(@Nullable WorkAssignment inWorkAssignment) {
            setJspWorkAssignment(inWorkAssignment);
        }
    }
}
