package com.talbero.control.database;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Classifies a SQL statement by its leading keyword and extracts the target table name. It does
 * not parse the rest of the statement.
 */
public final class SqlInfoParser {

    public enum Type {
        INSERT, UPDATE;
    }

    /**
     * Simple structure for storing info extracted from a SQL statement
     */
    public static class Info {

        public Info(final @NotNull Type inType,
                    final @Nullable String inTargetTable) {
            _type = inType;
            _targetTable = inTargetTable;
        }

        @Override
        public int hashCode() {
            return Objects.hash(_type, _targetTable);
        }

        @Override
        public boolean equals(final @Nullable Object inObject) {
            if (!(inObject instanceof Info)) {
                return false;
            }
            final Info other = (Info) inObject;
            if (_type != other._type) {
                return false;
            }
            // Null-safe comparison of table names, consistent with Objects.hash in hashCode.
            return _targetTable != null
                    ? _targetTable.equals(other._targetTable)
                    : (other._targetTable == null);
        }

        @Override
        public String toString() {
            return String.format("%s:%s", _type, _targetTable);
        }

        public @NotNull Type getType() {
            return _type;
        }

        public @Nullable String getTargetTable() {
            return _targetTable;
        }

        private final Type _type;
        private final String _targetTable;

    }


    /**
     * Extract basic info structure from a SQL statement or <code>null</code> if type not recognized.
     *
     * @param inSql   A SQL statement.
     * @return <code>null</code> or representative <code>Info</code> instance.
     */
    public static @Nullable Info getInfo(final @NotNull CharSequence inSql) {
        // ImmutableMap keeps insertion order, so the INSERT patterns are tried before the UPDATE
        // ones and the first match wins.
        for (final Map.Entry<Type, Collection<Pattern>> typePattern : TYPE_PATTERNS.entrySet()) {
            for (final Pattern pattern : typePattern.getValue()) {
                // An insert table name stops at whitespace or "(", so "insert into t6(c1)" gives
                // "t6". Update and merge names stop only at whitespace, and merges are reported as
                // UPDATE. A qualified name keeps its dot, e.g. "s.t1".
                final Matcher matcher = pattern.matcher(inSql);
                // Each pattern is anchored with ^ and compiled without MULTILINE, so it matches
                // only at the start of the input after optional whitespace. "select 1; update t"
                // therefore returns null.
                if (matcher.find()) {
                    // The named group is required by every pattern, so an Info built here always
                    // has a non-null table name.
                    return new Info(typePattern.getKey(), matcher.group(COMMON_PATTERN_GROUPNAME));
                }
            }
        }
        return null;
    }


    private SqlInfoParser() {
    }


    /**
     * Group name of the target table name in the common capture patterns.
     */
    private static final String COMMON_PATTERN_GROUPNAME = "tableName";

    /**
     * Compiled pattern to extract target table name from a SQL insert statement.
     */
    private static final Pattern SQLINSERT_TARGETTABLE_CAPTURE_PATTERN = Pattern.compile("^\\s*insert\\s+into\\s+(?<" + COMMON_PATTERN_GROUPNAME + ">[^\\(\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Compiled pattern to extract target table name from a SQL update statement.
     */
    private static final Pattern SQLUPDATE_TARGETTABLE_CAPTURE_PATTERN = Pattern.compile("^\\s*update\\s+(?<" + COMMON_PATTERN_GROUPNAME + ">[^\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Compiled pattern to extract target table name from a SQL merge statement.
     */
    private static final Pattern SQLMERGE_TARGETTABLE_CAPTURE_PATTERN = Pattern.compile("^\\s*merge(\\s+into)?\\s+(?<" + COMMON_PATTERN_GROUPNAME + ">[^\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Collection of patterns for each statement type supported.
     */
    private static final Map<Type, Collection<Pattern>> TYPE_PATTERNS = ImmutableMap.of(Type.INSERT, ImmutableList.of(SQLINSERT_TARGETTABLE_CAPTURE_PATTERN),
                                                                                        Type.UPDATE, ImmutableList.of(SQLUPDATE_TARGETTABLE_CAPTURE_PATTERN, SQLMERGE_TARGETTABLE_CAPTURE_PATTERN));

}
