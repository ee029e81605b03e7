/*
 * Converts a sequencer profile to and from a two-slot JSON array: the profile name, then the
 * lane-to-strategy map as an array of [lane, strategy] pairs. Only the name and the map are
 * written. deserialize builds a new RtgSequencerProfile and sets just those two fields, so any
 * other field keeps the value a new instance starts with.
 */
package com.talbero.control.business.rtg.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.control.business.model.RtgSequencerProfile;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class RtgSequencerProfileAdapter implements JsonSerializer<RtgSequencerProfile>, JsonDeserializer<RtgSequencerProfile> {

    @Override
    public JsonElement serialize(RtgSequencerProfile inRtgSequencerProfile, Type inTypeOfSrc, JsonSerializationContext inContext) {
        JsonArray configuration = new JsonArray();
        configuration.add(new JsonPrimitive(inRtgSequencerProfile.getProfileName()));
        if (inRtgSequencerProfile.getLaneStrategyMap().isEmpty()) {
            configuration.add(new JsonArray());
        } else {
            JsonArray laneStrategyMap = new JsonArray();
            // Pairs follow the map's entrySet order; for example {A=S1} becomes [["A","S1"]], and
            // the whole profile becomes ["P",[["A","S1"]]].
            for (Map.Entry<String, String> entry : inRtgSequencerProfile.getLaneStrategyMap().entrySet()) {
                JsonArray mapEntry = new JsonArray();
                mapEntry.add(new JsonPrimitive(entry.getKey()));
                mapEntry.add(new JsonPrimitive(entry.getValue()));
                laneStrategyMap.add(mapEntry);
            }
            configuration.add(laneStrategyMap);
        }
        return configuration;
    }

    @Override
    public RtgSequencerProfile deserialize(JsonElement inJson, Type inTypeOfT, JsonDeserializationContext inContext) throws JsonParseException {
        // Only an array of exactly two elements is accepted; anything else, a JSON object
        // included, falls through to the IllegalArgumentException below rather than a
        // JsonParseException.
        if (inJson instanceof JsonArray && ((JsonArray) inJson).size() == 2) {
            String profileName = ((JsonArray) inJson).get(0).getAsString();
            // getAsJsonArray throws if the second slot is not an array, so a map written as a JSON
            // object is rejected.
            JsonArray laneStrategyMapArray = ((JsonArray) inJson).get(1).getAsJsonArray();
            Map<String, String> laneStrategyMap = new HashMap<>();
            for (int index = 0; index < laneStrategyMapArray.size(); index++) {
                if (laneStrategyMapArray.get(index) != null) {
                    JsonArray entry = laneStrategyMapArray.get(index).getAsJsonArray();
                    // Each pair gives its first element as the key and its second as the value; a
                    // repeated lane keeps the last pair's strategy, because HashMap.put replaces
                    // the earlier entry.
                    laneStrategyMap.put(entry.get(0).getAsString(), entry.get(1).getAsString());
                }
            }
            RtgSequencerProfile rtgSequencerProfile = new RtgSequencerProfile();
            rtgSequencerProfile.setProfileName(profileName);
            rtgSequencerProfile.setLaneStrategyMap(laneStrategyMap);
            return rtgSequencerProfile;
        }
        throw new IllegalArgumentException("Unexpected json received for conversion to RtgSequencerProfile. "
                + "Expected a 2 element JsonArray, got " + inJson);
        
    }

}
