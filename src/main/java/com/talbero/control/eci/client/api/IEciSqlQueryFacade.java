package com.talbero.control.eci.client.api;

import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The business facade of the overrides of the SQL queries of ECI client adapters.
 */
public interface IEciSqlQueryFacade {

    /**
     * Creates or updates the override of the named query of the given adapter.
     *
     * @return the stored override; or null if it could not be stored
     */
    @Nullable
    EciSqlQueryOverride createOrUpdateEciSqlOverride(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector,
                                                     @NotNull String inQueryName, @Nullable String inQueryContent,
                                                     @NotNull String inAdapterName);

    /**
     * @return the overrides of the given adapter
     */
    @NotNull
    List<EciSqlQueryOverride> getAllOverriddenSqlQueriesForAdapter(@NotNull UserContext inUserContext,
                                                                   @NotNull MessageCollector inOutMessageCollector,
                                                                   @NotNull String inAdapterName);
}
