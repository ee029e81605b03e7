/*
 * Builds the ECI client's bootstrap service on the first call to get and returns that same
 * instance afterwards. The build walks the settings of every configured adapter and picks the one
 * whose id matches the adapter enabled for its own coordinate. It then adds the SQL query
 * overrides stored for that adapter as one extra property section and constructs the service from
 * the result. Settings or overrides changed later are not picked up by this object. If no adapter
 * matches, get throws and nothing is cached, so the next call tries the build again.
 */
package com.talbero.control.eci.client.impl;

import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.client.api.IEciClientBootstrapServiceSupplier;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.api.IEciSqlQueryFacade;
import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.control.eci.client.util.EciClientProperties;
import com.talbero.control.eci.client.util.EciClientUtils;
import com.talbero.eci.client.bootstrap.api.IEciClientBootstrapService;
import com.talbero.eci.client.bootstrap.impl.EciClientBootstrapServiceImpl;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the bootstrap service of the ECI client once, from the settings of the enabled adapter and the SQL
 * query overrides stored for it, and supplies that same service afterwards.
 */
public class EciClientBootstrapServiceSupplierImpl implements IEciClientBootstrapServiceSupplier {

    /**
     * @param inEciClientPropertyReader the reader of the ECI client settings
     * @param inEciSqlQueryFacade       the facade of the stored SQL query overrides
     */
    public EciClientBootstrapServiceSupplierImpl(@NotNull final IEciClientPropertyReader inEciClientPropertyReader,
                                                 @NotNull final IEciSqlQueryFacade inEciSqlQueryFacade) {
        _eciClientPropertyReader = inEciClientPropertyReader;
        _eciSqlQueryFacade = inEciSqlQueryFacade;
    }

    /**
     * @return the bootstrap service of the ECI client, built on the first call
     * @throws IllegalStateException if no adapter is enabled
     */
    @NotNull
    @Override
    public synchronized IEciClientBootstrapService get() {
        // The synchronized check-then-set keeps two concurrent first calls from building two
        // services; a build that throws leaves the field null.
        if (_eciClientBootstrapService == null) {
            _eciClientBootstrapService = createEciClientBootstrapService();
        }
        return _eciClientBootstrapService;
    }

    @NotNull
    private IEciClientBootstrapService createEciClientBootstrapService() {
        final Map<String, Map<String, Map<String, String>>> eciClientProperties = _eciClientPropertyReader.getEciClientProperties();
        // Iteration stops at the first adapter that matches, in the map's own order. When adapters
        // of different coordinates are each enabled, which one is chosen depends on the order of
        // the map the reader returns.
        for (Map.Entry<String, Map<String, Map<String, String>>> adapterEntry : eciClientProperties.entrySet()) {
            final String eciCoordinate = getEciCoordinate(adapterEntry.getValue());
            // Adapters without an adapter section or a coordinate property are skipped rather than
            // failing the whole build.
            if (eciCoordinate == null) {
                continue;
            }
            final String enabledEciAdapterId = _eciClientPropertyReader.getEnabledEciAdapterId(eciCoordinate);
            // Keeps only the adapter that the reader reports as enabled for its coordinate; a null
            // enabled id never equals the key, so a coordinate with no enabled adapter is skipped.
            if (!adapterEntry.getKey().equals(enabledEciAdapterId)) {
                continue;
            }

            final UserContext userContext = EciAdapterHelper.getUserContext(enabledEciAdapterId);
            // Any problem loading the overrides goes into this fresh collector, which is not
            // checked here. The manager's contract returns an empty list in that case, so the
            // service is then built with no overrides.
            final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            final List<EciSqlQueryOverride> sqlQueryOverrides =
                    _eciSqlQueryFacade.getAllOverriddenSqlQueriesForAdapter(userContext, messageCollector, enabledEciAdapterId);

            // Copies the outer map so the extra section is not added to the reader's map; the
            // inner section maps are shared, not copied.
            final Map<String, Map<String, String>> bootstrapProperties = new HashMap<>(adapterEntry.getValue());
            bootstrapProperties.put(EciClientProperties.ECI_OVERRIDDEN_SQL_QUERY_PROPERTIES.getProperty(),
                                    EciClientUtils.mapToQueryString(sqlQueryOverrides));
            LogUtils.forceLogAtInfo(LOGGER, String.format("creating eci-client bootstrap service for adapter(%s) at(%s) with %d query override(s)",
                                                          enabledEciAdapterId, eciCoordinate, sqlQueryOverrides.size()));
            return new EciClientBootstrapServiceImpl(bootstrapProperties);
        }
        // Reached when the settings are empty or when no entry matched.
        throw new IllegalStateException("no enabled ECI adapter is configured for the eci-client");
    }

    @Nullable
    private static String getEciCoordinate(@Nullable final Map<String, Map<String, String>> inAdapterProperties) {
        if (inAdapterProperties == null) {
            return null;
        }
        final Map<String, String> adapterProperties = inAdapterProperties.get(EciClientProperties.ECI_ADAPTER_PROPERTIES.getProperty());
        return adapterProperties == null ? null : adapterProperties.get(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty());
    }

    private static final Logger LOGGER = Logger.getLogger(EciClientBootstrapServiceSupplierImpl.class);

    private final IEciClientPropertyReader _eciClientPropertyReader;
    private final IEciSqlQueryFacade _eciSqlQueryFacade;
    private IEciClientBootstrapService _eciClientBootstrapService;
}
