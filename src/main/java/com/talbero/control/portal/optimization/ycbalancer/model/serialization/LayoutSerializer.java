/*
 * Writes a block group layout as a plain JSON array with one element per block group, in the order
 * getBlockGroups yields them; each element comes from the serialization context, so the lane
 * serializer shapes it when registered.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.yard.business.layout.IBlockGroupLayout;

import java.lang.reflect.Type;

class LayoutSerializer implements JsonSerializer<IBlockGroupLayout> {

    @Override
    public JsonElement serialize(IBlockGroupLayout inBlockGroupLayout, Type inType, JsonSerializationContext inSerContext) {
        JsonArray serializedLanes = new JsonArray();
        inBlockGroupLayout.getBlockGroups().forEach(inBlockGroup -> serializedLanes.add(inSerContext.serialize(inBlockGroup)));
        return serializedLanes;
    }
}
