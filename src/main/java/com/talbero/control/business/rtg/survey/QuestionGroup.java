package com.talbero.control.business.rtg.survey;

import com.google.gson.JsonObject;
import com.talbero.control.business.model.RtgSequencerQuestion;

import java.util.List;
import java.util.Map;

/**
 * A group of survey questions and the weights worked out from the answers.
 */
public interface QuestionGroup {
    /** Assigns the weights. */
    void assignWeights(JsonObject inJsonObject);

    /** @return the questions */
    List<RtgSequencerQuestion> getQuestions();

    /** @return the weights */
    Map<String, Double> getWeights();

    /** @return the consistency ratio */
    double getConsistencyRatio();
}
