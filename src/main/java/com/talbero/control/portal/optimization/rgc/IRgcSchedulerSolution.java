package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcProblemSnapshot;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains a reference to the original model, the snapshot and the updated results model.
 *
 */
public interface IRgcSchedulerSolution {
	@NotNull
	IRgcModel getOriginalModel();

	@NotNull
	IRgcProblemSnapshot getOriginalSnapshot();

	/**
	 * May be null, unlike the original model and snapshot, which are declared non-null.
	 */
	@Nullable
	IRgcModel getResultsModel();

	@NotNull
	Date getSnapshotTime();

	boolean isSchedulingRequired();

	boolean isRebalanced();
}
