/*
 * Turns one yard block into a JSON object holding its name, its demand per time frame, its section
 * demand per time frame and one result entry each for the baseline and recommended solutions. All
 * figures come from the balancer model given to the constructor: demand values, the balancer block
 * found by block name, each solution's crane distribution and coverage, and the crane list. For
 * each time frame, a result reports capacity, coverage, surplus, cumulative deficit and one signed
 * block state in which surplus wins over deficit.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.yard.business.layout.IBlock;

import java.lang.reflect.Type;

public class BlockSerializer implements JsonSerializer<IBlock> {
    protected final IYcBalancerModel _model;

    public BlockSerializer(IYcBalancerModel inModel) {
        _model = inModel;
    }

    public static final String BLOCK_NAME = "blockName";
    public static final String BLOCK_DEMAND = "blockDemand";
    public static final String SECTION_DEMAND = "sectionDemand";
    public static final String RESULTS = "results";
    public static final String SOLUTION_NAME = "solutionName";
    public static final String CAPACITY = "capacity";
    public static final String COVERAGE = "coverage";
    public static final String SURPLUS = "surplus";
    public static final String DEFICIT = "deficit";
    public static final String BLOCK_STATE = "blockState";
    public static final String BASELINE_SOLUTION = "baseline";
    public static final String RECOMMENDED_SOLUTION = "recommended";

    @Override
    public JsonElement serialize(IBlock inBlock, Type inType, JsonSerializationContext inSerContext) {
        JsonObject serializedBlock = new JsonObject();
        serializedBlock.add(BLOCK_NAME, inSerContext.serialize(inBlock.getBlockName()));
        serializeDemand(serializedBlock, inBlock, inSerContext);
        serializeResults(serializedBlock, inBlock, inSerContext);
        return serializedBlock;
    }

    /**
     * Both arrays hold one entry per time frame, in the order of DemandTimeFrame.VALUES, so index
     * t in blockDemand and in sectionDemand refers to the same frame.
     */
    protected void serializeDemand(JsonObject inSerializedBlock, IBlock inBlock, JsonSerializationContext inSerContext) {
        JsonArray blockDemand = new JsonArray();
        for (DemandTimeFrame timeFrame: DemandTimeFrame.VALUES) {
            blockDemand.add(inSerContext.serialize(_model.getDemandValues().getDemandForBlock(inBlock, timeFrame)));
        }
        inSerializedBlock.add(BLOCK_DEMAND, blockDemand);

        JsonArray serializedSections = new JsonArray();
        for (DemandTimeFrame timeFrame: DemandTimeFrame.VALUES) {
            // A frame with no section values becomes a JSON null entry rather than being skipped,
            // which keeps later frames at their positions.
            double[] timeSectionDemand = _model.getDemandValues().getSectionDemandValues(inBlock, timeFrame).orElse(null);
            serializedSections.add(inSerContext.serialize(timeSectionDemand));
        }
        inSerializedBlock.add(SECTION_DEMAND, serializedSections);
    }

    protected void serializeResults(JsonObject inSerializedBlock, IBlock inBlock, JsonSerializationContext inSerContext) {
        JsonArray results = new JsonArray();
        // The balancer block is looked up by block name; a block missing from that map leaves this
        // null, and serializeResult then fails on its first use of it.
        IYcBalancerBlock balancerBlock = _model.getBalancerBlocks().get(inBlock.getBlockName());
        // Baseline is always added first and recommended second, so consumers can pick them by
        // position as well as by solutionName.
        results.add(serializeResult(BASELINE_SOLUTION, _model.getBaselineSolution().getResults(), balancerBlock, inSerContext));
        results.add(serializeResult(RECOMMENDED_SOLUTION, _model.getRecommendedSolution().getResults(), balancerBlock, inSerContext));

        inSerializedBlock.add(RESULTS, results);
    }

    protected JsonObject serializeResult(String inResultName, YcBalancerResults inResult, IYcBalancerBlock inBlock,
                                       JsonSerializationContext inSerContext) {
        JsonObject serializedResult = new JsonObject();
        serializedResult.add(SOLUTION_NAME, inSerContext.serialize(inResultName));

        int timeFrameCount = DemandTimeFrame.count();
        // Read for every t below the time frame count, so the crane distribution must give at
        // least that many entries for this block index; the array is written out unchanged.
        double[] capacity = inResult.getCraneDistribution().getCraneCapacity(inBlock.getIndex());
        double[] coverage = new double[timeFrameCount];
        double[] surplus = new double[timeFrameCount];
        double[] cumulativeDemand = new double[timeFrameCount];
        double[] cumulativeCoverage = new double[timeFrameCount];
        double[] cumulativeDeficit = new double[timeFrameCount];
        double[] state = new double[timeFrameCount];

        // Computed once per result and used as the base of the surplus threshold for every frame.
        final double avgCraneCapacity = getAverageCraneCapacity();

        IBlockCoverage blockCoverage = inResult.getCoverage(inBlock);
        for (int t = 0; t < timeFrameCount; t++) {
            coverage[t] = blockCoverage.getCoverageDuring(t);
            // Negative when coverage exceeds capacity; this compares per-frame values, not
            // cumulative ones.
            surplus[t] = capacity[t] - coverage[t];
            cumulativeDemand[t] = inBlock.getDemand().getCumulativeDemand(t);
            cumulativeCoverage[t] = blockCoverage.getCumulativeCoverage(t);
            // Clamped at zero, so coverage running ahead of demand shows as 0 and never as a
            // negative deficit; cumulative demand and coverage serve only this step and are not
            // written out.
            cumulativeDeficit[t] = Math.max(cumulativeDemand[t] - cumulativeCoverage[t], 0d);

            // block state is determined as following:
            // 1. if there is a capacity surplus of more than 75% of an average crane's capacity, then surplus amount
            // 2. else, if there is any cumulative deficit, then negative value of deficit amount
            // 3. else, 0
            final boolean hasSurplus = surplus[t] > 0.75 * avgCraneCapacity;
            // Deficits of 0.01 or less count as none. Example with an average crane capacity of
            // 20, so a threshold of 15: capacity 40 and coverage 20 give surplus 20 and state 20
            // even if a deficit exists; surplus 10 with cumulative demand 100 and cumulative
            // coverage 90 gives state -10; a deficit of 0.005 gives 0.
            final boolean hasDeficit = cumulativeDeficit[t] > 0.01;

            if (hasSurplus) {
                state[t] = surplus[t];
            } else if (hasDeficit) {
                state[t] = -cumulativeDeficit[t];
            } else {
                state[t] = 0.0;
            }
        }

        serializedResult.add(CAPACITY, inSerContext.serialize(capacity));
        serializedResult.add(COVERAGE, inSerContext.serialize(coverage));
        serializedResult.add(SURPLUS, inSerContext.serialize(surplus));
        // The deficit key carries the cumulative deficit, not a per-frame one.
        serializedResult.add(DEFICIT, inSerContext.serialize(cumulativeDeficit));
        serializedResult.add(BLOCK_STATE, inSerContext.serialize(state));

        return serializedResult;
    }

    /**
     * Plain mean of every crane's capacity in the model, with 5.0 when the crane list is empty.
     */
    double getAverageCraneCapacity() {
        return _model.getCranes().stream()
                .mapToDouble(IYcBalancerCrane::getCraneCapacity)
                .average().orElse(5.0);
    }
}
