/*
 * Fills an HTML summary template for a search result by having a series of table and chart writers
 * write into this builder. The constructor resolves the problem data and the single objective from
 * the shell. makeReplacements then runs the demand, coverage and deficit tables, the objective
 * tree map, table and hierarchy chart, and finally the move and worker tables, each passed this
 * builder as its target.
 */
package com.talbero.control.rise.aht.visualization;

import com.google.common.collect.Iterables;
import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.visualization.ObjectiveHierarchyChartWriter;
import com.talbero.control.rise.visualization.ObjectiveTableWriter;
import com.talbero.control.rise.visualization.TreeMapWriter;
import com.talbero.control.timelines.report.AbstractFileTemplate;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.io.StringWriter;

public class AhtHtmlBuilder extends AbstractFileTemplate {

	final RiseTestShell _shell;
	final IAhtProblemData _data;
	final SearchResult  _results;
	final Objective     _objective;
	
	public AhtHtmlBuilder(RiseTestShell inShell, SearchResult inResults) {
		_shell         = inShell;
		_data          = (IAhtProblemData) _shell.getProblemData();
		_results       = inResults;

		// there's just one objective for AhtProblem so let's get it.
		String objName = (String) Iterables.getOnlyElement(_shell.getObjectiveService().getObjectives());
		_objective = _shell.getObjective(objName);
	}
	
	@Override
	protected void makeReplacements(StringWriter inWriter) {
		// Every writer gets the same shell or objective and the same search result, so all
		// sections describe one best solution.
		new AhtDemandTableWriter(_shell, _results).write(this);
		new AhtCoverageTableWriter(_shell, _results).write(this);
		new AhtDeficitTableWriter(_shell, _results).write(this);
		new TreeMapWriter(_objective, _results).write(this);
		new ObjectiveTableWriter(_objective, _results).write(this);
		new ObjectiveHierarchyChartWriter(_objective).write(this);
		new AhtMoveTableWriter(_shell, _results).write(this);
		new AhtWorkerTableWriter(_shell, _results).write(this);
	}
	
	@Override
	protected String getTemplateLocation() {
		return "testdata/rise/aht_summary_template.html";
	}
}
