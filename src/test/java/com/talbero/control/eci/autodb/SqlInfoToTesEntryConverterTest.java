/*
 * Checks that SqlInfoToTesEntryConverter turns parsed SQL statements into sorted, unique
 * TABLE_TYPE identifiers, skipping the tables it is told to leave out. The converter works on the
 * very list it was given: each drain empties that list, and statements added later show up on the
 * next drain.
 */
package com.talbero.control.eci.autodb;

import com.talbero.control.database.SqlInfoParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The autodb collector's job: statements seen on the database become sorted TABLE_TYPE identifiers.
 */
public class SqlInfoToTesEntryConverterTest {

    @Test
    public void collectedStatementsBecomeSortedUniqueIdentifiers() {
        final List<SqlInfoParser.Info> infos = new ArrayList<>();
        // The two che_status updates differ only in case, and the merge targets the table that is
        // excluded below.
        for (String sql : Arrays.asList("update che_status set x = ?",
                                        "insert into wi_cmd(c) values(?)",
                                        "UPDATE CHE_STATUS set y = ?",
                                        "merge into audit_log a using dual on (1 = 1)")) {
            infos.add(SqlInfoParser.getInfo(sql));
        }
        // Audit_Log is given as a table to leave out; the merge into audit_log yields no
        // identifier, so the match ignores case.
        final SqlInfoToTesEntryConverter converter =
                new SqlInfoToTesEntryConverter(infos, Collections.singletonList("Audit_Log"));

        // The two che_status updates collapse into one CHE_STATUS_UPDATE, and CHE comes before WI
        // in the result.
        assertEquals(Arrays.asList("CHE_STATUS_UPDATE", "WI_CMD_INSERT"),
                     new ArrayList<>(converter.drainTesEntryIdentifiers()));
        // The buffer is drained: the caller's collection is empty, and later additions are picked up.
        assertTrue(infos.isEmpty());
        infos.add(SqlInfoParser.getInfo("insert into che_status(c) values(?)"));
        assertEquals(Collections.singletonList("CHE_STATUS_INSERT"),
                     new ArrayList<>(converter.drainTesEntryIdentifiers()));
        // A drain with nothing new returns an empty collection rather than null.
        assertTrue(converter.drainTesEntryIdentifiers().isEmpty());
    }
}
