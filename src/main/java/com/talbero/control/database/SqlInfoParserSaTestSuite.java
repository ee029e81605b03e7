/*
 * Checks SqlInfoParser.getInfo against sample INSERT, UPDATE and MERGE statements by passing each
 * string, with its expected statement type and table name, to one shared helper. On any mismatch
 * the helper throws through Guava Preconditions, which fails the JUnit 3 test; otherwise it logs
 * what was parsed. MERGE statements are expected to report the UPDATE type.
 */
package com.talbero.control.database;

import com.google.common.base.Preconditions;
import com.talbero.framework.util.LogUtils;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SqlInfoParserSaTestSuite extends TestCase {


    public void testSimpleUpdateStatement() {
        // A single leading space must be skipped before the keyword.
        assertTableName(SqlInfoParser.Type.UPDATE, "t1", " update t1 set x = 'y';");
    }

    public void testSimpleUpdateStatementWithLeadingSpace() {
        assertTableName(SqlInfoParser.Type.UPDATE, "t2", "update t2 set x = 'y';");
    }

    public void testSimpleMergeStatement() {
        assertTableName(SqlInfoParser.Type.UPDATE, "t3", "merge t3 using stuff;");
    }

    public void testSimpleMergeStatementWithLeadingSpaces() {
        // Covers the optional "into" after merge and runs of several spaces.
        assertTableName(SqlInfoParser.Type.UPDATE, "t4", "  merge   into  t4 using stuff;");
    }

    public void testUppercaseUpdateStatementWithLeadingSpace() {
        // Upper-case keywords match because the patterns are case-insensitive.
        assertTableName(SqlInfoParser.Type.UPDATE, "t5", " UPDATE t5 set u = 7;");
    }

    public void testSimpleInsertionStatement() {
        // The table name ends at the opening parenthesis, so "t6(c1)" yields "t6".
        assertTableName(SqlInfoParser.Type.INSERT, "t6", "insert into t6(c1) values(x1);");
    }

    public void testSimpleInsertionStatementWithAfterTableSpace() {
        assertTableName(SqlInfoParser.Type.INSERT, "t7", "insert into t7 (c2) values(x2);");
    }

    public void testMoreComplexMergeStatementWithSubquery() {
        // Only the first token after "merge into" is captured, so the alias "tt" and the later
        // update and insert clauses do not change the result.
        assertTableName(SqlInfoParser.Type.UPDATE,
                        "t8",
                        "merge into t8 tt" +
                        " using (select ? name from dual) st" +
                        " on (st.name = tt.name)" +
                        " when matched then update set tt.seq = ?, tt.updated = ?" +
                        " when not matched then insert(name,seq,updated) values(?,?,?)");
    }


    private static void assertTableName(final @NotNull SqlInfoParser.Type inExpectedStatementType,
                                        final @NotNull String inExpectedTableName,
                                        final @NotNull String inSourceSql) {
        // A statement with no recognized type makes getInfo return null, which fails here with a
        // NullPointerException naming the SQL.
        final SqlInfoParser.Info info = Preconditions.checkNotNull(SqlInfoParser.getInfo(inSourceSql),
                                                                   "no info for(%s)", inSourceSql);

        final SqlInfoParser.Type actualStatementType = Preconditions.checkNotNull(info.getType(), "no type for(%s)", info);
        Preconditions.checkState(inExpectedStatementType == actualStatementType,
                                 "expected(%s) but found(%s) statement type from(%s)",
                                 inExpectedStatementType,
                                 actualStatementType,
                                 inSourceSql);

        final String actualTableName = info.getTargetTable();
        // Calling equals on the expected name means a null table name from the parser fails the
        // check instead of throwing.
        Preconditions.checkState(inExpectedTableName.equals(actualTableName),
                                 "expected(%s) but found(%s) table name from(%s)",
                                 inExpectedTableName,
                                 actualTableName,
                                 inSourceSql);

        LogUtils.forceLogAtInfo(LOGGER, String.format("parsed(%s:%s) from(%s)",
                                                      actualStatementType,
                                                      actualTableName,
                                                      inSourceSql));
    }


    private static final Logger LOGGER = Logger.getLogger(SqlInfoParserSaTestSuite.class);

}
