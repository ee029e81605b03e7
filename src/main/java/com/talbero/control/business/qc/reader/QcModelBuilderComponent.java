/*
 * Copies the included candidate moves into the QC model: first each included candidate's move goes
 * into the model's move list, then each included candidate's non-null transport arrival is added
 * to the model's arrivals.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.base.Preconditions;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.candidate.QcCandidateMoveState;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

public class QcModelBuilderComponent extends AbstractQcModelReaderComponent {

	@Override
	protected void doRun(@NotNull final IQcModelReaderContext inContext) throws BizViolation {
		addMovesToModel();
		addTransportArrivals();
	}

	protected void addMovesToModel() {
		// Throws IllegalStateException if the model already has moves, so moves are added only
		// once per model.
		Preconditions.checkState(_model.getMoves().isEmpty(), "no moves should be added to the model yet");
		for (IQcCandidateMove m : filterMoves(QcCandidateMoveState.INCLUDED)) {
			_model.getMoves().add(convertCandidateMove(m));
		}
	}

	protected void addTransportArrivals() {
		for (IQcCandidateMove m : filterMoves(QcCandidateMoveState.INCLUDED)) {
			ITransportArrival arrival = m.getQcMove().getTransportArrival();
			if (arrival != null) {
				_model.getTransportArrivals().add(arrival);
			}
		}
	}

	/**
	 * Protected so a subclass can supply a different move; here the candidate's own getQcMove
	 * result is used.
	 */
	protected IQcMove convertCandidateMove(IQcCandidateMove inCandidateMove) {
		return inCandidateMove.getQcMove();
	}
}
