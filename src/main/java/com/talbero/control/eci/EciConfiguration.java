/*
 * Holds the ECI configuration of one node: a property bag limited to keys under the
 * com.talbero.eci prefix, an ordered set of configured adapter IDs, an event-bus processing flag
 * and the node type. Every constructor first runs the one-argument constructor to set up empty
 * state, then feeds its sources into loadEciProperties(Properties). That method filters keys by
 * prefix, rebuilds the adapter ID set when the adapters key changes, and merges the rest into the
 * bag. Readers get a per-adapter view through adapterProperties, which getEnabledEciAdapterIds
 * uses to filter the configured IDs by their enabled value.
 */
package com.talbero.control.eci;

import com.google.common.collect.ImmutableList;
import com.talbero.control.configuration.AppSettingsPropertyLoader;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.esb.server.configuration.ESBActiveMQConfigGenerator;
import com.talbero.framework.esb.server.configuration.ESBNodeTypeEnum;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.MapUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages ECI configuration
 */
public class EciConfiguration implements IEciConfiguration {
    /**
     * Builds a new generator on each call and maps its node type: CENTER gives MASTER, N4 gives
     * WORKER, and any other value, null included, falls through to DEV.
     */
    @NotNull
    public static EciNodeType getCalculatedEciNodeType() {
        final ESBActiveMQConfigGenerator generator = new ESBActiveMQConfigGenerator();
        final ESBNodeTypeEnum esbNodeType = generator.getNodeType();

        if (esbNodeType == ESBNodeTypeEnum.CENTER) {
            return EciNodeType.MASTER;
        } else if (esbNodeType == ESBNodeTypeEnum.N4) {
            return EciNodeType.WORKER;
        }

        return EciNodeType.DEV;
    }
    /**
     * loadEciProperties keeps a key only if it starts with this string, using a plain startsWith
     * test with no trailing dot.
     */
    public static final String PROPERTY_ECI_PREFIX = "com.talbero.eci";

    // constants for section IDs
    public static final String PROPERTY_TYPES_SECTIONID = "types";
    /**
     * Type-level ESB files are keyed as com.talbero.eci.types.<type>.esb.files.common and
     * ...esb.files.node-type.<dev|master|worker>, as in the test data.
     */
    public static final String PROPERTY_EVENTS_SECTIONID = "events";
    public static final String PROPERTY_ESB_SECTIONID = "esb";
    /**
     * Per-adapter settings sit under com.talbero.eci.instances.<adapterId>.<name>. See
     * getEciPropertyFullName and adapterProperties.
     */
    public static final String PROPERTY_INSTANCES_SECTIONID = "instances";

    public static final String PROPERTY_FLOWLOG_SECTIONID = "flowlog";
    public static final String PROPERTY_FILES_SECTIONID = "files";

    public static final String PROPERTY_FILES_COMMON = "common";
    public static final String PROPERTY_NODETYPE_SECTIONID = "node-type";

    /**
     * These three values match the EciNodeType names that the test data uses to pick the node-type
     * ESB file key.
     */
    public static final String PROPERTY_NODETYPE_DEV = "dev";
    public static final String PROPERTY_NODETYPE_MASTER = "master";
    public static final String PROPERTY_NODETYPE_WORKER = "worker";

    /**
     * These are short names passed to adapterProperties(id).getProperty. Within this class only
     * enabled is read, by getEnabledEciAdapterIds.
     */
    public static final String PROPERTY_ADAPTER_CLASS = "class";
    public static final String PROPERTY_ADAPTER_TYPE = "type";
    public static final String PROPERTY_ADAPTER_ENABLED = "enabled";
    public static final String PROPERTY_ADAPTER_COORDINATE = "coordinate";
    public static final String PROPERTY_ADAPTER_SCRIPTS = "scripts";
    public static final String PROPERTY_ADAPTER_REBUILDSCRIPT = "rebuildScript";
    public static final String PROPERTY_ADAPTER_TRUNCATESCRIPT = "truncateScript";
    public static final String PROPERTY_ADAPTER_RESETONSTARTUP = "reset-on-startup";

