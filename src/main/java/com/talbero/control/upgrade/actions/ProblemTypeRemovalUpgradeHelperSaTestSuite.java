/*
 * Tests that ProblemTypeRemovalUpgradeHelper finds a stored problem solution when it is searched
 * by any one of its five parts, and that its gkey-list methods return an empty list on null or
 * empty input. Each lookup test fills exactly one of the five list arguments to
 * getProblemSolutions and leaves the others null, so the argument position is what is tested.
 * Setup and teardown come from the base class, which creates one solution and strips its
 * problem-type/extension mappings before each test, then deletes it after.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.optimization.business.model.ProblemSolution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProblemTypeRemovalUpgradeHelperSaTestSuite
        extends ProblemTypeUpgrade350001Test {

    /**
     * The base setup must run first; addTestProblemSolution then creates the solution and also
     * builds the _upgradeHelper that every test body uses.
     */
    @Override
    public void setUp() throws Exception {
        super.setUp();

        addTestProblemSolution();
    }

    /**
     * Cleanup finds the solution through _problemSolutionGkey set during setUp, and removes the
     * extensions and problem type by their fixed names.
     */
    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        deleteTestProblemFromDatabase();
    }

    public void testGetProblemSolutionForGivenConfigProviderInDatabase() {
        invoke(() -> {
            // The config provider name goes in the first position; the other four filters are
            // null.
            List<ProblemSolution> result = _upgradeHelper.getProblemSolutions(Arrays.asList(TEST_CONFIG_PROVIDER),
                    null, null, null, null);

            assertProblemSolution(result);
        });
    }

    public void testGetProblemSolutionForGivenDataProviderInDatabase() {
        invoke(() -> {
            List<ProblemSolution> result = _upgradeHelper.getProblemSolutions(null, null, null,
                    Arrays.asList(TEST_DATA_PROVIDER), null);

            assertProblemSolution(result);
        });
    }

    public void testGetProblemSolutionForGivenSolveStatusHandlerInDatabase(){
        invoke(() -> {
            List<ProblemSolution> result = _upgradeHelper.getProblemSolutions(null,
                    Arrays.asList(TEST_SOLVE_STATUS_HANDLER), null, null, null);

            assertProblemSolution(result);
        });
    }

    public void testGetProblemSolutionForGivenSolveStrategyInDatabase() {
        invoke(() -> {
            List<ProblemSolution> result = _upgradeHelper.getProblemSolutions(null, null,
                    Arrays.asList(TEST_SOLVE_STRATEGY), null, null);

            assertProblemSolution(result);
        });
    }

    public void testGetProblemSolutionForGivenProblemTypeInDatabase() {

        invoke(() -> {
            List<ProblemSolution> result = _upgradeHelper.getProblemSolutions(null, null, null,
                    null, Arrays.asList(TEST_PROBLEM_TYPE));

            assertProblemSolution(result);
        });
    }

    /**
     * These calls run outside invoke and expect an empty list rather than null; a null return
     * would throw NullPointerException on size().
     */
    public void testGetExtensionGkeyListWhenParametersAreNull() {
        List<Serializable> extList = _upgradeHelper.getExtensionGkeyList(null);
        assertEquals("Incorrect number of extenisons", 0, extList.size());
    }

    public void testGetExtensionGkeyListWhenParametersAreEmpty() {
        List<Serializable> extList = _upgradeHelper.getExtensionGkeyList(new ArrayList<>());
        assertEquals("Incorrect number of extenisons", 0, extList.size());
    }

    public void testGetProblemTypeGkeyListWhenParametersAreNull() {
        List<Serializable> extList = _upgradeHelper.getProblemTypeGkeyList(null);
        assertEquals("Incorrect number of extenisons", 0, extList.size());
    }

    public void testGetProblemTypeGkeyListWhenParametersAreEmpty() {
        List<Serializable> extList = _upgradeHelper.getProblemTypeGkeyList(new ArrayList<>());
        assertEquals("Incorrect number of extenisons", 0, extList.size());
    }



    /**
     * Passes only when exactly one solution matches and its gkey, unboxed with longValue, equals
     * the gkey stored at setup.
     */
    private void assertProblemSolution(List<ProblemSolution> inProblemSolutions) {
        assertEquals("Incorrect number of problem solutions found", 1,
                inProblemSolutions.size());
        assertEquals("Incorrect problem solution found",
                inProblemSolutions.get(0).getGkey().longValue(), _problemSolutionGkey);
    }
}
