package com.talbero.framework.persistence;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's database type: the constants this module uses. */
public class DatabaseType {

    /** Oracle. */
    public static final DatabaseType ORACLE = new DatabaseType("oracle");
    /** Microsoft SQL Server. */
    public static final DatabaseType SQLSERVER = new DatabaseType("sqlserver");
    /** MySQL. */
    public static final DatabaseType MYSQL = new DatabaseType("mysql");
    /** PostgreSQL. */
    public static final DatabaseType POSTGRES = new DatabaseType("postgres");

    private final String _name;

    private DatabaseType(@NotNull final String inName) {
        _name = inName;
    }

    /** @return the name of the type */
    @NotNull
    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
