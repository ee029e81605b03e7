/*
 * Fills a transition-time matrix over parkings followed by moves. It collects the second-twin
 * dispatch actions that are linked to a related action and has the job step planner refresh their
 * estimates. It then finds each job step model's EmptyToOrig step. For each second twin, the
 * duration of that unladen step, in seconds, is written at row = the related action's move and
 * column = the twin's own move; every other entry is 0. Any exception is logged, and the matrix is
 * then neither stored nor validated.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TwinTransitionTimeSimpleInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {
	/*** Constructor
	 calls an empty constructor with the calculator id
	 */
	public TwinTransitionTimeSimpleInputCalculator() {
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
		try {
			/*** Get the induced move  times via the JobStepEstimates **/
			/**** Go to the job step planner and re-process and get the durations from the job step planner for the moves**/
			//Collect the dispatch actions of second twins that have a related action.
			Collection<IAhtControlAction> secondTwins = new ArrayList<>();
			// Only DISPATCH actions in TWIN_SECOND order are kept, and only if they carry a
			// related action, because that related action's move supplies the row index below.
			for (IAhtControlAction action : inModel.getControlActions()) {
				if (action.getControlCommandType().equals(ControlCommandType.DISPATCH)
						&& action.getMoveExecutionOrder().equals(JobExecutionOrderEnum.TWIN_SECOND)) {
					if(action.getRelatedControlAction() != null) {
						secondTwins.add(action);
					}
				}
			}

			// Estimates must be refreshed for these actions before getJobStepEstimate is read from
			// them further down.
			inJobStepPlanner.updateAllEstimates(secondTwins);
			LOGGER.debug("Job Step Manager forward estimates computed for calculator : " + SETTING.getCalculatorName());

			IndexSet<IAhtJobStepModelContext> models = inModel.getJobStepModels();
			// Keyed by job step model gkey. If one sequence holds several EmptyToOrig steps, the
			// last one overwrites the earlier ones.
			Map<Serializable, IAhtJobStepType> unladenTwinSteps = new HashMap<>();
			for (IAhtJobStepModelContext jobStepModel : models) {
				for (IAhtJobStepType jobStepType: jobStepModel.getJobStepSequence())
				{
					if(AhtJobStepTypeAdapter.getAdapter(jobStepType).equals(AhtJobStepTypeAdapter.EmptyToOrig))
					{
						unladenTwinSteps.put(jobStepModel.getGkey(), jobStepType);
					}
				}
			}

			/*** create the transition time matrix over parkings and moves. */
			double[][] data = new double[inModel.getMoves().size() + inModel.getParkingTypes().size()][inModel.getMoves().size() + inModel.getParkingTypes().size()];
			for (int i = 0; i < inModel.getParkingTypes().size(); i++)
				for (int j = 0; j < inModel.getParkingTypes().size(); j++)
					data[i][j] = 0;

			// move.getIndex() is used directly as a matrix coordinate, so move indices are
			// expected to lie after the parking block and below moves plus parkings.
			for (int i = 0; i < inModel.getParkingTypes().size(); i++)
				for (IAhtMove move : inModel.getMoves())
					data[i][move.getIndex()] = 0;

			for (int j = 0; j < inModel.getParkingTypes().size(); j++)
				for (IAhtMove move : inModel.getMoves())
					data[move.getIndex()][j] = 0;

			for (IAhtMove move1 : inModel.getMoves())
				for (IAhtMove move2 : inModel.getMoves())
					data[move1.getIndex()][move2.getIndex()] = 0;

			/*** Match the job step estimates to the control actions */
			for (IAhtControlAction secondTwinAction : secondTwins) {
				/*** Get the unladen jsp only. */
				IAhtJobStep jsp = secondTwinAction.getJobStepEstimate(unladenTwinSteps.get(secondTwinAction.getJobStepModelContext().getGkey()));
				// A missing estimate leaves the entry at 0. The millisecond difference is divided
				// as a long, so 2500 ms becomes 2.0 seconds and the fraction is dropped.
				if(jsp != null)
					data[secondTwinAction.getRelatedControlAction().getMove().getIndex()][secondTwinAction.getMove().getIndex()]
							= (jsp.getEstimatedJobStepEnd().getTime() - jsp.getEstimatedJobStepStart().getTime())/1000;
			}

			this.setDataAsDoubleMatrix(data);
			validateData(inAssertionCollector, SETTING);

		} catch (Exception e) {
			// Any exception is logged and swallowed. The steps after the failing line, including
			// storing and validating the matrix, are skipped.
			LOGGER.error("Issue running calculator [" + getCalculatorName() + "] because of [" + e + "]", e);
		}
	}

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}

	/** specifies meta-data about this calculator */
	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("twinTransitionTimes", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 5, 1);
	private static Logger LOGGER = LogManager.getLogger(TwinTransitionTimeSimpleInputCalculator.class);

}
