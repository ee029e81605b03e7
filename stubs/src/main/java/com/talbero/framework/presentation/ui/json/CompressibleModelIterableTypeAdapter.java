package com.talbero.framework.presentation.ui.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import java.lang.reflect.Type;

/**
 * Stand-in for the host's JSON adapter of lists of compressible models: only what this module calls.
 * It writes the list as a JSON array of the models, each written as by {@link CompressibleModelTypeAdapter}.
 */
public class CompressibleModelIterableTypeAdapter implements JsonSerializer<Iterable<? extends StringCompressibleModel>> {

    private final CompressibleModelTypeAdapter _modelAdapter = new CompressibleModelTypeAdapter();

    @Override
    public JsonElement serialize(final Iterable<? extends StringCompressibleModel> inModels, final Type inType,
                                 final JsonSerializationContext inContext) {
        JsonArray array = new JsonArray();
        for (StringCompressibleModel model : inModels) {
            array.add(model == null ? null : _modelAdapter.serialize(model, StringCompressibleModel.class, inContext));
        }
        return array;
    }
}
