/*
 * Validates results and decision states produced during search. checkResults walks each move's raw
 * coverage down the stage rows and requires every value to lie in [0,1] and never to fall from one
 * row to the next. It then requires that no move is picked as the same choice by more than the
 * provider's maximum number of workers. checkState runs the base checks, then collects the current
 * moves of non-cancelled workers and rejects any dispatch action that targets one of them.
 */
package com.talbero.control.rise.aht.search.results;

import com.google.common.base.Preconditions;
import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.model.IExpMove;
import com.talbero.control.rise.aht.search.dv.AhtActionsDv;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.CheckedResultsBuilder;
import com.talbero.optimization.rise.soln.Results;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AhtCheckedResultsBuilder extends CheckedResultsBuilder {

	final IAhtProblemData _data;

	public AhtCheckedResultsBuilder(AppContext inContext) {
		super(inContext);


		// Problem data is looked up once here; it supplies the move count and the worker limit
		// used by checkResults.
		_data = (IAhtProblemData) inContext.findResource(RiseResources.PROBLEM_DATA);
	}

	protected void checkResults(Results inResults) {
		BasicAhtResults results = (BasicAhtResults) inResults;
		double[][] coverage = results._rawCoverage;
		int nMoves = _data.getMoves().size();

		for (int j = 0; j < nMoves; j++) {
			// Starting from row 0 makes the first comparison a value against itself, so it always
			// passes. A column of 0, 0.6, 0.8 passes, while 0.6 followed by 0.5 throws.
			double cumulative = coverage[0][j];
			for (int i = 0; i < coverage.length; i++) {
				double d = coverage[i][j];
				if (d < 0.0 || d > 1.0) {
					throw new IllegalStateException("invalid coverage: " + d + " [" + i + ',' + j + ']');
				}

				if (d < cumulative) {
					throw new IllegalStateException("invalid cumulative value: " + d + " [" + i + ',' + j + ']');
				}

				cumulative = d;
			}
		}

		List[][] choices = results._choices;
		int maxWorkers = _data.getActionProvider().getMaxWorkers();

		// Row i holds the (i+1)-th choices, so the message reports row 0 as choice 1.
		for (int i = 0; i < choices.length; i++) {
			for (List list : choices[i]) {
				if (list.size() > maxWorkers) {
					throw new IllegalStateException(
							"too many workers selected the same move for choice" +
							(i + 1) +
							": " +
							list);
				}
			}
		}
	}

	@Override
	protected void checkState(DecisionState inState) {
		super.checkState(inState);

		// First pass: any move a worker is still on, unless that worker is cancelled, is off
		// limits for new dispatch actions.
		Set cannotBeAssigned = new HashSet();
		int n = inState.size();
		for (int i = 0; i < n; i++) {
			AhtActionsDv dv = (AhtActionsDv) inState.get(i);
			IExpMove currentMove = dv.getWorker().getCurrentMove();
			if ((currentMove != null) && ! dv.isCancelled()) {
				cannotBeAssigned.add(currentMove);
			}
		}

		int n1 = inState.size();
		for (int i = 0; i < n1; i++) {
			AhtActionsDv dv = (AhtActionsDv) inState.get(i);
			for (IDispatchAction a : dv.getActions()) {
				// Throws IllegalStateException as soon as any worker's action targets a move
				// collected in the first pass.
				Preconditions.checkState(!cannotBeAssigned.contains(a.getRelatedMove()));
			}
		}
	}
}
