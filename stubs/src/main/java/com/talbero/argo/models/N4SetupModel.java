/*
 * By default the sub-models are a new empty list.
 */
package com.talbero.argo.models;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host platform's test setup model contract: only what this module calls. */
public interface N4SetupModel {

    /**
     * @return the models to write before this one (none unless the model says otherwise)
     */
    default Collection<N4SetupModel> getSubModels() {
        return new ArrayList<>();
    }
}
