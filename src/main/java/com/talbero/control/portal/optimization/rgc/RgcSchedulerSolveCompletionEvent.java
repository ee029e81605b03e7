/*
 * Carries the result of one scheduler solve: the original model and snapshot it started from, an
 * optional results model, and a rebalanced flag. Snapshot time and scheduling-required are read
 * from the original model. The per-RGC status list lives in the results model's optional
 * properties under RGC_STATUS_LIST, so setRgcStatusList must come before getRgcStatusList, and
 * both need a non-null results model from the three-argument constructor.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcProblemSnapshot;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RgcSchedulerSolveCompletionEvent implements ISolveCompletionEvent, IRgcSchedulerSolution {

    public static final String RGC_STATUS_LIST = "RGC_STATUS_LIST";

    private final IRgcModel _originalModel;
    private final IRgcProblemSnapshot _originalSnapshot;
    private final IRgcModel _resultsModel;
	/**
	 * Neither constructor sets this flag, so it stays false until setIsRebalanced is called.
	 */
	private boolean _isRebalancedSolution;

	public RgcSchedulerSolveCompletionEvent(@NotNull IRgcModel inOriginalModel,
                                            @NotNull IRgcProblemSnapshot inOriginalSnapshot,
                                            @Nullable IRgcModel inResultsModel) {
        _originalModel = inOriginalModel;
        _originalSnapshot = inOriginalSnapshot;
        _resultsModel = inResultsModel;
    }

    public RgcSchedulerSolveCompletionEvent(@NotNull IRgcModel inOriginalModel,
                                            @NotNull IRgcProblemSnapshot inOriginalSnapshot) {
        this(inOriginalModel, inOriginalSnapshot, null);
    }

    @Override
    public IRgcModel getOriginalModel() {
        return _originalModel;
    }

    @Override
    public IRgcProblemSnapshot getOriginalSnapshot() {
        return _originalSnapshot;
    }

    @Override
    public IRgcModel getResultsModel() {
        return _resultsModel;
    }


    @Override
    @NotNull
    public Date getSnapshotTime() {
        return _originalModel.getSnapshotTime();
    }

    @Override
    public boolean isSchedulingRequired() {
        return _originalModel.isSchedulingRequired();
    }

	@Override
	public boolean isRebalanced() {
		return _isRebalancedSolution;
	}

    /**
     * Writes into the results model, which the two-argument constructor leaves null.
     */
    public void setRgcStatusList(@NotNull List<RgcStatus> inRgcStatusList) {
        _resultsModel.setOptionalProperty(RGC_STATUS_LIST, inRgcStatusList);
    }
	
	public void setIsRebalanced(boolean inIsRebalanced) {
		_isRebalancedSolution = inIsRebalanced;
	}
	
    /**
     * The property is stored untyped, so the list is cast back unchecked; it is whatever
     * setRgcStatusList last stored.
     */
    @NotNull
    public List<RgcStatus> getRgcStatusList() {
        //noinspection unchecked
        return (List<RgcStatus>) _resultsModel.getOptionalProperty(RGC_STATUS_LIST);
    }


}
