/*
 * Builds a move-by-move int matrix in which 1 marks a pair of moves that must run serially. As a
 * side effect, it links related control actions in the model's shared control action set. Both
 * steps are driven by the twinActionPrecedence matrix of action types. Related moves are marked
 * symmetrically and their best-fitting action pairs are linked. Each move with a Cancel action is
 * then marked against moves tied to that cancel. If no precedence matrix exists, the result stays
 * all zero and no actions are linked.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Calculate whether two moves are being requested to perform serially.
 */
@SuppressWarnings("unused")
public class TwinJobPrecedenceAdvInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {

	public TwinJobPrecedenceAdvInputCalculator() {
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
		// A null lookup result is passed through, and the else branch in
		// createTwinJobPrecedenceCalculator handles it.
		BasicIntMatrixCalculator twinActionPrecedenceCalc = (BasicIntMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("twinActionPrecedence");

		createTwinJobPrecedenceCalculator(inModel, inAssertionCollector, twinActionPrecedenceCalc);
	}

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}

	private void createTwinJobPrecedenceCalculator(@NotNull IAhtModel inModel, @NotNull AssertionCollector inAssertionCollector, BasicIntMatrixCalculator inTwinActionPrecedenceCalc) {
		IndexSet<IAhtMove> moves = inModel.getMoves();
		IndexSet<IAhtWorker> workers = inModel.getWorkers();
		IndexSet<IAhtControlActionType> actions = inModel.getAgvControlActionTypes();
		IndexSet<IAhtControlAction> controlActions = inModel.getControlActions();

		// Square matrix indexed by move zero-based index on both axes.
		int[][] data = new int[moves.size()][moves.size()];

		// Reset matrix data
		for (int i = 0; i < moves.size(); i++) {
			for (int j = 0; j < moves.size(); j++) {
				data[i][j] = 0;
			}
		}

		if (inTwinActionPrecedenceCalc != null) {
			int[][] actionPrecedence = inTwinActionPrecedenceCalc.getDataAsIntMatrix();

			for (IAhtMove move : moves) {
				// Related keys with no matching move in the set are skipped.
				for (Serializable key : move.getRelatedMoveKeys()) {
					IAhtMove relatedMove = moves.getByKey(key);
					try {
						if (relatedMove != null) {
							data[move.getZeroBasedIndex()][relatedMove.getZeroBasedIndex()] = 1;
							data[relatedMove.getZeroBasedIndex()][move.getZeroBasedIndex()] = 1;	// Easy lookup symmetric relationship

							for (IAhtWorker worker : workers) {
								for (IAhtControlActionType action1 : actions) {
									// Lower fitness scores win, and 10000 is the starting bound. A
									// pair links only when its score is strictly lower than the
									// best so far. Example: scores 5 then 3 relink the actions to
									// the second pair, while scores 3 then 5 keep the first.
									int minFitnessScore = 10000;

									for (IAhtControlActionType action2 : actions) {
										if (actionPrecedence[action1.getZeroBasedIndex()][action2.getZeroBasedIndex()] == 1) {
											int score = action1.getFitnessScore(action2);

											// Keys are built from worker, move and action type. If
											// either action is absent, that pair is skipped and
											// minFitnessScore is left unchanged.
											Serializable key1 = AhtControlAction.synthesizeKey(worker, move, action1);
											Serializable key2 = AhtControlAction.synthesizeKey(worker, relatedMove, action2);

											AhtControlAction controlAction1 = (AhtControlAction) controlActions.getByKey(key1);
											AhtControlAction controlAction2 = (AhtControlAction) controlActions.getByKey(key2);
											if (controlAction1 != null && controlAction2 != null) {
												if (score < minFitnessScore) {
													controlAction1.setRelatedAction(controlAction2);
													controlAction2.setRelatedAction(controlAction1);

													// The crossed pairing is also linked: this move with
													// action2, and the related move with action1.
													Serializable key3 = AhtControlAction.synthesizeKey(worker, move, action2);
													Serializable key4 = AhtControlAction.synthesizeKey(worker, relatedMove, action1);

													AhtControlAction controlAction3 = (AhtControlAction) controlActions.getByKey(key3);
													AhtControlAction controlAction4 = (AhtControlAction) controlActions.getByKey(key4);

													if (controlAction3 != null && controlAction4 != null) {
														controlAction3.setRelatedAction(controlAction4);
														controlAction4.setRelatedAction(controlAction3);
													}
													minFitnessScore = score;
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
						// After a failure, only the move→related cell is marked NaN. The symmetric
						// cell may already hold 1.
						data[move.getZeroBasedIndex()][relatedMove.getZeroBasedIndex()] = getNaN();
					}
				}
			}

			// Second part: moves that have a Cancel action for any worker, since the worker
			// argument is null.
			for (IAhtMove move : moves) {
				Collection<String> cancelFilter = Arrays.asList("Cancel");
				IAhtControlAction cancelAction = inModel.findActionWithInclusiveFilter(null, move, cancelFilter);
				if (cancelAction != null) {
					for (IAhtMove move2 : moves) {
						try {
							// For a Dispatch or Park move2, the cell is marked if the cancel
							// action's worker has a SecondCycle action on move2. Unlike the first
							// part, only move→move2 is marked.
							if ("Dispatch".equals(move2.getInstructionType().getNameKey()) || "Park".equals(move2.getInstructionType().getNameKey())) {
								Collection<String> cycleFilter = Arrays.asList("SecondCycle");
								IAhtControlAction relatedAction = inModel.findActionWithInclusiveFilter(workers.getByKey(cancelAction.getWorker().getGkey()), move2, cycleFilter);

								if (relatedAction != null) {
									data[move.getZeroBasedIndex()][move2.getZeroBasedIndex()] = 1;
								}
							} else {
								// Check whether the cancel action precedes a second-cycle park action type
								for (IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
									if ("Park".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))
											&& "SecondCycle".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER))) {
										if (actionPrecedence[cancelAction.getControlActionType().getZeroBasedIndex()][type.getZeroBasedIndex()] == 1) {
											data[move.getZeroBasedIndex()][move2.getZeroBasedIndex()] = 1;
											// A single match is enough to mark the cell. This test
											// does not depend on move2, so every other move2 in
											// the row gets the same value.
											break;
										}
									}
								}
							}
						} catch (Exception exc) {
							LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
							data[move.getZeroBasedIndex()][move2.getZeroBasedIndex()] = getNaN();
						}
					}
				}
			}
		} else {
			// The matrix keeps its zeros, and no related actions are set.
			LOGGER.error("No action type precedence matrix found for twins -> disabling the twin scheduling");
		}

		// The matrix is stored and validated whether or not the precedence matrix was found.
		setDataAsIntMatrix(data);
		validateData(inAssertionCollector, SETTING);
	}

	/**
	 * The setting names the output "twinJobPrecedence" as an int matrix.
	 */
	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
			"twinJobPrecedence",
			SnapshotCalculatorDataTypeEnum.INT_MATRIX,
			3, 4);
	private static final Logger LOGGER = Logger.getLogger(TwinJobPrecedenceAdvInputCalculator.class);

}
