package com.talbero.argo.business.json;

import java.util.Optional;

/** Stand-in for the host platform's JSON resource manager bean: only what this module calls. */
public class JsonResourceManagerPea {

    /** Finds the resource of the given type and name; not available outside the host platform. */
    public <T> Optional<JsonResource<T>> findByName(final Class<T> inClass, final String inName) {
        throw new UnsupportedOperationException("findByName needs the host platform");
    }

    /** Stores a new resource for the given object; not available outside the host platform. */
    public <T> JsonResource<T> createNew(final T inPojo, final String inName) {
        throw new UnsupportedOperationException("createNew needs the host platform");
    }
}
