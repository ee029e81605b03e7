/*
 * Scores a solution against an ordered list of criteria and keeps every intermediate value. For
 * each criterion, evaluate runs its measure, scales the raw value, and multiplies the result by
 * the weight. The inner Score's arrays share indices with the criteria list, and the total is the
 * sum of the weighted values. The list is kept as passed in, and Score reads it through the
 * enclosing objective.
 */
package com.talbero.control.portal.optimization.objective;

import java.util.List;

public class BasicMultiCriteriaObjective implements MultiCriteriaObjective {
	private final List<Criterion> _criteria;
	private final String _objectiveName;

	/**
	 * Create an objective composed of a list of criterion.
	 * @param inObjectiveName a (internal) name for the objective.
	 * @param inCriteria the criteria
	 */
	public BasicMultiCriteriaObjective(String inObjectiveName, List<Criterion> inCriteria) {
		_objectiveName = inObjectiveName;
		_criteria = inCriteria;
	}

	/**
	 * Calculate the scores and return them.
	 * @param inSolution is the evaluation input.
	 * @return the score
	 */
	@Override
	public MultiCriteriaObjectiveScore evaluate(Object inSolution) {
		Score score = new Score();
		int n = _criteria.size();
		for (int i = 0; i < n; i++) {
			Criterion c = _criteria.get(i);
			// Index i in every array matches criterion i; for example a raw 40 under a minimize
			// scaling over 0 to 100 scales to 0.4, and at weight 0.5 weighs 0.2.
			score._measureValues[i] = c.getMeasure().evaluate(inSolution);
			score._scaledValues[i] = c.getScaling().scale(score._measureValues[i]);
			score._weightedValues[i] = c.getWeight() * score._scaledValues[i];
		}
		// Runs once, after every weighted value is filled, because it adds onto the running total.
		score.sumWeightedValues();
		return score;
	}

	@Override
	public String getName() {
		return _objectiveName;
	}

	@Override
	public List<Criterion> getCriteria() {
		return _criteria;
	}

	class Score implements MultiCriteriaObjectiveScore {
		final double[] _measureValues;
		final double[] _scaledValues;
		final double[] _weightedValues;
		private double _score;

		Score() {
			this._score = 0.0;
			// Arrays take the list size at construction, so the list must not change size before
			// evaluate fills them.
			_measureValues = new double[_criteria.size()];
			_scaledValues = new double[_criteria.size()];
			_weightedValues = new double[_criteria.size()];
		}

		void sumWeightedValues() {
			for (double d : _weightedValues) {
				_score += d;
			}
		}

		@Override
		public List<Criterion> getCriterion() {
			return _criteria;
		}

		@Override
		public String getObjectiveName() {
			return _objectiveName;
		}

		@Override
		public double[] getMeasureValues() {
			return _measureValues;
		}

		@Override
		public double[] getScaledValues() {
			return _scaledValues;
		}

		@Override
		public double[] getWeightedValues() {
			return _weightedValues;
		}

		@Override
		public double getScore() {
			return _score;
		}

		@Override
		public String toString() {
			return Double.toString(_score);
		}
	}
}
