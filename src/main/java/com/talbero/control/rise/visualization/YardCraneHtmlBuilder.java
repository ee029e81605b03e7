/*
 * Fills an HTML report template with the outcome of a yard-crane search. The constructor pulls the
 * problem data, the single configured objective and the balanced yard-crane objective from the
 * shell. makeReplacements then runs a series of table and chart writers, followed by placeholder
 * substitutions for the score, the run context and a serialized problem setup. Every step reads
 * the same problem data and search result, held in final fields. Visibility placeholders are
 * handled last, so sections for absent precedence or blocked-move data can be hidden.
 */
package com.talbero.control.rise.visualization;

import com.google.common.collect.Iterables;
import com.talbero.control.business.rtg.reader.RtgModelComponent;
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
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is the main class that extends AbstractFileTemplate in order to build an HTML page from
 * the provided search results and YardCraneProblemData
 * It also embeds a serialized YardCraneProblemSetup instance in the visualization webpage
 *
 * See YardCraneHtmlBuilderSaTestSuite to run a search and write out an RtgVisualization html file
 */

public class YardCraneHtmlBuilder extends AbstractFileTemplate {

    public YardCraneHtmlBuilder(@NotNull RiseShell inRiseShell, @NotNull SearchResult inSearchResult) {
        _data = inRiseShell.findResource(RiseResources.PROBLEM_DATA);
        _results = inSearchResult;

        // Guava's getOnlyElement throws when the objective service holds no objective names or
        // more than one, so this builder works only with a single-objective shell.
        String objName = Iterables.getOnlyElement(inRiseShell.getObjectiveService().getObjectives());
        _objective = inRiseShell.getObjectiveService().getObjective(objName);
        // The PROBLEM_SETUP resource must be a YardCraneProblemSetup; any other type fails here
        // with a ClassCastException.
        _ycObjective = ((YardCraneProblemSetup) inRiseShell.findResource(RiseResources.PROBLEM_SETUP)).getYardCraneObjective();
    }

    @Override
    protected void makeReplacements(StringWriter inWriter) {

        // Each writer is handed this template and writes its own table or chart content into it
        // before the scalar placeholders are substituted.
        new RtgMovesTableWriter(_data, _results).write(this);
        new BlockedMovesTableWriter(_data, _results).write(this);
        new YardCraneAssignmentsTableWriter(_data, _results).write(this);

        new YardCraneMotionTableWriter(_data, _results).write(this);
        new YardCranePrecedenceTableWriter(_data, _results).write(this);
        new TreeMapWriter(_objective, _results).write(this);
        new ObjectiveTableWriter(_objective, _results).write(this);
        new ObjectiveHierarchyChartWriter(_objective).write(this);

        // Runs after the writers; the three helpers below each substitute independent
        // placeholders, so their relative order does not matter.
        replaceObjectiveScore();
        replaceExecutionContext();
        replaceSerializedProblemSetup();

        // Runs last and only changes visibility tokens, hiding sections whose source data is
        // empty.
        setVisibilityOfElements();
    }

    void replaceObjectiveScore() {
        // The best score is narrowed to float, so it is printed with float precision rather than
        // full double precision.
        float score = (float) _results.getBestScore().getScore();
        replace("$ObjectiveScore", Float.toString(score));
    }

    void replaceExecutionContext() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzzz");
        // The reference date is shown in the JVM's default zone, and the zzzz pattern writes the
        // full zone name after the time.
        sdf.setTimeZone(TimeZone.getDefault());
        replace("$RunTime", sdf.format(_data.getModel().getReferenceDate()));
        replace("$LaneName", _data.getModel().getLaneName());
        // The second argument is a fallback name passed along with the lookup key; the strategy
        // lookup below follows the same pattern.
        String profileName = _data.getModel().findResource(IRtgModel.ACTIVE_PROFILE_NAME, "DefaultRtgProfile");
        String strategyName = _data.getModel().findResource(IRtgModel.ACTIVE_STRATEGY_NAME, "DefaultRtgStrategy");
        replace("$ProfileName", profileName);
        replace("$StrategyName", strategyName);
        replace("$NumberOfCranes", String.valueOf(_data.getCraneCount()));
        replace("$NumberOfMoves", String.valueOf(_data.getModel().getMoves().size()));
        replace("$Thread", Thread.currentThread().getName());
    }

    void setVisibilityOfElements() {
        // When precedence relations exist, the token is left untouched and the precedence section
        // keeps the template's own setting.
        if (_data.getModel().getPrecedenceModel().getAllRelations().isEmpty()) {
            replaceAll("$precedenceVisibility", "none");
        }
        // A model without a BLOCKED_MOVES resource is treated the same as one with an empty list,
        // so the blocked-move section is hidden in both cases.
        if (_data.getModel().findResourceOptional(RtgModelComponent.BLOCKED_MOVES).orElse(Collections.emptyList()).isEmpty()) {
            replaceAll("$blockedMoveVisibility", "none");
        }
    }

    void replaceSerializedProblemSetup() {
        String serializedProblemDataString = null;
        try {
            // A fresh setup is built from the current data and the balanced objective, then
            // compressed and encoded into a string that can be embedded in the page.
            YardCraneProblemSetup problemSetup = new YardCraneProblemSetup(_data, _ycObjective);
            serializedProblemDataString = OptimizationUtils.serializeToCompressedAndEncodedString(problemSetup);
            replace("$SerializedProblemSetup", serializedProblemDataString);
        } catch (IOException inE) {
            // On a serialization failure only an error is logged, the $SerializedProblemSetup
            // token stays unreplaced and the rest of the page is still built.
            LOGGER.error("Could not serialize ProblemSetup", inE);
        }
    }

    @Override
    protected String getTemplateLocation() {
        // Relative path to the HTML template whose placeholders the methods above fill.
        return "testdata/rise/yardcrane_template.html";
    }


    /**
     * Problem data shared by the table writers and the execution-context placeholders.
     */
    final YardCraneProblemData _data;
    final SearchResult _results;
    final Objective _objective;
    /**
     * Balanced objective taken from the shell's problem setup; used only to rebuild the serialized
     * setup.
     */
    final YardCraneBalancedObjective _ycObjective;
    private static final Logger LOGGER = LogManager.getLogger(YardCraneHtmlBuilder.class);


}
