package com.talbero.carina.diagnostic.persistence.performance;

/** Stand-in for the host platform's settings of slow-query logging: only what this module calls. */
public interface IQueryLoggingConfiguration {
    /** @return whether query logging is on */
    boolean isLoggingEnabled();

    /** Turns query logging on or off. */
    void setLoggingEnabled(boolean inEnabled);

    /** @return the time above which a query is logged */
    long getThresholdInMillis();

    /** Sets the time above which a query is logged. */
    void setThresholdInMillis(long inThresholdInMillis);
}