    public static final String PROPERTY_ADAPTER_SDMSCHEMA = "sdm-schema";
    public static final String PROPERTY_ADAPTER_SDMSCRIPTS = "sdm-scripts";
    public static final String PROPERTY_ADAPTER_SDMRELOADSCRIPT = "sdm-reload-script";

    public static final String PROPERTY_ADAPTER_ARCTABLEPREFIX = "arc-table-prefix";
    public static final String PROPERTY_ADAPTER_TRANSFORMER_IN = "inboundFieldTransformer";
    public static final String PROPERTY_ADAPTER_TRANSFORMER_OUT = "outboundFieldTransformer";

    public static final String PROPERTY_ADAPTER_END_HORIZON_OFFSET_MIN_FOR_QC_WIS = "qcWiSyncHorizonEndOffsetMinutes";

    // ---------------------------------- member variables ----------------------------------------------

    private static final Category LOGGER = Logger.getLogger(EciConfiguration.class);

    /**
     * Each loader appends its own source kind and argument to this prefix; the first %s is filled
     * with this object's toString().
     */
    private static final String LOADING_PROPERTIES_FOR_S_FROM = "loading properties for(%s) from ";


    /**
     * Full key names built on PROPERTY_ECI_PREFIX. The adapter list key is the one the test data
     * writes as com.talbero.eci.adapters.
     */
    public static final String PROPERTY_ADAPTER_STATUS_HEARTBEAT = PropertiesAccessor.getPropertyName(PROPERTY_ECI_PREFIX, "statusheartbeat");
    /**
     * The value is a comma-separated list of adapter IDs, for example base,adapter1 in the test
     * data. When a load changes it, the configured ID set is rebuilt.
     */
    public static final String PROPERTY_ECI_ADAPTERS = PropertiesAccessor.getPropertyName(PROPERTY_ECI_PREFIX, "adapters");
    public static final String PROPERTY_ECI_JMSCPOOLSIZE = PropertiesAccessor.getPropertyName(PROPERTY_ECI_PREFIX, "jmsConsumerPoolSizePerNode");

    public static final String PROPERTY_USE_CLOSEST_AVAILABLE_CLTP_DRIVE_TIME = "useClosestAvailableCltpDriveTime";

    // ----------------------------------------- construction -------------------------------

