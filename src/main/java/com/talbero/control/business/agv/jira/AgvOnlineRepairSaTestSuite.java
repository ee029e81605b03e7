/*
 * Integration test that loads inter-block job data from TEST_DATA_XML, switches every loaded carry
 * CHE to the ONLINEREPAIR status, runs the AGV scheduler solver for the pool of the first item's
 * carry CHE, and asserts that jobs were dispatched for that pool. resetTestData must run first,
 * because it fills _dataList and _agvPoolGkey, which every later step reads. Each preparation
 * helper opens and closes its own Hibernate session. The solve and the dispatch check share the
 * session opened by the test method.
 */
package com.talbero.control.business.agv.jira;

import com.talbero.argo.business.atoms.CheStatusEnum;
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
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvOnlineRepairSaTestSuite extends BaseControlTestCase {

	/**
	 * Key of the CHE pool of the first loaded item's carry CHE; set in resetTestData and used both
	 * for the solver context and the dispatched-job report.
	 */
	private Serializable _agvPoolGkey;
	/**
	 * Loaded test data; each entry's carry CHE is moved to ONLINEREPAIR before the solve.
	 */
	private List<BasicInterBlockJobTestData> _dataList;

   	private static final String YARD_MODEL_CODE = "45001DB";	
   	private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAgvDispBusyTest.xml";

	public AgvOnlineRepairSaTestSuite(final @NotNull String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);
		resetWorkflowRulesArtifacts();
		CplexTestUtil.loadNeededLibraries();
		LogUtils.setLogLevel("system.agv.basic", Level.DEBUG);
	}

    /**
     * The scheduler run and the report share the session opened here, so the ONLINEREPAIR changes
     * saved in the earlier session are what the solver sees.
     */
    public void testReportDispatchedJobsWithOnlineRepair() throws BizViolation {
        resetTestData();
        updateAgvCheStatusEnumToOnlineRepair();  
        startHibernateAtYard1111();
        runAgvScheduler();
        checkDispatchedJobs();
        endHibernate();
    }

    private void resetTestData() throws BizViolation {
        startHibernateAtYard1111();
        String defaultAgvChePoolName = ControlTestUtils.getAgvChePoolName();
 		// The current pool name is kept and put back at the end, so "AGVOR" applies only while
 		// projections, test data and ASC moves are reset.
 		ControlTestUtils.setAgvChePoolName("AGVOR");
        deleteJobStepProjections();
        _dataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML);
        // get(0) needs the XML to yield at least one entry, and the whole test then works on this
        // single pool.
        ChePool pool = _dataList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
		ascMoveManager.deleteMoves();

		ControlTestUtils.setAgvChePoolName(defaultAgvChePoolName);
		endHibernate();
    }

    private void updateAgvCheStatusEnumToOnlineRepair() {
        startHibernateAtYard1111();
        for (BasicInterBlockJobTestData data : _dataList) {
            Che agv = data.getCarryChe();
            agv.setCheStatusEnum(CheStatusEnum.ONLINEREPAIR);
            // Each AGV is saved one by one through the session opened at the top of this method.
            _hibernateApi.saveOrUpdate(agv);
        }
        
        endHibernate();
    }

    private void deleteJobStepProjections() {
		DomainQuery dqJsp = QueryUtils.createDomainQuery("JobStepProjection");
		// Flushing sends the delete to the database at once, inside the caller's open session.
		_hibernateApi.deleteByDomainQuery(dqJsp);
		_hibernateApi.flush();
	}
	
	private ISolveStatusEvent runAgvScheduler() {
	    final DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
		solveContext.setChePoolGkey(_agvPoolGkey);
		solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");
		ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(), ControlProblemTypeEnum.AGV_SCHEDULER.getId(), solveContext, 120000L);
		if (solveStatusEvent.isFailure()) {
			// fail throws, so the event is returned only for a solve that did not fail.
			fail("Problem solver returned with a failed status");
		}
		return solveStatusEvent;

	}

    private void checkDispatchedJobs() {
		List<WorkInstruction> jobList = AgvQaTestUtils.reportDispatchedJobs(_agvPoolGkey);
		// Passes only when at least one work instruction was dispatched for the pool even though
		// all its AGVs were set to ONLINEREPAIR.
		assertNotNull("Dispatched Job List (WorkInstruction) List should not be null!", jobList);
        assertFalse("Dispatched Job List (WorkInstruction) List should not be empty!", jobList.isEmpty());
	}

	private static final Logger LOGGER = Logger.getLogger(AgvOnlineRepairSaTestSuite.class);

}
