package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the matrix indicating which Jobs are twins of one another, over parkings followed by moves.
 * Entries involving parkings are always 0.
 */

public class TwinJobPrecedenceInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {

	/*** Constructor
	 calls an empty constructor with the calculator id
	 */
	public TwinJobPrecedenceInputCalculator()
	{
		super(SETTING.getCalculatorName());
	}
	
	@Override
	public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
		// The cast requires the model to be an AhtProblemSnapshot. A null result is handled below,
		// and every twin entry is then left at 0.
		BasicIntMatrixCalculator twinActionPrecedenceCalc = (BasicIntMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("twinActionPrecedence");

		createTwinJobPrecedenceCalculator(inModel, inAssertionCollector, twinActionPrecedenceCalc);

	}

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}

	/**** Top Level Function to create the twin move precedence calculator
	 */
	private void createTwinJobPrecedenceCalculator(@NotNull IAhtModel inModel, @NotNull AssertionCollector inAssertionCollector, BasicIntMatrixCalculator inTwinActionPrecedenceCalc)
	{
		IndexSet<IAhtMove>			moves = inModel.getMoves();
		IndexSet							parkings = inModel.getParkingTypes();
		IndexSet<IAhtWorker>		workers = inModel.getWorkers();
		IndexSet<IAhtControlActionType> actions = inModel.getAgvControlActionTypes();
		IndexSet<IAhtControlAction> controlActions = inModel.getControlActions();

		/*** Initialize the calculator
		 * Indices 0 - parkings.size()-1 correspond to parkings
		 * Indices parkings.size() - parkings.size()+jobs.size() correspond to jobs
		 */
		int data[][] = new int[moves.size()+parkings.size()][moves.size()+parkings.size()];

		/*** set the Parking matrix to 0 */
		for (int i=0; i<parkings.size(); i++) {
			for (int j = 0; j < parkings.size(); j++)
				data[i][j] = 0;

			for (int j = 0; j < moves.size(); j++)
				data[i][parkings.size() + j] = 0;
		}

		/*** set the Moves matrix to 0 */
		for (int i=0; i<moves.size(); i++)
		{
			/*** to a parking is always 0 */
			for (int j=0; j <parkings.size(); j++)
				data[parkings.size() + i][j] = 0;
		}


		/***
		 * Get the Twin Action Precedence Calculator
		 */
		if(inTwinActionPrecedenceCalc != null)
		{
			int[][] actionPrecedence = inTwinActionPrecedenceCalc.getDataAsIntMatrix();

			// Mark each move and its related moves as twins of one another, and
			// link the control actions of the twin moves to each other.
			for (IAhtMove move : moves) {
				for (Serializable key : move.getRelatedMoveKeys()) {
					IAhtMove relatedMove = moves.getByKey(key);
					if (relatedMove != null) {
						data[move.getIndex()][relatedMove.getIndex()] = 1;
						data[relatedMove.getIndex()][move.getIndex()] = 1;

						for (IAhtWorker worker : workers)
						{
							for (IAhtControlActionType action : actions)
							{
								/*** Set affinity action to the best one */
								int minFitnessScore = 10000;
								for (IAhtControlActionType relatedAction : actions)
								{
									// Only action pairs allowed by the twin action precedence
									// matrix are candidates. Zero-based indices match that
									// matrix's row and column layout.
									if(actionPrecedence[action.getZeroBasedIndex()][relatedAction.getZeroBasedIndex()] == 1)
									{
										//Potentially this is an action we'd want to set related actions for.
										int fitnessScore = action.getFitnessScore(relatedAction);
										Serializable controlActionKey = AhtControlAction.synthesizeKey(worker, move, action);
										Serializable controlActionKey2 = AhtControlAction.synthesizeKey(worker, relatedMove, relatedAction);
										AhtControlAction controlAction1 = (AhtControlAction) controlActions.getByKey(controlActionKey);
										AhtControlAction controlAction2 = (AhtControlAction) controlActions.getByKey(controlActionKey2);
										// Both control actions must exist for this worker. If
										// either is missing, the candidate is skipped and the
										// current minimum is kept.
										if(controlAction1 != null && controlAction2 != null && fitnessScore < minFitnessScore)
										{
											controlAction1.setRelatedAction(controlAction2);
											controlAction2.setRelatedAction(controlAction1);
											minFitnessScore = fitnessScore;

											//Regardless this is a cycle so we're going to turn around and set the
											//Related moves on the opposite ends
											Serializable controlActionKey3 = AhtControlAction.synthesizeKey(worker, move, relatedAction);
											Serializable controlActionKey4 = AhtControlAction.synthesizeKey(worker, relatedMove, action);
											AhtControlAction controlAction3 = (AhtControlAction) controlActions.getByKey(controlActionKey3);
											AhtControlAction controlAction4 = (AhtControlAction) controlActions.getByKey(controlActionKey4);
											if(controlAction3 != null && controlAction4 != null)
											{
												controlAction3.setRelatedAction(controlAction4);
												controlAction4.setRelatedAction(controlAction3);
											}
										}
									}
								}
							}
						}

					}
				}
			}
		} else {
			// Without the action matrix, no moves are marked as twins and no control actions are
			// linked. The all-zero matrix is still stored and validated.
			LOGGER.error("No action type precedence matrix found for twins -> disabling the twin scheduling");
		}
		this.setDataAsIntMatrix(data);
		validateData(inAssertionCollector, SETTING);
	}

	/** specifies meta-data about this calculator */
	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("twinJobPrecedence", SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3, 4);
	
	private static final Logger LOGGER = Logger.getLogger(TwinJobPrecedenceInputCalculator.class);

}
