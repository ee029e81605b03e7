/*
 * Reads ECI adapter configuration from the settings file and caches it as one map, keyed by
 * adapter name, then by property group (JMS, application, and either TLS or database), then by
 * property name. Loading happens on the first call to getEciClientProperties. As a side effect it
 * fills two maps from scope coordinate to adapter name and to adapter type, and the coordinate
 * lookups use those maps after forcing a load. Required values that are missing are collected
 * across all adapters and reported in a single IllegalArgumentException. A static lock guards the
 * first load, the service flag and the center-node override, and overrideEciClientProperties
 * replaces the cached state without reading the file.
 */
package com.talbero.control.eci.client.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.api.ITlsGroupIdAssignerSerializer;
import com.talbero.control.eci.client.util.EciClientProperties;
import com.talbero.control.eci.client.util.EciClientUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.esb.tls.util.TlsQueues;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.portal.UserContext;
import com.talbero.xpscache.esb.message.ClientHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The impl abstracts how the properties are read from source ( esb.settings file in this case) and makes the results
 * available to other parts of the system in a single map object which can be used to initialize the JMS broker and
 * create an instance of the ECI controller object.
 *
 */
public class EciClientPropertyReaderImpl implements IEciClientPropertyReader {

    /**
     * Set by the first successful load or by overrideEciClientProperties. Volatile so the unlocked fast-path
     * read sees the stored map.
     */
    private volatile Map<String, Map<String, Map<String, String>>> _eciClientProperties;
    /**
     * Null means the flag has not been worked out yet. It is set either by the first
     * isEciServiceEnabled call or by overrideEciClientProperties, which skips the file check
     * entirely.
     */
    private volatile Boolean _eciService;
    /**
     * Used only while building TLS properties, to turn an adapter coordinate into the serialized
     * callback instance string.
     */
    private ITlsGroupIdAssignerSerializer _tlsGroupIdAssignerSerializer;

    /**
     * Adapter missing required property and its value.
     */
    private Map<String, String> _missingRequiredProperties = Maps.newHashMap();

    /**
     * key :: eci coordinates
     * Values :: associated adapter type.
     * Holds eci adapter type for a scope and can be used to find out scope id for a particular adapter type.
     */
    private volatile Map<String, String> _eciAdapterTypesForScopeId = Maps.newHashMap();

    /**
     * key :: eci coordinates
     * Values :: associated adapter name.
     * Holds eci adapter name for a scope and can be used to find out scope id for a particular adapter name.
     */
    private volatile Map<String, String> _eciAdapterIdsForScopeId = Maps.newHashMap();

    /**
     * Records each required key whose value is blank. Entries build up across every adapter in one
     * read and are cleared at the start of the next load, so one exception can list the gaps of
     * several adapters.
     */
    private BiConsumer<String,String> _logMissingRequiredProperty = new BiConsumer<String, String>() {
        @Override
        public void accept(@NotNull String inPropertyKey, @Nullable String inPropertyValue) {
            _missingRequiredProperties.put(inPropertyKey, inPropertyValue);
        }
    };

    /**
     * Treats null, empty and whitespace-only values as missing, so a setting holding only spaces
     * counts as absent.
     */
    final Predicate<String> _missingRequiredPropertyPredicate = new Predicate<String>() {
        @Override
        public boolean test(@Nullable String inPropertyValue) {
            return (StringUtils.isBlank(inPropertyValue));
        }

    };

    /**
     * The lock is static, so it serializes the first load and the service-flag check across all
     * instances, not just within one reader.
     */
    private static final Object LOCK = new Object();

    /**
     * Indicates when a server is used as center node, then this setting isn't null.
     */
    private static Boolean IS_CENTER_NODE;

    /**
     * These keys are whole tokens including the dollar sign and braces, because replaceTokens
     * looks up the full match, group(0), not only the inner name.
     */
    private static final String DBHOST_PLACE_HOLDER = "${DBHOST}";
    private static final String DBNAME_PLACE_HOLDER = "${DBNAME}";

    private static final Logger LOGGER = Logger.getLogger(EciClientPropertyReaderImpl.class);

    /**
     * Constructor
     */
    public EciClientPropertyReaderImpl( @NotNull ITlsGroupIdAssignerSerializer inTlsGroupIdAssignerSerializer){
        // Leaves the properties map null, so the first getEciClientProperties call reads the
        // settings file.
        _tlsGroupIdAssignerSerializer = inTlsGroupIdAssignerSerializer;
    }

    /**
     * Constructor
     * @param inEciClientProperties map of eci client properties
     */
    public EciClientPropertyReaderImpl(@NotNull Map<String, Map<String, Map<String, String>>> inEciClientProperties,
                                       @NotNull ITlsGroupIdAssignerSerializer inTlsGroupIdAssignerSerializer) {
        // Copies only the outer map; the inner maps are shared with the caller. Because the map is
        // non-null, the file is never read, so the scope maps stay empty and coordinate lookups
        // return null.
        _eciClientProperties = new HashMap<>(inEciClientProperties);
        _tlsGroupIdAssignerSerializer = inTlsGroupIdAssignerSerializer;
    }

