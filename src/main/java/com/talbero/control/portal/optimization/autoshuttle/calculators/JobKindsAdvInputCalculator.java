/*
 * Builds the "jobKinds" input vector for the solver: one entry per move, holding the index of that
 * move's kind within the model's move-kind set. Each move writes to its own zero-based index, so
 * the array is sized to the move count and filled in place. A move whose kind lookup throws gets
 * the calculator's NaN value instead, and the run continues. The filled vector is stored and then
 * validated against SETTING.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JobKindsAdvInputCalculator extends BasicIntVectorCalculator implements IAhtSimpleInputCalculator {
	public JobKindsAdvInputCalculator() {
		super(SETTING.getCalculatorName());
	}

    /* (non-Javadoc)
     * @see com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator#run(com.talbero.control.portal.optimization.agv.model.IAhtModel, com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner, com.talbero.optimization.portal.solver.util.AssertionCollector)
     */
    @Override
	public void run( @NotNull IAhtModel inModel
				   , @NotNull IAhtJobStepPlanner inJobStepPlanner
				   , @NotNull AssertionCollector inAssertionCollector ) {

		IndexSet<IAhtMove> moves = inModel.getMoves();
		int arraySize = moves.size();
		// Any position not written by the loop keeps Java's default of 0.
		int[] data = new int[arraySize];

		for( IAhtMove move : moves ) {
			try {
				// The move's kind is found by its gkey in the model's kind set, and its index is
				// stored. For example, the move with zero-based index 4 whose kind sits at index 2
				// gives data[4] = 2.
				data[move.getZeroBasedIndex()] = inModel.getMoveKinds().getByKey( move.getMoveKind().getGkey()).getIndex();
			} catch (Exception exc) {
				// Any exception in the lookup, such as a key with no matching kind, is logged once
				// per move and does not stop the loop.
				LOGGER.error("Issue running calculator [" + getCalculatorName() + "] because of [" + exc + "]"  );
				data[move.getZeroBasedIndex()] = getNaN();
			}
		}

		// The vector is stored before validateData so that validation sees the filled data.
		setDataAsIntVector(data);
		validateData(inAssertionCollector, SETTING);
	}

    /* (non-Javadoc)
     * @see com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator#getCalculatorSetting()
     */
    @Override
	public BasicInputCalculatorSetting getCalculatorSetting() { return SETTING; }

	/**
	 * Used by the constructor, validateData and getCalculatorSetting. It declares this as an
	 * integer-vector input named "jobKinds".
	 */
	private static final BasicInputCalculatorSetting SETTING
			= new BasicInputCalculatorSetting("jobKinds"
			                                , SnapshotCalculatorDataTypeEnum.INT_VECTOR
					                        , 3
					                        , 2);
	private static final Logger LOGGER = LogManager.getLogger(JobKindsAdvInputCalculator.class);
}
