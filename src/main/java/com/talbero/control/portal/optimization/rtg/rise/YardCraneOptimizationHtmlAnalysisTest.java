/*
 * Loads a previously exported optimization results page and rebuilds a fresh problem setup from
 * its model and objective weights. Overridable hooks can change the model and the objective along
 * the way. The test method runs searches on the rebuilt shell and opens each result as a suffixed
 * HTML report. It then forces one crane assignment on a cloned best decision state and checks that
 * the resulting what-if solution is feasible.
 */
package com.talbero.control.portal.optimization.rtg.rise;

import com.google.common.collect.TreeTraverser;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.awt.Desktop;
import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class YardCraneOptimizationHtmlAnalysisTest extends BaseN4Test
        implements YardCraneOptimizationMixin {

    /**
     * Opens an HTML file and tries to reconstitute enough objects to perform a subsequent search.  Useful for analysis
     * in the context of a specific problem instance.
     * <p>
     * Provides hooks to modify the model and the objective.
     */
    @Test
    public void testAnalysis() throws Exception {
        // Absolute path to an exported results page. The file must exist on the machine running
        // the test.
        final String path = "C:/Users/analyst/Downloads/OptimizationResults at 1859.html";

        RiseTestShell shell = loadHtml(path);

        final SearchResult result = runSearch(shell);

        Desktop.getDesktop().open(writeHtmlFileSuffix(shell, result, "-normalSearch"));

        // All three searches run on the same shell, and each result is written to its own suffixed
        // report.
        final SearchResult result1 = runSearch(shell);
        Desktop.getDesktop().open(writeHtmlFileSuffix(shell, result1, "-fullEnumeration"));

        final SearchResult result2 = runSearch(shell);
        // The best solution's decision state from the third search is cloned, and its first
        // element is the crane assignment variable changed below.
        final DecisionState decisionState = (DecisionState) result2.getBestSolution().getDecisionState().safeClone();

        CraneAssignmentDv dv = (CraneAssignmentDv) decisionState.get(0);
        dv.assign(3, 2, 2); // force a specific assignment

        // The what-if solution is built directly from the edited variable without searching. The
        // assertion fails the test before any report is opened if the solution is infeasible.
        final SearchResult whatIfResult = shell.createSearchResult(shell.buildSolution(dv));
        Assert.assertTrue("whatIf solution is not feasible", whatIfResult.getBestScore().isFeasible());

        Desktop.getDesktop().open(writeHtmlFileSuffix(shell, whatIfResult, "-whatIf"));
    }

    /**
     * Empty hook. It runs before the new problem data is built, so a subclass's changes reach the
     * rebuilt setup.
     */
    protected void modifyModel(final IRtgModel inModel) {
    }

    /**
     * You can override objectives here or do it again in the test method
     */
    protected void modifyObjective(final YardCraneBalancedObjective inObjective) {
    }

    /* Analysis-specific stuff below this line */

    protected RiseTestShell loadHtml(String inPath) {
        /* Start with a shell that can get us the following:
              - Model
              - Objective weights
         */

        RiseTestShell prevShell = createTestShell(new File(inPath));
        // Only the model is reused from the loaded shell. The problem data and setup are rebuilt
        // from it.
        YardCraneProblemData prevProblemData = (YardCraneProblemData) prevShell.getProblemData();

        final IRtgModel model = prevProblemData.getModel();
        modifyModel(model);

        final YardCraneProblemData problemData = new YardCraneProblemData(model);
        final YardCraneProblemSetup problemSetup = new YardCraneProblemSetup(problemData);

        final YardCraneBalancedObjective objective = problemSetup.getYardCraneObjective();
        // The weights are copied before modifyObjective runs, so overrides in that hook win over
        // the loaded weights.
        copyObjectiveWeights(prevShell, objective);
        modifyObjective(objective);

        return new RiseTestShell(problemSetup);
    }

    protected void copyObjectiveWeights(final RiseTestShell inPreviousShell, final YardCraneBalancedObjective inTarget) {
        final Objective objective = inPreviousShell.getOnlyObjective();
        // The cast throws ClassCastException if the loaded objective is not a ResourceFinder.
        final ObjectiveHierarchy hierarchy = ((ResourceFinder) objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));

        /* copy old objective weights */
        TreeTraverser.<ObjectiveHierarchy.Node>using(node -> node.getChildren())
                     .postOrderTraversal(hierarchy.getRootNode())
                     .forEach(n -> {
                         // The root has no parent and is skipped. Every other node's relative
                         // weight is copied to the target node that has the same name.
                         if (n.getParent() != null) {
                             final ObjectiveHierarchy.Node other = inTarget.getNode(n.getName());
                             other.setRelativeWeight(n.getRelativeWeight());
                         }
                     });
    }

}