    /**
     * Replaces the eci client properties, the adapter ids and types per scope and the eci service flag.
     * @param inEciClientProperties map of eci client properties
     */
    public  void overrideEciClientProperties(Map<String, Map<String, Map<String, String>>> inEciClientProperties,
                                             Map<String, String> inAdapterIds, Map<String, String> inAdapterTypes,
                                             boolean inEciServiceEnabled){
        // Stores the given maps as they are, without copying, so later changes the caller makes
        // are visible here. Setting the service flag means isEciServiceEnabled no longer reads the
        // file.
        _eciClientProperties = inEciClientProperties;
        _eciAdapterIdsForScopeId = inAdapterIds;
        _eciAdapterTypesForScopeId = inAdapterTypes;
        _eciService = inEciServiceEnabled;
    }

    @Override
    public Map<String, Map<String, Map<String, String>>> getEciClientProperties() {
        // Reads the volatile field once into a local, so the fast path and the returned copy use
        // the same map even if another thread overrides it in between.
        Map<String, Map<String, Map<String, String>>> properties = _eciClientProperties;

        if (properties == null) {

            // Checks again under the lock so that only one thread runs the load. Threads that were
            // waiting then see the stored map and skip the read.
            synchronized (LOCK) {
                properties = _eciClientProperties;

                if (properties == null) {
                    // Resets the collectors before reading, because readEciProperties and
                    // getApplicationProperties fill them. Their duplicate-name and
                    // duplicate-coordinate checks rely on these maps starting empty for each load.
                    _missingRequiredProperties.clear();
                    _eciAdapterIdsForScopeId = Maps.newHashMap();
                    _eciAdapterTypesForScopeId = Maps.newHashMap();
                    // If this throws, whether from a precondition or a duplicate check, the cache
                    // stays null and the next call tries the whole load again.
                    properties = readEciProperties();

                    // At least one adapter was built whenever a key is missing, since keys are
                    // only recorded while an adapter's groups are being read. Each adapter's full
                    // configuration is logged before the exception is thrown.
                    if (!_missingRequiredProperties.isEmpty()) {

                        String missingRequiredEciProperties = StringUtils.EMPTY;
                        for (Map.Entry<String, Map<String, Map<String, String>>> adapterMapEntry : properties.entrySet()) {
                            Map<String, Map<String, String>> adapterProperties = adapterMapEntry.getValue();
                            String allEciProperties = EciClientUtils.convertEciInitParamsToLoggableString(adapterProperties);
                            LOGGER.error(System.lineSeparator() + "All configured properties " + System.lineSeparator() + allEciProperties);
                            missingRequiredEciProperties = EciClientUtils.convertMissingRequiredEciPropertiesToLoggableString(_missingRequiredProperties);
                        }
                        // Throwing here leaves the cache null, so later calls fail the same way
                        // until the settings are corrected.
                        throw new IllegalArgumentException(new StringBuilder("Required ECI adapter properties are missing from ").
                                append(EciClientProperties.ECI_SETTING_FILE.getProperty()).append(". ").
                                append("Missing required properties: ").append(missingRequiredEciProperties).toString());
                    }
                    // The map is published only after validation passes, so callers never see a
                    // partly configured result.
                    _eciClientProperties = properties;
                }
            }
        }
        // Each call returns a new immutable copy of the outer level; the group and property maps
        // inside are still the cached ones.
        return ImmutableMap.copyOf(properties);
    }

    @Override
    public String getEnabledEciAdapterId( @NotNull final String inEciCoordinate) {
        // Called for its side effect: loading fills the coordinate-to-name map that the next line
        // reads. An unknown coordinate gives null.
        getEciClientProperties();
        return _eciAdapterIdsForScopeId.get(inEciCoordinate);
    }

    @Override
    public String getEnabledEciAdapterId( @NotNull final UserContext inUserContext) {
        // A user context without business coordinates makes the check throw a NullPointerException
        // with the message below.
        String scope = EciClientUtils.getScope(inUserContext);
        Preconditions.checkNotNull(scope, "Error getting business coordinates from user context");
        return getEnabledEciAdapterId(scope);
    }

    @Override
    public String getEnabledEciAdapterType( @NotNull final String inEciCoordinate) {
        // Loads first so the coordinate-to-type map is filled; returns null for a coordinate that
        // has no enabled adapter.
        getEciClientProperties();
        return _eciAdapterTypesForScopeId.get(inEciCoordinate);
    }

    /**
     * Reads the eci service flag from the esb settings file once and caches it.
     * @return true if an adapter has the eci service enabled
     */
    @Override
    public boolean isEciServiceEnabled() {
        // Uses the same double-checked pattern as getEciClientProperties and the same static lock,
        // so the check runs at most once per instance unless it is overridden.
        Boolean eciService = _eciService;
        if (eciService == null) {
            synchronized (LOCK) {
                eciService = _eciService;
                if (eciService == null) {
                    // The static check reads the settings file on its own, separately from the
                    // properties map, so it can answer even when loading the properties would
                    // fail.
                    eciService = _eciService = checkIfEciServiceIsEnabled();
                }
            }
        }
        return BooleanUtils.toBoolean(eciService);
    }

