/*
 * Runs the AHT manager schedule job against a test optimization problem type loaded from two
 * Groovy files, and checks whether the test unit ends up assigned to the carry CHE. `setUp` loads
 * the system problem solutions, gets the inter-block test data and registers the test problem
 * definition; `tearDown` deletes that definition. `resetTestData` must run first, because it sets
 * `_cheAssignment` and `_uyvKey`. The nested job subclass swaps the solver's assignment list for
 * that one prepared assignment before normal handling. `isAssigned` then queries for a WI of the
 * unit's yard visit linked to one of the CHE's work assignments.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AhtManagerScheduleJob;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.dispatch.CheAssignmentDispatchSolverEvent;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;

public class AgvManagerScheduleJobSaTestSuite extends BaseArgoTestCase {

    public AgvManagerScheduleJobSaTestSuite(String inName) {
        super(inName);
    }

    /**
     * Clears per-test state and deletes the test problem definition before the base teardown, so
     * each `setUp` registers it again.
     */
    @Override
    public void tearDown() throws Exception {
        _cheAssignment = null;
        _uyvKey = null;
        _optimizationTestExtensionManager.deleteProblemDefinition(TEST_AGV_PROBLEM_TYPE);
        super.tearDown();
    }

    @Override
    public void setUp() throws Exception {
        // System problem solutions are loaded first. The test definition then ties the strategy
        // and data provider scripts to `TEST_AGV_PROBLEM_TYPE`, together with the solution event
        // and solve context class names.
        super.setUp();
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        _data = BasicInterBlockJobTestData.getTestData();
        _optimizationTestExtensionManager = new OptimizationTestExtensionManager("test");
        _optimizationTestExtensionManager.loadProblemDefinition(new File(AGV_TEST_STRATEGY_FILE),
                                                                new File(AGV_TEST_DATA_PROVIDER_FILE),
                                                                TEST_AGV_PROBLEM_TYPE,
                                                                getTestProblemTypeSolutionClassPath(),
                                                                getAgvTestProblemTypeContextClassPath());
    }


    /**
     * Test that overridden get problem instances in WOS is called properly during a standard AHTMSJ run.
     *
     * @throws Exception for hibernate/ Biz Violations
     */
    public void doNotTestJob() throws Exception {
        // Same flow as `testJobWithTestProblemType`, except it uses the `AHT_SCHEDULER` problem
        // type id instead of the test problem type.
        resetTestData();
        // confirm not assigned
        assertFalse(isAssigned(_cheAssignment.getCheGKey(), _uyvKey));
        TestAhtManagerScheduleJob job = new TestAhtManagerScheduleJob(_cheAssignment, getTestUserContextAtYrd1111(), ControlProblemTypeEnum.AHT_SCHEDULER.getId());
        job.executeManually();
        assertTrue(isAssigned(_cheAssignment.getCheGKey(), _uyvKey));
    }

    /**
     * Test that overridden get problem instances in WOS is called properly during a standard AHTMSJ run.
     *
     * @throws Exception for hibernate/ Biz Violations
     */
    public void testJobWithTestProblemType() throws Exception {
        resetTestData();
        // confirm not assigned
        assertFalse(isAssigned(_cheAssignment.getCheGKey(), _uyvKey));
        // The job carries the prepared assignment and uses the test problem type registered in
        // `setUp`.
        TestAhtManagerScheduleJob job = new TestAhtManagerScheduleJob(_cheAssignment, getTestUserContextAtYrd1111(), TEST_AGV_PROBLEM_TYPE);
        // `executeManually` calls `executeInternal` and then `handleSolveStatusEvent` directly on
        // the calling thread.
        job.executeManually();
        assertTrue(isAssigned(_cheAssignment.getCheGKey(), _uyvKey));
    }

    /**
     * Tests dispatching the test unit to the carry CHE through ControlTestUtils.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          problem takes place
     */
    public void testDispatchCheControlUtils() throws BizViolation {
        // The data is reset in its own session so the dispatch below works on committed state in a
        // fresh session.
        startHibernateAtYard1111();
        _data.reset();
        endHibernate();
        startHibernateAtYard1111();
        // Passes if the dispatch returns at least one key.
        List<Serializable> list = ControlTestUtils.dispatchUnit(_data.getCarryCheName(), _data.getUnitId());
        assertTrue(!list.isEmpty());
        endHibernate();
    }

    /**
     * Job subclass that takes its assignment, problem type and user context through the
     * constructor and can be run directly through `executeManually`.
     */
    static class TestAhtManagerScheduleJob extends AhtManagerScheduleJob {

        TestAhtManagerScheduleJob(CheAssignment inCheAssignment, UserContext inUserContext, String inProblemType) {
            _cheAssignment = inCheAssignment;
            _problemType = inProblemType;
            _userContext = inUserContext;
        }

        /**
         * Overridden to inject our CheAssignment into the solverEvent before we dispatch. Otherwise the default
         * event will have an empty list, as that is how we always pass in an event.
         *
         * @param inUserContext - user/context used to store the events
         * @param inEvent       - ISolveStatusEvent
         */
        @Override
        protected void handleSolveStatusEvent(UserContext inUserContext, ISolveStatusEvent inEvent) {
            // The completion event is assumed to be a `CheAssignmentDispatchSolverEvent`; any
            // other type throws `ClassCastException`.
            CheAssignmentDispatchSolverEvent completionEvent = (CheAssignmentDispatchSolverEvent) inEvent.getCompletionEvent();
            CheAssignmentCollection assignments = completionEvent.getCheAssignmentCollection();
            // Clearing before adding leaves exactly one assignment, the prepared one, for the
            // dispatch that runs in the superclass handling.
            assignments.getCheAssignmentList().clear(); // get rid of the default job step.. this was set when we created the event.
            assignments.addCheAssignment(_cheAssignment);
            super.handleSolveStatusEvent(inUserContext, inEvent);
        }

		/**
		 * @param inUserContext UserContext
		 * @param inEvent CheAssignmentDispatchSolverEvent
		 * @return List of work assignment keys
		 */
        @Override
        public List<Serializable> dispatch(UserContext inUserContext, CheAssignmentDispatchSolverEvent inEvent) {

            // Keeps the returned keys so `isDispatchSuccessful` can report whether a dispatch
            // returned a list.
            _workAssignmentKeys = super.dispatch(inUserContext, inEvent);
            return _workAssignmentKeys;
        }

		/**
		 * @return boolean
		 */
        boolean isDispatchSuccessful() {
           return _workAssignmentKeys != null;
        }

		/**
		 * @throws JobExecutionException
		 */
		public void executeManually() throws JobExecutionException {
			// A fresh `DefaultAgvSolveContext` is used on every run.
			ISolveStatusEvent event = executeInternal(_userContext, _problemType, new DefaultAgvSolveContext());
			handleSolveStatusEvent(_userContext, event);
		}

		final CheAssignment _cheAssignment;
        List<Serializable> _workAssignmentKeys;
        private final String _problemType;
        private final UserContext _userContext;

    }

	/**
	 * Query for anything assigned to the test CHE
	 *
	 * @return boolean
	 * @throws BizViolation may occur
	 */
	@SuppressWarnings({"unchecked"})
	private boolean isAssigned(Serializable inCheKey, Serializable inUyvKey) throws BizViolation {

        // Runs two queries: first the WA keys for the CHE, then the WIs whose ITV work assignment
        // is among those keys. It returns true at the first WI whose unit yard visit key equals
        // `inUyvKey`.
        boolean isAssigned = false;
		// start at yard 1111
		startHibernateAtYard1111();

		try {
			HibernateApi hibernateApi = HibernateApi.getInstance();
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment");
			dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inCheKey));
			Serializable[] waKeys = hibernateApi.findPrimaryKeysByDomainQuery(dq);
			LOGGER.info("isAssigned finds work assignment keys: " + Arrays.toString(waKeys));

			// With no work assignments, the WI query is skipped and the result stays false.
			if (waKeys.length > 0) {

				dq = QueryUtils.createDomainQuery("WorkInstruction");
				dq.addDqPredicate(PredicateFactory.in(MovesField.WI_ITV_WORK_ASSIGNMENT, waKeys));

				List<WorkInstruction> wiList = hibernateApi.findEntitiesByDomainQuery(dq);
				LOGGER.info("isAssigned finds work instructions: " + WorkInstruction.listOfWisAsString(wiList));
				for (WorkInstruction wi : wiList) {

					if (wi.getWiUyv().getPrimaryKey().equals(inUyvKey)) {
						isAssigned = true;
						break;
					}
				}
			}
		} finally {
			// The session ends even when a query throws.
			endHibernate();
		}
		return isAssigned;
	}

	/**
	 * Resets the data in one session, then in a new session loads the carry CHE and sets it to
	 * WORKING. It builds the single unit assignment from the unit yard visit key and the carry
	 * WI's destination.
	 */
	private void resetTestData() throws BizViolation {
		startHibernateAtYard1111();
		_data.reset();
		endHibernate();


		// re-attach objects that were purged in reset. ugly way to do this since caller should know.
		startHibernateAtYard1111();
		Che che = _data.getCarryChe();
		che.setCheStatusEnum(CheStatusEnum.WORKING);  // set it working!

		Serializable uyvGkey = _data.getUyvGkey();
		_data.getUfv();

		CheUnitAssignment unitAssignment = new CheUnitAssignment(uyvGkey, _data.getCarryWi().getWiToPosition());
		_cheAssignment = new CheAssignment(che.getCheGkey(), Collections.singletonList(unitAssignment));
		_uyvKey = uyvGkey;
		endHibernate();
	}

    /**
     * The solution event class name that `setUp` passes to `loadProblemDefinition`.
     */
    private String getTestProblemTypeSolutionClassPath() {
        return CheAssignmentDispatchSolverEvent.class.getName();
    }

    /**
     * The solve context class name that `setUp` passes to `loadProblemDefinition`.
     */
    private String getAgvTestProblemTypeContextClassPath() {
        return DefaultAgvSolveContext.class.getName();
    }

    private CheAssignment _cheAssignment;
	private Serializable _uyvKey;
    private OptimizationTestExtensionManager _optimizationTestExtensionManager;
    private static final Logger LOGGER = Logger.getLogger(AgvManagerScheduleJobSaTestSuite.class);
	private BasicInterBlockJobTestData _data;

    static {
        // Sets this logger to INFO so that the key and WI lists logged by `isAssigned` are
        // written.
        LOGGER.setLevel(Level.INFO);
    }

    private static final String AGV_TEST_STRATEGY_FILE =  "testdata/groovy/agv/AgvSchedulerSolveStrategyForTestStub.groovy";
    private static final String AGV_TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/AgvSchedulerDataProviderForTestStub.groovy";
    /**
     * Used as the problem definition id in `setUp` and `tearDown` and as the job's problem type in
     * `testJobWithTestProblemType`.
     */
    private static final String TEST_AGV_PROBLEM_TYPE = "AGV_SCHEDULER_TEST";

}
