/*
 * Checks RelativeImportanceQuestionGroup's percentage weights for three scored rows and for the
 * case where every score is zero.
 */
package com.talbero.control.business.rtg.survey;

import com.google.gson.JsonObject;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.model.RtgSequencerQuestion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

public class RelativeImportanceQuestionGroupSaTestSuite extends BaseN4Test {

    @Test
    public void testAssignWeightsThreeCriterias() {
        final List<String> criteria = Arrays.asList("Terminal Operations", "Yard Crane Efficiency", "Horizontal Transport Efficiency");
        RtgSequencerQuestion question = createRelativeImportanceQuestion(criteria);
        RelativeImportanceQuestionGroup group = new RelativeImportanceQuestionGroup(Collections.singletonList(question));
        JsonObject responseObject = new JsonObject();
        // Scores are added as JSON strings; getAsInt in assignWeights parses them as integers.
        responseObject.addProperty(criteria.get(0), "1");
        responseObject.addProperty(criteria.get(1), "3");
        responseObject.addProperty(criteria.get(2), "4");
        final JsonObject finalResponseObject = new JsonObject();
        // Responses are nested under the question id, which is the shape assignWeights reads.
        finalResponseObject.add(question.getId(), responseObject);
        group.assignWeights(finalResponseObject);
        Map<String, Double> map = group.getWeights();
        Assert.assertEquals(3, map.size());
        // 1/8, 3/8 and 4/8 round to 13, 38 and 50, so the weights total 101, not 100.
        Assert.assertEquals(13d, map.get(criteria.get(0)).doubleValue(), 0d);
        Assert.assertEquals(38d, map.get(criteria.get(1)).doubleValue(), 0d);
        Assert.assertEquals(50d, map.get(criteria.get(2)).doubleValue(), 0d);
    }

    @Test
    public void testAssignWeightsThreeCriteriasWithWeightZero() {
        final List<String> criteria = Arrays.asList("Terminal Operations", "Yard Crane Efficiency", "Horizontal Transport Efficiency");
        RtgSequencerQuestion question = createRelativeImportanceQuestion(criteria);
        RelativeImportanceQuestionGroup group = new RelativeImportanceQuestionGroup(Collections.singletonList(question));
        JsonObject responseObject = new JsonObject();
        // All-zero scores take the zero-total branch, so every weight is 0 instead of NaN.
        responseObject.addProperty(criteria.get(0), "0");
        responseObject.addProperty(criteria.get(1), "0");
        responseObject.addProperty(criteria.get(2), "0");
        final JsonObject finalResponseObject = new JsonObject();
        finalResponseObject.add(question.getId(), responseObject);
        group.assignWeights(finalResponseObject);
        Map<String, Double> map = group.getWeights();
        Assert.assertEquals(3, map.size());
        Assert.assertEquals(0d, map.get(criteria.get(0)).doubleValue(), 0d);
        Assert.assertEquals(0d, map.get(criteria.get(1)).doubleValue(), 0d);
        Assert.assertEquals(0d, map.get(criteria.get(2)).doubleValue(), 0d);
    }

    public RtgSequencerQuestion createRelativeImportanceQuestion(List<String> inCriteria) {
        // Rows are the same list as the criteria, so the row index found in assignWeights points
        // at the matching criterion.
        List<String> rows = inCriteria;
        return new RtgSequencerQuestion(UUID.randomUUID().toString(),
                "RelativeImportance", "Title", "Description",
                false, Collections.emptyList(), Collections.emptyList(), rows,
                "GroupName", "QuestionName", inCriteria);
    }

}
