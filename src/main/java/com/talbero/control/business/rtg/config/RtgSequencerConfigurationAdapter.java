/*
 * Writes a sequencer configuration as a three-slot JSON array: strategy name, an array of its
 * property groups, then its objective tree root. The groups and the root are handed back to the
 * Gson context. The root is therefore written by whatever serializer is registered for
 * ObjectiveNode; with ObjectiveNodeAdapter it becomes nested positional arrays.
 */
package com.talbero.control.business.rtg.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.argo.business.model.PropertyGroup;
import com.talbero.control.business.model.ObjectiveNode;
import com.talbero.control.business.model.RtgSequencerConfiguration;

import java.lang.reflect.Type;

public class RtgSequencerConfigurationAdapter implements JsonSerializer<RtgSequencerConfiguration> {

    @Override
    public JsonElement serialize(RtgSequencerConfiguration inRtgSequencerConfiguration, Type inTypeOfSrc, JsonSerializationContext inContext) {
        JsonArray configuration = new JsonArray();
        configuration.add(new JsonPrimitive(inRtgSequencerConfiguration.getStrategyName()));
        // An empty group list still produces an empty array, so the root always stays in the third
        // slot.
        if (inRtgSequencerConfiguration.getPropertyGroups().isEmpty()) {
            configuration.add(new JsonArray());
        } else {
            JsonArray propertyGroups = new JsonArray();
            for (PropertyGroup propertyGroup : inRtgSequencerConfiguration.getPropertyGroups()) {
                propertyGroups.add(inContext.serialize(propertyGroup, PropertyGroup.class));
            }
            configuration.add(propertyGroups);
        }
        configuration.add(inContext.serialize(inRtgSequencerConfiguration.getObjectiveRoot(), ObjectiveNode.class));
        return configuration;
    }

}
