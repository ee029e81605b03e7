package com.talbero.ngpc.portal;

import com.talbero.yard.portal.yardbinstore.response.IYardStore;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's yard store helper bean: only what this module calls; the host's yard model is not part of this build. */
public class YardStoreHelper {

    /** @return whether the yard has a parallel buffer block */
    public boolean hasParallelBufferBlock(@Nullable final IYardStore inYardStore) {
        throw new UnsupportedOperationException("host yard model is not available");
    }
}
