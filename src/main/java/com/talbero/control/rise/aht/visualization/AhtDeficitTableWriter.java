/*
 * Builds a table of demand left uncovered per queue and priority level in the best solution of a
 * search. addColumns lays out a queue-name column followed by one number column per priority
 * level. addData then writes one row per queue with its cells in that same priority order, so both
 * methods must walk getPriorityLevels in the same sequence for cells to sit under the right
 * headers.
 */
package com.talbero.control.rise.aht.visualization;

import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDemandModel;
import com.talbero.control.rise.aht.model.IExpQueue;
import com.talbero.control.rise.aht.model.IPriorityLevel;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;

public class AhtDeficitTableWriter extends AbstractGoogleTableWriter {

	final RiseTestShell _shell;
	final SearchResult  _results;
	
	final IAhtProblemData _problemData;
	
	public AhtDeficitTableWriter(RiseTestShell inShell, SearchResult inResults) {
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
				// The demand is truncated to an int before it is widened back to double, so a
				// demand of 7.8 counts as 7 here.
				double d = (int)demand.getDemand(q, p);
				double coverage = results.getCoverage(q, p);
				// The result is clamped at zero so that over-coverage shows as no deficit. For
				// example, demand 7 with coverage 5.25 gives 1.75, while coverage 9 gives 0 rather
				// than -2.
				double deficit = Math.max(d-coverage, 0.0);
				
				addNumberCellWithFormat(deficit, "%.2f");
			}
			rowEnd();
		}
	}
}
