package com.talbero.framework.presentation.lovs.list;

import com.talbero.framework.presentation.lovs.Lov;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host's dynamic list of values: only what this module calls. It keeps the given values in order. */
public class DynamicLov implements Lov {

    private final Map<?, ?> _values;

    private DynamicLov(final Map<?, ?> inValues) {
        _values = new LinkedHashMap<>(inValues);
    }

    /** @return a list of the given values (key to label), in their order */
    public static DynamicLov create(final Map<?, ?> inValues) {
        return new DynamicLov(inValues);
    }
}
