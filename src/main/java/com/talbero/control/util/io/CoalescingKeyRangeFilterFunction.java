package com.talbero.control.util.io;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

/**
 * <code>CoalescingKeyRangeFilterFunction</code> is a filter function intended to filter {@link CoalescingByteReaderFilterWrapper}
 * input based on a pair of begin/end coalescing keys.
 * <p/>
 */
public class CoalescingKeyRangeFilterFunction<CK extends Comparable<CK>> implements Function<CK, Boolean> {

    /**
     * Constructs a coalescing key range filter given a pair of inclusive begin/end coalescing keys.
     * @param inLowestKey inclusive lower bound for coalesced key acceptance, or null for no lower bound
     * @param inHighestKey inclusive upper bound for coalesced key acceptance, or null for no upper bound
     */
    public CoalescingKeyRangeFilterFunction(@Nullable CK inLowestKey, @Nullable CK inHighestKey) {
        _lowestKey = inLowestKey;
        _highestKey = inHighestKey;
    }

    @Override
    public String toString() {
        // Both bounds are null, so every key is accepted.
        if (_lowestKey == null && _highestKey == null) {
            return "all dates";
        }

        StringBuilder stringBuilder = new StringBuilder(128);
        if (_lowestKey != null) {
            stringBuilder.append(String.format("from(%s)", _lowestKey));
        }
        if (_highestKey != null) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(String.format("to(%s)", _highestKey));
        }

        return stringBuilder.toString();
    }

    @Override
    @Nullable
    public Boolean apply(@Nullable CK inCoalescingKey) {
        // The filter wrapper returns before calling this with a null key, so a key is always
        // present when reached from there.
        assert inCoalescingKey != null;

        // Both bounds are inclusive. With bounds 10 and 20, keys 10 and 20 pass while 9 and 21
        // fail. If the lower bound exceeds the upper bound, nothing passes.
        if (_lowestKey != null && _lowestKey.compareTo(inCoalescingKey) > 0) {
            return false;
        }

        if (_highestKey != null && _highestKey.compareTo(inCoalescingKey) < 0) {
            return false;
        }

        return true;
    }

    private final CK _lowestKey;
    private final CK _highestKey;
}
