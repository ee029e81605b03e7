package com.talbero.framework.hibernate.util;

import org.hibernate.stat.ConcurrentStatisticsImpl;
import org.hibernate.stat.Statistics;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's Hibernate statistics helper: only what this module calls.
 * It holds one Hibernate statistics object; with no session factory here, nothing feeds it.
 */
public class HibernateStatisticsUtil {

    private static final ConcurrentStatisticsImpl STATISTICS = new ConcurrentStatisticsImpl();

    private HibernateStatisticsUtil() {
    }

    /** Turns the gathering of statistics on or off. */
    public static void enableStatistics(final boolean inEnabled) {
        STATISTICS.setStatisticsEnabled(inEnabled);
    }

    /** Resets the statistics. */
    public static void clearStatistics() {
        STATISTICS.clear();
    }

    /** @return the statistics */
    @NotNull
    public static Statistics getStatistics() {
        return STATISTICS;
    }

    /** Logs the summary of the statistics. */
    public static void logComprehensiveStatistics() {
        STATISTICS.logSummary();
    }

    /** @return the entity counters of the statistics as text */
    @NotNull
    public static String getEntityStatisticsLog() {
        return "entity loads=" + STATISTICS.getEntityLoadCount() + ", fetches=" + STATISTICS.getEntityFetchCount()
               + ", inserts=" + STATISTICS.getEntityInsertCount() + ", updates=" + STATISTICS.getEntityUpdateCount()
               + ", deletes=" + STATISTICS.getEntityDeleteCount();
    }
}
