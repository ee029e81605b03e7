/*
 * Lets an implementation build a JDBC ECI adapter's data source either from the properties alone
 * or with the adapter id as well. Callers go through createNewDataSource, which by default drops
 * the id and delegates to newDataSource. An implementation overrides one of the two; one that
 * overrides neither throws on every call.
 */
package com.talbero.control.database;

import com.talbero.control.eci.EciFailure;
import com.talbero.control.util.PropertyGettable;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the data source of a JDBC ECI adapter from the adapter's properties.
 */
public interface IEciDataSourceFactory {

    /**
     * Creates the data source of the adapter. By default the data source is built from the properties alone
     * ({@link #newDataSource(PropertyGettable)}).
     *
     * @param inEciAdapterProperties the properties of the adapter
     * @param inAdapterId            the id of the adapter
     * @return a new data source
     */
    @NotNull
    default DataSource createNewDataSource(@NotNull PropertyGettable<String> inEciAdapterProperties, @NotNull String inAdapterId) {
        // The id is dropped here, so a factory that needs it must override this method rather than
        // newDataSource.
        return newDataSource(inEciAdapterProperties);
    }

    /**
     * Creates a data source from the adapter's properties alone; a factory that needs the adapter id does not support it.
     *
     * @param inEciAdapterProperties the properties of the adapter
     * @return a new data source
     * @throws EciFailure if the data source can't be created
     */
    @NotNull
    default DataSource newDataSource(@NotNull PropertyGettable<String> inEciAdapterProperties) throws EciFailure {
        // Reached when neither method is overridden, or when newDataSource is called directly on a
        // factory that overrides only createNewDataSource; getClass() names the concrete
        // implementation in the message.
        throw new UnsupportedOperationException(getClass().getName() + " creates data sources for a given adapter id only");
    }
}
