/*
 * Turns the solver's "job_che_action" integer matrix into control actions assigned on the model.
 * Row i stands for the move at the moves' base index plus i, column j for the worker at the
 * workers' base index plus j, and a positive cell holds the index of a control-action type. The
 * type's ACTION value, together with the row's position against the "lJobs" scalar and the
 * column's position against the "lChes" scalar, picks the handling. Dispatch looks up an existing
 * action by worker, move and type. Keep and Cancel look up the move's action by filter. Park
 * builds a new action and may link it to a Cancel action in the same column. Every action that is
 * found or built is passed to addAssignedControlAction.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSolutionCalculator;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicSolutionCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.IlogSolutionDataTypeEnum;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JobCheActionAdvSolutionCalculator extends BasicIntMatrixCalculator implements IAhtSolutionCalculator {
    public JobCheActionAdvSolutionCalculator() {
		super(SETTING.getCalculatorName());
	}

    public IlogSolutionDataTypeEnum getSolutionDataType() { return SETTING.getSolutionDataType(); }

	/* (non-Javadoc)
	 * @see com.talbero.control.portal.optimization.agv.calculators.IAhtSolutionCalculator#processSolution(com.talbero.control.portal.optimization.agv.model.IAhtModel, com.talbero.optimization.portal.solver.util.AssertionCollector)
	 */
	@Override
    public void processSolution(@NotNull IAhtModel inModel
			                  , @NotNull AssertionCollector inAssertionCollector ) {
		// Validation comes before marking, so its findings are recorded even if marking later
		// fails.
		validateData(inAssertionCollector, SETTING);

		markControlActions(inModel);
	}

    /**
     * Both scalar calculators must exist in the snapshot, and the model must be an
     * AhtProblemSnapshot, or the casts and lookups here fail.
     */
    private void markControlActions(@NotNull IAhtModel inModel) {
		BasicIntScalarCalculator lChesCalc  =
				(BasicIntScalarCalculator)((AhtProblemSnapshot)inModel).findCalculator("lChes");

		BasicIntScalarCalculator lJobsCalc =
				(BasicIntScalarCalculator)((AhtProblemSnapshot)inModel).findCalculator("lJobs");

		// Rows below parkingPoolSize are used only for Park, and rows at or above it only for
		// Dispatch, Keep and Cancel. Columns below deferralPoolSize never take Dispatch or Park.
		// Example with lJobs = 2 and lChes = 1: Park at [0][3] is handled, Dispatch at [0][3] is
		// ignored, Dispatch at [2][0] is ignored, and Keep at [2][0] is handled.
		int parkingPoolSize = lJobsCalc.getDataAsIntScalar();
		int deferralPoolSize = lChesCalc.getDataAsIntScalar();

		int[][] data = getDataAsIntMatrix();

		for (int i = 0; i < data.length; i++){
			for (int j = 0; j < data[i].length; j++)  {
				// Zero and negative cells mean no action and are skipped.
				if (data[i][j] > 0) {
					// The cell value is used directly as the type index; unlike moves and workers,
					// no base index is added.
					IAhtControlActionType type = inModel.getAgvControlActionTypes().getByIndex(data[i][j]);
					// The branches are tried in order and each compares the ACTION string exactly.
					// A type whose action is none of the four, or whose row or column fails the
					// range test, is ignored.
					if(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Dispatch")
							&& j >= deferralPoolSize && i >= parkingPoolSize){
						handleDispatchAction(inModel, type, i, j);
					}else if(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep")
							&& i >= parkingPoolSize){
						Collection<String> filter = Arrays.asList("Keep");
						// Keep ignores the worker column; the action is looked up from the move
						// alone. Unlike Dispatch and Park, it is registered without markAssigned
						// being called on it.
						IAhtControlAction controlAction = inModel.findActionWithInclusiveFilter(null, inModel.getMoves().getByIndex( inModel.getMoves().getBaseIndex() + i), filter);
						if(controlAction != null){
							inModel.addAssignedControlAction(controlAction);
						}
					}else if(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Cancel")
							&& i >= parkingPoolSize){
						Collection<String> filter = Arrays.asList("Cancel");
						IAhtControlAction controlAction = inModel.findActionWithInclusiveFilter(null, inModel.getMoves().getByIndex( inModel.getMoves().getBaseIndex() + i), filter);
						if(controlAction != null){
							inModel.addAssignedControlAction(controlAction);
						}
					}else if(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Park")
							&& j >= deferralPoolSize && i < parkingPoolSize){
						// moves in the parking pool get a new park action
						handleParkAction(inModel, type, i, j);
					}
				}
			}
		}
	}

    /**
     * Builds the lookup key from the worker, the move and the type, and uses only an action
     * already present in the model. If no action has that key, the cell is dropped without any
     * message.
     */
    private void handleDispatchAction(@NotNull IAhtModel inModel, IAhtControlActionType inActionType, int inMoveIndex, int inWorkerIndex) {
		IAhtControlAction controlAction = inModel.getControlActions()
				.getByKey(AhtControlAction.synthesizeKey(inModel.getWorkers().getByIndex( inModel.getWorkers().getBaseIndex() + inWorkerIndex )
						, inModel.getMoves().getByIndex( inModel.getMoves().getBaseIndex() + inMoveIndex), inActionType));
		if (controlAction != null) {
			controlAction.markAssigned();
			inModel.addAssignedControlAction(controlAction);
		}
	}

    /**
     * No lookup is done here: a new action is always created, so a Park cell is registered even
     * when the model has no matching action.
     */
    private void handleParkAction(@NotNull IAhtModel inModel, IAhtControlActionType inActionType, int inMoveIndex, int inWorkerIndex) {

		// The whole matrix is read again so that the worker's column can be scanned for a related
		// Cancel.
		int[][] data = getDataAsIntMatrix();

		IAhtMove parkingMove = inModel.getMoves().getByIndex( inModel.getMoves().getBaseIndex() + inMoveIndex);

		IAhtControlAction controlAction = new AhtControlAction(inModel.getWorkers().getByIndex( inModel.getWorkers().getBaseIndex() + inWorkerIndex ), parkingMove, inActionType);

		controlAction.setJobStepModelContext(inModel.getJobStepModels().findByNameKey("AGV_REPOSITION"));

		// a second-cycle park is linked to the first cancel action assigned to the same worker
		if("SecondCycle".equals(inActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER))) {
			// Rows are scanned from the top, parking rows included. The first row whose type is
			// Cancel and whose move yields a Cancel action wins: with Cancel in rows 5 and 7 of
			// this column, row 5 is linked if its lookup succeeds, otherwise row 7.
			for (int k = 0; k < data.length; k++) {
				if(data[k][inWorkerIndex] > 0) {
					IAhtControlActionType relType = inModel.getAgvControlActionTypes().getByIndex(data[k][inWorkerIndex]);
					if (relType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Cancel")) {
						Collection<String> filter = Arrays.asList("Cancel");
						IAhtControlAction relControlAction = null;
						relControlAction = inModel.findActionWithInclusiveFilter(null, inModel.getMoves().getByIndex(inModel.getMoves().getBaseIndex() + k), filter);
						if (relControlAction != null) {
							// The link is set on both actions, so either one can reach the other.
							controlAction.setRelatedAction(relControlAction);
							relControlAction.setRelatedAction(controlAction);
							break;
						}
					}
				}
			}
		}

		// The action is marked and registered whether or not a related action was found.
		controlAction.markAssigned();
		inModel.addAssignedControlAction(controlAction);
	}

	/* (non-Javadoc)
	 * @see com.talbero.control.portal.optimization.agv.calculators.IAhtSolutionCalculator#getCalculatorSetting()
	 */
	@Override
    public BasicSolutionCalculatorSetting getCalculatorSetting() { return SETTING; }

    private static final BasicSolutionCalculatorSetting SETTING =
            new BasicSolutionCalculatorSetting( "job_che_action"
                                  , IlogSolutionDataTypeEnum.PARAM
                                  , SnapshotCalculatorDataTypeEnum.INT_MATRIX
                                  , ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT
			                      , 1
			                      , 1 );
}
