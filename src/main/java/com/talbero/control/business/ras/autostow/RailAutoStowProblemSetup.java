/*
 * Defines the RISE problem for placing one RAS unit: a single decision-variable factory for that
 * unit, one objective and a results builder, all reading the same problem data. Each of the 25
 * measures is registered three ways, as a finite-number constraint, as a
 * less-than-Double.MAX_VALUE constraint and as a scaling with weight 1.0, so a measure both adds
 * to the score and makes a solution infeasible when its value is non-finite or MAX. A separate
 * slot-infeasible measure is only a must-be-false constraint. The objective is named
 * RAS_DECKER_OBJECTIVE so RailAutoStowDecker can find it in the shell.
 */
package com.talbero.control.business.ras.autostow;

import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.autostow.objective.AbstractRailAutoStowMeasure;
import com.talbero.control.business.ras.autostow.objective.BlockImpactLowLoadMovesMeasure;
import com.talbero.control.business.ras.autostow.objective.BlockImpactMeasure;
import com.talbero.control.business.ras.autostow.objective.BlockingPutCheMeasure;
import com.talbero.control.business.ras.autostow.objective.BonusFor20sOnlyRailcarMeasure;
import com.talbero.control.business.ras.autostow.objective.CheCausingTrackSideDelayMeasure;
import com.talbero.control.business.ras.autostow.objective.CheTravelFactorMeasure;
import com.talbero.control.business.ras.autostow.objective.DwellTimeBonusMeasure;
import com.talbero.control.business.ras.autostow.objective.HazardousUnitOnFirstTierOfRailcarMeasure;
import com.talbero.control.business.ras.autostow.objective.Heavy20OnDoubleStackCarMeasure;
import com.talbero.control.business.ras.autostow.objective.HiCubeUnitOnSingleTierRailcarMeasure;
import com.talbero.control.business.ras.autostow.objective.HiCubeUnitOnTier2OfRailcarMeasure;
import com.talbero.control.business.ras.autostow.objective.RailcarStowPatternViolationMeasure;
import com.talbero.control.business.ras.autostow.objective.RasGantryDistanceMeasure;
import com.talbero.control.business.ras.autostow.objective.RasWgtthqMeasure;
import com.talbero.control.business.ras.autostow.objective.RehandlesAndYardShuffleMeasure;
import com.talbero.control.business.ras.autostow.objective.RowChangeWithinWqMeasure;
import com.talbero.control.business.ras.autostow.objective.RowClashTimeMeasure;
import com.talbero.control.business.ras.autostow.objective.SameBlockMovesMeasure;
import com.talbero.control.business.ras.autostow.objective.SamePutCheForConsecutiveMovesMeasure;
import com.talbero.control.business.ras.autostow.objective.SlotInfeasibleMeasure;
import com.talbero.control.business.ras.autostow.objective.TankContainerOnFirstTierOfRailcarMeasure;
import com.talbero.control.business.ras.autostow.objective.Tier2WeightDiffExceededMeasure;
import com.talbero.control.business.ras.autostow.objective.TrackChangeStowMeasure;
import com.talbero.control.business.ras.autostow.objective.TrackFlowPatternMeasure;
import com.talbero.control.business.ras.autostow.objective.TwoPutCheWorkingTooCloseMeasure;
import com.talbero.control.business.ras.autostow.objective.YardFlowPatternMeasure;
import com.talbero.control.business.ras.autostow.solution.RailAutoStowResultsBuilder;
import com.talbero.control.business.ras.autostow.solution.RasDeckingAssignmentDvFactory;
import com.talbero.optimization.rise.objective.BasicObjectiveBuilder;
import com.talbero.optimization.rise.objective.ObjectiveEvaluator;
import com.talbero.optimization.rise.objective.ObjectiveFields;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.measure.BooleanConstraint;
import com.talbero.optimization.rise.objective.measure.LessThanConstraint;
import com.talbero.optimization.rise.objective.measure.MultiplyScaling;
import com.talbero.optimization.rise.objective.multi.ConstraintAndScoreComparator;
import com.talbero.optimization.rise.objective.multi.MultiValueObjectiveFields;
import com.talbero.optimization.rise.objective.multi.MultiValueObjectiveParts;
import com.talbero.optimization.rise.objective.multi.ScaledSumEvaluator;
import com.talbero.optimization.rise.problem.AbstractProblemSetup;
import com.talbero.optimization.rise.problem.ProblemData;
import com.talbero.optimization.rise.soln.ResultsBuilder;
import com.talbero.yard.deckingengine.objective.FiniteNumberConstraint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RailAutoStowProblemSetup extends AbstractProblemSetup {
	public static final String	RAS_DECKER_OBJECTIVE	= "RasDeckerObjective";

	/**
	 * Passed to every measure, the decision-variable factory and the results builder; the
	 * no-argument constructor leaves it null, so the public constructor must be used before the
	 * shell loads the problem.
	 */
	private RailAutoStowProblemData _problemData;

	RailAutoStowProblemSetup() {
		super();
	}

	/**
	 * Provide problem preparation details for executing the decking engine for a Rail Auto-Stow on N4 problem
	 */
	public RailAutoStowProblemSetup(RailAutoStowProblemData inDeckingProblemSetup) {
		super();
		_problemData = inDeckingProblemSetup;
	}

	protected void createDecisionVariables() {
		// One factory only, which is why the decker reads each decision state at index 0.
		addDv(new RasDeckingAssignmentDvFactory(nextDvIndex(), _problemData.getRasUnit()));
	}

	protected void createObjectives() {
		MultiValueObjectiveParts parts = new MultiValueObjectiveParts();

		List<AbstractRailAutoStowMeasure> measures = getMeasures();

		// Problem data is set on each measure inside registerMeasures, because getMeasures creates
		// them before any data is available.
		registerMeasures(measures, parts);

		// Kept out of registerMeasures so it gets no scaling and never adds to the score; a true
		// value only marks the solution infeasible.
		AbstractRailAutoStowMeasure slotInfeasibleMeasure = new SlotInfeasibleMeasure();
		slotInfeasibleMeasure.setProblemData(_problemData);
		parts.addConstraint(BooleanConstraint.mustBeFalse(slotInfeasibleMeasure));

		// Built from the same parts as the evaluator and fields, and set below as the objective's
		// outcome preference.
		Comparator<ObjectiveScore> comparator = new ConstraintAndScoreComparator(parts);

		BasicObjectiveBuilder builder = new BasicObjectiveBuilder();
		builder.setObjectiveName(RAS_DECKER_OBJECTIVE);
		// Every scaling factor is 1.0, so no measure is weighted above another in the summed
		// score.
		builder.setObjectiveEvaluator((ObjectiveEvaluator) new ScaledSumEvaluator(parts));
		builder.setObjectiveFields((ObjectiveFields) new MultiValueObjectiveFields(parts));
		builder.setOutcomePreference(comparator);

		addObjective(builder);
	}

	@Override
	public ProblemData getProblemData() {
		return _problemData;
	}

	@Override
	public ResultsBuilder createResultsBuilder() {
		// The decker casts each solution's results to RailAutoStowResults to read the unit and car
		// slot x-coordinates.
		return new RailAutoStowResultsBuilder(_problemData);
	}

	private void registerMeasures(@NotNull List<AbstractRailAutoStowMeasure> inMeasures, @NotNull MultiValueObjectiveParts inOutParts) {
		// Add all the ConstraintPart and ScalePart objects to the parts list
		inMeasures.forEach(measure -> {
			measure.setProblemData(_problemData);
			// A NaN or infinite measure value breaks this constraint and makes the solution
			// infeasible.
			inOutParts.addConstraint(new FiniteNumberConstraint(measure));
			// A measure returning Double.MAX_VALUE fails this constraint, so MAX works as a veto;
			// logHistory prints such values as "MAX".
			inOutParts.addConstraint(new LessThanConstraint(measure, Double.MAX_VALUE));
			// Weight 1.0 adds the raw measure value to the summed score, e.g. penalties of 3.0 and
			// 5.0 add 8.0.
			inOutParts.addScaling(new MultiplyScaling(measure, 1.0));
		});
	}

	@NotNull
	private static List<AbstractRailAutoStowMeasure> getMeasures() {
		// Use this private intermediary method to populate measures at creation time, Setting Problem Data will occur after creation.
		List<AbstractRailAutoStowMeasure> measures = new ArrayList<>();

		measures.add(new HiCubeUnitOnSingleTierRailcarMeasure());
		measures.add(new HazardousUnitOnFirstTierOfRailcarMeasure());
		measures.add(new TankContainerOnFirstTierOfRailcarMeasure());
		measures.add(new HiCubeUnitOnTier2OfRailcarMeasure());
		measures.add(new Tier2WeightDiffExceededMeasure());
		measures.add(new Heavy20OnDoubleStackCarMeasure());
		measures.add(new BonusFor20sOnlyRailcarMeasure());
		measures.add(new RailcarStowPatternViolationMeasure());
		measures.add(new TrackFlowPatternMeasure());
		measures.add(new TrackChangeStowMeasure());
		measures.add(new SamePutCheForConsecutiveMovesMeasure());
		measures.add(new TwoPutCheWorkingTooCloseMeasure());
		measures.add(new BlockingPutCheMeasure());
		measures.add(new DwellTimeBonusMeasure());
		measures.add(new CheTravelFactorMeasure());
		measures.add(new CheCausingTrackSideDelayMeasure());
		measures.add(new RehandlesAndYardShuffleMeasure());
		measures.add(new YardFlowPatternMeasure());
		measures.add(new SameBlockMovesMeasure());
		measures.add(new RowClashTimeMeasure());
		measures.add(new RowChangeWithinWqMeasure());
		measures.add(new BlockImpactMeasure());
		measures.add(new BlockImpactLowLoadMovesMeasure());
		measures.add(new RasGantryDistanceMeasure());
		measures.add(new RasWgtthqMeasure());
		return measures;
	}

}
