/*
 * Creates a table with an auto-increment key in in-memory H2, inserts one row directly and a
 * second through the runner's insert with no key column named, and checks that the returned key
 * holder carries the second row's generated key.
 */
package com.talbero.control.database;

import java.sql.Connection;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.springframework.jdbc.support.KeyHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Runs an insert through the query runner against an H2 database in memory and checks the key it hands back.
 */
public class GeneratedKeyQueryRunnerTest {

    /** Without a key column named, the runner still hands back the key the database generated. */
    @Test
    public void insertWithoutKeyColumnReturnsTheGeneratedKey() throws Exception {
        final JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:generatedkeyqueryrunnertest;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create table msg (gkey bigint auto_increment primary key, body varchar(20))");
            // This row takes key 1, so the runner's row must get key 2; that tells a real
            // generated key apart from a first or default value.
            statement.execute("insert into msg (body) values ('first')");
            // The runner is given both the data source and the open connection, and null as the
            // key column.
            final KeyHolder keyHolder = new GeneratedKeyQueryRunner().insert(dataSource, connection,
                    "insert into msg (body) values (?)", new Object[]{"second"}, null);
            assertNotNull(keyHolder.getKey());
            // The key is compared through longValue() because getKey() returns a Number whose
            // exact type comes from the driver.
            assertEquals(2L, keyHolder.getKey().longValue());
        }
    }
}
