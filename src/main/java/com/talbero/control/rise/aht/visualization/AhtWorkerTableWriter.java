/*
 * Lists each worker with its current move, its availability, whether cancel is allowed, and the
 * moves behind up to three dispatch actions chosen in the best solution. The actions come from the
 * decision variable stored at the worker's index in the best solution's decision state, so worker
 * indexes must line up with positions in that state.
 */
package com.talbero.control.rise.aht.visualization;

import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.model.IExpMove;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.control.rise.aht.search.dv.AhtActionsDv;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.util.List;

public class AhtWorkerTableWriter extends AbstractGoogleTableWriter {

	final RiseTestShell _shell;
	final SearchResult  _results;
	
	final IAhtProblemData _problemData;
	
	public AhtWorkerTableWriter(RiseTestShell inShell, SearchResult inResults) {
		_shell          = inShell;
		_problemData    = (IAhtProblemData) inShell.getProblemData();
		_results        = inResults;
	}

	@Override
	protected void addColumns() {
		addStringColumn("worker");
		addStringColumn("current move");
		addNumberColumn("availability");
		addStringColumn("cancel allowed");
		addStringColumn("choice one");
		addStringColumn("choice two");
		addStringColumn("choice three");
	}

	@Override
	protected void addData() {
		for(IExpWorker worker : _problemData.getWorkers()) {
			// The cast assumes the entry at this index is an AhtActionsDv; any other type there
			// throws ClassCastException.
			AhtActionsDv dv = (AhtActionsDv) _results.getBestSolution().getDecisionState().get(worker.getIndex());
			List<IDispatchAction> actions = dv.getActions();
			IExpMove currentMove = worker.getCurrentMove();
			
			rowStart();
			addStringCell(worker.getNameKey());
			// A worker with no current move gets a null cell rather than text.
			addStringCell(currentMove == null ? null : currentMove.getNameKey());
			addNumberCellWithFormat(worker.getAvailability(),"%.2f");
			addStringCell(Boolean.toString(worker.isCancelAllowed()));

			// Only the first three actions are shown, and each missing position is filled with
			// "--". A worker with one action therefore shows its move followed by "--" and "--",
			// which keeps seven cells in every row.
			if(actions.size() >= 1) {
				IDispatchAction a = actions.get(0);
				addStringCell(a.getRelatedMove().getNameKey());
			} else {
				addStringCell("--");
			}

			if(actions.size() >= 2) {
				IDispatchAction a = actions.get(1);
				addStringCell(a.getRelatedMove().getNameKey());
			} else {
				addStringCell("--");
			}
			
			if(actions.size() >= 3) {
				IDispatchAction a = actions.get(2);
				addStringCell(a.getRelatedMove().getNameKey());
			} else {
				addStringCell("--");
			}

			rowEnd();
		}
	}
}
