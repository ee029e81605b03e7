package com.talbero.framework.portal;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's bean naming the database type of the data source ("oracle", ...): only what this module calls. */
public class DataSourceDatabaseType {

    private final String _databaseType;

    /** Creates the bean for the given database type. */
    public DataSourceDatabaseType(@NotNull final String inDatabaseType) {
        _databaseType = inDatabaseType;
    }

    /** @return the database type */
    @NotNull
    public String getDatabaseType() {
        return _databaseType;
    }
}
