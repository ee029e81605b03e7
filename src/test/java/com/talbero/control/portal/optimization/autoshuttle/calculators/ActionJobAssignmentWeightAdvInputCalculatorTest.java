/*
 * Builds a snapshot with two moves in an index set starting at 1 and one Keep action type. It runs
 * the calculator with no planner and reads its matrix of move rows by action-type columns.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/** The action weights per move and control action type, with moves indexed from 1 as the snapshot reader builds them. */
public class ActionJobAssignmentWeightAdvInputCalculatorTest {

    /** Each move fills its own zero-based row: a Keep action weighs 3 for both moves. */
    @Test
    public void eachMoveFillsItsOwnRow() {
        final AhtProblemSnapshot model = new AhtProblemSnapshot();
        // Indices start at 1 while matrix rows start at 0, so the move with index 1 must land in
        // row 0 and the move with index 2 in row 1.
        final IndexSet<IAhtMove> moves = new IndexSet<IAhtMove>(1);
        moves.add(new AhtMove(1L, "first"));
        moves.add(new AhtMove(2L, "second"));
        model.setMoves(moves);
        // This is the only action type, so every row has exactly one column.
        model.getAgvControlActionTypes().add(new AhtControlActionType(Collections.singletonMap(ControlActionTypeCategory.ACTION, "Keep")));

        final ActionJobAssignmentWeightAdvInputCalculator calculator = new ActionJobAssignmentWeightAdvInputCalculator();
        // The planner argument is null; this calculator must produce its matrix without one.
        calculator.run(model, null, new AssertionCollector());

        // There are two rows, one per move, and each holds the Keep weight in its single column.
        assertArrayEquals(new int[][]{{3}, {3}}, calculator.getDataAsIntMatrix());
    }
}
