/*
 * Builds a square 0/1 matrix over the AGV control action types that says which type may directly
 * precede which in a twin or cycle pairing. An entry is 1 when row i's ORDER value is FirstTwin,
 * column j's is SecondTwin, and their STATUS, ACTION and ZONE values agree. It is also 1 when i is
 * FirstCycle and j is SecondCycle. TwinJobPrecedenceInputCalculator finds the result by the name
 * twinActionPrecedence and reads it by zero-based index, so this calculator has to run before that
 * one.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TwinActionPrecedenceInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {

	/*** Constructor
		calls an empty constructor with the calculator id
	 */
	public TwinActionPrecedenceInputCalculator()
	{
		// SETTING is a static field, so it is already set when the constructor runs, even though
		// it is declared further down.
		super(SETTING.getCalculatorName());
	}
	
	@Override
	public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
		IndexSet<IAhtControlActionType> actions = inModel.getAgvControlActionTypes();
		
		int[][] data = new int[actions.size()][actions.size()];
		// ORDER is not in this list because the twin test below needs it to differ. Categories
		// that are not listed are never compared.
		List<ControlActionTypeCategory> includedCategories = new ArrayList<ControlActionTypeCategory>();
		includedCategories.add(ControlActionTypeCategory.STATUS);
		includedCategories.add(ControlActionTypeCategory.ACTION);
		includedCategories.add(ControlActionTypeCategory.ZONE);
		
		for (int i = 0; i < actions.size(); i++)
			for (int j = 0; j < actions.size(); j++) {
				data[i][j] = 0;
				// IndexSet positions start at getBaseIndex(), so with a base of 1, row 0 maps to
				// the type at index 1.
				IAhtControlActionType prevType = actions.getByIndex(actions.getBaseIndex() + i);
				IAhtControlActionType nextType = actions.getByIndex(actions.getBaseIndex() + j);
				String prevAction = prevType.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER);
				String nextAction = nextType.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER);
				
				if(prevAction != null && nextAction != null && 
						prevAction.equals("FirstTwin") && nextAction.equals("SecondTwin")) {
					// The entry starts at 1, and any compared category that does not match clears
					// it again.
					data[i][j] = 1;
					for (ControlActionTypeCategory category : ControlActionTypeCategory.values()) {
						if(includedCategories.contains(category)) {
							String prevValue = prevType.getStructuredRepresentation().get(category);
							String nextValue = nextType.getStructuredRepresentation().get(category);
							// Two null values count as a match. A null against a value, or two
							// different values, clears the entry; for example, a null STATUS
							// against a set STATUS gives 0.
							if(prevValue == null)
							{
								if(nextValue != null)
									data[i][j] = 0;
							} else { // prev is not null.
								if(prevValue.equals(nextValue) == false)
									data[i][j] = 0;
							}
						}
					}
				}
				
				// a first cycle action may always be followed by a second cycle action
				if(prevAction != null && nextAction != null && 
						prevAction.equals("FirstCycle") && nextAction.equals("SecondCycle")) {
					// No category check is made here. One ORDER value cannot be both FirstTwin and
					// FirstCycle, so this branch never overrides a twin decision.
					data[i][j] = 1;
				}
				
			}
		this.setDataAsIntMatrix(data);
		validateData(inAssertionCollector, SETTING);
	}

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}
	
	/** specifies meta-data about this calculator */
	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("twinActionPrecedence", SnapshotCalculatorDataTypeEnum.INT_MATRIX, 2, 4);
}
