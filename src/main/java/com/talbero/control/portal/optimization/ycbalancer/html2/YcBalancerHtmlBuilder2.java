/*
 * Fills an HTML template with a report on one balancer run. The constructor pulls the model and
 * the single objective from the shell and requires both a baseline and a recommended solution.
 * makeReplacements, called by the base template, then substitutes the run statistics, writes the
 * solution-independent tables and the objective chart, and finally writes the baseline section
 * followed by the recommended section. Each table writer is handed this template and writes its
 * output into it.
 */
package com.talbero.control.portal.optimization.ycbalancer.html2;

import com.google.common.collect.Iterables;
import com.hazelcast.util.Preconditions;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.rise.visualization2.ObjectiveHierarchyChartWriter2;
import com.talbero.control.rise.visualization2.ObjectiveTableWriter2;
import com.talbero.control.timelines.report.AbstractFileTemplate;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.counts.ImmutableSearchCounters;
import com.talbero.optimization.rise.search.counts.NeverStopCondition;
import com.talbero.optimization.rise.search.counts.SearchCounters;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.future.BasicSearchResult;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the HTML file that summarizes the Yc Balancer run
 *
 */
public class YcBalancerHtmlBuilder2 extends AbstractFileTemplate {

    final RiseShell _shell;
    final YcBalancerProblemData _data;
    final IYcBalancerModel _model;
    final Objective _objective;

    public YcBalancerHtmlBuilder2(@NotNull RiseShell inRiseShell) {
        _shell = inRiseShell;
        _data = (YcBalancerProblemData) inRiseShell.findResource(RiseResources.PROBLEM_DATA);
        _model = _data.getModel();
        // Iterables.getOnlyElement throws unless the shell has exactly one objective, so the whole
        // report is built around that single objective.
        String objectiveName = Iterables.getOnlyElement(_shell.getObjectiveService().getObjectives());
        _objective = _shell.getObjectiveService().getObjective(objectiveName);

        // Both solutions are checked up front because the per-solution sections and the
        // recommendation table read them without further null checks.
        Preconditions.checkNotNull(_model.getBaselineSolution(), "missing baseline solution");
        Preconditions.checkNotNull(_model.getRecommendedSolution(), "missing recommended solution");
    }

    @Override
    protected String getTemplateLocation() {
        return "testdata/rise/ycbalancer_template2.html";
    }

    @Override
    protected void makeReplacements(StringWriter inWriter) {
        // The run time is printed in the default time zone, with the zone written out in its full
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("YYYY-MM-dd HH:mm:ss zzzz");
        sdf.setTimeZone(TimeZone.getDefault());

        /**
         * Replace some static information
         */
        replace("$RunTime", sdf.format(_model.getReferenceDate()));
        replace("$NumberOfCranes", Integer.toString(_model.getCranes().size()));
        replace("$NumberOfBlocks", Integer.toString(_model.getLayout().getAllBlocks().size()));
        replace("$NumberOfLanes", Integer.toString(_model.getLayout().getBlockGroups().size()));
        replace("$Thread", Thread.currentThread().getName());

        /**
         * Replace the tables that don't depend on a particular solution
         */
        new YcBalancerDemandSummaryTableWriter2(_shell).write(this);
        new YcBalancerDemandRangeTableWriter2(_shell).write(this);
        new YcBalancerRecommendationTableWriter2(_shell).write(this);

        new ObjectiveHierarchyChartWriter2(_objective)
                .setLeafNodesVisible(false)
                .write(this);

        /**
         * Construct and populate the treemaps, scores, etc for the specific solution
         */
        makeReplacementsForBaselineSolution();
        makeReplacementsForRecommendedSolution();
    }

    protected void makeReplacementsForBaselineSolution() {
        Solution baselineSolution = _model.getBaselineSolution();
        // The baseline is scored with the same single objective as the recommended solution; this
        // score feeds both the treemap and the $BaselineScore text.
        ObjectiveScore baselineScore = _objective.evaluateAndAdd(baselineSolution);
        // The name "baseline" gives this treemap the key "$NamedTreeMapWriter2-baseline", which
        // keeps it apart from the recommended treemap on the same page.
        new NamedTreeMapWriter2(_objective, baselineScore, "baseline").write(this);
        // The score is narrowed to float before printing, which shortens the text: a double such
        // as 12.345678901 prints as 12.345679.
        replace("$BaselineScore", Float.toString((float) baselineScore.getScore()));
        replace("$BaselineHash", baselineSolution.getHashCode().toString());

        new YcBalancerCoverageTableWriter2(_shell, YcBalancerCoverageTableWriter2.BASELINE).write(this);
    }

    protected void makeReplacementsForRecommendedSolution() {
        Solution recommendedSolution = _model.getRecommendedSolution();
        ObjectiveScore recommendedScore = _objective.evaluateAndAdd(recommendedSolution);
        new NamedTreeMapWriter2(_objective, recommendedScore, "recommended").write(this);
        replace("$RecommendedScore", Float.toString((float) recommendedScore.getScore()));
        replace("$RecommendedHash", recommendedSolution.getHashCode().toString());

        // ObjectiveTableWriter2 takes a search result, so the recommended solution and its score
        // are wrapped in one. The wrapper uses a never-stop condition and all-zero counters, so
        // the counters it carries do not come from the search that was run.
        StopCondition stopCondition = new NeverStopCondition();
        SearchCounters counters = new ImmutableSearchCounters(0, 0, 0, 0, 0);
        SearchResult result = new BasicSearchResult(stopCondition, counters, recommendedScore, recommendedSolution);

        new ObjectiveTableWriter2(_objective, result).write(this);

        new YcBalancerCoverageTableWriter2(_shell, YcBalancerCoverageTableWriter2.RECOMMENDED).write(this);

    }
}
