/*
 * Turns an ECI message map into one fixed string when a matcher accepts the map, and into null
 * otherwise.
 */
package com.talbero.control.eci.util;

import com.talbero.control.eci.api.IEciMessageMapToStringTransformer;
import com.talbero.control.util.IMatcher;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation for basic ECI Message Map to String transformation.
 */
public class EciMessageMapToStringTransformer implements IEciMessageMapToStringTransformer {
    /**
     * Decides which maps receive the fixed string; it is consulted on every call.
     */
    private final IMatcher _eciMessageMapMatcher;
    /**
     * Returned as is for each matching map, the same instance every time.
     */
    private final String _stringValueForMatchingEciMessageMaps;

    public EciMessageMapToStringTransformer(@NotNull final String inStringValueReturnedForMatchingMaps,
                    @NotNull final IMatcher inEciMessageMapMatcher) {
        _eciMessageMapMatcher = inEciMessageMapMatcher;
        _stringValueForMatchingEciMessageMaps = inStringValueReturnedForMatchingMaps;
    }

    @Override
    @Nullable
    public String getStringValueForEciMessageMap(@NotNull final Map<String, Object> inEciMessageMap) {
        // A rejected map yields null, not the configured string.
        if (!_eciMessageMapMatcher.isMatch(inEciMessageMap)) {
            return null;
        }
        return _stringValueForMatchingEciMessageMaps;
    }
}
