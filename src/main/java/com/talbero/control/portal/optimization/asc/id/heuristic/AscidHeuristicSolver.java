/*
 * Builds an ASC schedule by handing a basic schedule builder one simulated worker per model
 * worker, an interference model that ignores interference, and this solver as both the source and
 * the chooser of proposed assignments. executeStrategy first fixes the snapshot and the original
 * model and snapshot reported in the completion event. It then clears each worker's assignments
 * except its current move and runs the builder. Choices are the union of every sim worker's
 * proposals, and the chosen one is the minimum under COMPARISON.
 */
package com.talbero.control.portal.optimization.asc.id.heuristic;

import com.talbero.control.business.asc.AbstractAscSolveStrategy;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizFailure;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class AscidHeuristicSolver extends AbstractAscSolveStrategy implements IChoiceGenerator<IProposedAssignment>,
		IChoiceFunction<IProposedAssignment> {

	@Override
	public AscSolveCompletionEvent executeStrategy() {
		try {
			final IAscModel originalModel;
			final IAscProblemSnapshot originalSnapshot;
			// With no injected snapshot, the snapshot and both originals come from the data
			// provider. Otherwise the originals are copies made here, before the worker loop below
			// clears assignments, so the completion event keeps the state from before the solve.
			if (_snapshot == null) {
				_snapshot = getDataProvider().getProblemSnapshot();
				originalModel = getDataProvider().getOriginalModel();
				originalSnapshot = getDataProvider().getOriginalSnapshot();
			} else {
				originalModel = AscSchedulerUtils.copySerializableObject(_snapshot.getModel());
				originalSnapshot = AscSchedulerUtils.copySerializableObject(_snapshot);
			}

			for (IAscWorker w : _snapshot.getModel().getWorkers()) {
				//clear any previously assigned moves except the current one
				w.getMutator().unassignAllButCurrentMove();
			}
			_results = runHeuristic();
			return new AscSolveCompletionEvent(originalModel, originalSnapshot, _results);
		} catch (Exception e) {
			// Every exception, checked or not, leaves as a BizFailure.
			throw BizFailure.wrap(e);
		}
	}

	protected IAscModel runHeuristic() {
		createAndConfigureBuilder();
		return _builder.runAndGetResults();
	}

	/**
	 * Replaces any earlier builder, so each run starts from fresh sim workers built on the current
	 * snapshot model.
	 */
	protected void createAndConfigureBuilder() {
		IAscModel model = _snapshot.getModel();
		_builder = new BasicScheduleBuilder(_snapshot);
		_builder.setInterferenceModel(new IgnoreInterferenceModel(model.getSnapshotTime()));

		for (IAscWorker worker : model.getWorkers()) {
			BasicSimWorker simWorker = new BasicSimWorker(worker, _builder);
			_builder.addSimWorker(simWorker);
		}

		_builder.setChoiceGenerator(this);
		_builder.setChoiceFunction(this);
	}

	public void setSnapshot( IAscProblemSnapshot inSnapshot ) {
		_snapshot = inSnapshot;
	}

	public IAscModel getResults() {
		return _results;
	}

	/**
	 * Orders proposals by worker current time, then idle gap before the move start, then duration
	 * of the Unladen step. Example: both workers at time 100, with idle gaps 30 and -10, so the
	 * second proposal wins because -10 is smaller.
	 */
	static final Comparator<IProposedAssignment> COMPARISON = new Comparator<IProposedAssignment>() {
		@Override
		public int compare(IProposedAssignment inAlternativeOne, IProposedAssignment inAlternativeTwo) {
			//want smallest current time
			int myCompare = Integer.compare(
					inAlternativeOne.getProposedWorker().getCurrentTime(),
					inAlternativeTwo.getProposedWorker().getCurrentTime());
			if (myCompare != 0) {
				return myCompare;
			}

			//want smallest idle duration
			myCompare = Integer.compare(
					inAlternativeOne.getIdleDurationBeforeStart(),
					inAlternativeTwo.getIdleDurationBeforeStart());
			if (myCompare != 0) {
				return myCompare;
			}

			//want shortest duration
			return Integer.compare(
					inAlternativeOne.getMoveStep("Unladen").getDuration(),
					inAlternativeTwo.getMoveStep("Unladen").getDuration());
		}
	};

	/**
	 * Stays null until setSnapshot is called or executeStrategy fetches it from the data provider.
	 */
	private IAscProblemSnapshot _snapshot;
	private BasicScheduleBuilder _builder;
	private IAscModel _results;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<IProposedAssignment> generateChoices() {
		// Concatenates proposals in the order the builder returns its sim workers.
		Collection<IProposedAssignment> choices = new LinkedList<>();
		for (ISimWorker worker : _builder.getSimWorkers()) {
			choices.addAll(worker.generateChoices());
		}
		return choices;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IProposedAssignment select(Collection<IProposedAssignment> inChoices) {
		// Collections.min throws NoSuchElementException when the collection is empty, so the
		// caller must pass at least one choice.
		return Collections.min(inChoices, COMPARISON);
	}
}
