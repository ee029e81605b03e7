/*
 * Manual tests that solve one AGV problem type with three data-provider scripts (an Excel
 * snapshot, Excel with Groovy, and DB with Groovy) and assert that the objective values are equal.
 * Each getter loads a problem definition under the shared TEST_PROBLEM_TYPE_ID, runs the solver,
 * caches the completion event in a static field, and deletes the definition in a finally block.
 * setUp must run first, because it switches the yard model and creates the extension manager that
 * loading and deleting depend on. The Excel result is cached, so it is solved only once even
 * though both comparisons use it.
 */
package com.talbero.control.portal.optimization.agv.compare;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.util.AgvExcelTestObjectiveSolveCompletionEvent;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Compares the snapshot problem solution(Excel master data) with
 * generated model solution by Groovy formatter for master data
 * collected from Excel and DB
 *
 * This should be executed manually to verify the results
 *
 * Note: Modify the excel master file as per your yard configuration
 *
 */
public class AgvExcelMasterCompareWithGroovyManualTestSuite extends BaseControlTestCase {

    /**
     * Passes the test name to the base control test case.
     */
    public AgvExcelMasterCompareWithGroovyManualTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Switches the yard model before any problem definition is loaded or solved.
        changeModelForYard1111(YARD_MODEL_CODE);

