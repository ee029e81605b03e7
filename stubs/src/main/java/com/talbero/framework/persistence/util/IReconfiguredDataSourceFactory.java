package com.talbero.framework.persistence.util;

import org.jetbrains.annotations.NotNull;

import javax.sql.DataSource;
import java.util.Map;

/** Stand-in for the host platform's factory of data sources copied from another with some properties changed. */
public interface IReconfiguredDataSourceFactory {

    /** @return a new data source with the settings of the given one, the given property values overriding them */
    @NotNull
    DataSource newDataSource(@NotNull DataSource inSourceDataSource, @NotNull Map<String, Object> inOverridePropertyValues)
            throws ReflectiveOperationException;
}
