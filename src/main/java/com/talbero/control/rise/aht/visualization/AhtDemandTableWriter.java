/*
 * Tabulates demand per queue and priority level with row and column totals, and reads only the
 * problem data, not the search result. Each cell holds the demand truncated to an int. Each row
 * ends with its own sum, and a final "total" row gives the sum for each level plus a grand total
 * taken from a Multiset that counts each level d times.
 */
package com.talbero.control.rise.aht.visualization;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDemandModel;
import com.talbero.control.rise.aht.model.IExpQueue;
import com.talbero.control.rise.aht.model.IPriorityLevel;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;

public class AhtDemandTableWriter extends AbstractGoogleTableWriter {

	final RiseTestShell _shell;
	final SearchResult  _results;
	
	final IAhtProblemData _problemData;
	
	public AhtDemandTableWriter(RiseTestShell inShell, SearchResult inResults) {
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
		// This extra column holds the row sum, so every data row and the closing total row must
		// add one cell after the priority cells.
		addNumberColumn("total");
	}

	@Override
	protected void addData() {
		// The Multiset counts act as per-level accumulators, and the initial capacity is sized to
		// the number of levels.
		Multiset<IPriorityLevel> columnTotals = HashMultiset.create(_problemData.getPriorityLevels().size());

		IDemandModel demand = _problemData.getDemandModel();
		for(IExpQueue q : _problemData.getQueues()) {
			int rowTotal = 0;
			
			// add a row for the given queue, with a cell for each priority level
			rowStart();
			addStringCell(q.getNameKey());
			for(IPriorityLevel p : _problemData.getPriorityLevels()) {
				int d = (int)demand.getDemand(q, p);
				rowTotal += d;
				// Adding d occurrences raises the count for p by d, and a demand of 0 adds
				// nothing. Guava's add rejects negative occurrences, so demand here must not be
				// negative.
				columnTotals.add(p, d);
				addNumberCellInt(d);
			}
			addNumberCellInt(rowTotal);
			rowEnd();
		}
		
		rowStart();
		addStringCell("total");
		for(final IPriorityLevel p : _problemData.getPriorityLevels()) {
			addNumberCellInt(columnTotals.count(p));
		}
		// The grand total equals the sum of the row totals. For example, level A with counts 3 and
		// 4 and level B with counts 0 and 5 give 7, 5 and 12.
		addNumberCellInt(columnTotals.size()); // size gives the total count for all elements in the multiset
		rowEnd();
	}
}
