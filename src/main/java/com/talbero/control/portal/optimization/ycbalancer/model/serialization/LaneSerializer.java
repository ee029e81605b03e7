/*
 * Writes one lane, a block group, as a JSON object with its group name, its demand per time frame
 * from the shared model, and a blocks array. Each stowage block goes back through the
 * serialization context, which reaches the block serializer when it is registered as in the full
 * model serializer, so lane objects contain fully expanded blocks.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.yard.business.layout.IBlockGroup;

import java.lang.reflect.Type;

public class LaneSerializer implements JsonSerializer<IBlockGroup> {

    protected final IYcBalancerModel _model;

    public LaneSerializer(IYcBalancerModel inModel) {
        _model = inModel;
    }

    public static final String LANE_NAME = "laneName";
    public static final String LANE_DEMAND = "laneDemand";
    public static final String BLOCKS = "blocks";

    @Override
    public JsonElement serialize(IBlockGroup inLane, Type inType, JsonSerializationContext inSerContext) {
        JsonObject serializedLane = new JsonObject();

        serializedLane.add(LANE_NAME, inSerContext.serialize(inLane.getGroupName()));
        serializeDemand(serializedLane, inLane, inSerContext);

        JsonArray serializedBlocks = new JsonArray();
        // Only stowage blocks are included, in the order getStowageBlocks yields them.
        inLane.getStowageBlocks().forEach(inBlock -> serializedBlocks.add(inSerContext.serialize(inBlock)));
        serializedLane.add(BLOCKS, serializedBlocks);

        return serializedLane;
    }

    protected void serializeDemand(JsonObject inSerializedLane, IBlockGroup inLane, JsonSerializationContext inSerContext) {
        JsonArray laneDemand = new JsonArray();
        // One entry per time frame, in enum declaration order, each the model's lane demand for
        // that frame.
        for (int i=0; i<DemandTimeFrame.values().length; i++) {
            laneDemand.add(inSerContext.serialize(_model.getDemandValues().getDemandForLane(inLane, DemandTimeFrame.values()[i])));
        }
        inSerializedLane.add(LANE_DEMAND, laneDemand);
    }
}