    @Override
    @NotNull
    public String getEciCoordinates(@NotNull final String inEciAdapterId) {
        getEciClientProperties();
        // Scans the coordinate-to-name map for the given adapter name. Loading rejects duplicate
        // names, so at most one coordinate can match; no match makes the check throw.
        String eciCoordinate = getKeyByValue(_eciAdapterIdsForScopeId, inEciAdapterId);
        Preconditions.checkNotNull(eciCoordinate, "Error getting eci coordinate from esb.settings file");
        return eciCoordinate;
    }

    @Override
    @NotNull
    public String getOutboundFieldTransformer( @NotNull final String inEciCoordinate) {
        // Null comes back when the coordinate has no enabled adapter or its application group
        // lacks the transformer, and in that case the check throws.
        String outboundFieldTransformer = getApplicationProperty(inEciCoordinate,
                EciClientProperties.ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER);
        Preconditions.checkNotNull(outboundFieldTransformer, "Error getting eci outbound field transformer from esb.settings file");
        return outboundFieldTransformer;
    }

    @Override
    @NotNull
    public String getInboundFieldTransformer( @NotNull final String inEciCoordinate) {
        String inboundFieldTransformer = getApplicationProperty(inEciCoordinate,
                EciClientProperties.ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER);
        Preconditions.checkNotNull(inboundFieldTransformer, "Error getting eci inbound field transformer from esb.settings file");
        return inboundFieldTransformer;
    }

    /**
     * Finds the adapter whose application group holds the given coordinate and returns the
     * requested property, or null. The cast requires the application group to be a HashMap;
     * file-loaded data always is, but maps passed to overrideEciClientProperties must follow the
     * same rule or a ClassCastException is thrown.
     */
    private String getApplicationProperty(String inEciCoordinate, EciClientProperties inEciClientProperty) {
        Map<String, Map<String, Map<String, String>>> eciClientProperties = getEciClientProperties();
        // Skips the scan when no enabled adapter was registered for this coordinate during
        // loading.
        if (_eciAdapterTypesForScopeId.containsKey(inEciCoordinate)) {
            for (Map.Entry<String, Map<String, Map<String, String>>> adapterMapEntry : eciClientProperties.entrySet()) {
                Map<String, Map<String, String>> adapterProperties = adapterMapEntry.getValue();
                Map<String, String> applicationProperties = (HashMap) adapterProperties.
                        get(EciClientProperties.ECI_ADAPTER_PROPERTIES.getProperty());
                String adapterScopeId = applicationProperties.get(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty());
                if (inEciCoordinate.equals(adapterScopeId)) {
                   return  applicationProperties.get(inEciClientProperty.getProperty());
                }
            }
        }
        return null;
    }

    /**
     * Checks the esb settings file for a configured adapter that has the eci service setting set to true.
     * @return true if such an adapter exists
     */
    public static boolean checkIfEciServiceIsEnabled() {
        String eciSettingFileName = EciClientProperties.ECI_SETTING_FILE.getProperty();
        // The second argument is a default file name. A null result means no settings file was
        // found, which is treated as ECI not being used.
        AppSettings appSettings = AppSettingsFactory.lookup(
                eciSettingFileName,EciClientProperties.ECI_SETTING_FILE_NAME_DEFAULT.getProperty());

        /*
         * If there is not even a single custom eci adapter in the system then this means ECI isn't in use.
         */
        if ( null ==  appSettings){
            return false;
        }

        AppSettings eciComponent = appSettings.getComponent(EciClientProperties.ECI_COMPONENT_NAME.getProperty());

        AppSetting adapterSetting = eciComponent.getSetting(EciClientProperties.ECI_COMPONENT_ADAPTERS.getProperty());

        String names = adapterSetting.getValue();

        /*
         * If there is not a single custom eci adapter in the system then this means ECI isn't in use.
         */
        if ( null == names ){
            return false;
        }

        // Strips every whitespace character before splitting, so " base , yc1 " becomes
        // "base,yc1", which splits into base and yc1.
        String adapterNames = names.replaceAll("\\s","");

        List<String> adapters = Arrays.asList(adapterNames.split(","));

        // A list with fewer than two names returns false without inspecting it, for example "base"
        // alone, or an empty value, which splits into one empty string.
        if (adapters.size() < 2) {
            return false;
        }
        for (String adapter : adapters) {
            // The base entry is skipped in any letter case, because it is a shared component
            // rather than an adapter instance.
            if ("base".equalsIgnoreCase(adapter)){
                continue;
            }
            AppSettings selectedAdapterComponent = eciComponent
                    .getComponent(EciClientProperties.ECI_COMPONENT_INSTANCES.getProperty())
                    .getComponent(adapter);

            AppSetting eciService = selectedAdapterComponent
                    .getSetting(EciClientProperties.ECI_SETTING_ECI_SERVICE.getProperty());

            // Boolean.parseBoolean accepts "true" in any case and treats null or any other text as
            // false, so only such adapters count.
            if (!Boolean.parseBoolean(eciService.getValue())) {
                continue;
            }

            // This is always true here; the first enabled adapter in list order decides the
            // result.
            return Boolean.parseBoolean(eciService.getValue());
        }
        return false;
    }

