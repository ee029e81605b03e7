/*
 * Builds the worker-by-move matrix of single transition times in three passes, and later passes
 * overwrite cells set by earlier ones. The first pass fills the leading parking-pool columns with
 * the shortest repositioning drive time for each LiftAGV worker. The second pass fills the leading
 * deferral rows with deferral latency for Dispatch moves. The third pass sets LiftAGV ×
 * Dispatch/Park cells from the planner's EmptyToOrig estimates, so planner estimates must be
 * created before that pass runs. The lChes, lJobs and deferral_type_latency calculators are read
 * from the snapshot, so their data must already be present.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Calculators used to determine single transition times
 */
@SuppressWarnings("unused")
public class SingleTransitionTimeAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

	/**
	 * Registers the calculator under the setting's name, "singleTransitionTimes".
	 */
	public SingleTransitionTimeAdvInputCalculator() {
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
		// Collects every EmptyToOrig step type across all job step models. The list is not
		// de-duplicated, so a type shared by several models is estimated once per model.
		IndexSet<IAhtJobStepModelContext> models = inModel.getJobStepModels();
		Collection<IAhtJobStepType> unladenSteps = new ArrayList<>();
		for (IAhtJobStepModelContext jobStepModel : models) {
			for (IAhtJobStepType jobStepType : jobStepModel.getJobStepSequence()) {
				if (AhtJobStepTypeAdapter.getAdapter(jobStepType).equals(AhtJobStepTypeAdapter.EmptyToOrig)) {
					unladenSteps.add(jobStepType);
				}
			}
		}

		IndexSet<IAhtControlAction> controlActions = inModel.getControlActions();

		try {
			// Estimate all control actions up to their unladen job steps
			for (IAhtJobStepType stepType : unladenSteps) {
				// The third pass reads EmptyToOrig estimates through getJobStepEstimate, so they
				// must exist before the matrix is filled.
				inJobStepPlanner.createEstimatesUpTo(controlActions.getCollection(), stepType);
			}

			LOGGER.debug("Job Step Manager estimations computed for calculator : " + SETTING.getCalculatorName());

			// The model must be an AhtProblemSnapshot. A failed cast or lookup here reaches the
			// outer catch, and the matrix is then never stored.
			BasicIntScalarCalculator lChesCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel).findCalculator(
					"lChes"
			);

			BasicIntScalarCalculator lJobsCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel).findCalculator(
					"lJobs"
			);

			BasicDoubleMatrixCalculator deferralTypeLatencyCalc = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator(
					"deferral_type_latency"
			);

			// Serves both as the default for unreachable cells and as the starting value of each
			// minimum search.
			double invalidDT = IDriveModel.INFEASIBLE_DRIVE_TIME;

			IDriveTimeManager dtm = ((AhtProblemSnapshot) inModel).getDriveTimeManager();

			// Rows are indexed by worker zero-based index and columns by move zero-based index.
			// Cells that no pass touches stay 0.
			double data[][] = new double[inModel.getWorkers().size()][inModel.getMoves().size()];
			// The lJobs scalar bounds the first pass over columns, and the lChes scalar bounds the
			// second pass over rows.
			int parkingPoolSize = lJobsCalc.getDataAsIntScalar();
			int deferralPoolSize = lChesCalc.getDataAsIntScalar();
			double deferralTypesLatencyData[][] = deferralTypeLatencyCalc.getDataAsDoubleMatrix();

			// Column j is read as the move at the move set's base index plus j. Cells for
			// non-LiftAGV workers are left infeasible.
			for (int j = 0; j < parkingPoolSize; j++) {
				for (IAhtWorker worker : inModel.getWorkers()) {
					data[worker.getZeroBasedIndex()][j] = invalidDT;
					try {
						if ("LiftAGV".equals(worker.getWorkerType().getNameKey())) {
							IAhtWaypoint orig;
							// A busy worker starts from the end waypoint of its last assigned
							// move. If that list is empty, get(-1) throws and the catch marks the
							// cell NaN.
							if (worker.isBusy()) {
								IAhtMove lastMove = worker.getAssignedMoves().get(worker.getAssignedMoves().size() - 1);
								orig = lastMove.getEndWaypoint();
							} else {
								orig = worker.getStartWaypoint();
							}

							IAhtMove parkingMove = inModel.getMoves().getByIndex(inModel.getMoves().getBaseIndex() + j);
							IAhtZone parkingZone = parkingMove.getAssociatedZone(AhtDriveStage.DELIVER_STAGE);
							// With no deliver-stage zone, the cell stays infeasible.
							if (parkingZone != null) {
								Collection<IAhtWaypoint> destinations = parkingZone.getEligibleWaypoints(parkingMove.getInstructionType());

								// Takes the minimum over all eligible destinations. If there are
								// no destinations, the cell stays infeasible.
								double minDT = invalidDT;
								for (IAhtWaypoint dest : destinations) {
									Double driveTime = dtm.getDriveTime(worker, orig, dest, CheJobStepStateEnum.REPOSITIONING);

									// If this is waterside zone then need to add the additional time to park and then deliver
									if (IAhtInstructionType.PARALLEL.equals(parkingMove.getInstructionType().getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION))) {
										IAhtInstructionType watersideParkingType = inModel.getParkingTypes().findByNameKey(
												"Park" + IAhtInstructionType.WATERSIDE + parkingZone.getZoneType().getNameKey());
										if (watersideParkingType != null) {
											Collection<IAhtWaypoint> tzWaypoints = parkingZone.getEligibleWaypoints(watersideParkingType);
											if (!tzWaypoints.isEmpty()) {
												// TODO add parking times to config
												driveTime = driveTime + 10D + dtm.getDriveTime(worker, dest, tzWaypoints.iterator().next(), CheJobStepStateEnum.REPOSITIONING);
											}
										}
									}

									// Null drive times are skipped. Only a strictly smaller time
									// replaces the current minimum.
									if (driveTime != null && driveTime < minDT) {
										minDT = driveTime;
									}
								}

								data[worker.getZeroBasedIndex()][j] = minDT;
							}
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
						// A failure in one cell marks only that cell NaN, and the loop moves on to
						// the next worker.
						data[worker.getZeroBasedIndex()][j] = getNaN();
					}
				}
			}

			// Row i is the worker at the worker set's base index plus i. Every move column in that
			// row is first reset to 0, so non-Dispatch moves cost nothing there.
			for (int i = 0; i < deferralPoolSize; i++) {
				for (IAhtMove move : inModel.getMoves()) {
					data[i][move.getZeroBasedIndex()] = 0D;
					try {
						if ("Dispatch".equals(move.getInstructionType().getNameKey())) {
							IMoveKind moveKind = inModel.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey());
							IAhtWorker deferralWorker = inModel.getWorkers().getByIndex(inModel.getWorkers().getBaseIndex() + i);

							if (deferralWorker != null && moveKind != null) {
								IAhtWorkerType type = inModel.getDeferralTypes().findByNameKey(deferralWorker.getWorkerType().getNameKey());

								if (type != null) {
									// The latency matrix is indexed by move kind (row) and
									// deferral worker type (column).
									double deferralLatency = deferralTypesLatencyData[moveKind.getZeroBasedIndex()][type.getZeroBasedIndex()];

									// Check if last move was already assigned
									if (move.getJobGKey() != null && !"Planned".equals(move.getStatus().getNameKey())) {
										// Example: a base latency of 30 for a move that has a job
										// key and a status other than Planned gives 130.
										deferralLatency += CANCEL_LATENCY_SECONDS;
									}

									data[i][move.getZeroBasedIndex()] = deferralLatency;
								}
							}
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
						data[i][move.getZeroBasedIndex()] = getNaN();
					}
				}
			}

			// This pass overrides both earlier passes for every LiftAGV worker paired with a
			// Dispatch or Park move.
			for (IAhtWorker worker : inModel.getWorkers()) {
				for (IAhtMove move : inModel.getMoves()) {
					try {
						// Only dispatch and park moves for LiftAGV workers
						if (!("Dispatch".equals(move.getInstructionType().getNameKey()) || "Park".equals(move.getInstructionType().getNameKey())) ||
								!"LiftAGV".equals(worker.getWorkerType().getNameKey())) {
							continue;
						}

						data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = invalidDT;
						Collection<String> filter = new ArrayList<>();
						filter.add("SecondTwin");
						filter.add("Cancel");
						// Candidate actions for this worker and move exclude SecondTwin and Cancel
						// actions. If there are none, the cell stays infeasible.
						List<IAhtControlAction> items =   inModel.findActionsWithExclusiveFilter(worker, move, filter);

						for (IAhtControlAction item : items) {
							IAhtJobStep step = item.getJobStepEstimate(item.getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig));
							// If the snapshot time is before the estimated end, the estimated
							// start and end are used. Otherwise both become the snapshot time and
							// the duration is 0. Example: start 10:00:00, end 10:01:30 and
							// snapshot 10:00:30 give 90.
							Date startTime = inModel.getSnapshotTime().before(step.getEstimatedJobStepEnd()) ? step.getEstimatedJobStepStart() : inModel.getSnapshotTime();
							Date endTime = inModel.getSnapshotTime().before(step.getEstimatedJobStepEnd()) ? step.getEstimatedJobStepEnd() : inModel.getSnapshotTime();
							// The millisecond difference is divided as a long, so 90 500 ms
							// becomes 90 before the minimum is taken over all candidate actions.
							data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = Math.min(data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()], (endTime.getTime() - startTime.getTime()) / 1000);
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
						data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = getNaN();
					}
				}
			}

			// This is reached only if no exception escaped the passes. The data is validated
			// against the setting.
			setDataAsDoubleMatrix(data);
			validateData(inAssertionCollector, SETTING);
		} catch (Exception e) {
			// An exception here leaves the calculator without stored data.
			LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + e + "]", e);
		}
	}

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}

	/**
	 * The setting names the matrix and declares its dimensions as workers by moves.
	 */
	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
			"singleTransitionTimes",
			SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
			Arrays.asList("workers", "moves"),
			6, 1
	);

	/**
	 * Added to a Dispatch move's deferral latency when the move has a job key and its status is
	 * not Planned.
	 */
	private static final double CANCEL_LATENCY_SECONDS = 100D;
	private static final Logger LOGGER = LogManager.getLogger(SingleTransitionTimeAdvInputCalculator.class);
}
