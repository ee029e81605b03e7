package com.talbero.framework;

import com.talbero.framework.configuration.BooleanConfig;

/** Stand-in for the host platform's framework settings: the ones this module uses, off unless set. */
public final class FrameworkConfig {

    /** Whether live data caching is on. */
    public static final BooleanConfig ENABLE_LIVE_DATA_CACHING =
            new BooleanConfig("FRAMEWORK", "CACHING", "ENABLE_LIVE_DATA_CACHING", null, false, 1, 1, null, null, null, null, null);

    /** Whether business components use live data caching. */
    public static final BooleanConfig USE_LDC_FOR_BUSINESS_COMPONENTS =
            new BooleanConfig("FRAMEWORK", "CACHING", "USE_LDC_FOR_BUSINESS_COMPONENTS", null, false, 4, 1, null, null, null, null, null);

    /** Whether extensions are cached. */
    public static final BooleanConfig ENABLE_EXTENSION_CACHING =
            new BooleanConfig("FRAMEWORK", "CACHING", "ENABLE_EXTENSION_CACHING", null, false, 1, 1, null, null, null, null, null);

    private FrameworkConfig() {
    }
}
