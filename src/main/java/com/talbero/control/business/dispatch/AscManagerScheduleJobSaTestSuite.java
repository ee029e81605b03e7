/*
 * Tests that an ASC manager schedule job and a unit dispatch helper really give a carry CHE the
 * work for one prepared unit. setUp turns on automation features, loads the system-provided
 * problem solutions and registers a test problem type built from two Groovy stub scripts; tearDown
 * removes it again. Each job test first calls resetTestData, which fills the shared _cheAssignment
 * and _uyvKey, then runs a TestAscManagerScheduleJob by hand and uses isAssigned to query
 * WorkAssignment and WorkInstruction rows for the result. resetTestData must run before the job is
 * built, because the job keeps the assignment it is given when it is constructed.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscManagerScheduleJob;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.dispatch.CheAssignmentDispatchSolverEvent;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.solver.context.DefaultAscSolveContext;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;

public class AscManagerScheduleJobSaTestSuite extends BaseControlTestCase {
    private static final Logger LOGGER = Logger.getLogger(AscManagerScheduleJobSaTestSuite.class);
    static {
        LOGGER.setLevel(Level.INFO);
    }

    /**
     * The single CHE-to-unit assignment that the test job puts into the solver's completion event;
     * resetTestData builds it and tearDown sets it to null.
     */
    private CheAssignment _cheAssignment;
    /**
     * Key that isAssigned compares against each work instruction's uyv primary key.
     */
    private Serializable _uyvKey;
    /**
     * Loads the test problem definition in setUp and deletes it in tearDown.
     */
    private OptimizationTestExtensionManager  _optimizationTestExtensionManager;

    private static final String TEST_PROBLEM_TYPE_NAME = "TEST_PROBLEM_TYPE";

    private BasicIntraBlockJobTestData _data ;

    public AscManagerScheduleJobSaTestSuite( String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        _data = BasicIntraBlockJobTestData.getTestData();
        AutomationTestUtils.enableAutomationFeatures();
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        // Create the test problem definition
        resetWorkflowRulesArtifacts();
        // Registers TEST_PROBLEM_TYPE_NAME with the strategy and data provider scripts, plus the
        // solution and context class names returned by the two helpers below.
        _optimizationTestExtensionManager = new OptimizationTestExtensionManager("test");
        _optimizationTestExtensionManager.loadProblemDefinition(
                new File(TEST_STRATEGY_FILE),
                new File(TEST_DATA_PROVIDER_FILE), TEST_PROBLEM_TYPE_NAME, getTestASCProblemTypeSolutionClassPath(),
                getTestProblemTypeContextClassPath());
    }

    @Override
    public void tearDown() throws Exception {
        AutomationTestUtils.disableAutomationFeatures();
        _cheAssignment = null;
        _uyvKey = null;

        // The literal here has the same value as TEST_PROBLEM_TYPE_NAME, so this removes the
        // definition that setUp loaded.
        _optimizationTestExtensionManager.deleteProblemDefinition("TEST_PROBLEM_TYPE");
        super.tearDown();
    }

    public void testJobForDefaultProblemType() throws Exception {
        resetTestData();
        // Checking that the unit is not yet assigned means the later assertTrue can only pass
        // because of the job run in between.
        assertFalse(isAssigned(_cheAssignment.getCheGKey(), _uyvKey));

        TestAscManagerScheduleJob job = new TestAscManagerScheduleJob(_cheAssignment, getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_NAME);
        job.executeManually();
        assertTrue(isAssigned(_cheAssignment.getCheGKey(), _uyvKey));
    }

    /**
     * Test with the test problem type should work
     * @throws Exception
     */
    public void testJobWithProblemType() throws Exception {
        resetTestData();
        assertFalse(isAssigned(_cheAssignment.getCheGKey(), _uyvKey));

        TestAscManagerScheduleJob job = new TestAscManagerScheduleJob(_cheAssignment, getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_NAME);
        job.executeManually();
        assertTrue(isAssigned(_cheAssignment.getCheGKey(), _uyvKey));
    }

    public void testDispatchAscControlUtils () throws BizViolation {

        startHibernateAtYard1111();
        _data.reset();

        // dispatchUnit returns a list of keys; a non-empty list is the only success check here.
        List<Serializable> list = ControlTestUtils.dispatchUnit(_data.getCarryCheName(), _data.getUnitId());

        assertFalse(list.isEmpty());

        endHibernate();

    }


    /**
     * Lets a test run the scheduling job synchronously and replaces whatever the solver proposes
     * with the one prepared assignment.
     */
    static class TestAscManagerScheduleJob extends AscManagerScheduleJob {
        final CheAssignment _cheAssignment;
        List<Serializable> _workAssignmentKeys;
        UserContext _userContext;
        String _problemType;

        TestAscManagerScheduleJob(CheAssignment inCheAssignment, UserContext inUserContext, String inProblemType) {
            _cheAssignment = inCheAssignment;
            _problemType = inProblemType;
            _userContext = inUserContext;
        }

        @Override
        protected void handleStatusEvent(UserContext inUserContext, ISolveStatusEvent inEvent) {
            // The cast expects the completion event to be a CheAssignmentDispatchSolverEvent,
            // which is the solution class registered for the test problem type.
            CheAssignmentDispatchSolverEvent completionEvent = (CheAssignmentDispatchSolverEvent)inEvent.getCompletionEvent();
            CheAssignmentCollection assignments = completionEvent.getCheAssignmentCollection();
            // Clearing the list and then adding _cheAssignment makes the superclass dispatch
            // exactly one known assignment. The stored _userContext is passed on in place of the
            // argument.
            assignments.getCheAssignmentList().clear();
            assignments.addCheAssignment(_cheAssignment);
            super.handleStatusEvent(_userContext, inEvent);
        }

        @Override
        public List<Serializable> dispatch(UserContext inUserContext, CheAssignmentDispatchSolverEvent inEvent) {
            // Keeps the returned keys so isDispatchSuccessful can tell whether dispatch returned a
            // list at all.
            return _workAssignmentKeys = super.dispatch(inUserContext, inEvent);
        }

        boolean isDispatchSuccessful() {
            return _workAssignmentKeys != null;
        }

        public void executeManually() throws BizViolation, JobExecutionException {
            // Runs the solve in the calling thread and hands its event straight to
            // handleStatusEvent, so the assignment is written before the test checks for it.
            ISolveStatusEvent event = executeInternal(_userContext, _problemType, new DefaultAscSolveContext());

            handleStatusEvent(_userContext, event);
        }

    }


    private void resetTestData() throws BizViolation {
        // Every change below is made inside this Hibernate session, which ends before the method
        // returns.
        startHibernateAtYard1111();


        _data.reset();

        Che che = _data.getCarryChe();
        che.setCheStatusEnum(CheStatusEnum.WORKING);

        Serializable uyvGkey = _data.getUyvGkey();
        UnitFacilityVisit ufv = _data.getUfv();

        // The target is a yard position in the thread's yard at _data's destination, sized by the
        // UFV's basic length.
        CheUnitAssignment unitAssignment = new CheUnitAssignment(uyvGkey, LocPosition.createYardPosition(ContextHelper.getThreadYard(), _data.getDestination(), "", ufv.getBasicLength(), false));
        // Pairs the carry CHE's gkey with a list holding only this one unit assignment.
        _cheAssignment = new CheAssignment(che.getCheGkey(), Collections.singletonList(unitAssignment));
        _uyvKey = uyvGkey;
        endHibernate();
    }

    /**
     * Opens its own session and runs two queries: first the work assignment keys for the CHE, then
     * the work instructions attached to those assignments. It returns true as soon as one
     * instruction's uyv primary key equals inUyvKey. If the CHE has no work assignments, the
     * second query is skipped and the result is false.
     */
    private boolean isAssigned(Serializable inCheKey, Serializable inUyvKey) {
        boolean isAssigned = false;

        startHibernateAtYard1111();
        try {
            HibernateApi hibernateApi = HibernateApi.getInstance();
            DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment");
            dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inCheKey));
            Serializable[] waKeys = hibernateApi.findPrimaryKeysByDomainQuery(dq);
            LOGGER.info("isAssigned finds work assignment keys: " + Arrays.toString(waKeys));
            if (waKeys.length > 0) {
                dq = QueryUtils.createDomainQuery("WorkInstruction");
                dq.addDqPredicate(PredicateFactory.in(MovesField.WI_CHE_WORK_ASSIGNMENT, waKeys));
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
            endHibernate();
        }
        return isAssigned;
    }

    /**
     * @return the test problem type's solution class path
     */
    private String getTestASCProblemTypeSolutionClassPath() {
        // This dispatch event class is registered as the solution class, which is why
        // handleStatusEvent can cast the completion event to it.
        return CheAssignmentDispatchSolverEvent.class.getName();
    }

    private String getTestProblemTypeContextClassPath() {
        return DefaultAscSolveContext.class.getName();
    }

    private static final String TEST_STRATEGY_FILE          = "testdata/groovy/asc/AscSchedulerSolveStrategyForTestStub.groovy";
    private static final String TEST_DATA_PROVIDER_FILE     = "testdata/groovy/asc/AscSchedulerDataProviderForTestStub.groovy";

}
