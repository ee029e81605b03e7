/*
 * Runs a tabu search over crane assignments and writes its outcome into the model that the data
 * provider built. executeStrategy first checks for cranes: with none, it flags the model and
 * returns early. Otherwise runOptimization builds problem data and setup from the model, applies
 * objective weight overrides from config, and runs the search inside a RiseShell that is closed
 * afterwards. The shell's default solution is stored as the baseline and used as the search start,
 * and the best solution found is stored as the recommended one. Per-crane impacts and the decision
 * HTML are then recorded. _model is shared state and must be set before any other method is
 * called.
 */
package com.talbero.control.business.ycbalancer;

import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.html2.YcBalancerHtmlBuilder2;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemSetup;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerNbhdStrategy;
import com.talbero.control.portal.optimization.ycbalancer.rise.objective.YcBalancerDefaultObjective;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.ObjectiveService;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.future.SearchFuture;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.ResultsBuilder;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.tabu.StaticTabuStrategy;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Baseline implementation of {@link IYcBalancerSolveStrategy}.
 *
 */
public class BaseYcBalancerSolveStrategy extends AbstractSolveStrategy implements IYcBalancerSolveStrategy {

    private static final Logger LOGGER = Logger.getLogger(BaseYcBalancerSolveStrategy.class);

    /**
     * Assigned at the start of executeStrategy and read by every later step; tests that call
     * single methods assign it directly.
     */
    protected IYcBalancerModel _model;

    @Override
    public YcBalancerCompletionEvent executeStrategy() {
        _model = getDataProvider().getModel();

        if (isSchedulingRequired()) {
            return runOptimization();
        }
        else {
            // In this branch the completion event carries no search result, and the flag on the
            // model records why.
            _model.putValue(IYcBalancerModel.SCHEDULING_NOT_REQUIRED, true);
            return new YcBalancerCompletionEvent(_model);
        }
    }

    /**
     * Returns true if optimization is required (one or more cranes are present).
     * <p>
     * In case the optimization is not required, update
     * {@link IYcBalancerModel#DECISION_HTML}.
     */
    protected boolean isSchedulingRequired() {
        // With no cranes, the DECISION_HTML text is set here, because runOptimization, which
        // normally fills it, will not run.
        if (_model.getCranes().isEmpty()) {
            _model.putValue(IYcBalancerModel.DECISION_HTML, "scheduling not required, no cranes present");
            return false;
        }

        return true;
    }

    /**
     * Runs RISE search and updates model data/properties with search results.
     */
    public YcBalancerCompletionEvent runOptimization() {
        YcBalancerProblemData problemData = createProblemData();
        YcBalancerProblemSetup problemSetup = createProblemSetup(problemData);
        configureObjective(problemSetup);

        // try-with-resources closes the shell when this block ends, so the search and
        // createDecisionHtml both have to run inside it while the shell is open.
        try (RiseShell shell = new RiseShell(problemSetup)) {
            SearchResult result = runSearch(shell);

            LogUtils.forceLogAtInfo(LOGGER, result);
            _model.putValue(IYcBalancerModel.DECISION_HTML, createDecisionHtml(shell));

            return new YcBalancerCompletionEvent(_model, result);
        }
        catch (ExecutionException | TimeoutException | InterruptedException e) {
            LOGGER.error("while running search", e);
            throw new RuntimeException(e);
        }
    }

    protected SearchResult runSearch(RiseShell inShell) throws ExecutionException, TimeoutException, InterruptedException {
        // This default solution is both the start of the search in createSearchCommand and the
        // reference for crane impacts, so it must be stored on the model before the command is
        // built.
        Solution baselineSolution = inShell.createDefaultSolution();

        _model.setBaselineSolution(baselineSolution);

        SearchCommand command = createSearchCommand(inShell);
        SearchFuture future = inShell.getSearchService().execute(command);

        // add 1 minute overhead to the search timeout
        long waitMillis = getConfigProvider().getSearchRuntimeMillis() + 60_000L;
        // With a configured runtime of 30000 ms, get waits up to 90000 ms; if no result arrives by
        // then, the TimeoutException reaches runOptimization and becomes a RuntimeException.
        SearchResult result = future.get(waitMillis, TimeUnit.MILLISECONDS);

        _model.setRecommendedSolution(result.getBestSolution());
        // Impacts need both the baseline and the recommended solution on the model, which is why
        // this call comes after setRecommendedSolution.
        calculateIndividualCraneImpacts(inShell);

        return result;
    }

