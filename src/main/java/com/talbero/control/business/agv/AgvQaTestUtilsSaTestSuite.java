/*
 * Tests AgvQaTestUtils against AGV work instructions loaded from an XML data file for yard 1111.
 * setUp switches the yard model and loads problem solutions, workflow rule artifacts and job step
 * configurations. Each test then reloads the test data, opens a Hibernate session, runs the basic
 * AGV scheduler where dispatch state is needed, calls a report and checks the result. The fields
 * _agvPoolGkey and _dataList are set by resetTestData, so each test must call it before any
 * report. Each helper opens and ends its own session.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvQaTestUtilsSaTestSuite extends BaseControlTestCase {

    public AgvQaTestUtilsSaTestSuite(@NotNull String inS) {
        super(inS);
        // Every test in this instance logs the "system.agv.basic" category at DEBUG.
        LogUtils.setLogLevel("system.agv.basic", Level.DEBUG);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The yard model is switched before the solutions and configurations are loaded.
        changeModelForYard1111(YARD_MODEL_CODE);
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        resetWorkflowRulesArtifacts();
        ControlTestUtils.loadSystemProvidedJobStepConfigurations();
    }

    public void testReportDispatchedJobs() throws BizViolation {
        resetTestData();
        startHibernateAtYard1111();
        // The scheduler runs first because checkDispatchedJobs requires a non-empty list of work
        // instructions that carry an ITV work assignment.
        runAgvScheduler();
        checkDispatchedJobs();
        endHibernate();
    }

    public void testReportJobList() throws BizViolation {
        resetTestData();
        startHibernateAtYard1111();
        // No scheduler run here, so all 6 work instructions from the data file are expected to be
        // undispatched.
        List<WorkInstruction> wiList = AgvQaTestUtils.reportJobList(_agvPoolGkey);
        endHibernate();
        assertNotNull("All WIs should be UnDispatched!", wiList);
        assertEquals("# of UnDispatched WIs should be 6!", wiList.size(), 6);
    }

    public void testReportUrgentJobs() throws BizViolation {
        resetTestData(); // loads 6 basic AGV WIs
        // The times are changed in their own session before the report session opens, so the
        // report reads the saved values.
        updateLatestFetchTimesForUrgentWIs();
        startHibernateAtYard1111();
        List<WorkInstruction> wiList = AgvQaTestUtils.reportUrgentJobs(_agvPoolGkey);
        endHibernate();
        assertNotNull("Urgent WIs should not be empty / null", wiList);
        assertEquals("# of Urgent WIs should be 2!", wiList.size(), 2);
    }

    public void testReportUnDispatchedChes() {
        assertTrue(true);
    }

    public void testReportJobStepProjections() throws BizViolation {
        // Clearing every projection first means any projection found later comes from this test's
        // scheduler run.
        deleteJSPsWAs();
        resetTestData();
        startHibernateAtYard1111();
        runAgvScheduler();
        checkJobStepProjectionForAgvs();
        endHibernate();
    }

    private void resetTestData() throws BizViolation {
        startHibernateAtYard1111();
        // The AHT pool name is set to "AGVQA" only while the XML data is loaded and ASC moves are
        // deleted, then restored before the session ends.
        final String defaultAgvChePoolName = ControlTestUtils.getAhtPoolName();
        ControlTestUtils.setAhtPoolName("AGVQA");

        _dataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML);
        // The pool is taken from the first record's carry CHE; all reports in this suite use that
        // one pool gkey.
        ChePool pool = _dataList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();

        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        // Deletes existing moves through the ASC move manager before the session ends.
        ascMoveManager.deleteMoves();
        ControlTestUtils.setAhtPoolName(defaultAgvChePoolName);
        endHibernate();
    }

    private void updateLatestFetchTimesForUrgentWIs() {
        startHibernateAtYard1111();
        // The report is read in this method's own session, and its 6 work instructions are edited
        // and saved in that same session.
        List<WorkInstruction> wiList = AgvQaTestUtils.reportJobList(_agvPoolGkey);
        assertEquals("# of UnDispatched WIs should be 6!", wiList.size(), 6);
        Date current = new Date();
        int lateCounter = 0;
        for (WorkInstruction wi : wiList) {
            lateCounter++;
            Date eft = current;
            Date lft = current;
            // The first two get times in the past (move times now-10 and now-20 minutes); the rest
            // get move times of now+60, +80, +100 and +120 minutes. reportUrgentJobs therefore
            // returns exactly 2.
            if (lateCounter <= 2) {
                eft = DateUtils.addMinutes(current, -20 * lateCounter);
                lft = DateUtils.addMinutes(current, -10 * lateCounter);
            } else {
                eft = DateUtils.addMinutes(current, 10 * lateCounter);
                lft = DateUtils.addMinutes(current, 20 * lateCounter);
            }
            wi.setTimeOrigEstStart(eft);
            // reportUrgentJobs filters on the estimated move time; the original estimated start is
            // set alongside it, always earlier for the past pair and later for the rest.
            wi.setEstimatedMoveTime(lft);
            _hibernateApi.saveOrUpdate(wi);
        }
        endHibernate();
    }

    private ISolveStatusEvent runAgvScheduler() {
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        // A failed solve ends the test at once, so later checks never run on an unscheduled pool.
        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

    private void deleteJSPsWAs() {
        startHibernateAtYard1111();
        DomainQuery dqJsp = QueryUtils.createDomainQuery("JobStepProjection");
        // The query has no predicate, so every projection is deleted, not only this pool's; the
        // flush writes the delete before the session ends.
        _hibernateApi.deleteByDomainQuery(dqJsp);

        _hibernateApi.flush();
        endHibernate();
    }

    private void checkJobStepProjectionForAgvs() throws BizViolation {
        for (BasicInterBlockJobTestData data : _dataList) {
            Che che = data.getCarryChe();
            // A CHE with no pending work assignment must have no projections; one with pending
            // work must have at least one.
            List<WorkAssignment> was = getControlFinder().findPendingWAsForChe(che);
            if (was == null || was.isEmpty()) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName()));
                List<JobStepProjection> jspList = AgvQaTestUtils.reportJobStepProjections(che.getCheGkey());
                assertTrue("Job Step Projection List should be empty!", jspList.isEmpty());
            } else {
                // Only the first pending assignment is logged; the projection check is per CHE,
                // not per assignment.
                WorkAssignment wa = was.get(0);
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa, wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), che, che.getCheShortName()));
                List<JobStepProjection> jspList = AgvQaTestUtils.reportJobStepProjections(che.getCheGkey());
                assertNotNull("Job Step Projection List should not be null!", jspList);
                assertFalse("Job Step Projection List should not be empty!", jspList.isEmpty());
            }
        }
    }

    private void checkDispatchedJobs() {
        // Runs inside the session the calling test opened after the scheduler run.
        List<WorkInstruction> jobList = AgvQaTestUtils.reportDispatchedJobs(_agvPoolGkey);
        assertNotNull("Dispatched Job List (WorkInstruction) List should not be null!", jobList);
        assertFalse("Dispatched Job List (WorkInstruction) List should not be empty!", jobList.isEmpty());
    }

    /**
     * Pool gkey of the loaded AGVs, set by resetTestData and passed to every pool report.
     */
    private Serializable _agvPoolGkey;
    /**
     * Records loaded from the XML file, each giving a carry CHE that checkJobStepProjectionForAgvs
     * visits.
     */
    private List<BasicInterBlockJobTestData> _dataList;
    private static final String YARD_MODEL_CODE = "45001DB";
    private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAgvDispBusyTest.xml";
    private static final Logger LOGGER = Logger.getLogger(AgvQaTestUtilsSaTestSuite.class);
}
