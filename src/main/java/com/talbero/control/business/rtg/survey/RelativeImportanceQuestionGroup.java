/*
 * Weights the criteria of one relative-importance question. The response is an object that maps
 * row labels to integer scores. Each criterion gets its score's share of the total as a rounded
 * percentage, every criterion gets 0 when all scores are 0, and the consistency ratio is always 0.
 */
package com.talbero.control.business.rtg.survey;

import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talbero.control.business.model.RtgSequencerQuestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelativeImportanceQuestionGroup implements QuestionGroup {

    final RtgSequencerQuestion _question;
    final List<String> _criteria;
    final Map<String, Double> _criteriaWeights = new HashMap<>();

    public RelativeImportanceQuestionGroup(List<RtgSequencerQuestion> inQuestions) {
        // Exactly one question is accepted.
        Preconditions.checkArgument(inQuestions.size() == 1);
        _question = inQuestions.get(0);
        _criteria = _question.getCriteria();
    }

    @Override
    public void assignWeights(final JsonObject inSurveyResults) {
        final List<Integer> weight = new ArrayList<>(_criteria.size());
        weight.addAll(Collections.nCopies(_criteria.size(), 0));
        final JsonObject responseMap = inSurveyResults.getAsJsonObject(_question.getId());
        for (Map.Entry<String, JsonElement> entry : responseMap.entrySet()) {
            final String key = entry.getKey();
            // The row's position is used as the criterion index, so rows and criteria must list
            // the same items in the same order. A key that is not a row gives -1, and set then
            // throws IndexOutOfBoundsException.
            final int keyIndex = _question.getRows().indexOf(key);
            weight.set(keyIndex, entry.getValue().getAsInt());
        }
        final int totalWeight = weight.stream().mapToInt(Integer::intValue).sum();
        for (int i = 0; i < _criteria.size(); i++) {
            // With a total of zero every criterion gets 0 instead of dividing by zero.
            if (totalWeight == 0) {
                _criteriaWeights.put(_criteria.get(i), 0d);
            } else {
                // Example with scores 1, 3 and 4 and a total of 8: 12.5, 37.5 and 50 round half-up
                // to 13, 38 and 50, which add to 101.
                _criteriaWeights.put(_criteria.get(i), (double) Math.round(100d * weight.get(i) / totalWeight));
            }
        }
    }

    @Override
    public List<RtgSequencerQuestion> getQuestions() {
        return Collections.singletonList(_question);
    }

    @Override
    public Map<String, Double> getWeights() {
        return _criteriaWeights;
    }

    @Override
    public double getConsistencyRatio() {
        return 0;
    }


}
