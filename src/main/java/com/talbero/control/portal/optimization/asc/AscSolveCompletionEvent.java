package com.talbero.control.portal.optimization.asc;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Stores the original model and snapshot and optionally the results model of a solve.
 * @see IAscModel
 */
public class AscSolveCompletionEvent implements ISolveCompletionEvent, IAscSchedulerSolution {

	/** The original model **/
	protected final IAscModel _originalModel;

	/** The original snapshot **/
	protected final IAscProblemSnapshot _originalSnapshot;

	/** The results model - this can be null **/
	protected final IAscModel _results;

	/** The snapshot time **/
	protected final Date _snapshotTime;

	/**
	 * Basic constructor that doesn't need the results model
	 * @param inOriginalModel - Snapshot in model format
	 * @param inOriginalSnapshot - The original snapshot
	 */
  public AscSolveCompletionEvent(IAscModel inOriginalModel, IAscProblemSnapshot inOriginalSnapshot) {
    // The results model is null here, so getResultsModel returns null.
    this(inOriginalModel, inOriginalSnapshot, null);
  }

	/**
	 * Basic constructor with the results model
	 * @param inOriginalModel - Snapshot in model format
	 * @param inOriginalSnapshot - The original snapshot
	 * @param inResultsModel - The result of the solving
	 */
	public AscSolveCompletionEvent(IAscModel inOriginalModel, IAscProblemSnapshot inOriginalSnapshot, IAscModel inResultsModel) {
		_originalModel = inOriginalModel;
		_originalSnapshot = inOriginalSnapshot;
		_results = inResultsModel;
		// The time is copied from the original model when the event is built. A null original
		// model throws NullPointerException here.
		_snapshotTime = inOriginalModel.getSnapshotTime();
	}

	@NotNull
	@Override
	public Date getSnapshotTime() {
		return _snapshotTime;
	}

	@Override
	public IAscModel getOriginalModel() {
		return _originalModel;
	}

	@Override
	public IAscProblemSnapshot getOriginalSnapshot() {
		return _originalSnapshot;
	}

	@Override
	public IAscModel getResultsModel() {
		return _results;
	}

	@Override
	public boolean isSchedulingRequired() {
		// This reads the original model, not the results, so it holds even when no results model
		// was given.
		return _originalModel.isSchedulingRequired();
	}
}
