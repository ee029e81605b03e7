package com.talbero.framework.configuration.setting;

import java.io.InputStream;

/** Stand-in for the host platform's reader of application settings: only what this module calls; the host's reader is not part of this build. */
public final class AppSettingsFactory {

    private AppSettingsFactory() {
    }

    /** @return the settings named by a system property, or those of the default file */
    public static AppSettings lookup(final String inSystemProperty, final String inDefaultFileName) {
        throw new UnsupportedOperationException("host settings reader is not available");
    }

    /** @return the settings read from a stream */
    public static AppSettings createFromStream(final InputStream inStream) {
        throw new UnsupportedOperationException("host settings reader is not available");
    }
}
