package com.talbero.framework.presentation.ui.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's compressible view model: only what this module calls and extends.
 * A subclass lists its field values in wire order; {@link CompressibleModelTypeAdapter} writes that list.
 */
public class StringCompressibleModel {

    /** The field values of the model in the order they are written. */
    protected List<Object> _compressibleModelFieldValues = new ArrayList<>();

    /** @return the field values of the model in the order they are written */
    public List<Object> getCompressibleModelFieldValues() {
        return _compressibleModelFieldValues;
    }
}
