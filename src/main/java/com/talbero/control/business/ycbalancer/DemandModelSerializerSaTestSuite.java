/*
 * Checks the JSON that DemandModelSerializer.serializeFullModel writes for a YC balancer model.
 * Each test builds a scenario with YcBalancerModelBuilder on the two-transtainer-block yard and
 * runs the balancer search on it through createSolutions. It then serializes the model with a
 * fixed yard key and parses the text back with Gson, so it can walk lanes, blocks, per-block
 * results, section demand and demand sources. Most tests share the scenario from
 * generateTestScenarioJSON, while the deficit and block-state tests build their own scenarios with
 * set crane capacities.
 */
package com.talbero.control.business.ycbalancer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.serialization.DemandModelSerializer;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.yard.testharness.YardModelFactory;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class DemandModelSerializerSaTestSuite extends BaseN4Test implements YcBalancerMixin {

    /**
     * Arbitrary yard key passed to the serializer; testLaneSerialization checks that it comes back
     * unchanged as yardGkey.
     */
    private static final Long FAKE_YARD_KEY = 123456L;

    private static final Logger LOGGER = Logger.getLogger(DemandModelSerializerSaTestSuite.class);

    /**
     * Positions of the baseline and recommended solutions within a block's results array.
     */
    private static final int BASELINE_INDEX = 0;
    private static final int RECOMMENDED_INDEX = 1;

    @Test
    public void testLaneSerialization() {
        final JsonObject modelRoot = generateTestScenarioJSON();

        Long yardGkey = modelRoot.get("yardGkey").getAsLong();
        Assert.assertEquals(FAKE_YARD_KEY, yardGkey);

        JsonArray lanes = modelRoot.getAsJsonArray("lanes");
        Assert.assertEquals(1, lanes.size());

        // The asserted sizes show that this yard serializes as one lane, A, holding both blocks,
        // with A1 at index 0 and A2 at index 1.
        JsonObject lane = lanes.get(0).getAsJsonObject();
        Assert.assertEquals("A", lane.get("laneName").getAsString());

        JsonArray laneDemand = lane.getAsJsonArray("laneDemand");
        // Demand arrays hold one value per time frame, six in all; the whole demand of 5 sits in
        // the first frame because the only demand source is T0.
        Assert.assertEquals(6, laneDemand.size());
        Assert.assertEquals("5.0", laneDemand.get(0).getAsString());
        Assert.assertEquals("0.0", laneDemand.get(1).getAsString());
        Assert.assertEquals("0.0", laneDemand.get(2).getAsString());
        Assert.assertEquals("0.0", laneDemand.get(3).getAsString());
    }

    @Test
    public void testBlockSerialization() {
        final JsonObject modelRoot = generateTestScenarioJSON();

        JsonObject lane = modelRoot.getAsJsonArray("lanes").get(0).getAsJsonObject();
        JsonArray blocks = lane.getAsJsonArray("blocks");
        Assert.assertEquals(2, blocks.size());

        JsonObject block = blocks.get(0).getAsJsonObject();
        Assert.assertEquals("A1", block.get("blockName").getAsString());

        JsonArray blockDemand = block.getAsJsonArray("blockDemand");
        Assert.assertEquals(6, blockDemand.size());
        // A1 gets 2.0 of the 5 moves: the source splits 5 over weights 1, 1 and 3, so the A1 stack
        // and the A1 row take 1.0 each and block A2 takes 3.0.
        Assert.assertEquals("2.0", blockDemand.get(0).getAsString());
        Assert.assertEquals("0.0", blockDemand.get(1).getAsString());
        Assert.assertEquals("0.0", blockDemand.get(2).getAsString());
        Assert.assertEquals("0.0", blockDemand.get(3).getAsString());

        JsonArray results = block.getAsJsonArray("results");
        // Two results per block, one for the baseline and one for the recommended solution.
        Assert.assertEquals(2, results.size());
    }

    @Test
    public void testResultSerialization() {
        final JsonObject modelRoot = generateTestScenarioJSON();

        JsonObject lane = modelRoot.getAsJsonArray("lanes").get(0).getAsJsonObject();
        JsonObject block = lane.getAsJsonArray("blocks").get(0).getAsJsonObject();
        JsonObject result = block.getAsJsonArray("results").get(0).getAsJsonObject();

        Assert.assertEquals("baseline", result.get("solutionName").getAsString());

        JsonArray capacity = result.get("capacity").getAsJsonArray();
        Assert.assertEquals(6, capacity.size());
        Assert.assertEquals("6.666666666666667", capacity.get(0).getAsString());

        JsonArray coverage = result.get("coverage").getAsJsonArray();
        Assert.assertEquals(6, coverage.size());
        Assert.assertEquals("2.0", coverage.get(0).getAsString());

        JsonArray surplus = result.get("surplus").getAsJsonArray();
        Assert.assertEquals(6, surplus.size());
        // The expected surplus equals capacity minus coverage here: 6.666666666666667 − 2.0 =
        // 4.666666666666667. The deficit is 0.0 because coverage of 2.0 matches A1's demand.
        Assert.assertEquals("4.666666666666667", surplus.get(0).getAsString());

        JsonArray deficit = result.get("deficit").getAsJsonArray();
        Assert.assertEquals(6, deficit.size());
        Assert.assertEquals("0.0", deficit.get(0).getAsString());

        JsonArray blockState = result.get("blockState").getAsJsonArray();
        Assert.assertEquals(6, blockState.size());
        Assert.assertEquals("0.0", blockState.get(0).getAsString());
    }

    @Test
    public void testCumulativeDeficit() {
        // A single crane of capacity 3 stands in A1, while all demand (5 at T0, 3 at T1) targets
        // A2, so A2 starts with no crane of its own.
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane()
                .withLastKnownPosition(builder.stack("A1", 1, 1))
                .withCapacity(3);
        builder.createDemandSource(5, "testDemand")
                .withTimeFrame(DemandTimeFrame.T0)
                .distributeToRange(builder.block("A2"));
        builder.createDemandSource(3, "moreDemand")
                .withTimeFrame(DemandTimeFrame.T1)
                .distributeToRange(builder.block("A2"));

        createSolutions(builder);
        final JsonObject modelRoot = convertToJsonObject(builder);
        JsonObject lane = modelRoot.getAsJsonArray("lanes").get(0).getAsJsonObject();
        JsonObject blockA2 = lane.getAsJsonArray("blocks").get(1).getAsJsonObject();

        JsonArray deficit = blockA2.get("results").getAsJsonArray().get(0).getAsJsonObject()
                .get("deficit").getAsJsonArray();

        // assert cumulative deficit
        Assert.assertEquals(5.0, deficit.get(0).getAsDouble(), 0);
        // The baseline deficit accumulates: 5 uncovered at T0, then 5 + 3 = 8 once the T1 demand
        // arrives, and still 8 at T2 with no further demand.
        Assert.assertEquals(8.0, deficit.get(1).getAsDouble(), 0);
        Assert.assertEquals(8.0, deficit.get(2).getAsDouble(), 0);

        // The second result's values fit the capacity-3 crane working A2: 5 − 3 = 2 at T0, 2 + 3 −
        // 3 = 2 at T1, and 2 − 3 floored at 0 for T2.
        deficit = blockA2.get("results").getAsJsonArray().get(1).getAsJsonObject()
                .get("deficit").getAsJsonArray();

        // assert cumulative deficit
        Assert.assertEquals(2.0, deficit.get(0).getAsDouble(), 0);
        Assert.assertEquals(2.0, deficit.get(1).getAsDouble(), 0);
        Assert.assertEquals(0.0, deficit.get(2).getAsDouble(), 0);
    }

    @Test
    public void testBlockStateWithSurplus() {
        // Each block gets its own crane of capacity 10, with 8 moves of T0 demand on A1 and 2 on
        // A2, so both blocks have spare capacity.
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane()
                .withLastKnownPosition(builder.stack("A1", 1, 1))
                .withCapacity(10);
        builder.createDemandSource(8, "testDemand")
                .withTimeFrame(DemandTimeFrame.T0)
                .distributeToRange(builder.block("A1"));
        builder.createCrane()
                .withLastKnownPosition(builder.stack("A2", 1, 1))
                .withCapacity(10);
        builder.createDemandSource(2, "testDemand")
                .withTimeFrame(DemandTimeFrame.T0)
                .distributeToRange(builder.block("A2"));

        createSolutions(builder);
        final JsonObject modelRoot = convertToJsonObject(builder);
        JsonObject lane = modelRoot.getAsJsonArray("lanes").get(0).getAsJsonObject();

        JsonObject blockA1 = lane.getAsJsonArray("blocks").get(0).getAsJsonObject();
        JsonObject blockA2 = lane.getAsJsonArray("blocks").get(1).getAsJsonObject();

        // Entry 1 of blockState equals the crane capacity of 10 for both blocks, while entry 0
        // differs: 0.0 for A1 against 8.0 for A2.
        JsonArray blockState = blockA1.get("results").getAsJsonArray().get(0).getAsJsonObject()
                .get("blockState").getAsJsonArray();

        // assert blockState
        Assert.assertEquals(0.0, blockState.get(0).getAsDouble(), 0);
        Assert.assertEquals(10.0, blockState.get(1).getAsDouble(), 0); // capacity

        blockState = blockA2.get("results").getAsJsonArray().get(0).getAsJsonObject()
                .get("blockState").getAsJsonArray();

        // assert blockState
        Assert.assertEquals(8.0, blockState.get(0).getAsDouble(), 0);
        Assert.assertEquals(10.0, blockState.get(1).getAsDouble(), 0); // capacity
    }

    @Test
    public void testSectionSerialization() {
        final JsonObject modelRoot = generateTestScenarioJSON();

        JsonObject lane = modelRoot.getAsJsonArray("lanes").get(0).getAsJsonObject();
        JsonObject block = lane.getAsJsonArray("blocks").get(0).getAsJsonObject();

        // sectionDemand has one slot per time frame; frames with no demand serialize as JSON null
        // rather than an empty array.
        JsonArray sectionDemandTimes = block.getAsJsonArray("sectionDemand");
        Assert.assertEquals(6, sectionDemandTimes.size());
        Assert.assertFalse(sectionDemandTimes.get(0).isJsonNull());
        // These are Java assert statements, so they are evaluated only when the JVM runs with
        // assertions enabled, unlike the Assert calls around them.
        assert (sectionDemandTimes.get(1).isJsonNull());
        assert (sectionDemandTimes.get(2).isJsonNull());
        assert (sectionDemandTimes.get(3).isJsonNull());

        JsonArray sectionDemand = sectionDemandTimes.get(0).getAsJsonArray();
        // The T0 slot holds ten section entries for block A1, and none of them is null.
        Assert.assertEquals(10, sectionDemand.size());
        sectionDemand.forEach(section -> Assert.assertFalse(section.isJsonNull()));
    }

    @Test
    public void testDemandSourceSerialization() {
        final JsonObject modelRoot = generateTestScenarioJSON();

        JsonArray demandSources = modelRoot.getAsJsonArray("demandSources");
        Assert.assertEquals(1, demandSources.size());
        JsonObject demandSource = demandSources.get(0).getAsJsonObject();

        Assert.assertEquals("testDemand", demandSource.get("description").getAsString());
        Assert.assertEquals("5.0", demandSource.get("demand").getAsString());
        Assert.assertEquals("T0", demandSource.get("timeFrame").getAsString());
        // No builder call here sets confidence, so HIGH comes from the default; VeslLoad
        // serializes as LOAD, and priority as 1.0.
        Assert.assertEquals("HIGH", demandSource.get("confidence").getAsString());
        Assert.assertEquals("LOAD", demandSource.get("moveKind").getAsString());
        Assert.assertEquals("1.0", demandSource.get("priority").getAsString());

        JsonArray demandRanges = demandSource.getAsJsonArray("demandRanges");
        // Three ranges, one per distributeToRange call; testDemandRangeSerialization expects the
        // first to be the A1 stack.
        Assert.assertEquals(3, demandRanges.size());
    }

    @Test
    public void testDemandRangeSerialization() {
        final JsonObject modelRoot = generateTestScenarioJSON();

        JsonObject demandSource = modelRoot.getAsJsonArray("demandSources").get(0).getAsJsonObject();
        JsonObject demandRange = demandSource.getAsJsonArray("demandRanges").get(0).getAsJsonObject();

        // The first range is the single stack at bay 1, cell 2 of A1, so its first and last
        // indices match. Its demand is 5 × 1/5 = 1.0, from weight 1 out of a total weight of 5.
        Assert.assertEquals("1.0", demandRange.get("demand").getAsString());
        Assert.assertEquals("1.0", demandRange.get("priority").getAsString());
        Assert.assertEquals("T0", demandRange.get("timeFrame").getAsString());
        Assert.assertEquals("A1", demandRange.get("blockName").getAsString());
        Assert.assertEquals("1", demandRange.get("firstBayIndex").getAsString());
        Assert.assertEquals("1", demandRange.get("lastBayIndex").getAsString());
        Assert.assertEquals("2", demandRange.get("firstCellIndex").getAsString());
        Assert.assertEquals("2", demandRange.get("lastCellIndex").getAsString());
    }


    /**
     * Two cranes, one at the first stack of each block, with no capacity set here. There is one T0
     * load source of 5, split by weights 1, 1 and 3 over an A1 stack, A1 row 5 and all of A2.
     */
    private JsonObject generateTestScenarioJSON() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane()
               .withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane()
               .withLastKnownPosition(builder.stack("A2", 1, 1));

        builder.createDemandSource(5, "testDemand")
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(builder.stack("A1", 1, 2), 1)
                .distributeToRange(builder.row("A1", 5), 1)
                .distributeToRange(builder.block("A2"), 3);

        createSolutions(builder);

        return convertToJsonObject(builder);
    }

    @SuppressWarnings("Duplicates")
    private void createSolutions(YcBalancerModelBuilder inBuilder) {
        RiseTestShell shell = createYcBalancerShell(inBuilder);
        runSearch(shell);
    }

    private JsonObject convertToJsonObject(YcBalancerModelBuilder inBuilder) {
        // Serializes to a string, then parses it with Gson so tests can navigate a JsonObject;
        // numbers read back with getAsString keep the serializer's formatting, such as 5.0.
        String json = DemandModelSerializer.serializeFullModel(inBuilder, FAKE_YARD_KEY);
        return new JsonParser().parse(json).getAsJsonObject();
    }
}
