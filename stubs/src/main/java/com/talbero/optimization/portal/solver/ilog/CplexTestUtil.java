package com.talbero.optimization.portal.solver.ilog;

import org.apache.log4j.Logger;

/** Stand-in for the optimisation library's test set-up of the native solver libraries, which this build does not hold. */
public final class CplexTestUtil {

    private static final Logger LOGGER = Logger.getLogger(CplexTestUtil.class);

    private CplexTestUtil() {
    }

    /**
     * Loads the native solver libraries the tests need; this build holds none, which is logged.
     */
    public static void loadNeededLibraries() {
        LOGGER.warn("no native solver libraries in this build");
    }
}
