package com.talbero.yard.testharness.decking;

import com.talbero.yard.testharness.LiveDataCacheMixin;

/** Stand-in for the host platform's test mixin for decking: only what this module calls. */
public interface DeckingMixin extends LiveDataCacheMixin {

    /**
     * Runs the host's decker: not part of this build.
     *
     * @param inRequest the request
     * @return the decker's response
     */
    default DeckingResponse invokeDecker(final DeckingRequest inRequest) {
        throw new UnsupportedOperationException("The host's decker is not part of this build");
    }
}
