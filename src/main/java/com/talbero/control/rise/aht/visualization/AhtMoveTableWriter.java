/*
 * Lists each move of the problem with its queue, its priority, the workers that pick it as first
 * and second choice in the best solution, and its coverage. Worker names within one cell are
 * joined with "<BR>", so several names stack as separate lines in the HTML table.
 */
package com.talbero.control.rise.aht.visualization;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.IKeyedObject;
import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IExpMove;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;

public class AhtMoveTableWriter extends AbstractGoogleTableWriter {

	final RiseTestShell _shell;
	final SearchResult  _results;
	
	final IAhtProblemData _problemData;
	
	public AhtMoveTableWriter(RiseTestShell inShell, SearchResult inResults) {
		_shell          = inShell;
		_problemData    = (IAhtProblemData) inShell.getProblemData();
		_results        = inResults;
	}

	@Override
	protected void addColumns() {
		addStringColumn("move");
		addStringColumn("queue");
		addStringColumn("priority");
		addStringColumn("first choice");
		addStringColumn("second choice");
		addNumberColumn("coverage");
	}

	@Override
	protected void addData() {
		// This is read once before the loop. When it is 1 or less, the second-choice column is
		// written empty instead of querying the results.
		int maxActions = _problemData.getActionProvider().getMaxActions();
		IAhtResults results = (IAhtResults) _results.getBestSolution().getResults();
		
		for(IExpMove move : _problemData.getMoves()) {
			rowStart();
			
			addStringCell(move.getNameKey());
			addStringCell(move.getQueue().getNameKey());
			addStringCell(move.getPriority().getNameKey());

			// Iterables.transform is lazy, so the names are fetched as Joiner walks the list. An
			// empty worker list yields an empty string, and a null name would make Joiner throw.
			addStringCell(Joiner.on("<BR>")
					.join(Iterables.transform(
					results.getFirstChoiceWorkers(move), IKeyedObject::getNameKey)));

			if(maxActions > 1) {
				addStringCell(Joiner.on("<BR>")
						.join(Iterables.transform(
						results.getSecondChoiceWorkers(move), IKeyedObject::getNameKey)));
			} else {
				// The empty cell keeps six cells in every row, so the coverage value still lands
				// under its own header.
				addEmptyStringCell();
			}
				
			// This is the per-move coverage from the same best-solution results, shown with two
			// decimals.
			addNumberCellWithFormat(results.getCoverage(move), "%.2f");
			rowEnd();
		}
	}
}
