/*
 * Flattens one demand range into a JSON object with its demand, priority multiplier and time
 * frame, plus the block name and the first and last bay and cell indices from its block range.
 * Each value goes through the serialization context, so values such as the time frame are written
 * by whatever Gson uses for their types.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandRange;
import com.talbero.yard.business.layout.IBlockRange;

import java.lang.reflect.Type;

public class DemandRangeSerializerJson implements JsonSerializer<DemandRange> {

    public static final String DEMAND = "demand";
    public static final String PRIORITY = "priority";
    public static final String TIME_FRAME = "timeFrame";
    public static final String BLOCK_NAME = "blockName";
    public static final String FIRST_BAY = "firstBayIndex";
    public static final String LAST_BAY = "lastBayIndex";
    public static final String FIRST_CELL = "firstCellIndex";
    public static final String LAST_CELL = "lastCellIndex";

    @Override
    public JsonElement serialize(DemandRange inDemandRange, Type inType, JsonSerializationContext inSerContext) {
        JsonObject serializedRange = new JsonObject();

        serializedRange.add(DEMAND, inSerContext.serialize(inDemandRange.getDemand()));
        // The key is priority, but the value is the range's priority multiplier.
        serializedRange.add(PRIORITY, inSerContext.serialize(inDemandRange.getPriorityMultiplier()));
        serializedRange.add(TIME_FRAME, inSerContext.serialize(inDemandRange.getTimeFrame()));

        // The block position is flattened into the range object rather than nested, so block name
        // and bounds sit beside the demand fields.
        IBlockRange blockRange = inDemandRange.getBlockRange();
        serializedRange.add(BLOCK_NAME, inSerContext.serialize(blockRange.getBlockName()));
        // Bay and cell bounds are written as first and last pairs exactly as the block range
        // reports them.
        serializedRange.add(FIRST_BAY, inSerContext.serialize(blockRange.getFirstBayIndex()));
        serializedRange.add(LAST_BAY, inSerContext.serialize(blockRange.getLastBayIndex()));
        serializedRange.add(FIRST_CELL, inSerContext.serialize(blockRange.getFirstCellIndex()));
        serializedRange.add(LAST_CELL, inSerContext.serialize(blockRange.getLastCellIndex()));
        return serializedRange;
    }
}
