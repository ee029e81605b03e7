package com.talbero.framework.persistence;

import com.talbero.framework.health.monitoring.IConnectionPoolStats;

import javax.sql.DataSource;

/** Stand-in for the host platform's pooled data source that reports its pool figures: only what this module implements. */
public interface ICpStatsDataSource extends DataSource, IConnectionPoolStats {

    /** @return the connections on loan now */
    int getCurrentLoanedCount();

    /** @return the most connections that may be on loan */
    int getAllowedLoanedCount();

    /** @return the total time waited for connections, or -1 if unknown */
    long getCumulativeLoanedWaitTimeMsec();

    /** @return the total time connections were on loan, or -1 if unknown */
    long getCumulativeLoanedDurationTimeMsec();

    /** @return the number of loans, or -1 if unknown */
    long getCumulativeLoanedCount();

    /** @return the longest wait allowed for a connection */
    long getAllowedWaitMsec();

    /** @return the number of loans denied, or -1 if unknown */
    long getCumulativeDeniedCount();
}
