package com.talbero.control.database;

import org.hibernate.jdbc.util.BasicFormatterImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Sql Formatter used by Control
 */
public final class SQLFormatter {
    /** Pass in raw SQL and this will generate a pretty version */
    public static String formatSql(@NotNull String inRawSql) {
        // A new formatter is made per call, so callers share no formatter state.
        return new BasicFormatterImpl().format(inRawSql);
    }
}
