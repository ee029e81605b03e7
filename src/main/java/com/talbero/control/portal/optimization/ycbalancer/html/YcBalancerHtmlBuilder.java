/*
 * Fills an HTML template with diagnostics for one optimisation run. It writes run metadata, the
 * demand summary and demand range tables, the recommendation table and the objective hierarchy
 * chart. Then, for both the baseline and the recommended solution, it writes a treemap, score,
 * hash and coverage table, plus an objective table for the recommended one. Each writer is handed
 * this template and replaces its own keys, so the separate names given to the treemap and coverage
 * writers keep the two solutions' placeholders apart. The constructor reads the model and
 * objective from the shell once, and makeReplacements drives all writing.
 */
package com.talbero.control.portal.optimization.ycbalancer.html;

import com.google.common.collect.Iterables;
import com.hazelcast.util.Preconditions;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.rise.visualization.ObjectiveHierarchyChartWriter;
import com.talbero.control.rise.visualization.ObjectiveTableWriter;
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
 * Class {@code YcBalancerHtmlBuilder} writes a page with all diagnostic information about the optimization of the
 * problem data.
 */
public class YcBalancerHtmlBuilder extends AbstractFileTemplate {

  final RiseShell _shell;
  final YcBalancerProblemData _data;
  final IYcBalancerModel _model;
  final Objective _objective;

  public YcBalancerHtmlBuilder(@NotNull RiseShell inRiseShell) {
    _shell = inRiseShell;
    _data = (YcBalancerProblemData)inRiseShell.findResource(RiseResources.PROBLEM_DATA);
    _model = _data.getModel();
    // Exactly one objective must be registered; Iterables.getOnlyElement throws if there are none
    // or several.
    String objectiveName = Iterables.getOnlyElement(_shell.getObjectiveService().getObjectives());
    _objective = _shell.getObjectiveService().getObjective(objectiveName);

    // Both solutions are checked up front because the baseline and recommended sections, and the
    // coverage writers' constructors, use them without null checks.
    Preconditions.checkNotNull(_model.getBaselineSolution(), "missing baseline solution");
    Preconditions.checkNotNull(_model.getRecommendedSolution(), "missing recommended solution");
  }

  @Override
  protected String getTemplateLocation() {
    return "testdata/rise/ycbalancer_template.html";
  }

  @Override
  protected void makeReplacements(StringWriter inWriter) {
    // Formats the model's reference date, not the current time, in the JVM's default zone with the
    // full zone name.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzzz");
    sdf.setTimeZone(TimeZone.getDefault());
    replace("$RunTime", sdf.format(_model.getReferenceDate()));
    replace("$NumberOfCranes", Integer.toString(_model.getCranes().size()));
    replace("$NumberOfBlocks", Integer.toString(_model.getLayout().getAllBlocks().size()));
    replace("$NumberOfLanes", Integer.toString(_model.getLayout().getBlockGroups().size()));
    replace("$Thread", Thread.currentThread().getName());


    (new YcBalancerDemandSummaryTableWriter(_shell)).write(this);
    (new YcBalancerDemandRangeTableWriter(_shell)).write(this);
    (new YcBalancerRecommendationTableWriter(_shell)).write(this);
    // Leaf nodes are made visible before writing, so the chart includes the hierarchy's leaves.
    new ObjectiveHierarchyChartWriter(_objective).setLeafNodesVisible(true).write(this);

    makeReplacementsForBaselineSolution();
    makeReplacementsForRecommendedSolution();
  }

  protected void makeReplacementsForBaselineSolution() {
    Solution baselineSolution = _model.getBaselineSolution();
    // The score comes from evaluating the baseline solution with the single objective. The same
    // score object feeds the treemap and the $BaselineScore text, which is printed as a float.
    ObjectiveScore baselineScore = _objective.evaluateAndAdd(baselineSolution);
    new NamedTreeMapWriter(_objective, baselineScore, "baseline").write(this);
    replace("$BaselineScore", Float.toString((float)baselineScore.getScore()));
    replace("$BaselineHash", baselineSolution.getHashCode().toString());

    (new YcBalancerCoverageTableWriter(_shell, "baseline")).write(this);
  }

  protected void makeReplacementsForRecommendedSolution() {
    Solution recommendedSolution = _model.getRecommendedSolution();
    ObjectiveScore recommendedScore = _objective.evaluateAndAdd(recommendedSolution);
    new NamedTreeMapWriter(_objective, recommendedScore, "recommended").write(this);
    replace("$RecommendedScore", Float.toString((float)recommendedScore.getScore()));
    replace("$RecommendedHash", recommendedSolution.getHashCode().toString());

    // ObjectiveTableWriter takes a search result, so one is assembled here from the recommended
    // score and solution. It uses a never-stop condition and all-zero counters, since this builder
    // runs no search.
    StopCondition stopCondition = new NeverStopCondition();
    SearchCounters counters = new ImmutableSearchCounters(0,0,0,0,0);
    SearchResult result = new BasicSearchResult(stopCondition, counters, recommendedScore, recommendedSolution);
    new ObjectiveTableWriter(_objective, result).write(this);

    (new YcBalancerCoverageTableWriter(_shell, "recommended")).write(this);
  }
}
