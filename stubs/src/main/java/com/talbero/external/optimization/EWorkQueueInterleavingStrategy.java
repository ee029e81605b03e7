package com.talbero.external.optimization;

import com.talbero.external.framework.EExtensionCallback;

/** Stand-in for the host platform's work-queue interleaving strategy extension: only what this module implements. */
public interface EWorkQueueInterleavingStrategy extends EExtensionCallback {

    /**
     * Builds the interleaving strategy of two barges.
     *
     * @param inFirstBargeRatio the share of the first barge
     * @param inSecondBargeRatio the share of the second barge
     * @return the interleaving strategy
     */
    String getInterleavingStrategy(Integer inFirstBargeRatio, Integer inSecondBargeRatio);
}