    /**
     * This is a private method called by the accessor method for accessing ECI client properties. If there is some
     * problem with the configuration of ECI that prevents it from being used this method will throw exception.
     *
     */
    private Map<String, Map<String, Map<String, String>>> readEciProperties(){

        String eciSettingFileName = EciClientProperties.ECI_SETTING_FILE.getProperty();
        AppSettings appSettings = AppSettingsFactory.lookup(
                eciSettingFileName, EciClientProperties.ECI_SETTING_FILE_NAME_DEFAULT.getProperty());

        // Unlike checkIfEciServiceIsEnabled, which returns false, a missing file here throws a
        // NullPointerException.
        Preconditions.checkNotNull( appSettings );

        AppSettings eciComponent = appSettings.getComponent(EciClientProperties.ECI_COMPONENT_NAME.getProperty());

        AppSetting adapterNamesSetting = eciComponent.getSetting(EciClientProperties.ECI_COMPONENT_ADAPTERS.getProperty());

        String names = adapterNamesSetting.getValue();

        Preconditions.checkNotNull( names );

        String adapterNames = names.replaceAll("\\s","");

        List<String> adapters = Arrays.asList(adapterNames.split(","));

        // Applies the same minimum-length rule as the service check, but throws an
        // IllegalArgumentException instead of returning false.
        Preconditions.checkArgument( adapters.size() >= 2 );

        Map<String, Map<String, Map<String, String>>> eciAadapters = new HashMap<>();

        for (String selectedAdapterName : adapters) {
            // skip base component
            if ("base".equalsIgnoreCase(selectedAdapterName)){
                continue;
            }
            Map<String, Map<String, String>> properties = new HashMap<>();

            AppSettings selectedAdapterComponent = eciComponent
                    .getComponent(EciClientProperties.ECI_COMPONENT_INSTANCES.getProperty())
                    .getComponent(selectedAdapterName);

            AppSetting eciService = selectedAdapterComponent
                    .getSetting(EciClientProperties.ECI_SETTING_ECI_SERVICE.getProperty());

            // Disabled adapters are skipped entirely: they get no property groups and no entries
            // in either scope map.
            if (!Boolean.parseBoolean(eciService.getValue())) {
                continue;
            }

            // A name listed twice, such as "a,base,a", fails here on its second occurrence,
            // because the first already registered it through getApplicationProperties. The
            // message names the scope that took it first.
            if (_eciAdapterIdsForScopeId.containsValue(selectedAdapterName)) {
                throw new IllegalArgumentException(new StringBuilder("You cannot define same adapter name ").append(selectedAdapterName).
                        append(" for two different scopes ").append(getKeyByValue(_eciAdapterIdsForScopeId,selectedAdapterName)).toString());
            }

            // The JMS group is built before the application group. Only the application step
            // registers this adapter in the scope maps, so the check above sees only adapters that
            // came earlier.
            Map<String, String> jmsProperties = getJmsProperties(selectedAdapterName, selectedAdapterComponent);
            properties.put(EciClientProperties.JMS_PROPERTIES.getProperty(), jmsProperties);

            Map<String, String> applicationProperties = getApplicationProperties(eciComponent, selectedAdapterComponent, selectedAdapterName);
            properties.put(EciClientProperties.ECI_ADAPTER_PROPERTIES. getProperty(), applicationProperties);

            AppSetting adapterTypeSetting = selectedAdapterComponent.getSetting("type");
            // A null type becomes an empty string and therefore takes the database branch below.
            String selectedAdapterType = Objects.toString(adapterTypeSetting.getValue(), "");

            // In case of tls, we need tls properties else we need database properties
            if ("tls".equalsIgnoreCase(selectedAdapterType)) {
                // TLS adapters get broker, queue and callback settings instead of database
                // settings.
                Map<String, String> tlsProperties = getTlsProperties(selectedAdapterComponent, _tlsGroupIdAssignerSerializer);
                properties.put(EciClientProperties.TLS_PROPERTIES.getProperty(), tlsProperties);
            } else {

                // Every type other than tls, including unknown or empty ones, takes this branch,
                // so it must supply the DB settings or those keys are reported missing.
                Map<String, String> databaseProperties = getDatabaseProperties(selectedAdapterComponent);

                properties.put(EciClientProperties.DB_PROPERTIES.getProperty(), databaseProperties);
            }

            /*
             * Associate information about this selected adapter with its adapter name.
             */
            eciAadapters.put(selectedAdapterName, properties);
        }
        // A HashMap keyed by adapter name, so its iteration order does not follow the order in the
        // settings list.
        return eciAadapters;
    }

