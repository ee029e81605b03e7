/*
 * Builds a double matrix of drive and latency times. Its rows are deferral types followed by
 * workers, and its columns are parking types followed by moves. The planner first creates
 * estimates up to every unladen step type, and the deferral-latency matrix is read from the
 * calculator registered as "deferral_type_latency". Deferral rows get 0 for parking columns and
 * the latency for each move's kind. Worker rows hold the shortest repositioning drive to a parking
 * zone, or the shortest estimated unladen step for a move, with the infeasible drive time where
 * nothing is found. Any exception is logged and leaves the data unset.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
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
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Generates matrix of drive times from mapping of worker and move to jobstep time.
 */
public class SingleTransitionTimeSimpleInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

	/**
	 * Takes its calculator name from SETTING, the same name used in its log messages.
	 */
	public SingleTransitionTimeSimpleInputCalculator()
	{
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(
			@NotNull IAhtModel inModel,
			@NotNull IAhtJobStepPlanner inJobStepPlanner,
			@NotNull AssertionCollector inAssertionCollector)
	{
		IndexSet<IAhtJobStepModelContext> models = inModel.getJobStepModels();

		// Collects every unladen step type from all job step models; a type that appears in
		// several models is added more than once.
		Collection<IAhtJobStepType> unladenSteps = new ArrayList<IAhtJobStepType>();

		for (IAhtJobStepModelContext jobStepModel: models){
			for(IAhtJobStepType jobStepType: jobStepModel.getJobStepSequence()){
				if (AhtJobStepTypeAdapter.getAdapter(jobStepType).equals(AhtJobStepTypeAdapter.EmptyToOrig)){
					unladenSteps.add(jobStepType);
				}
			}
		}

		IndexSet<IAhtControlAction> controlActions = inModel.getControlActions();
		try
		{
			for(IAhtJobStepType stepType: unladenSteps)
			{
				// Estimates are created here, before the worker and move loop further down reads
				// them through getJobStepEstimate.
				inJobStepPlanner.createEstimatesUpTo(
					controlActions.getCollection(),
					stepType);
			}
			LOGGER.debug("Job Step Manager forward estimates computed for calculator : singleTransitionTimes");


			// Needs the deferral latency matrix, indexed by move kind and then by deferral type.
			// The cast requires the model to be an AhtProblemSnapshot; otherwise the exception is
			// caught below.
			BasicDoubleMatrixCalculator deferralTypesLatencyCalc = (BasicDoubleMatrixCalculator)((AhtProblemSnapshot)inModel).findCalculator("deferral_type_latency");

			final double invlaidDT = IDriveModel.INFEASIBLE_DRIVE_TIME;
			double[][] deferralTypesLatencyData = deferralTypesLatencyCalc.getDataAsDoubleMatrix();

			// Rows are deferral types followed by workers, and columns are parking types followed
			// by moves. Deferral rows use 0 to count-1, and each worker's row follows them at its
			// zero-based index.
			double[][] data = new double[inModel.getWorkers().size() + inModel.getDeferralTypes().size()][inModel.getMoves().size() + inModel.getParkingTypes().size()];
			
			
			for(int i=0; i< inModel.getDeferralTypes().size(); i++)
			{
				for(int j=0; j< inModel.getParkingTypes().size(); j++)
				{
					data[i][j] = 0;
				}
			}
			

			// The loop variable i counts from zero, so adding the base index turns it into the
			// i-th deferral type for getByIndex.
			for(int i=0; i< inModel.getDeferralTypes().size(); i++)
			{
				for(IAhtMove move: inModel.getMoves())
				{
					data[i][move.getIndex()] = 0;
					
					// If the move kind or deferral type is not found, the cell keeps the 0 written
					// just above.
					IMoveKind moveKind = inModel.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey());
					IAhtWorkerType type = inModel.getDeferralTypes().getByIndex(inModel.getDeferralTypes().getBaseIndex()+i);

					if (moveKind != null && type != null){
						double deferralLatency = deferralTypesLatencyData[moveKind.getZeroBasedIndex()][type.getZeroBasedIndex()];
						data[i][move.getIndex()] = deferralLatency;
					}
				}
			}

			for(IAhtInstructionType type: inModel.getParkingTypes())
			{
				for(IAhtWorker worker: inModel.getWorkers())
				{
					// Worker rows sit after the deferral rows. For example, with 2 deferral types,
					// a worker with zero-based index 3 writes row 5.
					final int row = inModel.getDeferralTypes().size() + worker.getZeroBasedIndex();
					// Starts at the infeasible value, so any real drive time below it replaces it.
					// Workers other than LiftAGV keep this value.
					data[row][type.getZeroBasedIndex()] = invlaidDT;
					if ("LiftAGV".equals(worker.getWorkerType().getNameKey())){
						// use the first matching zone and take the shortest drive to any of its eligible waypoints.

						IZoneType zoneType = inModel.getZoneTypes().findByNameKey(
								type.getStructuredRepresentation().get(
										ControlActionTypeCategory.ZONE));

						Collection<IAhtZone> matchingZones = inModel.findMatchingZones(zoneType);
						if (!matchingZones.isEmpty()) {
							IAhtWaypoint orig;

							// A busy worker is measured from the end waypoint of its last assigned
							// move rather than from its start waypoint.
							if(worker.isBusy()){
								orig = worker.getAssignedMoves().get(worker.getAssignedMoves().size() - 1).getEndWaypoint();
							} else {
								orig = worker.getStartWaypoint();
							}

							Collection<IAhtWaypoint> destinations = matchingZones.iterator().next().getEligibleWaypoints(type);
							for(IAhtWaypoint dest: destinations){

								// A null drive time is skipped, and only smaller values are kept,
								// so the cell ends at the minimum over the destinations.
								Double driveTime = ((AhtProblemSnapshot)inModel).getDriveTimeManager().getDriveTime(worker, orig, dest, CheJobStepStateEnum.REPOSITIONING);

								if (driveTime != null && driveTime < data[row][type.getZeroBasedIndex()]){
									data[row][type.getZeroBasedIndex()] = driveTime;
								}
							}
						}
					}
				}
			}

			for(IAhtWorker worker: inModel.getWorkers())
			{
				final int row = inModel.getDeferralTypes().size() + worker.getZeroBasedIndex();
				for(IAhtMove move: inModel.getMoves())
				{
					// Starts at the infeasible value, so moves with no usable estimate stay
					// infeasible.
					data[row][move.getIndex()] = invlaidDT;

					// These two names are passed as the exclusive filter for the action lookup.
					Collection<String> filter = new ArrayList<String>();
					filter.add("SecondTwin");
					filter.add("Cancel");

					List<IAhtControlAction> items = inModel.findActionsWithExclusiveFilter(worker, move, filter);

					for(IAhtControlAction item: items){

						IAhtJobStep step = item.getJobStepEstimate(item.getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig));

						if (step != null){

							Date startTime, endTime;

							// a step that has already ended at snapshot time counts as zero duration.
							if ( inModel.getSnapshotTime().before(step.getEstimatedJobStepStart())){
								startTime = step.getEstimatedJobStepStart();
							} else {
								startTime = inModel.getSnapshotTime();
							}

							if ( inModel.getSnapshotTime().before(step.getEstimatedJobStepEnd())){
								endTime = step.getEstimatedJobStepEnd();
							} else {
								endTime = inModel.getSnapshotTime();
							}

							// Whole seconds after integer division, e.g. a 2500 ms span gives 2.
							// The cell keeps the minimum over all matching actions.
							data[row][move.getIndex()] = Math.min(data[row][move.getIndex()], (endTime.getTime() - startTime.getTime())/1000);
						}

					}
				}
			}

			setDataAsDoubleMatrix(data);
			validateData(inAssertionCollector, SETTING);
			LOGGER.debug("Calculator generation completed: singleTransitionTimes");
		}
		catch (Exception ex)
		{
			// Because the exception skips setDataAsDoubleMatrix and validateData, no matrix is
			// stored for this run.
			LOGGER.error("Issue running calculator rule [singleTransitionTimes] because of [" + ex + "]", ex);
		}
	}

// ------------------------------------------------------------------------
	// INTERFACE : IAhtSimpleInputCalculator
	// ------------------------------------------------------------------------

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting()
	{
		return SETTING;
	}

	// ------------------------------------------------------------------------
	// DATA
	// ------------------------------------------------------------------------

	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
		"singleTransitionTimes",
		SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
		6,
		1);

	/**
	 * Shared by all instances for debug and error logging.
	 */
	private static final Logger LOGGER = LogManager.getLogger(SingleTransitionTimeSimpleInputCalculator.class);
}
