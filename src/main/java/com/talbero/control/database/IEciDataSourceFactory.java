package com.talbero.control.database;

import com.talbero.control.util.PropertyGettable;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the data source of a JDBC ECI adapter from the adapter's properties.
 */
public interface IEciDataSourceFactory {

    /**
     * @param inEciAdapterProperties the properties of the adapter
     * @param inAdapterId            the id of the adapter
     * @return a new data source
     */
    @NotNull
    DataSource createNewDataSource(@NotNull PropertyGettable<String> inEciAdapterProperties, @NotNull String inAdapterId);
}
