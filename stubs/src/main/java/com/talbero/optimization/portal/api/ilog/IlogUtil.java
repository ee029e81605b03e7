package com.talbero.optimization.portal.api.ilog;

import org.apache.log4j.Logger;

/** Stand-in for the optimisation library's set-up of the native solver library, which this build does not hold. */
public final class IlogUtil {

    private static final Logger LOGGER = Logger.getLogger(IlogUtil.class);

    private IlogUtil() {
    }

    /**
     * Sets up the native solver library; this build holds none, which is logged.
     */
    public static void initIlogLibrary() {
        LOGGER.warn("no native solver library in this build");
    }

    /**
     * Sets up the native solver library and makes a first solver object; this build holds none, which is logged.
     */
    public static void initIIlogAndCretaeDummyObject() {
        initIlogLibrary();
    }
}
