package com.talbero.control.business.agv.jira;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvQaTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BaseAgvSchedulerValidationTestCase extends BaseControlTestCase {

    private static final String YARD_MODEL_CODE = "45001DB";
    private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAgvSchedulerValidation.xml";


    protected Serializable _agvGkey;
    protected Serializable _agvPoolGkey;
    protected List<BasicInterBlockJobTestData> _dataList;



    public BaseAgvSchedulerValidationTestCase(@NotNull String inS) {
        super(inS);
    }

    /**
     * A null list fails the test here rather than passing as empty.
     */
    protected void checkDispatchedJobsListEmpty() {
        // Retrieve dispatched jobs.
        List<WorkInstruction> jobList = AgvQaTestUtils.reportDispatchedJobs(_agvPoolGkey);
        // Ensure that there are no jobs.
        assertNotNull(jobList);
        assertTrue(jobList.isEmpty());
    }

    protected void checkDispatchedJobsListNotEmpty() {
        // Retrieve dispatched jobs.
        List<WorkInstruction> jobList = AgvQaTestUtils.reportDispatchedJobs(_agvPoolGkey);
        // Ensure that there are jobs.
        assertNotNull(jobList);
        assertFalse(jobList.isEmpty());
    }

    @Override
    protected void setUp() throws Exception {
        // Order matters: the yard model is changed first, so the purge, the workflow reset and the
        // configuration loads all follow the switch to the test model.
        super.setUp();

        // Change Yard model to YARD_MODEL_CODE so that locations are correct
        changeModelForYard1111(YARD_MODEL_CODE);

        // Purge existing move lists.
        startHibernateAtYard1111();

        // Clear out the old data.
        purgeMovesAndHistory();

        endHibernate();

        // Update the workflow rule and artifacts.
        resetWorkflowRulesArtifacts();

        // Make sure the jobstep configuration is loaded.
        ControlTestUtils.loadSystemProvidedJobStepConfigurations();
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        // Turns on debug output for the system.agv logger, and nothing in these tests sets it
        // back.
        LogUtils.setLogLevel("system.agv", Level.DEBUG);

    }

    /**
     * Sets the AHT pool name to the designated test AHT pool name while loading the test data,
     * then restores the previous pool name.
     */
    protected void resetTestData() throws BizViolation {
        // Reset the test data.
        startHibernateAtYard1111();

        // The current pool name is saved so it can be restored at the end. The AGVSV pool applies
        // only while the XML data is loaded.
        String defaultAgvChePoolName = ControlTestUtils.getAhtPoolName();

        // Set the AHT pool to the test AGV pool.
        ControlTestUtils.setAhtPoolName("AGVSV");

        //Delete left over job step projections.
        deleteJobStepProjections();

        // Load the test data.
        _dataList = new InterBlockTestDataProvider().
                setUpDataFromXml(TEST_DATA_XML);

        // The first job's carry CHE is taken as the test AGV, and its pool is the one checked for
        // dispatches. An empty data list fails here with an exception.
        final Che agv = _dataList.get(0).getCarryChe();
        assertNotNull(agv);
        _agvGkey = agv.getCheGkey();

        final ChePool pool = agv.getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();

        // ASC moves left over from earlier runs are deleted before the scheduler runs.
        final IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        // Reset the ASC moves.
        ascMoveManager.deleteMoves();

        ControlTestUtils.setAhtPoolName(defaultAgvChePoolName);
        endHibernate();
    }


    /**
     * The query has no filter, so every JobStepProjection is deleted. The flush writes the delete
     * before the test data is loaded.
     */
    private void deleteJobStepProjections() {
        DomainQuery dqJsp = QueryUtils.createDomainQuery("JobStepProjection");
        _hibernateApi.deleteByDomainQuery(dqJsp);
        _hibernateApi.flush();
    }

    /**
     * Builds and executes a problem solver context. Will wait until the solve completes or 2 minutes has passed
     *
     * @return the final status event from the solve request.
     */
    protected ISolveStatusEvent runAgvScheduler() {
        // Run the problem solver.
        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        solveContext.setChePoolGkey(_agvPoolGkey);
        solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");
        // Forces the basic AHT scheduler type through the test configuration provider.
        solveContext.setConfigProviderOverride(new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AHT_BASIC));
        // The timeout is 2L * 60 * 1000 = 120,000 ms, which is two minutes. The long literal keeps
        // the product in long arithmetic.
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(getTestUserContextAtYrd1111(),
                ControlProblemTypeEnum.AHT_SCHEDULER.getId(), solveContext, 2L * 60 * 1000);
        // Only a failure status fails the test, and any other final status is returned to the
        // caller.
        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

/* ----------------------------------------------
* Logger
* ----------------------------------------------*/
    private static final Logger LOGGER = Logger.getLogger(BaseAgvSchedulerValidationTestCase.class);
}
