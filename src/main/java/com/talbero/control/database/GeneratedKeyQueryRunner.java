/*
 * Runs an INSERT through Spring's JdbcTemplate while preparing it on a connection the caller
 * already holds, and returns the keys the driver reports. Parameters are bound by QueryRunner's
 * fillStatement, and JdbcTemplate reads the generated keys into the KeyHolder after the update.
 */
package com.talbero.control.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * A query runner with access to the generated key
 *
 */
public class GeneratedKeyQueryRunner extends QueryRunner {

    /**
     * Run the insert on the existing connection and collect the generated key;
     * if inGeneratedColumnName is null no key column is named in the statement.
     */
    @NotNull
    public KeyHolder insert(@NotNull final DataSource inDataSource,
                            @NotNull final Connection inExistingConnection,
                            @NotNull final String inSql,
                            @NotNull final Object[] inParamValues,
                            @Nullable final String inGeneratedColumnName) throws SQLException {
        KeyHolder keyHolder = new GeneratedKeyHolder();

        JdbcTemplate jdbcTemplate = new JdbcTemplate(inDataSource);
        jdbcTemplate.update(new PreparedStatementCreator(){
            @Override
            public PreparedStatement createPreparedStatement(Connection inConnection) throws SQLException{
                PreparedStatement ps;
                if(inGeneratedColumnName == null){
                    ps = inExistingConnection.prepareStatement(inSql, Statement.RETURN_GENERATED_KEYS);
                } else{
                    ps = inExistingConnection.prepareStatement(inSql, new String[]{inGeneratedColumnName});
                }
                fillStatement(ps, inParamValues);
                return ps;
            }
        }, keyHolder);

        return keyHolder;
    }
}
