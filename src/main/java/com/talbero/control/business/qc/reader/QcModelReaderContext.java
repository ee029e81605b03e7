/*
 * Holds the state shared by the reader components during one read: the configuration provider, the
 * model, the point of work, the crane, the entity providers and the registered candidate moves.
 * The model is created in the constructor with the configured horizon, and setPointOfWork and
 * setQc copy their keys into it. setPointOfWork, setQc and setQcMoveEntityProvider each accept one
 * call only. Candidate moves keep their registration order, and each iteration copies the list
 * first, so a loop over them is not disturbed by adding moves.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.BasicQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class QcModelReaderContext implements IQcModelReaderContext {

	public QcModelReaderContext(IQcSchedulerConfigurationProvider inConfigProvider) {
		// A null provider throws NullPointerException before the model is created.
		_configProvider = Preconditions.checkNotNull(inConfigProvider);
		_model = new BasicQcModel();
		_model.setModelHorizon(_configProvider.getModelHorizon());
	}

	public void setPointOfWork(PointOfWork inPow) {
		Preconditions.checkState(_pointOfWork == null, "PointOfWork has already been set");
		_pointOfWork = Preconditions.checkNotNull(inPow);
		_model.setPowGkey(inPow.getPointofworkGkey());
	}

	public void setQc(Che inChe) {
		Preconditions.checkState(_qc == null, "QC has already been set");
		Preconditions.checkNotNull(inChe);
		// Only a crane of kind QC is accepted; any other kind throws IllegalArgumentException.
		Preconditions.checkArgument(CheKindEnum.QC.equals(inChe.getCheKindEnum()));
		_qc = inChe;
		_model.setQcGkey(_qc.getCheGkey());
	}

	@Override
	public IQcModel getModel() {
		return _model;
	}

	@NotNull
	@Override
	public PointOfWork getPointOfWork() {
		return _pointOfWork;
	}

	@NotNull
	@Override
	public Che getQc() {
		return _qc;
	}

	@Override
	public IQcCandidateMove createCandidateMove(String inReason) {
		// The move comes from the configuration provider and is registered at once with the given
		// reason.
		IQcCandidateMove move = _configProvider.createCandidateMove();
		addCandidateMove(move, inReason);
		return move;
	}

	@Override
	public void addCandidateMove(@NotNull final IQcCandidateMove inMove, @NotNull final String inReason) {
		inMove.setContext(this);
		inMove.addAuditMessage("registered move: " + inReason);
		inMove.getQcMove().setCreateReferenceTime(getModel().getReferenceTime());
		_candidateMoves.add(inMove);
	}

	@Override
	public Iterable<IQcCandidateMove> filterMoves(final Predicate<IQcCandidateMove> inPredicate) {
		// The result is a lazy view; each pass over it calls iterator and so works on a fresh
		// copy.
		return Iterables.filter(this, inPredicate);
	}

	@Override
	public Iterator<IQcCandidateMove> iterator() {
		// Iterating a copy lets callers add moves while looping without a
		// ConcurrentModificationException.
		return new ArrayList<IQcCandidateMove>(_candidateMoves).iterator();
	}

	@Override
	public IQcSchedulerConfigurationProvider getConfigProvider() {
		return _configProvider;
	}

	@Override
	public IQcMoveEntityProvider getQcMoveEntityProvider() {
		return _qcMoveEntityProvider;
	}

	@Override
	public void setQcMoveEntityProvider(IQcMoveEntityProvider inQcMoveEntityProvider) {
		Preconditions.checkState(_qcMoveEntityProvider == null, "move entity provider has already been set");
		_qcMoveEntityProvider = Preconditions.checkNotNull(inQcMoveEntityProvider);
	}

	@Override
	public IQcWorkInstructionEntityProvider getWiEntityProvider() {
		return _wiMoveEntityProvider;
	}

	@Override
	public void setWiEntityProvider(IQcWorkInstructionEntityProvider inWiMoveEntityProvider) {
		_wiMoveEntityProvider = inWiMoveEntityProvider;
	}

	@Override
	public IQcActivityCategoryProvider getQcActivityCategoryProvider() {
		return _qcActivityCategoryProvider;
	}

	@Override
	public void setQcActivityCategoryProvider(@NotNull IQcActivityCategoryProvider inProvider) {
		_qcActivityCategoryProvider = Preconditions.checkNotNull(inProvider);
	}

	private final List<IQcCandidateMove> _candidateMoves = new LinkedList<IQcCandidateMove>();
	private final IQcSchedulerConfigurationProvider _configProvider;
	private IQcMoveEntityProvider _qcMoveEntityProvider;
	private IQcWorkInstructionEntityProvider _wiMoveEntityProvider;
	private IQcActivityCategoryProvider _qcActivityCategoryProvider;
	private PointOfWork _pointOfWork;
	private Che _qc;
	private final BasicQcModel _model;
}
