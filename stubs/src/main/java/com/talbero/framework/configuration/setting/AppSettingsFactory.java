package com.talbero.framework.configuration.setting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Stand-in for the host platform's reader of application settings: only what this module calls. It finds the
 * settings file (none when there is none); reading one needs the host's reader, which is not part of this build.
 */
public final class AppSettingsFactory {

    private AppSettingsFactory() {
    }

    /**
     * @return the settings of the file named by the system property, else of the default file on the class path;
     * null when there is no such file
     */
    public static AppSettings lookup(final String inSystemProperty, final String inDefaultFileName) {
        final String fileName = System.getProperty(inSystemProperty);
        try (InputStream in = fileName != null
                ? (new File(fileName).isFile() ? new FileInputStream(fileName) : null)
                : AppSettingsFactory.class.getResourceAsStream(inDefaultFileName)) {
            return in == null ? null : createFromStream(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the settings read from a stream */
    public static AppSettings createFromStream(final InputStream inStream) {
        throw new UnsupportedOperationException("host settings reader is not available");
    }
}
