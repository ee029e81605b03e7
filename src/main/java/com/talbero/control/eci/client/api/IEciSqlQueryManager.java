package com.talbero.control.eci.client.api;

import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores and loads the overrides of the SQL queries of ECI client adapters.
 */
public interface IEciSqlQueryManager {

    /**
     * Creates the override of the named query of the given adapter, or updates its content if it exists.
     *
     * @return the stored override; or null if it could not be stored, with the problem in the message collector
     */
    @Nullable
    EciSqlQueryOverride createOrUpdate(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector,
                                       @NotNull String inQueryName, @Nullable String inQueryContent, @NotNull String inAdapterName);

    /**
     * @return the overrides of the given adapter; empty if they could not be loaded, with the problem in the
     * message collector
     */
    @NotNull
    List<EciSqlQueryOverride> getAdapterSqlQueryOverrides(@NotNull UserContext inUserContext,
                                                          @NotNull MessageCollector inOutMessageCollector,
                                                          @NotNull String inAdapterName);
}
