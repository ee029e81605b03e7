package com.talbero.carina.diagnostic.persistence.performance;

/** Stand-in for the host platform's access to the query logging settings of this process. */
public final class QueryLoggingConfigurationUtils {
    private static final IQueryLoggingConfiguration CONFIGURATION = new Configuration();

    private QueryLoggingConfigurationUtils() {
    }

    /** @return the settings of this process */
    public static IQueryLoggingConfiguration getConfiguration() {
        return CONFIGURATION;
    }

    /** Settings held in memory. */
    private static final class Configuration implements IQueryLoggingConfiguration {
        private volatile boolean _loggingEnabled;
        private volatile long _thresholdInMillis;

        @Override
        public boolean isLoggingEnabled() {
            return _loggingEnabled;
        }

        @Override
        public void setLoggingEnabled(final boolean inEnabled) {
            _loggingEnabled = inEnabled;
        }

        @Override
        public long getThresholdInMillis() {
            return _thresholdInMillis;
        }

        @Override
        public void setThresholdInMillis(final long inThresholdInMillis) {
            _thresholdInMillis = inThresholdInMillis;
        }
    }
}
