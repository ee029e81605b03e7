package com.talbero.argo.business.json;

import java.util.Optional;

/**
 * Stand-in for the host platform's persisted JSON resource: only what this module calls.
 *
 * @param <T> the type of the object the JSON holds
 */
public class JsonResource<T> extends JsonResourceHbr {

    private String _jsonString;
    private T _pojo;

    /** @return the JSON text held */
    public String getJsonString() {
        return _jsonString;
    }

    /** Keeps the JSON text. */
    public void setJsonString(final String inJsonString) {
        _jsonString = inJsonString;
    }

    /** @return the object held, if any */
    public Optional<T> getPojoSafe() {
        return Optional.ofNullable(_pojo);
    }

    /** Keeps the object. */
    public void setPojo(final T inPojo) {
        _pojo = inPojo;
    }

    /** Writes the object held back to the store; not available outside the host platform. */
    public void savePojo() {
        throw new UnsupportedOperationException("savePojo needs the host platform");
    }
}
