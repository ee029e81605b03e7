/*
 * Base class for the rail auto-stow objective measures. Each subclass implements the two-argument
 * evaluate, which reads penalty or bonus weights by id from the shared problem data and turns them
 * into a cost through computeCost. The public single-argument evaluate routes to the subclass with
 * a consumer that discards messages. getExplanation writes a header naming the measure, collects
 * the cost breakdown and adds the truncated result. setProblemData must be called before any
 * evaluation, because getPenalty dereferences _problemData directly.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.autostow.solution.RailAutoStowAssignmentDv;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractRailAutoStowMeasure extends AbstractMeasure {

    /**
     * Shared no-op sink, so the plain evaluate path can reuse the logging variant without
     * collecting any output.
     */
    static final Consumer<String> EMPTY_CONSUMER = s -> {};
	/**
	 * Source of every configured weight read through getPenalty; it stays null until
	 * setProblemData is called.
	 */
	protected RailAutoStowProblemData _problemData;

    protected static final double NO_PENALTY   = 0.0;

	public <T> AbstractRailAutoStowMeasure(TypedKey<T> inKey, MeasureType<T> inMeasureType) {
		super(inKey, inMeasureType);
	}

	@NotNull
	public RailAutoStowProblemData getProblemData() {
		return _problemData;
	}
	
	public void setProblemData(@NotNull RailAutoStowProblemData inProblemData) {
		this._problemData = inProblemData;
	}

    @Override
    public final double evaluate(Solution inSolution) {
        // Runs the same computation as the explained path, but its messages are thrown away.
        return evaluate(inSolution, EMPTY_CONSUMER);
    }

    protected double evaluateAndLog(Solution inSolution, Consumer<String> inOutMessages) {
        // The header line is written before the subclass appends its cost breakdown, so an
        // explanation reads as the name followed by its formula.
        inOutMessages.accept(getDisplayName() + " (" + getKey().getName() + ")");
        return evaluate(inSolution, inOutMessages);
    }
    
    protected abstract double evaluate(Solution inSolution, Consumer<String> inOutMessages);

    /**
     * Looks up a configured penalty or bonus weight by id in the problem data, and lookup problems
     * are reported through inOutError.
     */
    public double getPenalty(@NotNull Solution inSolution, @NotNull String inPenaltyId, Consumer<String> inOutError) {
        RailAutoStowAssignmentDv dv = (RailAutoStowAssignmentDv) inSolution.getDecisionState().get(0);
        return _problemData.getPenalty(inOutError, inPenaltyId);
    }

    @Override
    public void getExplanation(Solution inSolution, Consumer<String> inOutMessages) {
        double d = evaluateAndLog(inSolution, inOutMessages);
        if (Double.isNaN(d)) {
            inOutMessages.accept("NaN");
        } else {
            // The cast truncates toward zero, so -2.7 is reported as "-2" and 0.9 as "0". NaN is
            // handled above because casting it would print 0.
            final int answer = (int) d;
            inOutMessages.accept(String.valueOf(answer));
        }
    }

    // Computes the cost and reports its breakdown to inOutError.
    public double computeCost(double inRawCost, double inMultiplier, double inDivisor, Consumer<String> inOutError) {
        final boolean hasPenalty = inRawCost != NO_PENALTY;
        // Example: raw 50, multiplier 3 and divisor 2 give 75.0, logged as "75=(50*3/2)". Because
        // this is double division, a zero divisor yields infinity or NaN instead of throwing.
        final double cost = inRawCost * inMultiplier / inDivisor;

        // make strings to keep them on 1 line
        final String costDetails = (int)cost + "=(" + (int)inRawCost + "*" + (int)inMultiplier + "/" + (int)inDivisor + ")";
        inOutError.accept(costDetails);

        return cost;
    }

    /**
     * Subclasses pass +1.0 to charge the raw value as a penalty and -1.0 to grant it as a bonus.
     * For example, raw 20 with -1.0 returns -20.0 and logs "-20=(20*-1)".
     */
    public double computeCost(double inRawCost, double inMultiplier, Consumer<String> inOutError) {
        final boolean hasPenalty = inRawCost != NO_PENALTY;
        final double cost = inRawCost * inMultiplier;

        // make strings to keep them on 1 line
        final String costDetails = (int)cost + "=(" + (int)inRawCost + "*" + (int)inMultiplier + ")";
        inOutError.accept(costDetails);

        return cost;
    }

    @NotNull
    protected String getPenaltyStr(double inDoubleValue) {
        String valueStr;
        // Double.MAX_VALUE is shown as MAX instead of its long digit string; other values get one
        // decimal, so 3.14 becomes "3.1".
        if (inDoubleValue == Double.MAX_VALUE) {
            valueStr = "MAX";
        } else {
            valueStr = String.format("%.1f", inDoubleValue);
        }
        return valueStr;
    }
}
