/*
 * Turns the solver's "job_che_action" integer matrix into assigned control actions on the model.
 * Rows are positions: the first getParkingTypes().size() rows stand for parking types and the rest
 * for moves. Columns follow the same pattern, with the first getDeferralTypes().size() columns for
 * deferral types and the rest for workers. Each positive cell holds a control action type index,
 * and that type's ACTION category picks the handler. Dispatch and Keep look up control actions
 * that already exist, while Park builds a new parking move and action. Every action found or built
 * is marked assigned and added to the model's assigned actions.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtParkingMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicSolutionCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.IlogSolutionDataTypeEnum;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JobCheActionSolutionCalculator extends BasicIntMatrixCalculator implements IAhtSolutionCalculator {

	// -----------------------------------------------------------------
	private static final BasicSolutionCalculatorSetting SETTING = new BasicSolutionCalculatorSetting("job_che_action", IlogSolutionDataTypeEnum.PARAM, SnapshotCalculatorDataTypeEnum.INT_MATRIX,
	                                                                                                ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT, 1, 1);

	// -----------------------------------------------------------------
	public JobCheActionSolutionCalculator() {
        super(SETTING.getCalculatorName());
    }

	// -----------------------------------------------------------------
	public IlogSolutionDataTypeEnum getSolutionDataType() {
		return SETTING.getSolutionDataType();
	}

	// -----------------------------------------------------------------
	
	
	@Override
    public void processSolution(@NotNull final IAhtModel inModel, @NotNull final AssertionCollector inAssertionCollector) {
        // The data is validated before the matrix is read and the model is changed.
        validateData(inAssertionCollector, SETTING);
        this.mutateControlActions(inModel);
    }
	
	/**
	 * Walks every cell and sends each non-zero one to the handler for its action category.
	 * Categories other than Dispatch, Keep and Park are skipped.
	 */
	private void mutateControlActions(@NotNull IAhtModel inModel) {
	    final int[][] data = getDataAsIntMatrix();

	    // This filter limits the model lookup below to actions of the Keep kind.
	    Collection<String> filter = Arrays.asList("Keep");

	    for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                // Zero and negative cells mean no action for that row and column pair.
                if(data[i][j] > 0) {
                   
                    // The cell value is used as the type index as it stands, with no base index
                    // added, unlike moves and workers.
                    final IAhtControlActionType type = inModel.getAgvControlActionTypes().getByIndex(data[i][j]);
                    
                    if(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Dispatch")) {
                        handleDispatchAction(inModel, type, i, j);
                    } else if(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep")) {
                        // look up the existing Keep action of the move
                        IAhtControlAction controlAction = null;

                        // The worker column plays no part here; the action is found by move alone.
                        // The row is shifted past the parking rows. For example, with 2 parking
                        // types, row 5 maps to the move at base index plus 3.
                        controlAction = inModel.findActionWithInclusiveFilter(null, inModel.getMoves().getByIndex(inModel.getMoves().getBaseIndex() + i - inModel.getParkingTypes().size()), filter);

                        // When the move has no Keep action, the cell is dropped without any
                        // record.
                        if(controlAction != null) {
                            controlAction.markAssigned();
                            inModel.addAssignedControlAction(controlAction);
                        }
                    } else if(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Park")) {
                        handleParkAction(inModel, type, i, j);
                    }
                }
            }
        }
	}

    /**
     * Resolves the worker and the move from the cell position and looks up an existing action by
     * its synthesized key. No action is created here.
     */
    private void handleDispatchAction(@NotNull IAhtModel inModel, IAhtControlActionType inActionType, int inMoveIndex, int inWorkerIndex) {
        IAhtControlAction controlAction = null;
        
        // Columns below the deferral count have no worker, so they assign nothing. For example,
        // with 3 deferral types, column 4 maps to the worker at base index plus 1.
        if(inWorkerIndex >= inModel.getDeferralTypes().size()) {
            IAhtWorker worker = inModel.getWorkers().getByIndex(inModel.getWorkers().getBaseIndex() + inWorkerIndex - inModel.getDeferralTypes().size());
            IAhtMove move = inModel.getMoves().getByIndex(inModel.getMoves().getBaseIndex() + inMoveIndex - inModel.getParkingTypes().size());
            
            // If no action exists under the synthesized key, controlAction stays null and the cell
            // assigns nothing.
            controlAction = inModel.getControlActions().getByKey(AhtControlAction.synthesizeKey(worker, move, inActionType));
        }
        
        if(controlAction != null) {
            controlAction.markAssigned();
            inModel.addAssignedControlAction(controlAction);
        }
    }
	
    /**
     * The row is used directly as the parking-type position, with no offset, which fits only the
     * leading parking rows. The worker column is shifted past the deferral types, as in the
     * Dispatch handler.
     */
    private void handleParkAction(@NotNull IAhtModel inModel, IAhtControlActionType inActionType, int inMoveIndex, int inWorkerIndex) {
        // create the parking move and then the control action for it
        IAhtInstructionType parkingType = inModel.getParkingTypes().getByIndex(inModel.getParkingTypes().getBaseIndex() + inMoveIndex);
        // The zone type comes from the ZONE part of the parking type's structured representation.
        IZoneType zoneType = inModel.getZoneTypes().findByNameKey(parkingType.getStructuredRepresentation().get(ControlActionTypeCategory.ZONE));
        Collection<IAhtZone> matchingZones = inModel.findMatchingZones(zoneType);
        
        IAhtZone parkingZone;
        // If no zone matches, the model's first zone is used; otherwise the first matching zone in
        // iteration order is used. If the model has no zones at all, next() throws
        // NoSuchElementException.
        if(matchingZones.isEmpty()) {
            parkingZone = inModel.getZones().iterator().next();
        } else {
            parkingZone = matchingZones.iterator().next();
        }
        
        // A fresh parking move and control action are built for each Park cell, so two such cells
        // produce two separate actions.
        AhtParkingMove parkingMove = new AhtParkingMove(parkingZone, parkingType);
        IAhtControlAction controlAction = new AhtControlAction(
                inModel.getWorkers().getByIndex(inModel.getWorkers().getBaseIndex() + inWorkerIndex - inModel.getDeferralTypes().size()),
                parkingMove, inActionType);
        // Parking actions always carry the "AGV_REPOSITION" job step model as their context.
        controlAction.setJobStepModelContext(inModel.getJobStepModels().findByNameKey("AGV_REPOSITION"));
        controlAction.markAssigned();
        inModel.addAssignedControlAction(controlAction);
    }
	
    // -----------------------------------------------------------------
	@Override
	public BasicSolutionCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}

	// -----------------------------------------------------------------
}