    /**
     * Get tls properties map from setting file
     * @param inAppSettings : AppSettings for selected Adapter
     * @return Map of tls properties
     */
    private Map<String, String> getTlsProperties(@NotNull final AppSettings inAppSettings,
                                                 @NotNull final ITlsGroupIdAssignerSerializer inTlsGroupIdAssignerSerializer) {

        Map<String, String> tlsProperties = Maps.newHashMap();

        //1. General
        AppSetting tlsBrokerUrlSetting = inAppSettings.getSetting(EciClientProperties.N4_JMS_BROKER_URL.getProperty());
        // The broker URL is read from the setting named by N4_JMS_BROKER_URL, but it is stored and
        // reported missing under the TLS_JMS_BROKER_URL key.
        String tlsBrokerUrl = tlsBrokerUrlSetting.getValue();
        checkForMissingRequiredProperty(EciClientProperties.TLS_JMS_BROKER_URL.getProperty(), tlsBrokerUrl);
        tlsProperties.put(EciClientProperties.TLS_JMS_BROKER_URL.getProperty(), tlsBrokerUrl);

        AppSetting outboundQueueSetting = inAppSettings.getSetting(TlsQueues.TLS_OUTBOUND_QUEUE.getKey());
        String tlsOutboundQueue = outboundQueueSetting.getValue();
        checkForMissingRequiredProperty(TlsQueues.TLS_OUTBOUND_QUEUE.getKey(), tlsOutboundQueue);
        tlsProperties.put(TlsQueues.TLS_OUTBOUND_QUEUE.getKey(), tlsOutboundQueue);

        AppSetting inboundQueueSetting = inAppSettings.getSetting(TlsQueues.TLS_INBOUND_QUEUE.getKey());
        String tlsInboundQueue = inboundQueueSetting.getValue();
        checkForMissingRequiredProperty(TlsQueues.TLS_INBOUND_QUEUE.getKey(), tlsInboundQueue);
        tlsProperties.put(TlsQueues.TLS_INBOUND_QUEUE.getKey(), tlsInboundQueue);

        AppSetting inboundTopicSetting = inAppSettings.getSetting(TlsQueues.TLS_INBOUND_TOPIC.getKey());
        // The inbound topic is optional; when it is not set, the default value defined in
        // TlsQueues is used.
        String tlsInboundTopic = Objects.toString(inboundTopicSetting.getValue(), TlsQueues.TLS_INBOUND_TOPIC.getValue());
        tlsProperties.put(TlsQueues.TLS_INBOUND_TOPIC.getKey(), tlsInboundTopic);

        //2. Serialized TLS group id instance for the adapter coordinate.
        AppSetting adapterCoordinateSetting = inAppSettings.getSetting(
                EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty());
        // A blank coordinate is recorded as missing, yet it is still passed to the serializer on
        // the next lines.
        String adapterCoordinate = adapterCoordinateSetting.getValue();
        checkForMissingRequiredProperty(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty(), adapterCoordinate);

        // The serializer's result counts as required, so a blank result is reported under the
        // callback-instance key.
        String serializedN4CallbackInstance =  inTlsGroupIdAssignerSerializer.getSerializedTlsGroupIdInstance(adapterCoordinate);
        checkForMissingRequiredProperty(EciClientProperties.TLS_CALLBACK_INSTANCE.getProperty(), serializedN4CallbackInstance);
        tlsProperties.put(EciClientProperties.TLS_CALLBACK_INSTANCE.getProperty(), serializedN4CallbackInstance);

        return tlsProperties;
    }


