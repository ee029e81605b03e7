package com.talbero.framework.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's map helpers: only what this module calls. */
public final class MapUtils {
    private MapUtils() {
    }

    /** @return a copy of the map without the given keys */
    public static <K, V> Map<K, V> filterKeys(final Map<K, V> inMap, final Object[] inKeysToLeaveOut) {
        Map<K, V> result = new LinkedHashMap<>(inMap);
        result.keySet().removeAll(Arrays.asList(inKeysToLeaveOut));
        return result;
    }
}
