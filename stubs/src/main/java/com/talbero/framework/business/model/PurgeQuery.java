package com.talbero.framework.business.model;

import com.talbero.framework.configuration.Config;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.internationalization.PropertyKey;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's purge query (what to purge, its description and the settings it reads): a plain holder. */
public class PurgeQuery {

    private final DomainQuery _query;
    private final PropertyKey _description;
    private final List<Config> _settings;

    /** Creates a purge of the rows the query finds. */
    public PurgeQuery(@NotNull final DomainQuery inQuery, @NotNull final PropertyKey inDescription, @NotNull final List<Config> inSettings) {
        _query = inQuery;
        _description = inDescription;
        _settings = new ArrayList<>(inSettings);
    }

    /** @return the query of the rows to purge */
    @NotNull
    public DomainQuery getDomainQuery() {
        return _query;
    }

    /** @return the description */
    @NotNull
    public PropertyKey getDescription() {
        return _description;
    }

    /** @return the settings the purge reads */
    @NotNull
    public List<Config> getConfigSettings() {
        return new ArrayList<>(_settings);
    }

    @Override
    public String toString() {
        return "PurgeQuery[" + _description + ", " + _query + ", settings " + _settings + "]";
    }
}