    private Map<String, String> getJmsProperties(@NotNull final String inAdapterName, @NotNull final  AppSettings inAppSettings) {

        Map<String, String> jmsProperties = Maps.newHashMap();

        // The adapter name doubles as the JMS client id. An empty name, such as the middle entry
        // of "a,,b", is recorded here as missing.
        checkForMissingRequiredProperty( EciClientProperties.JMS_CLIENT_ID.getProperty(), inAdapterName);
        jmsProperties.put( EciClientProperties.JMS_CLIENT_ID.getProperty(), inAdapterName );
        // use in vm broker

        jmsProperties.put( EciClientProperties.N4_JMS_BROKER_URL.getProperty(), ESBServerHelper.getESBVmBrokerURL() );

        AppSetting adapterTypeSetting = inAppSettings.getSetting("type");
        String selectedAdapterType = adapterTypeSetting.getValue();

        // String switch matching is exact and case-sensitive. So a type of "TLS" gets no queue
        // entries here, while readEciProperties, which ignores case, still adds TLS properties for
        // it.
        switch (selectedAdapterType) {
            case "yardcrane":
                jmsProperties.put(EciQueues.YC_COMMAND_QUEUE.getKey(), EciQueues.YC_COMMAND_QUEUE.getValue());
                jmsProperties.put(EciQueues.YC_AREA_STATUS_QUEUE.getKey(), EciQueues.YC_AREA_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.YC_STATUS_QUEUE.getKey(), EciQueues.YC_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.YC_ECS_APPLICATION_STATUS_QUEUE.getKey(),
                        EciQueues.YC_ECS_APPLICATION_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.YC_TRUCK_STATUS_QUEUE.getKey(), EciQueues.YC_TRUCK_STATUS_QUEUE.getValue());
                break;
            case "autodb":
                jmsProperties.put(EciQueues.AUTODB_DRIVE_TIME_STATUS_QUEUE.getKey(), EciQueues.AUTODB_DRIVE_TIME_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_ASC_COMMANDS_QUEUE.getKey(), EciQueues.AUTODB_ASC_COMMANDS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_AGV_COMMANDS_QUEUE.getKey(), EciQueues.AUTODB_AGV_COMMANDS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_QC_COMMANDS_QUEUE.getKey(), EciQueues.AUTODB_QC_COMMANDS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_CONTAINER_REF_QUEUE.getKey(), EciQueues.AUTODB_CONTAINER_REF_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_ASC_STATUS_QUEUE.getKey(), EciQueues.AUTODB_ASC_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_AGV_STATUS_QUEUE.getKey(), EciQueues.AUTODB_AGV_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_QC_STATUS_QUEUE.getKey(), EciQueues.AUTODB_QC_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_TRUCK_STATUS_QUEUE.getKey(), EciQueues.AUTODB_TRUCK_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_AREA_STATUS_QUEUE.getKey(), EciQueues.AUTODB_AREA_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_TRANSFER_POINT_STATUS_QUEUE.getKey(),
                        EciQueues.AUTODB_TRANSFER_POINT_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_WORK_QUEUE_BUFFER_STATUS_QUEUE.getKey(),
                        EciQueues.AUTODB_WORK_QUEUE_BUFFER_STATUS_QUEUE.getValue());
                jmsProperties.put(EciQueues.AUTODB_QC_WQ_STATUS_REFRESH_QUEUE.getKey(),
                        EciQueues.AUTODB_QC_WQ_STATUS_REFRESH_QUEUE.getValue());
                break;
            case "tls":
                jmsProperties.put(EciQueues.TLS_CHE_QUEUE.getKey(), EciQueues.TLS_CHE_QUEUE.getValue());
                jmsProperties.put(EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getKey(), EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue());
                jmsProperties.put(EciQueues.TLS_CONTAINER_REF_QUEUE.getKey(), EciQueues.TLS_CONTAINER_REF_QUEUE.getValue());
                jmsProperties.put(EciQueues.TLS_OTHER_QUEUE.getKey(), EciQueues.TLS_OTHER_QUEUE.getValue());
                break;
            // An unknown type keeps only the client id and the in-VM broker URL.
            default:
                return jmsProperties;
        }
        return jmsProperties;
    }

    private Map<String, String> getApplicationProperties(@NotNull final AppSettings inEciComponent,
                                                         @NotNull final AppSettings inAdapterComponent,
                                                         @NotNull final String inSelectedAdapterName)
    {

        Map<String, String> applicationProperties = Maps.newHashMap();

        // The heartbeat is read from the ECI component, not the adapter, so every adapter shares
        // the same value. It is stored under ECI_STATUS_HEARTBEAT rather than under the key it was
        // read from.
        AppSetting statusHeartbeatSetting = inEciComponent.getSetting(EciClientProperties.ECI_COMPONENT_STATUS_HEARTBEAT.getProperty());
        String statusHeartbeat = statusHeartbeatSetting.getValue();
        checkForMissingRequiredProperty(EciClientProperties.ECI_COMPONENT_STATUS_HEARTBEAT.getProperty(), statusHeartbeat);
        applicationProperties.put(EciClientProperties.ECI_STATUS_HEARTBEAT.getProperty(), statusHeartbeat);

        AppSetting adapterTypeSetting = inAdapterComponent.getSetting("type");
        String adapterType = adapterTypeSetting.getValue();
        checkForMissingRequiredProperty(EciClientProperties.ECI_ACTIVE_ADAPTER_TYPE.getProperty(), adapterType);
        applicationProperties.put(EciClientProperties.ECI_ACTIVE_ADAPTER_TYPE.getProperty(), adapterType);

        AppSetting adapterCoordinateSetting = inAdapterComponent.getSetting(
                EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty());
        String adapterCoordinate = adapterCoordinateSetting.getValue();
        // Only one enabled adapter is allowed per coordinate: a second adapter with coordinate X
        // throws and names the type already active there. Otherwise the adapter is registered in
        // both scope maps that the lookups use.
        if (_eciAdapterTypesForScopeId.containsKey(adapterCoordinate)) {
            throw new IllegalArgumentException(new StringBuilder(adapterCoordinate).append(" already have active ECI adapter ").
                    append(_eciAdapterTypesForScopeId.get(adapterCoordinate)).toString());
        } else {
            _eciAdapterIdsForScopeId.put(adapterCoordinate, inSelectedAdapterName);
            _eciAdapterTypesForScopeId.put(adapterCoordinate, adapterType);
        }
        // The missing check runs after registration, so a blank coordinate is still registered
        // before the load fails.
        checkForMissingRequiredProperty(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty(), adapterCoordinate);
        applicationProperties.put(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty(), adapterCoordinate);

        AppSetting adapterInboundFieldTransformerSetting = inAdapterComponent.getSetting(
                EciClientProperties.ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty());
        String inboundFieldTransformer = adapterInboundFieldTransformerSetting.getValue();
        checkForMissingRequiredProperty( EciClientProperties.ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty(),
                inboundFieldTransformer);
        applicationProperties.put( EciClientProperties.ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty(),
                inboundFieldTransformer);

        AppSetting adapterOutboundFieldTransformerSetting = inAdapterComponent.getSetting(
                EciClientProperties.ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty());
        String outboundFieldTransformer = adapterOutboundFieldTransformerSetting.getValue();
        checkForMissingRequiredProperty( EciClientProperties.ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty(),
                outboundFieldTransformer);
        applicationProperties.put(EciClientProperties.ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty(),
                outboundFieldTransformer);

        // An override from setAsCenterNode takes precedence. Without one, any answer other than
        // FALSE, so TRUE or the third state, counts as a center node.
        boolean centerNode = Objects.isNull(IS_CENTER_NODE) ? BooleanTriStateEnum.FALSE != ESBServerHelper.isCurrentNodeAsCenter()
                                                            : IS_CENTER_NODE;

        applicationProperties.put( EciClientProperties.ECI_IS_CURRENT_NODE_A_CENTER_NODE .getProperty(),
                Boolean.toString(centerNode));

        // The message group count is stored as a decimal string, like every other value in the
        // map.
        applicationProperties.put( EciClientProperties.ECI_NUMBER_OF_MESSAGE_GROUPS.getProperty(),
                new Long(ClientHelper.getNumberOfMessageGroups()).toString());

        applicationProperties.put( EciClientProperties.ECI_ACTIVE_ADAPTER_NAME.getProperty(), inSelectedAdapterName);

        return applicationProperties;
    }