        // A separate OptimizationBaseTestCase is built only to get its extension manager, bound to
        // the Cpx11 user context, while solving later runs under the Yrd1111 context.
        OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
        _optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());
    }



    /**
     * Both objective values are logged before the assertion, so a mismatch can be read from the
     * log as well as from the failure.
     */
    public void manualTestCompareExcelWithGroovyAndExcel() throws Exception {
        AgvExcelTestObjectiveSolveCompletionEvent excelSolveCompletionEvent =
                getExcelGeneratedModelSolveCompletionEvent();
        assertNotNull(excelSolveCompletionEvent);
        LogUtils.forceLogAtInfo(LOGGER, "excelSolveCompletionEvent Objective Value:"
                + excelSolveCompletionEvent.getActualValue());

        AgvExcelTestObjectiveSolveCompletionEvent excelWithGroovySolveCompletionEvent =
                getExcelWithGroovyGeneratedModelSolveCompletionEvent();
        assertNotNull(excelWithGroovySolveCompletionEvent);
        LogUtils.forceLogAtInfo(LOGGER, "excelWithGroovySolveCompletionEvent Objective Value:"
                + excelWithGroovySolveCompletionEvent.getActualValue());

        // Both values are boxed into Double, so the comparison is exact with no tolerance, and
        // 100.0 against 100.0000001 fails.
        assertEquals("Actual Values should be equal", Double.valueOf(excelSolveCompletionEvent.getActualValue()),
                Double.valueOf(excelWithGroovySolveCompletionEvent.getActualValue()));
    }

    /**
     * Reuses the cached Excel result if the other test already computed it, so only the
     * DB-with-Groovy model is solved here.
     */
    public void manualTestCompareExcelWithGroovyAndDb() throws Exception {
        AgvExcelTestObjectiveSolveCompletionEvent excelSolveCompletionEvent =
                getExcelGeneratedModelSolveCompletionEvent();
        assertNotNull(excelSolveCompletionEvent);
        LogUtils.forceLogAtInfo(LOGGER, "excelSolveCompletionEvent Objective Value:"
                + excelSolveCompletionEvent.getActualValue());

        AgvExcelTestObjectiveSolveCompletionEvent dbWithGroovySolveCompletionEvent =
                getDbWithGroovyGeneratedModelSolveCompletionEvent();
        assertNotNull(dbWithGroovySolveCompletionEvent);
        LogUtils.forceLogAtInfo(LOGGER, "dbWithGroovySolveCompletionEvent Objective Value:"
                + dbWithGroovySolveCompletionEvent.getActualValue());

        assertEquals("Actual Values should be equal", Double.valueOf(excelSolveCompletionEvent.getActualValue()),
                Double.valueOf(dbWithGroovySolveCompletionEvent.getActualValue()));
    }

    /**
     * Lazy cache: the solve runs only while the static field is null. A thrown exception or a
     * fail() leaves the field null, so the next call tries again.
     */
    private AgvExcelTestObjectiveSolveCompletionEvent getExcelGeneratedModelSolveCompletionEvent() throws Exception {
        if(_excelSolveCompletionEvent == null) {
            try {
                //get problem definition for Excel snapshot
                createProblemDefinition(DATA_PROVIDER_FILE_EXCEL);
                //solve the model using snapshot and get the completion event
                final ISolveStatusEvent solveStatusEvent = solveAgvModel();
                // The cast holds because the problem type is registered with this event class as
                // its solution class.
                _excelSolveCompletionEvent =
                        (AgvExcelTestObjectiveSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            } finally {
                // The definition is deleted even on failure, so the next provider can be loaded
                // under the same problem type id.
                deleteProblemDefinition();
            }
        }
        return _excelSolveCompletionEvent;
    }

    /**
     * Same pattern as the Excel getter, using the Excel-with-Groovy provider script.
     */
    private AgvExcelTestObjectiveSolveCompletionEvent getExcelWithGroovyGeneratedModelSolveCompletionEvent() throws Exception {
        if(_excelWithGroovySolveCompletionEvent == null) {
            try {
                //get problem definition for Excel Groovy snapshot
                createProblemDefinition(DATA_PROVIDER_FILE_EXCEL_WITH_GROOVY);
                //solve the model using snapshot and get the completion event
                final ISolveStatusEvent solveStatusEvent = solveAgvModel();
                _excelWithGroovySolveCompletionEvent =
                        (AgvExcelTestObjectiveSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            } finally {
                deleteProblemDefinition();
            }
        }
        return _excelWithGroovySolveCompletionEvent;
    }

    /**
     * Same pattern, using the DB-with-Groovy provider script.
     */
    private AgvExcelTestObjectiveSolveCompletionEvent getDbWithGroovyGeneratedModelSolveCompletionEvent() throws Exception {
        if(_dbWithGroovySolveCompletionEvent == null) {
            try {
                //get problem definition for DB Groovy snapshot
                createProblemDefinition(DATA_PROVIDER_FILE_DB_WITH_GROOVY);
                //solve the model using snapshot and get the completion event
                final ISolveStatusEvent solveStatusEvent = solveAgvModel();
                _dbWithGroovySolveCompletionEvent =
                        (AgvExcelTestObjectiveSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            } finally {
                deleteProblemDefinition();
            }
        }
        return _dbWithGroovySolveCompletionEvent;
    }

    /**
     * Passes the AGV spreadsheet name to the solver through the context property
     * EXCEL_SOURCE_FILE. The wait value 3 * 60 * 1000L works out to 180000 ms.
     */
    private ISolveStatusEvent solveAgvModel() throws BizViolation, InterruptedException, ExecutionException, TimeoutException {
        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        solveContext.setProperty("EXCEL_SOURCE_FILE", AgvTestUtils.getAgvModelSpreadsheetName());
        final ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(
                getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_ID, solveContext, 3 * 60 * 1000L);
        // A failed solve status becomes a test failure here, so the callers only ever see a
        // successful event.
        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

    /**
     * Loads the shared strategy and config scripts, together with the given data-provider script,
     * under the fixed problem type id. It returns a client bound to the Yrd1111 context and that
     * same id.
     */
    private ProblemSolverClient createProblemDefinition(String inDataProviderFile) {
        _optimizationTestExtensionManager.loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(inDataProviderFile),
                new File(CONFIG_PROVIDER_FILE), TEST_PROBLEM_TYPE_ID, getTestAgvProblemTypeSolutionClassPath(), null);

        return new ProblemSolverClient(getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_ID);
    }

    /**
     * Exceptions are swallowed so that cleanup in a finally block cannot hide the exception that
     * caused the exit, for example when loading never succeeded.
     */
    private void deleteProblemDefinition() {
        try {
            _optimizationTestExtensionManager.deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * The completion event class name is registered as the solution class, which is what makes the
     * casts in the getters valid.
     */
    private String getTestAgvProblemTypeSolutionClassPath() {
        return AgvExcelTestObjectiveSolveCompletionEvent.class.getName();
    }

    private String getTestProblemTypeContextClassPath() {
        return DefaultAgvSolveContext.class.getName();
    }

    //identifier for test AGV problem type
    private static final String TEST_PROBLEM_TYPE_ID = "AGV_DB_EXCEL_COMPARE";

    /**
     * This path and the ones below are relative, so new File resolves them against the process
     * working directory.
     */
    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/sprint1/solution/AgvTestSolutionSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE_EXCEL = "testdata/groovy/agv/AgvExcelSnapshotDataProvider.groovy";
    private static final String DATA_PROVIDER_FILE_EXCEL_WITH_GROOVY = "testdata/groovy/agv/compare/AgvExcelWithGroovySnapshotDataProvider.groovy";
    private static final String DATA_PROVIDER_FILE_DB_WITH_GROOVY = "testdata/groovy/agv/compare/AgvDbWithGroovySnapshotDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/AgvExcelSnapshotConfigProvider.groovy";

    /**
     * The cache fields are static so that a result survives across test instances. Once set, they
     * stay set for the life of the class.
     */
    private static AgvExcelTestObjectiveSolveCompletionEvent _excelSolveCompletionEvent = null;
    private static AgvExcelTestObjectiveSolveCompletionEvent _excelWithGroovySolveCompletionEvent = null;
    private static AgvExcelTestObjectiveSolveCompletionEvent _dbWithGroovySolveCompletionEvent = null;

    private final static String YARD_MODEL_CODE = "39054";

    /**
     * Created in setUp and used by createProblemDefinition and deleteProblemDefinition.
     */
    private OptimizationTestExtensionManager _optimizationTestExtensionManager;

    private static final Logger LOGGER = Logger.getLogger(AgvExcelMasterCompareWithGroovyManualTestSuite.class);
}
