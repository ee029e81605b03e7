/*
 * Writes one demand source as a JSON object with its description, demand, time frame, confidence,
 * move kind and priority multiplier. The profile serializer later adds a demandRanges array to the
 * object returned here, so the result has to stay a JSON object.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandSource;

import java.lang.reflect.Type;

public class DemandSourceSerializerJson implements JsonSerializer<IDemandSource> {
    public static final String DESCRIPTION = "description";
    public static final String DEMAND = "demand";
    public static final String TIME_FRAME = "timeFrame";
    public static final String CONFIDENCE = "confidence";
    public static final String MOVE_KIND = "moveKind";
    public static final String PRIORITY = "priority";

    @Override
    public JsonElement serialize(IDemandSource inDemandSource, Type inType, JsonSerializationContext inSerContext) {
        JsonObject serializedSource = new JsonObject();

        serializedSource.add(DESCRIPTION, inSerContext.serialize(inDemandSource.getDescription()));
        serializedSource.add(DEMAND, inSerContext.serialize(inDemandSource.getDemand()));
        serializedSource.add(TIME_FRAME, inSerContext.serialize(inDemandSource.getTimeFrame()));
        serializedSource.add(CONFIDENCE, inSerContext.serialize(inDemandSource.getConfidence()));
        serializedSource.add(CONFIDENCE, inSerContext.serialize(inDemandSource.getConfidence()));
        // Only the move kind's name is written, as a string, not the move kind object itself.
        serializedSource.add(MOVE_KIND, inSerContext.serialize(inDemandSource.getMoveKind().getName()));
        // As with ranges, the priority key holds the priority multiplier.
        serializedSource.add(PRIORITY, inSerContext.serialize(inDemandSource.getPriorityMultiplier()));

        return serializedSource;
    }
}
