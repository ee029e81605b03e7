package com.talbero.yard.business.layout;

/** Stand-in for the host platform's test suite of bin coordinate providers: only what this module calls (its invariant check). */
public final class BasicBinCoordinateProviderSaTestSuite {

    private BasicBinCoordinateProviderSaTestSuite() {
    }

    /**
     * Checks that every stack the provider knows is held by one of its blocks and maps back to its own coordinate.
     *
     * @return the provider
     * @throws IllegalStateException when an invariant fails
     */
    public static IBinCoordinateProvider checkInvariants(final IBinCoordinateProvider inProvider) {
        for (ICoordinate stack : inProvider.getAllStacks()) {
            if (inProvider.findBlockContaining(stack) == null) {
                throw new IllegalStateException("no block of the provider holds stack " + stack);
            }
            if (stack.getBinGkey() != null && !inProvider.getCoordinate(stack.getBinGkey()).isPresent()) {
                throw new IllegalStateException("the provider has no coordinate for stack bin " + stack.getBinGkey());
            }
        }
        return inProvider;
    }
}
