package com.talbero.control.rise.aht.visualization;

import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDemandModel;
import com.talbero.control.rise.aht.model.IExpQueue;
import com.talbero.control.rise.aht.model.IPriorityLevel;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;

/**
 * Builds one row per queue and one column per priority level. Each cell is the share of that
 * demand covered by the best solution.
 */
public class AhtCoverageTableWriter extends AbstractGoogleTableWriter {

	final RiseTestShell _shell;
	final SearchResult  _results;
	
	final IAhtProblemData _problemData;
	
	public AhtCoverageTableWriter(RiseTestShell inShell, SearchResult inResults) {
		_shell          = inShell;
		_problemData    = (IAhtProblemData) inShell.getProblemData();
		_results        = inResults;
	}

	@Override
	protected void addColumns() {
		// add a column for each priority level
		addStringColumn("queue");
		for(IPriorityLevel p : _problemData.getPriorityLevels()) {
			addNumberColumn(p.getNameKey());
		}
	}

	@Override
	protected void addData() {
		IDemandModel demand = _problemData.getDemandModel();
		IAhtResults  results = (IAhtResults) _results.getBestSolution().getResults();
		
		for(IExpQueue q : _problemData.getQueues()) {
			// add a row for the given queue, with a cell for each priority level
			rowStart();
			addStringCell(q.getNameKey());
			for(IPriorityLevel p : _problemData.getPriorityLevels()) {
				// Demand is truncated to a whole number first. For example, demand 3.8 becomes 3,
				// so coverage 1.5 shows as 50.0%; any demand below 1 becomes 0 and reads as 100%.
				double d = (int)demand.getDemand(q, p);
				double coverage = results.getCoverage(q, p);
				
				// with no demand there is nothing to cover,
				// so coerce the value as 100%
				double percent = (d == 0) ? 1.0 : coverage / d;
				
				// The ratio is scaled to a percentage, so 0.5 becomes 50 and prints as "50.0%".
				// Values over 100 are shown as they are.
				addNumberCellWithFormat(percent * 100,"%.1f%%");
			}
			rowEnd();
		}
	}
}
