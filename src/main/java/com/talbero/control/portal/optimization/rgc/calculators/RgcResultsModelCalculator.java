package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.RgcStatus;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a planning result back into the snapshot model: worker assignments, plus each move's
 * assigned worker and estimated move time.
 */
public class RgcResultsModelCalculator extends AbstractRgcCalculator implements IRgcResultsModelCalculator {

	protected IRgcModel _resultsModel;
	protected List<RgcStatus> _rgcStatusList;

	@Override
	public void initialize() {

	}

	@Override
	public IRgcModel getResultsModel() {
		return _resultsModel;
	}

	public List<RgcStatus> getRgcStatusList() {
		return _rgcStatusList;
	}

	/**
	 * IMPORTANT: inputModel is mutated to generate resultsModel.  If original state is needed, make a deep copy of inOriginalModel first
	 *
	 * @param inOriginalModel
	 * @param inCompositeMoves
	 * @param inRgcList
	 */

	@Override
	public void populateModel(IRgcModel inOriginalModel, @Nullable List<RgcCompositeMoveData> inCompositeMoves, @Nullable List<RgcStatus> inRgcList) {

		// The results model is the input object itself, so every change below is made in place.
		_resultsModel = inOriginalModel;
		LOGGER.debug("Snapshot time " + inOriginalModel.getSnapshotTime());
		// If planning was performed
		if (inCompositeMoves != null && inRgcList != null) {
			// Only set when planning ran. Otherwise it keeps its earlier value, which is null
			// before the first run.
			_rgcStatusList = inRgcList;
			IndexSet<IRgcMove> updatedMoves = inOriginalModel.getRgcMoves();
			// Reset each available worker's assignments to its ongoing move only
			for (RgcStatus rgcStatus : inRgcList) {
				// Unavailable workers keep whatever assignments they already had.
				if (!rgcStatus.isAvailable()) {
					continue;
				}
				IRgcWorker worker = rgcStatus.getWorker();
				// We can only be engaged in one move at a time
				IRgcMove ongoingMove = worker.getOngoingMove();
				worker.getAssignedMoves().clear();
                if(ongoingMove != null){
                    worker.getMutator().getAssignedMoves().add(ongoingMove);
                }
			}
			// With no moves there is nothing to assign. Workers have already been reset to their
			// ongoing moves at this point.
			if (inOriginalModel.getRgcMoves().isEmpty()) {
				return;
			}
			long snapshotTime = inOriginalModel.getSnapshotTime().getTime();
			for (RgcCompositeMoveData compositeMoveData : inCompositeMoves) {
				// Find the move in the model's move list
				IRgcMove theMove = updatedMoves.getByKey(compositeMoveData.getFirstMove().getGkey());
				if (compositeMoveData.getFirstWorker() != null) {
					theMove.getMutator().setAssignedWorker(compositeMoveData.getFirstWorker());
					Date newEmt = new Date();
					// The estimated move time is an offset in seconds from the snapshot time,
					// rounded to milliseconds. A snapshot at 1,000,000 ms plus 90.4567 s gives
					// 1,090,457 ms.
					newEmt.setTime(snapshotTime + Math.round(compositeMoveData.getFirstEmt() * 1000));
					theMove.getMutator().setEstimatedMoveTime(newEmt);
				} else {
					// In case this move was previously marked as assigned to an RGC
					theMove.getMutator().setAssignedWorker(null);
					theMove.getMutator().setEstimatedMoveTime(null);
				}
				// The twin is updated only when the composite carries more than one move;
				// otherwise its assignment is left as it was.
				if (theMove.isTwinMove() && compositeMoveData.getMoves().size() > 1) {
					IRgcMove theTwinMove = updatedMoves.getByKey(theMove.getTwinMove().getGkey());
					if (compositeMoveData.getSecondWorker() != null) {
						theTwinMove.getMutator().setAssignedWorker(compositeMoveData.getSecondWorker());
						Date newEmt = new Date();
						newEmt.setTime(snapshotTime + Math.round(compositeMoveData.getSecondEmt() * 1000));
						theTwinMove.getMutator().setEstimatedMoveTime(newEmt);
					} else {
						theTwinMove.getMutator().setAssignedWorker(null);
						theTwinMove.getMutator().setEstimatedMoveTime(null);
					}
				}
			}
			((RgcProblemSnapshot)_resultsModel).setRgcMoves(updatedMoves);
		} else {
			LOGGER.debug("No planning was performed");
		}
	}

	private static final Logger LOGGER = Logger.getLogger(RgcResultsModelCalculator.class);

}
