package com.talbero.road.business.util;

import com.talbero.road.business.atoms.TranSubTypeEnum;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's truck transaction kind helpers: only what this module calls. The kind is read from
 * the sub-type's key: D... delivers (DI, DM), R... receives (RE), T... passes through (TC).
 */
public final class TransactionTypeUtil {

    private TransactionTypeUtil() {
    }

    /** @return whether the sub-type delivers a container to the truck */
    public static boolean isDelivery(@Nullable final TranSubTypeEnum inSubType) {
        return startsWith(inSubType, "D");
    }

    /** @return whether the sub-type receives a container from the truck */
    public static boolean isReceival(@Nullable final TranSubTypeEnum inSubType) {
        return startsWith(inSubType, "R");
    }

    /** @return whether the sub-type passes a container through */
    public static boolean isThrough(@Nullable final TranSubTypeEnum inSubType) {
        return startsWith(inSubType, "T");
    }

    private static boolean startsWith(@Nullable final TranSubTypeEnum inSubType, final String inPrefix) {
        return inSubType != null && inSubType.getKey() != null && inSubType.getKey().startsWith(inPrefix);
    }
}
