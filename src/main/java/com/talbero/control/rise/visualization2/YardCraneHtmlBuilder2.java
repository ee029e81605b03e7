/*
 * Fills an HTML report template with the outcome of a yard crane search. The constructor reads the
 * problem data, the single registered objective and the balanced yard crane objective from the
 * shell. makeReplacements then has each table and chart writer write into this template. After
 * that it fills the score, run context and serialized setup placeholders, and sets the visibility
 * placeholders last. The writers and the replacement steps all edit the same template text, which
 * is loaded from the path returned by getTemplateLocation.
 */
package com.talbero.control.rise.visualization2;

import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.control.timelines.report.AbstractFileTemplate;
import com.talbero.optimization.business.OptimizationUtils;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YardCraneHtmlBuilder2 extends AbstractFileTemplate {
  public YardCraneHtmlBuilder2(@NotNull RiseShell inRiseShell, @NotNull SearchResult inSearchResult) {
    _data = inRiseShell.findResource(RiseResources.PROBLEM_DATA);
    _results = inSearchResult;

    // Guava's getOnlyElement throws when the objective service holds no objective names or more
    // than one, so this builder needs exactly one objective.
    String objName = Iterables.getOnlyElement(inRiseShell.getObjectiveService().getObjectives());
    _objective = inRiseShell.getObjectiveService().getObjective(objName);
    // The explicit type argument makes the found resource a YardCraneProblemSetup. Only its yard
    // crane objective is kept, so the setup can be serialized again later in
    // replaceSerializedProblemSetup.
    _ycObjective = inRiseShell.<YardCraneProblemSetup>findResource(RiseResources.PROBLEM_SETUP).getYardCraneObjective();
  }

  @Override
  protected void makeReplacements(final StringWriter inWriter) {
    new RtgMovesTableWriter2(_data, _results).write(this);
    new BlockedMovesTableWriter2(_data, _results).write(this);
    new YardCraneAssignmentsTableWriter2(_data, _results).write(this);
    new YardCranePrecedenceTableWriter2(_data, _results).write(this);

    new ObjectiveTableWriter2(_objective, _results).write(this);
    new TreeMapWriter2(_objective, _results).write(this);
    new ObjectiveHierarchyChartWriter2(_objective).write(this);
    new YardCraneMotionTableWriter2(_data, _results).write(this);

    replaceObjectiveScore();
    replaceExecutionContext();
    replaceSerializedProblemSetup();

    setVisibilityOfElements();
  }

  void setVisibilityOfElements() {
    // The sections tied to $visibility are shown only when trace logging is enabled for this
    // class; otherwise they get "none".
    String visibilityStyle = LOGGER.isTraceEnabled() ? "inherit" : "none";
    replaceAll("$visibility", visibilityStyle);
    // $precedenceVisibility is set only when the model has no precedence relations. When relations
    // exist, this placeholder is left as the template has it.
    if (_data.getModel().getPrecedenceModel().getAllRelations().isEmpty()) {
      replaceAll("$precedenceVisibility", "none");
    }
  }

  void replaceObjectiveScore() {
    // The double score is narrowed to float before printing, so fewer digits are shown; for
    // example, 0.1234567891 prints as "0.12345679".
    float score = (float) _results.getBestScore().getScore();
    replace("$ObjectiveScore", Float.toString(score));
  }

  void replaceExecutionContext() {
    // The "zzzz" pattern prints the full time zone name of the JVM's default zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzzz");
    sdf.setTimeZone(TimeZone.getDefault());

    replace("$RunTime", sdf.format(_data.getModel().getReferenceDate()));
    replace("$LaneName", _data.getModel().getLaneName());
    // The second argument is the fallback used when the model holds no active profile or strategy
    // name. A stored value that is not a String makes the cast throw ClassCastException.
    String profileName = (String) _data.getModel().findResource(IRtgModel.ACTIVE_PROFILE_NAME, "DefaultRtgProfile");
    String strategyName = (String) _data.getModel().findResource(IRtgModel.ACTIVE_STRATEGY_NAME, "DefaultRtgStrategy");
    replace("$ProfileName", profileName);
    replace("$StrategyName", strategyName);
    replace("$NumberOfCranes", String.valueOf(_data.getCraneCount()));
    replace("$NumberOfMoves", String.valueOf(_data.getModel().getMoves().size()));
    replace("$Thread", Thread.currentThread().getName());
  }

  void replaceSerializedProblemSetup() {
    String serializedProblemDataString = null;

    try {
      // A new setup is built from the current data and the kept objective, then compressed and
      // encoded. If serialization fails, the error is logged and $SerializedProblemSetup is left
      // unreplaced.
      YardCraneProblemSetup problemSetup = new YardCraneProblemSetup(_data, _ycObjective);
      serializedProblemDataString = OptimizationUtils.serializeToCompressedAndEncodedString(problemSetup);
      replace("$SerializedProblemSetup", serializedProblemDataString);
    } catch (IOException inE) {
      LOGGER.error("Could not serialize ProblemSetup", inE);
    }
  }

  @Override
  protected String getTemplateLocation() {
    return "testdata/rise/yardcrane_template2.html";
  }

  final YardCraneProblemData _data;
  final SearchResult _results;
  final Objective _objective;
  final YardCraneBalancedObjective _ycObjective;

  private static final Logger LOGGER = LogManager.getLogger(YardCraneHtmlBuilder2.class);
}
