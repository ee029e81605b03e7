/*
 * Checks PairwiseQuestionGroup's percentage weights for a single two-criterion question and for
 * three questions covering three criteria. It also checks the message thrown for an unknown
 * response letter and a zero consistency value for answers that agree with each other.
 */
package com.talbero.control.business.rtg.survey;

import com.google.gson.JsonObject;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.model.RtgSequencerQuestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

public class PairwiseQuestionGroupSaTestSuite extends BaseN4Test {

    @Test
    public void testAssignWeightsOneQuestionTwoCriterias() {
        String criteria1 = "happy";
        String criteria2 = "sad";
        RtgSequencerQuestion question = createQuestionWithTwoCriterias(criteria1, criteria2);
        PairwiseQuestionGroup group = new PairwiseQuestionGroup(Collections.singletonList(question));
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty(question.getId(), "a");
        group.assignWeights(responseObject);
        Map<String, Double> map = group.getWeights();
        Assert.assertEquals(2, map.size());
        // One answer "a" gives a 5:1 ratio, which is 5/6 ≈ 0.833 and 1/6 ≈ 0.167, rounded to 83
        // and 17.
        Assert.assertEquals(83d, map.get(criteria1).doubleValue(), 0d);
        Assert.assertEquals(17d, map.get(criteria2).doubleValue(), 0d);
    }

    @Test
    public void testAssignWeightsThreeQuestionThreeCriterias() {
        String criteria1 = "happy";
        String criteria2 = "sad";
        String criteria3 = "cool";
        RtgSequencerQuestion question1 = createQuestionWithTwoCriterias(criteria1, criteria2);
        RtgSequencerQuestion question2 = createQuestionWithTwoCriterias(criteria3, criteria2);
        RtgSequencerQuestion question3 = createQuestionWithTwoCriterias(criteria3, criteria1);
        List<RtgSequencerQuestion> threeQuestion = new ArrayList<>(Arrays.asList(question1, question2, question3));
        PairwiseQuestionGroup group = new PairwiseQuestionGroup(threeQuestion);
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty(question1.getId(), "a");
        responseObject.addProperty(question2.getId(), "e");
        // The answers say happy is 5×sad, sad is 5×cool and happy is 5×cool, which is not
        // transitive. The geometric row means ≈ 2.92, 1 and 0.34 normalize to about 69, 23 and 8.
        responseObject.addProperty(question3.getId(), "e");
        group.assignWeights(responseObject);
        Map<String, Double> map = group.getWeights();
        Assert.assertEquals(3, map.size());
        Assert.assertEquals(69d, map.get(criteria1).doubleValue(), 0d);
        Assert.assertEquals(23d, map.get(criteria2).doubleValue(), 0d);
        Assert.assertEquals(8d, map.get(criteria3).doubleValue(), 0d);
    }

    @Test
    public void testAssignWeightsThreeQuestionThreeCriterias2() {
        String criteria1 = "happy";
        String criteria2 = "sad";
        String criteria3 = "cool";
        RtgSequencerQuestion question1 = createQuestionWithTwoCriterias(criteria1, criteria2);
        RtgSequencerQuestion question2 = createQuestionWithTwoCriterias(criteria3, criteria2);
        RtgSequencerQuestion question3 = createQuestionWithTwoCriterias(criteria3, criteria1);
        List<RtgSequencerQuestion> threeQuestion = new ArrayList<>(Arrays.asList(question1, question2, question3));
        PairwiseQuestionGroup group = new PairwiseQuestionGroup(threeQuestion);

        JsonObject responseObject = new JsonObject();
        responseObject.addProperty(question1.getId(), "e");
        responseObject.addProperty(question2.getId(), "e");
        // The same pairs with reversed preferences say sad is 5×happy, sad is 5×cool and cool is
        // 5×happy, so sad leads with 69, cool has 23 and happy has 8.
        responseObject.addProperty(question3.getId(), "a");
        group.assignWeights(responseObject);
        Map<String, Double> map = group.getWeights();
        Assert.assertEquals(3, map.size());
        Assert.assertEquals(8d, map.get(criteria1).doubleValue(), 0d);
        Assert.assertEquals(69d, map.get(criteria2).doubleValue(), 0d);
        Assert.assertEquals(23d, map.get(criteria3).doubleValue(), 0d);
    }

    @Test
    public void testResponseCanNotBeRecognized() {
        String criteria1 = "happy";
        String criteria2 = "sad";
        RtgSequencerQuestion question = createQuestionWithTwoCriterias(criteria1, criteria2);
        PairwiseQuestionGroup group = new PairwiseQuestionGroup(Collections.singletonList(question));
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty(question.getId(), "f");
        try {
            group.assignWeights(responseObject);
            Assert.fail("We expect this test throws a IllegalArgumentException.");
        } catch (IllegalArgumentException e) {
            // The message repeats the whole raw response after the fixed prefix.
            Assert.assertEquals("Response Can Not Be Recognized: f", e.getMessage());
        }
    }

    /**
     * Gives each question a random id, used as its key in the response JSON. The two names go last
     * in the constructor, and the asymmetric assertions rely on getCriteria returning them in that
     * order.
     */
    public RtgSequencerQuestion createQuestionWithTwoCriterias(String inCriteria1, String inCriteria2) {
        return new RtgSequencerQuestion(UUID.randomUUID().toString(),
                "PairwiseComparison", "Title", "Description",
                false, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                "GroupName", "QuestionName", inCriteria1, inCriteria2);
    }

    @Test
    public void testGetConsistencyRatio() {
        String criteria1 = "happy";
        String criteria2 = "sad";
        String criteria3 = "cool";
        RtgSequencerQuestion question1 = createQuestionWithTwoCriterias(criteria1, criteria2);
        RtgSequencerQuestion question2 = createQuestionWithTwoCriterias(criteria3, criteria2);
        RtgSequencerQuestion question3 = createQuestionWithTwoCriterias(criteria3, criteria1);
        List<RtgSequencerQuestion> threeQuestion = new ArrayList<>(Arrays.asList(question1, question2, question3));
        PairwiseQuestionGroup group = new PairwiseQuestionGroup(threeQuestion);

        JsonObject responseObject = new JsonObject();
        responseObject.addProperty(question1.getId(), "a");
        responseObject.addProperty(question2.getId(), "c");
        // Happy is 5×sad, cool equals sad and happy is 5×cool, which agree exactly. So lambdaMax
        // is 3 and the value is (3−3)/2 = 0.
        responseObject.addProperty(question3.getId(), "e");
        group.assignWeights(responseObject);
        Map<String, Double> map = group.getWeights();
        Assert.assertEquals(3, map.size());
        // A small tolerance is used because the eigenvalue comes from floating-point
        // decomposition.
        Assert.assertEquals(0, group.getConsistencyRatio(), 0.00000001);
    }

}