    /**
     * Trivial ctor; also used as an auxiliary ctor for the other ctors that load configuration items
     *
     * @param inEciNodeType the type of the current N4 node
     */
    public EciConfiguration(@NotNull EciNodeType inEciNodeType) {
        _eciNodeType = inEciNodeType;
        _properties = new Properties();
        // The set keeps insertion order and drops duplicates, so IDs come back in CSV order. For
        // example, "base,adapter1,base" yields [base, adapter1].
        _configuredEciAdapterIds = new LinkedHashSet<>(4);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("EciConfiguration(%s) created(%s)", toString(), inEciNodeType));
        }
    }

    /**
     * @param inEciNodeType  See {@link #EciConfiguration(EciNodeType)}
     * @param inEciProperties Configuration properties; see {@link #loadEciProperties(Properties)}
     */
    public EciConfiguration(@NotNull EciNodeType inEciNodeType, @NotNull Properties inEciProperties) {
        this(inEciNodeType);
        // Loading runs after this(...) has created the empty bag and ID set, because
        // loadEciProperties merges into them.
        loadEciProperties(inEciProperties);
    }

    /**
     * @param inEciNodeType See {@link #EciConfiguration(EciNodeType)}
     */
    public EciConfiguration(@NotNull EciNodeType inEciNodeType, @NotNull InputStream inPropertiesInputStream) throws IOException {
        this(inEciNodeType);
        loadEciProperties(inPropertiesInputStream);
    }

    /**
     * @param inEciNodeType        See {@link #EciConfiguration(EciNodeType)}
     * @param inConfigurationItems array of configuration items; see {@link #loadConfigurationFromSupportedObjects(Object[])}
     */
    public EciConfiguration(@NotNull EciNodeType inEciNodeType, @NotNull Object[] inConfigurationItems) throws IOException {
        this(inEciNodeType);
        loadConfigurationFromSupportedObjects(inConfigurationItems);
    }

    /**
     * Items are applied in array order, so a later item's keys overwrite those of an earlier one.
     * The first unsupported item, null included, throws IllegalArgumentException after the earlier
     * items have already been merged.
     */
    private void loadConfigurationFromSupportedObjects(@NotNull Object[] inConfigurationItems) throws IOException, IllegalArgumentException {
        for (Object configurationItem : inConfigurationItems) {
            if (configurationItem instanceof EciConfiguration) {
                EciConfiguration eciConfiguration = (EciConfiguration) configurationItem;

                // The other configuration's properties go through the same filter and merge. Its
                // node type is not copied; this instance keeps its own.
                loadEciProperties(eciConfiguration._properties);

                _eventProcessingEnabled = eciConfiguration._eventProcessingEnabled;

                // The ID set is replaced explicitly because loadEciProperties above resets IDs
                // only when the adapters value is reported as changed.
                setConfiguredEciAdapterIds(eciConfiguration._configuredEciAdapterIds);

                continue;
            }

            if (configurationItem instanceof Properties) {
                loadEciProperties((Properties) configurationItem);
                continue;
            }

            if (configurationItem instanceof InputStream) {
                loadEciProperties((InputStream) configurationItem);
                continue;
            }

            // A String is treated as a classpath resource path, not as properties text.
            if (configurationItem instanceof String) {
                loadEciPropertiesFromResource((String) configurationItem);
                continue;
            }

            if (configurationItem instanceof AppSettings) {
                loadEciPropertiesFromAppSettings((AppSettings) configurationItem);
                continue;
            }

            throw new IllegalArgumentException(String.format("unsupported ECI configuration item: %s", (configurationItem == null) ? "null" : "class=" + configurationItem.getClass().getName()));
        }

    }

    private void loadEciProperties(@NotNull Properties inProperties) {
        final Properties eciPropertiesToLoad = new Properties();

        // stringPropertyNames returns only entries whose key and value are both Strings, including
        // those from the source's defaults, so any other entries are skipped.
        for (String stringPropertyName : inProperties.stringPropertyNames()) {
            if (stringPropertyName.startsWith(PROPERTY_ECI_PREFIX)) {
                eciPropertiesToLoad.setProperty(stringPropertyName, inProperties.getProperty(stringPropertyName));
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(LOADING_PROPERTIES_FOR_S_FROM + "property bag(%s)", toString(), MapUtils.filterKeys(eciPropertiesToLoad, new String[0])));
        }

        // This check runs before the putAll below, so it compares the already loaded value with
        // the incoming one. If the incoming bag has no adapters key, getProperty passes null on,
        // and the CSV parser turns that into an empty ID set.
        if (new PropertiesAccessor(_properties).isPropertyChanged(eciPropertiesToLoad, PROPERTY_ECI_ADAPTERS)) {
            // Clear and reload configured adapter IDs
            setConfiguredEciAdapterIdsAsCsv(eciPropertiesToLoad.getProperty(PROPERTY_ECI_ADAPTERS));
        }

        // The merge only adds or overwrites keys; keys from earlier loads that this source lacks
        // stay in place.
        _properties.putAll(eciPropertiesToLoad);
    }

    /**
     * The caller keeps ownership of the stream, since Properties.load leaves it open. Only
     * loadEciPropertiesFromResource closes the stream it opens.
     */
    private void loadEciProperties(@NotNull InputStream inPropertiesInputStream) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(LOADING_PROPERTIES_FOR_S_FROM + "input stream(%s)", toString(), inPropertiesInputStream));
        }

        Properties eciProperties = new Properties();
        // Properties.load(InputStream) reads ISO 8859-1 text with backslash escapes.
        eciProperties.load(inPropertiesInputStream);
        loadEciProperties(eciProperties);
    }

    private void loadEciPropertiesFromResource(@NotNull String inPropertiesResourcePath) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(LOADING_PROPERTIES_FOR_S_FROM + "classpath resource(%s)", toString(), inPropertiesResourcePath));
        }

        // A path without a leading slash resolves against the package of the runtime class.
        // try-with-resources closes the stream even when loading fails.
        try (InputStream eciPropertyFileInputStream = getClass().getResourceAsStream(inPropertiesResourcePath)) {
            if (eciPropertyFileInputStream == null) {

                // getResourceAsStream returns null for a missing resource, and this turns that
                // case into an IOException that carries the path.
                throw new FileNotFoundException(inPropertiesResourcePath);
            }

            loadEciProperties(eciPropertyFileInputStream);
        }
    }

    private void loadEciPropertiesFromAppSettings(@NotNull AppSettings inAppSettings) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(LOADING_PROPERTIES_FOR_S_FROM + "app settings(%s)", toString(), inAppSettings.getSystemProperty()));
        }

        // Loading goes into a scratch bag first, so the prefix filter and adapter ID refresh apply
        // here as they do for every other source.
        Properties eciProperties = new Properties();
        new AppSettingsPropertyLoader().loadProperties(eciProperties, null, inAppSettings);
        loadEciProperties(eciProperties);
    }

    // -------------------------------- operations -----------------------------------------

    private static void loadStringCollectionFromCsv(@NotNull Collection<String> inOutStringCollectionToLoad, @Nullable final CharSequence inCsvSequence) {
        // Null input leaves the collection untouched.
        if (inCsvSequence == null) {
            return;
        }

        // Example: "base,, adapter1 , " splits into "base", "", " adapter1 " and " "; after
        // trimming, only base and adapter1 are added. Trailing empty strings are dropped by split
        // itself.
        final String[] stringArray = CSV_DELIMITER_PATTERN.split(inCsvSequence);

        for (String stringElement : stringArray) {
            final String trimmedStringElement = stringElement.trim();
            if (!trimmedStringElement.isEmpty()) {
                inOutStringCollectionToLoad.add(trimmedStringElement);
            }
        }
    }

    /**
     * The pattern splits on a single literal comma. Whitespace around entries is removed by trim
     * in the loop, not by the pattern.
     */
    private static final Pattern CSV_DELIMITER_PATTERN = Pattern.compile(",");

    private void setConfiguredEciAdapterIdsAsCsv(@NotNull CharSequence inEciAdapterIdsAsCsvSequence) {
        final Collection<String> eciAdapterIdList = new ArrayList<>(0);
        loadStringCollectionFromCsv(eciAdapterIdList, inEciAdapterIdsAsCsvSequence);
        setConfiguredEciAdapterIds(eciAdapterIdList);
    }

    private void setConfiguredEciAdapterIds(@Nullable Iterable<String> inUserEciAdapterIds) {
        // The set is cleared first, so null or empty input leaves no configured adapters.
        _configuredEciAdapterIds.clear();

        if (inUserEciAdapterIds == null) {
            return;
        }

        for (String userEciAdapterId : inUserEciAdapterIds) {
            // Trimming and skipping blank entries also apply to IDs passed directly as an
            // Iterable, such as those copied from another configuration.
            String eciAdapterId = userEciAdapterId.trim();
            if (eciAdapterId.isEmpty()) {
                continue;
            }

            _configuredEciAdapterIds.add(eciAdapterId);
        }
    }


    /**
     * The result keeps configured order. An adapter is included only when its resolved enabled
     * value is "true" in any case under Boolean.valueOf; a missing value, "yes" or "1" all leave
     * it out. With the test data, [base, adapter1] is returned.
     */
    @Override
    @NotNull
    public List<String> getEnabledEciAdapterIds() {
        Collection<String> configuredEciAdapterIds = getConfiguredEciAdapterIds();
        List<String> enabledEciAdapterIds = new ArrayList<>(configuredEciAdapterIds.size());

        for (String eciAdapterId : configuredEciAdapterIds) {
            String enabledPropertyStringValue = adapterProperties(eciAdapterId).getProperty(PROPERTY_ADAPTER_ENABLED);
            if (enabledPropertyStringValue == null) {
                continue;
            }

            if (Boolean.valueOf(enabledPropertyStringValue)) {
                enabledEciAdapterIds.add(eciAdapterId);
            }
        }

        return enabledEciAdapterIds;
    }

    /**
     * See {@link IEciConfiguration#getConfiguredEciAdapterIds()}
     *
     * @return See {@link IEciConfiguration#getConfiguredEciAdapterIds()}
     */
    @Override
    @NotNull
    public List<String> getConfiguredEciAdapterIds() {
        // The result is an immutable copy, so later loads do not change a list already returned.
        return ImmutableList.copyOf(_configuredEciAdapterIds);
    }

    @Override
    @Deprecated
    @NotNull
    public <T extends IEciAdapter> T getEciAdapter(@NotNull Class<T> inAdapterClass, @NotNull String inEciAdapterId) throws BizFailure {
        // This method does not consult this instance's properties; the lookup goes through the
        // shared adapter factory.
        return EciAdapterHelper.getEciAdapterFactory().getEciAdapter(inAdapterClass, inEciAdapterId);
    }

    /**
     * Provides the amount of time between status updates of each configured ECI adapter.
     *
     * @return the amount of time between status updates of each configured ECI adapter; or {@code null} if not present
     */
    @Nullable
    @Override
    public Integer getAdapterStatusHeartBeatMinutes() {
        return getPropertiesAccessor().getRawPropertyValue(Integer.class, PROPERTY_ADAPTER_STATUS_HEARTBEAT);
    }

    /**
     * @return a new accessor of the loaded ECI configuration properties
     */
    @NotNull
    @Override
    public PropertiesAccessor getPropertiesAccessor() {
        // A new accessor is built on each call over _properties, the same bag that the loaders
        // merge into.
        return new PropertiesAccessor(_properties);
    }

    @NotNull
    @Override
    public PropertyGettable<String> adapterProperties(@NotNull String inEciAdapterId) {
        final PropertiesAccessor fqEciPropertiesAccessor = getPropertiesAccessor();
        // The chained accessor is built once per call; the returned getter resolves each name
        // through it at lookup time.
        @SuppressWarnings("UnnecessaryLocalVariable") final PropertiesAccessor eciAdapterPropertiesAccessor = fqEciPropertiesAccessor
                .getSubpropertiesAccessor(PROPERTY_ECI_PREFIX, PROPERTY_INSTANCES_SECTIONID, inEciAdapterId)
                .getConcatenatedAccessor(fqEciPropertiesAccessor); // adapter-specific values supersede the defaults

        return new PropertyGettable<String>() {
            @Nullable
            @Override
            public String getProperty(@NotNull String inEciPropertyName) {
                return eciAdapterPropertiesAccessor.getResolvedStringPropertyValue(inEciPropertyName);
            }
        };
    }

    /**
     * Example: ("adapter1", "enabled") names the key the test data writes as
     * com.talbero.eci.instances.adapter1.enabled.
     */
    @NotNull
    public static String getEciPropertyFullName(@NotNull String inEciAdapterId, @NotNull String inEciPropertyName) {
        return PropertiesAccessor.getPropertyName(PROPERTY_ECI_PREFIX, PROPERTY_INSTANCES_SECTIONID, inEciAdapterId, inEciPropertyName);
    }

    @Override
    public void enableEciEventBusProcessing() {
        _eventProcessingEnabled = true;
    }

    @Override
    public void disableEciEventBusProcessing() {
        _eventProcessingEnabled = false;
    }

    @Override
    public boolean isEciEventBusProcessingEnabled() {
        return _eventProcessingEnabled;
    }

    @Override
    @NotNull
    public EciNodeType getEciNodeType() {
        return _eciNodeType;
    }

    // ---------------------------------- member variables ---------------------------

    @NotNull
    private final Properties _properties;
    @NotNull
    private final Collection<String> _configuredEciAdapterIds;

    /**
     * The flag starts true, so event-bus processing is on unless it is disabled or copied as false
     * from another EciConfiguration.
     */
    private boolean _eventProcessingEnabled = true;
    @NotNull
    private final EciNodeType _eciNodeType;
}