    /**
     * Routes the value through the blank predicate and the recording consumer, so all required
     * keys are collected in the same map.
     */
    private void checkForMissingRequiredProperty( @NotNull final String inPropertyKey,
                                                  @Nullable final String inPropertyValue){
        if (_missingRequiredPropertyPredicate.test(inPropertyValue)) {
            _logMissingRequiredProperty.accept(inPropertyKey,inPropertyValue);
        }
    }

    private Map<String, String> getDatabaseProperties(@NotNull final AppSettings inAppSettings) {
        Map<String, String> databaseProperties = Maps.newHashMap();

        AppSetting dbDriverSetting = inAppSettings.getSetting("DBDRIVER");
        String databaseDriver = dbDriverSetting.getValue();
        checkForMissingRequiredProperty(EciClientProperties.DB_DRIVER_CLASS_NAME.getProperty(), databaseDriver);
        databaseProperties.put(EciClientProperties.DB_DRIVER_CLASS_NAME.getProperty(), databaseDriver);

        AppSetting dbUserNameSetting = inAppSettings.getSetting("DBUSERNAME");
        String databaseUserName = dbUserNameSetting.getValue();
        checkForMissingRequiredProperty(EciClientProperties.DB_USER_NAME.getProperty(), databaseUserName);
        databaseProperties.put(EciClientProperties.DB_USER_NAME.getProperty(), databaseUserName);

        AppSetting dbPasswordSetting = inAppSettings.getSetting("DBPASSWORD");
        String databasePassword = dbPasswordSetting.getValue();
        checkForMissingRequiredProperty(EciClientProperties.DB_PASSWORD.getProperty(), databasePassword);
        databaseProperties.put(EciClientProperties.DB_PASSWORD.getProperty(), databasePassword);

        AppSetting dbTypeSetting = inAppSettings.getSetting("DBTYPE");
        String databaseType = dbTypeSetting.getValue();
        checkForMissingRequiredProperty(EciClientProperties.DB_TYPE.getProperty(), databaseType);
        databaseProperties.put(EciClientProperties.DB_TYPE.getProperty(), databaseType);

        AppSetting dbHostSetting = inAppSettings.getSetting("DBHOST");
        String databaseHost = dbHostSetting.getValue();
        // Host, name and URI are reported under their raw setting names and are not stored
        // themselves; only the resolved URL below is kept.
        checkForMissingRequiredProperty("DBHOST", databaseHost);

        AppSetting dbNameSetting = inAppSettings.getSetting("DBNAME");
        String databaseName = dbNameSetting.getValue();
        checkForMissingRequiredProperty("DBNAME", databaseName);

        AppSetting dbURISetting = inAppSettings.getSetting("DBURI");
        String databaseUri = dbURISetting.getValue();
        checkForMissingRequiredProperty("DBURI", databaseUri);

        Map<String, String> replacements = new HashMap<>(2);
        replacements.put(DBHOST_PLACE_HOLDER, databaseHost);
        replacements.put(DBNAME_PLACE_HOLDER, databaseName);

        databaseProperties.put(EciClientProperties.DB_URL.getProperty(), EciClientPropertyReaderImpl.replaceTokens(databaseUri, replacements));

        // Adds a property only when its value is non-null. An empty string is still added, because
        // Optional.ofNullable only filters out null.
        BiConsumer<String,String> addOptionalDatabaseProperty = new BiConsumer<String, String>() {
            @Override
            public void accept(@NotNull String inPropertyKey, @Nullable String inPropertyValue) {
                Optional.ofNullable(inPropertyValue).ifPresent(new Consumer<String>() {
                    @Override
                    public void accept(@NotNull String inValue) {
                        databaseProperties.put(inPropertyKey, inValue);
                    }
                });
            }
        };

        // Scans every setting of the adapter and matches the optional names ignoring case. If a
        // name appears twice, the later value overwrites the earlier one.
        List<AppSetting> selectedAdapterSettingList =  inAppSettings.getSettings();

        for (AppSetting appSetting : selectedAdapterSettingList) {

            String propertyValue = appSetting.getValue();
            // Add the value to the map if there is one;
            if ("DBDEFAULTAUTOCOMMIT".equalsIgnoreCase(appSetting.getName())) {
                addOptionalDatabaseProperty.accept(EciClientProperties.DB_DEFAULT_AUTO_COMMIT.getProperty(), propertyValue);
            }
            if ("DBMAXACTIVE".equalsIgnoreCase(appSetting.getName())) {
                addOptionalDatabaseProperty.accept(EciClientProperties.DB_MAX_ACTIVE.getProperty(), propertyValue);
            }
            if ("DBMAXWAIT".equalsIgnoreCase(appSetting.getName())) {
                addOptionalDatabaseProperty.accept(EciClientProperties.DB_MAX_WAIT.getProperty(), propertyValue);
            }
            if ("DBINITIALSIZE".equalsIgnoreCase(appSetting.getName())) {
                addOptionalDatabaseProperty.accept(EciClientProperties.DB_INITIAL_SIZE.getProperty(), propertyValue);
            }
            if ("DBTESTONBORROW".equalsIgnoreCase(appSetting.getName())) {
                addOptionalDatabaseProperty.accept(EciClientProperties.DB_TEST_ON_BORROW.getProperty(), propertyValue);
            }
            if ("DBVALIDATIONQUERY".equalsIgnoreCase(appSetting.getName())) {
                addOptionalDatabaseProperty.accept(EciClientProperties.DB_VALIDATION_QUERY.getProperty(), propertyValue);
            }
            if ("DBLOGABANDONED".equalsIgnoreCase(appSetting.getName())) {
                addOptionalDatabaseProperty.accept(EciClientProperties.DB_LOG_ABANDONED.getProperty(), propertyValue);
            }
            if ("DBREMOVEABANDONEDTIMEOUT".equalsIgnoreCase(appSetting.getName())) {
                addOptionalDatabaseProperty.accept(EciClientProperties.DB_REMOVE_ABANDONED_TIMEOUT.getProperty(), propertyValue);
            }
            if ("DBREMOVEABANDONED".equalsIgnoreCase(appSetting.getName())) {
                addOptionalDatabaseProperty.accept(EciClientProperties.DB_REMOVE_ABANDONED.getProperty(), propertyValue);
            }
        }
        return databaseProperties;
    }

