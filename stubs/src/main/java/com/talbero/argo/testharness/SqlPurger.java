package com.talbero.argo.testharness;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/** Stand-in for the host platform's purger that runs a list of SQL statements: only what this module calls. */
public class SqlPurger {

    private final List<String> _statements;

    /**
     * @param inStatements the statements, run in list order
     */
    public SqlPurger(final List<String> inStatements) {
        _statements = new ArrayList<>(inStatements);
    }

    /**
     * Runs the statements in list order on the host's data source.
     */
    public void doPurge() {
        DatabaseHelper dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");
        JdbcTemplate jt = new JdbcTemplate(dbHelper.getDataSource());
        for (String statement : _statements) {
            jt.execute(statement);
        }
    }
}
