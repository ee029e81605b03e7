/*
 * Checks SqlInfoParser.getInfo on single statements: inserts give INSERT with the table name,
 * updates and merges give UPDATE with the table name, and anything else gives null. Results are
 * compared by equals against new Info values, so Info must compare by type and name.
 */
package com.talbero.control.database;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Classification of SQL statements by their leading keyword, as the autodb collector uses it.
 */
public class SqlInfoParserTest {

    @Test
    public void insertNameStopsAtParenthesis() {
        // The name must end at the parenthesis that directly follows it and keep its schema
        // prefix.
        assertEquals(new SqlInfoParser.Info(SqlInfoParser.Type.INSERT, "s.t6"),
                     SqlInfoParser.getInfo("insert into s.t6(c1) values(?)"));
    }

    @Test
    public void updateAndMergeAreUpdatesWhateverTheCase() {
        // Leading spaces and upper case still match the keyword.
        assertEquals(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "t5"),
                     SqlInfoParser.getInfo("  UPDATE t5 set u = ?"));
        // The alias and the embedded insert clause of a merge are not taken for the table.
        assertEquals(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "t8"),
                     SqlInfoParser.getInfo("merge into t8 tt using (select ? n from dual) st on (st.n = tt.n)"
                                           + " when not matched then insert(n) values(?)"));
        // A merge without INTO still takes the word after the keyword as the table.
        assertEquals(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "t3"),
                     SqlInfoParser.getInfo("merge t3 using stuff"));
    }

    @Test
    public void otherStatementsAndLaterKeywordsGiveNull() {
        assertNull(SqlInfoParser.getInfo("select * from t1"));
        assertNull(SqlInfoParser.getInfo("delete from t1"));
        // The update after the semicolon does not count, because only the leading keyword decides.
        assertNull(SqlInfoParser.getInfo("select 1; update t1 set x = ?"));
    }
}
