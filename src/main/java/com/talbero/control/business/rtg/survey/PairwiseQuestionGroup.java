/*
 * Turns answers to pairwise comparison questions into percentage weights per criterion, using an
 * eigenvector method. The constructor collects the distinct criteria of all questions and sets up
 * a square matrix with 1 on the diagonal. assignWeights must then be called once: it fills each
 * answered pair and its reciprocal, and takes the eigenvector of the largest real eigenvalue as
 * the weights. It also stores (lambdaMax − n)/(n − 1) as the consistency value. getWeights and
 * getConsistencyRatio return what the last assignWeights call left.
 */
package com.talbero.control.business.rtg.survey;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.talbero.control.business.model.RtgSequencerQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

public class PairwiseQuestionGroup implements QuestionGroup {

    final List<RtgSequencerQuestion> _questions;
    final List<String> _criteria;
    final double[][] _matrix;
    double _consistencyRatio;

    /**
     * The first letter of a response gives how strongly the question's first criterion is
     * preferred over its second: a=5 and b=3 favour the first, c=1 is even, and d=1/3 and e=1/5
     * favour the second.
     */
    final Map<Character, Double> _weightMap = ImmutableMap.of(
            'a', 5.0d,
            'b', 3.0d,
            'c', 1.0d,
            'd', 1.0d / 3,
            'e', 1.0d / 5
    );
    final Map<String, Double>  _criteriaWeights = new HashMap<>();

    public PairwiseQuestionGroup(List<RtgSequencerQuestion> inQuestions) {
        _questions = inQuestions;
        // Initialize the criteria
        final Set<String> tempCriteria = new HashSet<>();
        for (RtgSequencerQuestion q : _questions) {
            tempCriteria.addAll(q.getCriteria());
        }
        // Criterion order comes from HashSet iteration, so it is arbitrary, but it stays fixed for
        // this instance, and every matrix index relies on it.
        _criteria = new ArrayList<>(tempCriteria);

        // Init the matrix
        final int size = _criteria.size();
        _matrix = new double[size][size];
        for (int i = 0; i < size; i++) {
            // Only the diagonal is set here; any pair that no question covers stays 0 in the
            // matrix.
            _matrix[i][i] = 1d;
        }
    }

    @Override
    public void assignWeights(final JsonObject inJsonObject) {
        for (RtgSequencerQuestion q : _questions) {
            // Only the first character of the response is read.
            final String response = inJsonObject.get(q.getId()).getAsString();
            char firstChar = response.charAt(0);
            Double weight = _weightMap.get(firstChar);
            if (weight == null) {
                throw new IllegalArgumentException("Response Can Not Be Recognized: " + response);
            }
            final int indexA = _criteria.indexOf(q.getCriteria().get(0));
            final int indexB = _criteria.indexOf(q.getCriteria().get(1));
            _matrix[indexA][indexB] = weight;
            // The reciprocal keeps the matrix consistent: if A is 5 times B, then B is 1/5 of A.
            _matrix[indexB][indexA] = 1/weight;
        }
        EigenDecomposition ed = new EigenDecomposition(new Array2DRowRealMatrix(_matrix));
        double[] eigenvalues = ed.getRealEigenvalues();
        ed.getV();
        // Example with one answer "a" over two criteria: matrix [[1,5],[0.2,1]], eigenvalues 2 and
        // 0, principal eigenvector proportional to (5,1), weights 83 and 17.
        final int maxIndex = maxEigValueIndex(eigenvalues);
        double maxEigenvalue = eigenvalues[maxIndex];
        double[] weights = ed.getEigenvector(maxIndex).toArray();
        // Normalize the weights
        final double total = DoubleStream.of(weights).sum();
        for (int i = 0; i < weights.length; i++) {
            weights[i] = weights[i] / total;
        }
        // A fully consistent matrix has lambdaMax equal to n, so this is 0; inconsistent answers
        // push lambdaMax above n.
        _consistencyRatio = (maxEigenvalue - _criteria.size()) / (_criteria.size() - 1);
        // Save weights to map
        for (int i = 0; i < _criteria.size(); i++) {
            // Weights are rounded to whole percentages, so their total can differ from 100 by a
            // point or so.
            _criteriaWeights.put(_criteria.get(i), (double) Math.round(weights[i] * 100));
        }
    }

    /**
     * Returns the first index holding the largest value; the array must not be empty.
     */
    public static int maxEigValueIndex(double[] inEigenvalues) {
        double maximum = inEigenvalues[0];   // start with the first value
        int maxIndex = 0;
        for (int i = 1; i < inEigenvalues.length; i++) {
            if (inEigenvalues[i] > maximum) {
                maxIndex = i;
                maximum = inEigenvalues[i];   // new maximum
            }
        }
        return maxIndex;
    }

    @Override
    public List<RtgSequencerQuestion> getQuestions() {
        return _questions;
    }

    @Override
    public Map<String, Double> getWeights() {
        return _criteriaWeights;
    }

    @Override
    public double getConsistencyRatio() {
        return _consistencyRatio;
    }
}
