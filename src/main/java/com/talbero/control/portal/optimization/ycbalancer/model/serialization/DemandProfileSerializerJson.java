/*
 * Writes a demand profile as an array of its demand sources, each source object given a
 * demandRanges array holding the ranges that belong to it. Sources are serialized first and their
 * empty range arrays kept in a map; then every range is appended to its source's array, so the
 * ranges end up inside the source objects already built.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandProfile;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandSource;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DemandProfileSerializerJson implements JsonSerializer<IDemandProfile> {
    public static final String DEMAND_RANGES = "demandRanges";

    @Override
    public JsonElement serialize(IDemandProfile inDemandProfile, Type inType, JsonSerializationContext inSerContext) {
        Map<IDemandSource, JsonArray> demandSourceMap = new HashMap<>();
        JsonArray demandSources = new JsonArray();

        inDemandProfile.getAllDemandSources().forEach(source -> {
            JsonElement serializedSource = inSerContext.serialize(source);
            JsonArray demandRange = new JsonArray();
            // Requires the source serializer to return a JSON object; the array is attached empty
            // and filled in place later.
            serializedSource.getAsJsonObject().add(DEMAND_RANGES, demandRange);
            demandSourceMap.put(source, demandRange);
            demandSources.add(serializedSource);
        });

        // Each range's source must equal one of the profile's sources by equals and hashCode;
        // among sources that are equal, only the last one's array receives the ranges.
        inDemandProfile.getAllDemandRanges().forEach(
                inDemandRange -> demandSourceMap.get(inDemandRange.getDemandSource()).add(inSerContext.serialize(inDemandRange)));

        return demandSources;
    }
}
