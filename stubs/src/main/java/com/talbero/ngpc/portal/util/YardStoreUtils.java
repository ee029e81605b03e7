package com.talbero.ngpc.portal.util;

import com.talbero.yard.portal.yardbinstore.response.IYardStore;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's yard store helpers: only what this module calls; the host's yard model is not part of this build. */
public final class YardStoreUtils {

    private YardStoreUtils() {
    }

    /** @return whether the yard has a parallel buffer block */
    public static boolean hasParallelBufferBlock(@Nullable final IYardStore inYardStore) {
        throw new UnsupportedOperationException("host yard model is not available");
    }
}
