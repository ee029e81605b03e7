package com.talbero.argo.business.json;

/**
 * Stand-in for the host platform's JSON converter: only what this module calls.
 *
 * @param <T> the type converted
 */
public interface JsonConverter<T> {

    /** @return the object read from the given JSON text */
    T fromJson(String inJson);

    /** @return the name of the JSON type this converter handles */
    String getJsonTypeName();

    /** @return the JSON text of the given object */
    String toJson(T inPojo);
}
