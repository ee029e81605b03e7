package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * A measure to check for the number of job assignments.  This is used to verify that the solution attempt assigns all
 * jobs.
 */

public class AssignedJobMeasure extends AbstractMeasure {
    public static final TypedKey<Integer> KEY = TypedKey.integerKey("number of assigned jobs");

    /**
     * Constructor
     *
     * @param inProblemData The problem data
     */
    public AssignedJobMeasure(YardCraneProblemData inProblemData) {
        // Bounds run from 0 to the job count, the value a solution that assigns every job reaches.
        super(KEY, MeasureType.INTEGER_EXACT);
        setLowerBound(0);
        setUpperBound(inProblemData.getJobCount());
    }

    @Override
    public double evaluate(Solution inSolution) {
        // Reads only the first decision variable and casts it; a state whose first entry is
        // another type throws ClassCastException.
        CraneAssignmentDv inDv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
        return inDv.getAssignedCount();
    }
}