    /**
     * Calculates individual impact for each crane by calculating the difference of the results when crane is in baseline
     * location to when it is in the recommended location.
     */
    protected void calculateIndividualCraneImpacts(RiseShell inShell) {
        // Looked up by the fixed name ycBalancerDefaultObjective, so that name must match an
        // objective known to the shell's objective service.
        Objective objective = inShell.getObjectiveService().getObjective("ycBalancerDefaultObjective");
        ResultsBuilder resultsBuilder = inShell.getSolutionService().createResultsBuilder();

        ObjectiveScore baselineScore = objective.getEvaluator().evaluate(_model.getBaselineSolution());
        objective.getEvaluator().evaluate(_model.getRecommendedSolution());

        // A zero baseline score would make the percent division below divide by zero, so every
        // crane gets 0.0 instead.
        if (baselineScore.getScore() == 0) {
            for (IYcBalancerCrane crane : _model.getCranes()) {
                crane.putValue(IYcBalancerCrane.INDIVIDUAL_IMPACT, 0.0);
            }

            return;
        }

        for (IYcBalancerCrane crane : _model.getCranes()) {
            // Each crane is scored on the solution that safeClone returns for the baseline. The
            // crane's decision variable is found by crane index in both solutions, so decision
            // state order must match crane index.
            Solution singleCraneSolution = _model.getBaselineSolution().safeClone();
            DecisionVariable baselineCrane = singleCraneSolution.getDecisionState().get(crane.getIndex());
            DecisionVariable recommendedCrane = _model.getRecommendedSolution().getDecisionState().get(crane.getIndex());

            // A crane whose variable is the same in both solutions gets 0.0 without rebuilding
            // results or scoring.
            if (baselineCrane.deepEquals(recommendedCrane)) {
                crane.putValue(IYcBalancerCrane.INDIVIDUAL_IMPACT, 0.0);
                continue;
            }

            // Only this crane's variable takes the recommended value, and the results must then be
            // rebuilt, or the evaluation would still score the baseline results.
            baselineCrane.copyValueOf(recommendedCrane);
            // rebuild the results so they reflect the updated decision variable
            resultsBuilder.buildResults(singleCraneSolution.getDecisionState(), singleCraneSolution.getResults());

            ObjectiveScore singleCraneScore = objective.getEvaluator().evaluate(singleCraneSolution);

            // For example, a baseline score of 200 and a single-crane score of 150 give (200 -
            // 150) / 200 = 0.25; a higher single-crane score gives a negative value.
            double percentDifference = (baselineScore.getScore() - singleCraneScore.getScore()) / baselineScore.getScore();

            crane.putValue(IYcBalancerCrane.INDIVIDUAL_IMPACT, percentDifference);
        }
    }

    protected SearchCommand createSearchCommand(RiseShell inShell) {
        ObjectiveService objectiveService = inShell.getObjectiveService();
        // Guava's getOnlyElement throws unless the service holds exactly one objective, so the
        // search always targets that single objective.
        String objName = Iterables.getOnlyElement(objectiveService.getObjectives());
        YcBalancerProblemData problemData = inShell.findResource(RiseResources.PROBLEM_DATA);
        Solution startSolution = _model.getBaselineSolution();
        YcBalancerNbhdStrategy strategy = new YcBalancerNbhdStrategy();
        // Integer division comes first: 8 blocks, 2 lanes and 3 cranes give 8 / 2 * 3 = 12. With 3
        // blocks, 2 lanes and 3 cranes, 3 / 2 * 3 = 3, and the max keeps the tenure at no less
        // than the crane count.
        int tenure = Math.max(problemData.getBlockCount() / problemData.getLaneCount() * problemData.getCraneCount(), problemData.getCraneCount());
        StaticTabuStrategy strategy1 = new StaticTabuStrategy(tenure);
        SearchCommand command = new BasicSearchCommand("tabu search", objName);

        command.withStartOption(startSolution);
        command.withStopCondition(createStopCondition());
        command.with(SearchResources.NBHD_STRATEGY, strategy);
        command.with(SearchResources.TABU_STRATEGY, strategy1);

        return command;
    }

    protected StopCondition createStopCondition() {
        // Stops the search once its runtime passes the configured millis; runSearch waits one
        // minute beyond this same value for the result.
        return StopCondition.when(StopCondition.runtimeExceeds(getConfigProvider().getSearchRuntimeMillis(), TimeUnit.MILLISECONDS));
    }

    protected YcBalancerProblemData createProblemData() {
        return new YcBalancerProblemData(_model);
    }

    protected YcBalancerProblemSetup createProblemSetup(YcBalancerProblemData inProblemData) {
        return new YcBalancerProblemSetup(inProblemData);
    }

    protected void configureObjective(YcBalancerProblemSetup inProblemSetup) {
        YcBalancerDefaultObjective objective = inProblemSetup.getObjective();
        Map<String, Double> overrides = getConfigProvider().getObjectiveOverrides();

        // An override whose node call throws IllegalArgumentException, such as an unknown name in
        // the tests, is logged with the exception message and skipped, so the remaining overrides
        // are still applied.
        for (Map.Entry<String, Double> stringDoubleEntry : overrides.entrySet()) {
            try {
                objective.getNode(stringDoubleEntry.getKey()).setRelativeWeight(stringDoubleEntry.getValue());
            }
            catch (IllegalArgumentException e) {
                LOGGER.error("invalid objective override (entry is skipped): " + e.getMessage());
            }
        }
    }

    protected String createDecisionHtml(RiseShell inShell) {
        try {
            // On IOException the error text itself is returned, and runOptimization stores it as
            // DECISION_HTML, so the run still completes.
            return new YcBalancerHtmlBuilder2(inShell).getProcessedContents();
        }
        catch (IOException e) {
            String message = "error while using YcBalancerHtmlBuilder " + e.toString();

            LOGGER.error(message, e);
            return message;
        }
    }

    protected IYcBalancerDataProvider getDataProvider() {
        // The cast requires the problem solver to hold a balancer data provider; any other type
        // fails with ClassCastException.
        return (IYcBalancerDataProvider) getProblemSolver().getDataProvider();
    }

    protected IYcBalancerConfigProvider getConfigProvider() {
        return (IYcBalancerConfigProvider) getProblemSolver().getConfigurationProvider();
    }
}