    /**
     * Overrides whether the current server is treated as a center node.
     */
    public static void setAsCenterNode(boolean inIsCenterNode) {
        // Takes the shared lock used by loading. The value only affects loads that happen later,
        // because a map that is already cached is not rebuilt.
        synchronized (LOCK) {
            IS_CENTER_NODE = inIsCenterNode;
        }
    }

    /**
     * Replaces/substitutes token in the format ${name} based on the values of the replacement map
     *
     * @param inTarget - template/target string with placeholders
     * @param inReplacement - map holding replacement values, key is the placeholder.
     * @return Copy of the target string with the placeholders substituted with the actual values.
     */
    private static String replaceTokens(String inTarget, @NotNull Map<String, String> inReplacement) {
        // The lazy quantifier keeps "${A}${B}" as two matches instead of one match spanning both.
        Pattern pattern = Pattern.compile("\\$\\{(.+?)}");
        Matcher matcher = pattern.matcher(inTarget);
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (matcher.find()) {
            String replacement = inReplacement.get(matcher.group(0));
            // Copies the literal text between the end of the previous match and the start of this
            // one.
            builder.append(inTarget, i, matcher.start());
            // Tokens with no entry in the map are kept as written, so "${PORT}" stays unchanged.
            if (replacement == null)
                builder.append(matcher.group(0));
            else
                builder.append(replacement);
            i = matcher.end();
        }
        // Adds the text after the last match. With no matches, i is still 0, so the whole input is
        // copied.
        builder.append(inTarget.substring(i));
        return builder.toString();
    }

    /**
     * return key corresponding to value if any, otherwise null.
     */
    public static <T, E> T getKeyByValue(Map<T, E> inMap, E inValue) {
        // Linear scan that returns the first matching key in the map's iteration order.
        // Objects.equals also lets a null value match entries whose value is null.
        for (Map.Entry<T, E> entry : inMap.entrySet()) {
            if (Objects.equals(inValue, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
