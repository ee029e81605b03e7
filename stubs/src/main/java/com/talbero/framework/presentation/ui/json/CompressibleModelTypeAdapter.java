package com.talbero.framework.presentation.ui.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import java.lang.reflect.Type;

/**
 * Stand-in for the host's JSON adapter of compressible models: only what this module calls.
 * It writes a model as a JSON array of its field values in order, without field names.
 */
public class CompressibleModelTypeAdapter implements JsonSerializer<StringCompressibleModel> {

    @Override
    public JsonElement serialize(final StringCompressibleModel inModel, final Type inType, final JsonSerializationContext inContext) {
        JsonArray array = new JsonArray();
        for (Object value : inModel.getCompressibleModelFieldValues()) {
            array.add(inContext.serialize(value));
        }
        return array;
    }
}
