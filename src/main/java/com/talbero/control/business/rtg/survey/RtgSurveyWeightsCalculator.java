/*
 * Turns a JSON object of survey answers into a map of weights. The fixed questionnaire's questions
 * are grouped by group name, and each group becomes a weighting group chosen by the type of its
 * first question. Each group then reads its own answers from the shared JSON object and stores
 * weights, and the weights of all groups are merged into one map.
 */
package com.talbero.control.business.rtg.survey;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talbero.control.business.model.RtgSequencerQuestion;
import com.talbero.control.business.model.RtgSequencerQuestionnaire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtgSurveyWeightsCalculator {

  public Map<String, Double>  calculate(String inJson){
    JsonParser parser = new JsonParser();
    // The cast throws ClassCastException when the top-level JSON value is not an object, for
    // example an array.
    JsonObject jsonObject = (JsonObject)  parser.parse(inJson);
    List<RtgSequencerQuestion> questions = new RtgSequencerQuestionnaire().getRtgSequencerQuestions();
    List<QuestionGroup> groups = createQuestionGroups(questions);
    // Every group must assign its weights before any group's weights are collected in the next
    // loop.
    for(QuestionGroup g:groups){
      g.assignWeights(jsonObject);
    }
    Map<String, Double> results = new HashMap<>();
    // If two groups produce the same key, putAll keeps the value from the later group in list
    // order.
    for(QuestionGroup g:groups){
      results.putAll(g.getWeights());
    }
    return results;
  }

  List<QuestionGroup> createQuestionGroups(List<RtgSequencerQuestion> inQuestions){
    List<QuestionGroup> questionGroups = new ArrayList<>();
    ImmutableListMultimap<String, RtgSequencerQuestion> groups =
        Multimaps.index(inQuestions, question -> question.getGroupName());
    // Multimaps.index creates a key only for a group with at least one question, so get(0) always
    // finds an element.
    for(String groupName: groups.keySet() ){
      List<RtgSequencerQuestion> questions = groups.get(groupName);
      // all questions of a group share the type of the first one
      String questionType = questions.get(0).getType();
      if("PairwiseComparison".equals(questionType)){
        PairwiseQuestionGroup pairwiseQuestionGroup = new PairwiseQuestionGroup(questions);
        questionGroups.add(pairwiseQuestionGroup);
      }
      // A group whose type is neither of the two checked values gets no weighting group, so its
      // answers add no weights.
      if("RelativeImportance".equals(questionType)){
        RelativeImportanceQuestionGroup relativeImportanceQuestionGroup = new RelativeImportanceQuestionGroup(questions);
        questionGroups.add(relativeImportanceQuestionGroup);
      }
    }
    return questionGroups;
  }
}
