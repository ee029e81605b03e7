package com.talbero.control.eci.util;

import com.talbero.control.util.EqualityMatcher;
import com.talbero.control.util.IMatcher;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows the flexibility of new ways how IMatcher can judge if a map satisfies a filter.
 * Filter values that are not an IMatcher are compared by equality.
 *
 */
public class StringObjectMapMatcher implements IMatcher {
    private static final Category LOGGER = Logger.getLogger(StringObjectMapMatcher.class);
    private final Map<String, Object> _filterEciMessageMap;

    public StringObjectMapMatcher(@NotNull Map<String, Object> inFilterEciMessageMap) {
        // This is a read-only view, so later changes to the caller's map still affect matching.
        _filterEciMessageMap = Collections.unmodifiableMap(inFilterEciMessageMap);
    }

    /**
     * @param inCandidateObject must be an instance of Map
     * @return true if every value of _filterEciMessageMap either {@code filter.equals(candidate)}
     * if it IS NOT an IMatcher or
     * if it IS an IMatcher, it IS TRUE for {@link IMatcher#isMatch(Object)}
     */
    @Override
    public boolean isMatch(@Nullable Object inCandidateObject) {
        // With assertions disabled, a non-Map fails with ClassCastException on the cast below;
        // null fails on the first lookup unless the filter is empty.
        assert inCandidateObject instanceof Map;
        @SuppressWarnings(value = "unchecked")
        Map<?, ?> candidateEciMessageMap = (Map<?, ?>) inCandidateObject;
        for (Map.Entry<?, ?> filterMapEntry : _filterEciMessageMap.entrySet()) {
            final String filterEciField = (String) filterMapEntry.getKey();
            final Object filterEciValue = filterMapEntry.getValue();
            // An absent field and a field mapped to null both give the matcher null.
            final Object candidateEciValue = candidateEciMessageMap.get(filterEciField);
            final IMatcher filterValueMatcher;
            if (filterEciValue instanceof IMatcher) {
                filterValueMatcher = (IMatcher) filterEciValue;
            } else {
                filterValueMatcher = new EqualityMatcher(filterEciValue);
            }
            if (!filterValueMatcher.isMatch(candidateEciValue)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("matcher(%s) reports non-match for(%s) between filter(%s:%s) and candidate(%s:%s) values",
                            filterValueMatcher, filterEciField, filterEciValue == null ? null : filterEciValue.getClass(), filterEciValue, candidateEciValue == null ? null : candidateEciValue.getClass(), candidateEciValue));
                }
                // The first failing field decides; an empty filter matches every candidate.
                return false;
            }
        }
        return true;
    }
}
