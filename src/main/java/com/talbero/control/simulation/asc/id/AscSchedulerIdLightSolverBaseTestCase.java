/*
 * Abstract JUnit base that prepares an AscSchedulerSolveContext for the ASC ID light-solver tests.
 * setUp loads the needed libraries, then copies the paths and problem type from the protected
 * getters into the context. Subclasses change this setup by overriding those getters.
 */
package com.talbero.control.simulation.asc.id;

import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;

/**
 *  test base class
 *
 */
public abstract class AscSchedulerIdLightSolverBaseTestCase extends TestCase {

    public AscSchedulerIdLightSolverBaseTestCase(final String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        CplexTestUtil.loadNeededLibraries();
        // These properties are set only here, so a test must run after setUp; any value a test
        // later sets on the same key replaces the one set here.
        _solveContext.setProperty("DATA_PROVIDER", getDataProviderExtPath());
        _solveContext.setProperty("SOLVE_STRATEGY",getSolveStrategyExtPath() );
        _solveContext.setProperty("CONFIG_PROVIDER", getProblemConfigExtPath());
        _solveContext.setProperty("PROBLEM_SOLUTION", getSolveCompletionClassPath());
        _solveContext.setProperty("PROBLEM_TO_SOLVE", getProblemTypeString());

    }


    protected String getSolveStrategyExtPath() {
        return "extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy";
    }

    protected String getDataProviderExtPath() {
        return "testdata/groovy/asc/id/AscidSnapshotDataProvider.groovy";
    }

    protected String getProblemConfigExtPath() {
        return "testdata/groovy/asc/id/AscidSimulationConfigProvider.groovy";
    }



    protected String getSolveCompletionClassPath() {
        return AscSnapshotTestUtils.ASC_ID_PROBLEM_SOLUTION;
    }


    @NotNull
    protected String getProblemTypeString() {
        return "ASC_ID_PROBLEM";
    }


    /**
     * This method is static, so a subclass can only hide it, and calls made from this class never
     * reach a subclass version.
     */
    protected static String getDataFileName() {
        return "testdata/ilog/ASC_Scheduler/ASC_Data_Input.xlsm";
    }


    /**
     * Both fields are created per test instance, and JUnit 3 makes one instance per test method,
     * so each test starts with an empty list and a fresh context.
     */
    protected List<CheAssignment> _cheAssignments = new ArrayList<CheAssignment>();
    protected AscSchedulerSolveContext _solveContext = new AscSchedulerSolveContext();
}
