/*
 * Checks that one run of the AGV scheduler on a rail discharge job yields exactly one control
 * action, of move kind RDSC. Two tests build the job differently: one uses the default discharge
 * data and the other an XML data file. Both give the carry CHE's pool ownership of the points of
 * work before running the scheduler. runAgvScheduler reads the pool key that each test stores in
 * _agvPoolGkey, and validateControlActions checks the completion event. An exception from the
 * scheduler run is only logged, so it shows up as a null solve event in validateControlActions.
 */
package com.talbero.control.portal.optimization.agv.rail;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvQaTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.data.util.TestDataCreator;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AgvRailDischargeSaTestSuite extends BaseControlTestCase {

    /**
     * @param inS name
     */
    public AgvRailDischargeSaTestSuite(String inS)
    {
        super(inS);
        // Both the QA log levels and the system.agv.basic logger are set in the constructor,
        // before setUp runs.
        AgvQaTestUtils.setLogLevels(Level.INFO);
        LogUtils.setLogLevel("system.agv.basic", Level.DEBUG);

    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        changeModelForYard1111(YARD_MODEL_CODE);
        resetWorkflowRulesArtifacts();
        ControlTestUtils.loadSystemProvidedJobStepConfigurations();

        sessionForYard1111().invokeRunnable(() -> {
            // Runs in a yard 1111 session so the thread yard key is available; throwIfError turns
            // a failure in the runnable into a setUp failure.
            YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
        }).throwIfError();
    }

    /**
     * Collect agv info for rail discharge move and validate it.
     *
     * @throws InterruptedException if something bad happens
     * @throws ExecutionException if something bad happens
     * @throws TimeoutException if something bad happens
     * @throws BizViolation if something bad happens
     */
    public void testAgvRailDischargeDefaultData() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        BasicRailDschJobTestData testData = initializeDefaultTestData();
        startHibernateAtYard1111();
        try {
        	// The pool name is set before AGVs are purged and the data is reset, all inside the
        	// same session.
        	ControlTestUtils.setAhtPoolName("AGVRAIL");
            ControlTestUtils.purgeAllJobStepProjections();
            ControlTestUtils.purgeAllAgvs();

            testData.reset(true);
            // Reset must leave a carry CHE that has a pool, since that pool's key is needed for
            // the scheduler run.
            assertNotNull(testData.getCarryChe());
            assertNotNull(testData.getCarryChe().getChePool());
            _agvPoolGkey = testData.getCarryChe().getChePool().getPoolGkey();

            PointOfWork pow = testData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            // The point of work is reached from the carry work instruction through its work queue
            // and work shift, and is handed to the AGV pool.
            pow.updatePointofworkOwnerPool(testData.getCarryChe().getChePool());

        } finally {
            endHibernate();
        }
        // The scheduler runs in a second session, opened only after the setup session has ended.
        startHibernateAtYard1111();

        // Stays null if runAgvScheduler throws, which then fails the assertNotNull in
        // validateControlActions.
        ISolveStatusEvent solveStatusEvent = null;
        try {
            try {
                solveStatusEvent = runAgvScheduler();
            }
            catch (Exception e)
            {
                LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
            }

            validateControlActions(solveStatusEvent, "RDSC", 1);
        } finally {
            endHibernate();
        }
    }

    public void testAgvRailDischargeXMLData() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
    	ControlTestUtils.setAhtPoolName("AGVRAIL");
        ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getRailDischargeDataProvider(TEST_DSCH_DATA_XML);
        _dischargeList = testdataProvider.getRailDischargeMoveList();
        _allMoveList = testdataProvider.getAllMoveList();


        startHibernateAtYard1111();
        // Pool of the first discharge move; an empty discharge list throws here.
        ChePool pool =  _dischargeList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        // Gives every move's point of work to this pool, not only the points of work of the
        // discharge moves.
        assignAgvPoolToPow();

        try {
            ISolveStatusEvent solveStatusEvent = null;
            try {
                solveStatusEvent = runAgvScheduler();
            }
            catch (Exception e)
            {
                LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
            }
            validateControlActions(solveStatusEvent, "RDSC",1);
        } finally {
            endHibernate();
        }
    }

    /**
     * Casts the completion event to IAgvSchedulerSolveCompletionEvent and asserts that the action
     * count equals controlActionCount. It then compares each move's kind, using equals, against a
     * new MoveKind built from inMoveKindName, so MoveKind equality must hold between distinct
     * instances. With a count of 1, a single RDSC action passes, while two RDSC actions fail on
     * the size check.
     */
    private void validateControlActions(ISolveStatusEvent inSolveStatusEvent, String inMoveKindName,
                                        int controlActionCount) {
        assertNotNull(inSolveStatusEvent);
        IAgvSchedulerSolveCompletionEvent completionEvent = (IAgvSchedulerSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent();
        assertNotNull(completionEvent);
        Collection<IAhtControlAction> controlActions = completionEvent.getControlActions();
        assertTrue("The size of control actions returned from solve completion event is not " + controlActionCount + ".",
                controlActions.size() == controlActionCount);
        for (IAhtControlAction agvControlAction : controlActions) {
            assertTrue("Ths control action move has a move kind which is not "+ inMoveKindName +". The move type is ["
                            + agvControlAction.getMove().getMoveKind() + "]",
                    agvControlAction.getMove().getMoveKind().equals(new MoveKind(inMoveKindName)));
        }
    }

    /**
     * Run AGV scheduling algorithm.
     *
     * @return ISolveStatusEvent
     * @throws BizViolation bizviolation
     * @throws InterruptedException InterruptedException
     * @throws ExecutionException ExecutionException
     * @throws TimeoutException TimeoutException
     */

    private ISolveStatusEvent runAgvScheduler() throws BizViolation, InterruptedException, ExecutionException, TimeoutException {
        // 2 * 60 * 1000 is computed as an int, 120000, well within range, then widened to long: a
        // two-minute timeout.
        final long TIMEOUT_MS = 2 * 60 * 1000;
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, TIMEOUT_MS);
        // fail raises a JUnit assertion error, which is not an Exception, so the callers' catch
        // (Exception) blocks do not swallow a failed solve status.
        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

    /**
     * @return BasicRailDschJobTestData
     */
    protected BasicRailDschJobTestData initializeDefaultTestData() {
        BasicRailDschJobTestData testData = BasicRailDschJobTestData.getDefaultData();
        assertNotNull(testData);
        return testData;
    }

    /**
     * Assigns point of work to CHE pool
     *
     */

    private void assignAgvPoolToPow()
    {
        // Every point of work gets the same pool, that of the first discharge move, and dispatch
        // mode A4. Both are set through setters rather than through the updatePointofworkOwnerPool
        // call used for the default data.
        ChePool agvPool = _dischargeList.get(0).getCarryChe().getChePool();

        for (BaseSingleCntrMoveTestData moveTestData : _allMoveList)
        {
            PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
    }


    /**
     * Filled from the XML data provider by testAgvRailDischargeXMLData and read by
     * assignAgvPoolToPow.
     */
    private List<BasicRailDschJobTestData> _dischargeList = new ArrayList<>();
    private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();

    private TestDataCreator _testDataCreator;
    /**
     * Set by each test before runAgvScheduler reads it.
     */
    private Serializable _agvPoolGkey;

    private static final String YARD_MODEL_CODE = "45002A";
    private static final String TEST_PROBLEM_TYPE_ID = "AGV_SCHEDULER";
    private static final String TEST_DSCH_DATA_XML = "testdata/integration/single/RailDischargeTestData.xml";


    private static final Logger LOGGER = Logger.getLogger(AgvRailDischargeSaTestSuite.class);
}
