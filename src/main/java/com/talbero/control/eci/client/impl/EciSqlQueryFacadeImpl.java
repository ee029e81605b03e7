/*
 * Passes create-or-update and load requests for SQL query overrides straight to the query manager,
 * adding no checks of its own. Results, nulls and problems reported into the message collector
 * reach the caller unchanged. The manager's failure rules therefore hold here too: a failed store
 * gives a null override, and a failed load gives an empty list, each with the problem in the
 * collector.
 */
package com.talbero.control.eci.client.impl;

import com.talbero.control.eci.client.api.IEciSqlQueryFacade;
import com.talbero.control.eci.client.api.IEciSqlQueryManager;
import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Business facade of the SQL query overrides; hands each request to the query manager.
 */
public class EciSqlQueryFacadeImpl implements IEciSqlQueryFacade {

    /**
     * @param inEciSqlQueryManager the manager that stores and loads the overrides
     */
    public EciSqlQueryFacadeImpl(@NotNull final IEciSqlQueryManager inEciSqlQueryManager) {
        _eciSqlQueryManager = inEciSqlQueryManager;
    }

    @Nullable
    @Override
    public EciSqlQueryOverride createOrUpdateEciSqlOverride(@NotNull final UserContext inUserContext,
                                                            @NotNull final MessageCollector inOutMessageCollector,
                                                            @NotNull final String inQueryName, @Nullable final String inQueryContent,
                                                            @NotNull final String inAdapterName) {
        // A null query content is passed on as it is; what it means is up to the manager.
        return _eciSqlQueryManager.createOrUpdate(inUserContext, inOutMessageCollector, inQueryName, inQueryContent, inAdapterName);
    }

    @NotNull
    @Override
    public List<EciSqlQueryOverride> getAllOverriddenSqlQueriesForAdapter(@NotNull final UserContext inUserContext,
                                                                          @NotNull final MessageCollector inOutMessageCollector,
                                                                          @NotNull final String inAdapterName) {
        // An empty list can mean either that there are no overrides or that the load failed;
        // callers can tell these apart only through the collector.
        return _eciSqlQueryManager.getAdapterSqlQueryOverrides(inUserContext, inOutMessageCollector, inAdapterName);
    }

    private final IEciSqlQueryManager _eciSqlQueryManager;
}
