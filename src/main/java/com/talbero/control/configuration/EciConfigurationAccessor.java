/*
 * Wraps an IEciConfiguration and answers questions about its adapters: which enabled adapters
 * exist, which of them match given types and a user scope, which single adapter ID serves a type,
 * single per-adapter property values, and per-type event subscriptions and ESB file lists read
 * from the "com.talbero.eci" then "types" properties section. Type and scope lookups work in
 * layers: getAdapterIds builds a Predicate, getAdapterIdsMatchingPredicate applies it to each
 * enabled adapter's properties, and the unique-ID methods narrow that array to one entry. The only
 * instance state is the wrapped configuration, set in the constructor; query methods read from it
 * on every call and cache nothing.
 */
package com.talbero.control.configuration;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.portal.eci.EciUserContextParser;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides a subcomponent for use in parsing ECI configuration.
 */
public final class EciConfigurationAccessor {

    public EciConfigurationAccessor(@NotNull IEciConfiguration inEciConfiguration) {
        _eciConfiguration = inEciConfiguration;
    }

    @NotNull
    public IEciConfiguration getEciConfiguration() {
        return _eciConfiguration;
    }

    @NotNull
    public List<String> getEnabledEciAdapterTypes() {
        // Values are de-duplicated in first-seen order of the enabled adapter IDs, e.g. adapters A
        // (type x), B (type y), C (type x) give [x, y]; an adapter whose type property comes back
        // null adds one null entry.
        return getEnabledEciAdapterStringPropertyValues("type");
    }

    @NotNull
    public String[] getAdapterIdsMatchingPredicate(@NotNull Predicate<PropertyGettable<String>> inAdapterPropertyGettablePredicate) {
        // Only enabled adapters are tested, and the result keeps the order in which the
        // configuration lists them.
        Collection<String> enabledEciAdapterIds = _eciConfiguration.getEnabledEciAdapterIds();
        Collection<String> matchingAdapterIds = new ArrayList<>(enabledEciAdapterIds.size());

        for (String eciAdapterId : enabledEciAdapterIds) {
            PropertyGettable<String> stringPropertyGettable = _eciConfiguration.adapterProperties(eciAdapterId);
            if (inAdapterPropertyGettablePredicate.apply(stringPropertyGettable)) {
                matchingAdapterIds.add(eciAdapterId);
            }
        }

        // No match gives an empty array, not null.
        return matchingAdapterIds.toArray(new String[matchingAdapterIds.size()]);
    }

    @NotNull
    public String[] getAdapterIds(
            @Nullable final ScopeCoordinates inUserScopeCoordinates,
            @NotNull final String... inAdapterTypes
    ) {
        // Both filters are optional and combined with AND: an empty type list skips the type test,
        // null coordinates skip the scope test, and with neither every enabled adapter matches.
        Predicate<PropertyGettable<String>> adapterPropertyGettablePredicate = new Predicate<PropertyGettable<String>>() {
            @Override
            public boolean apply(@Nullable PropertyGettable<String> inStringPropertyGettable) {
                // getAdapterIdsMatchingPredicate always passes the adapter's property view, so the
                // nullable parameter of Guava's Predicate signature is asserted away here.
                assert inStringPropertyGettable != null;

                if (inAdapterTypes.length > 0) {
                    String adapterType = inStringPropertyGettable.getProperty("type");
                    if (!canFind(adapterType, inAdapterTypes)) {
                        return false;
                    }
                }

                if (inUserScopeCoordinates != null) {
                    // An adapter without a coordinate can never match a requested scope, so it is
                    // excluded whenever scope coordinates are given.
                    CharSequence adapterCoordinateString = inStringPropertyGettable.getProperty("coordinate");
                    if (adapterCoordinateString == null) {
                        return false;
                    }

                    UserContext adapterUserContext;
                    try {
                        adapterUserContext = EciUserContextParser.parseEciScopeAddress(adapterCoordinateString);
                    } catch (BizViolation bizViolation) {
                        // An unparsable coordinate is logged and counted as a non-match instead of
                        // failing the whole lookup, so one bad adapter entry does not hide the
                        // others.
                        LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(bizViolation, "no match"), bizViolation);
                        return false;
                    }

                    if (!inUserScopeCoordinates.equals(adapterUserContext.getScopeCoordinate())) {
                        return false;
                    }
                }

                return true;
            }
        };

        return getAdapterIdsMatchingPredicate(adapterPropertyGettablePredicate);
    }

    @Nullable
    public String getOptionalUniqueAdapterIdForType(@NotNull String... inEciAdapterTypes) {
        // Scope is ignored here; zero or several matches both give null, e.g. two enabled adapters
        // of type x yield null even though both exist.
        return getUniqueAdapterId(getAdapterIds(null, inEciAdapterTypes));
    }

    @NotNull
    public String getRequiredUniqueAdapterIdForType(@NotNull String... inEciAdapterTypes) {
        String optionalUniqueAdapterIdForType = getOptionalUniqueAdapterIdForType(inEciAdapterTypes);
        // Throws IllegalStateException naming the requested types when the optional lookup found
        // zero or several adapters.
        Preconditions.checkState(optionalUniqueAdapterIdForType != null, "could not determine unique configured ECI adapter ID for adapter type(%s)", Arrays.toString(inEciAdapterTypes));
        assert optionalUniqueAdapterIdForType != null;
        return optionalUniqueAdapterIdForType;
    }

    @Nullable
    public String getEciAdapterTypeForId(@NotNull String inEciAdapterId) {
        return getAdapterPropertyValue(inEciAdapterId, "type");
    }

    @Nullable
    public DatabaseType getEciDatabaseTypeForId(@NotNull String inEciAdapterId) {
        // Matching below is exact and case-sensitive: only "Oracle" and "SQLServer" are
        // recognised, so "oracle" is logged as unknown and yields null, as does a missing DBTYPE.
        String eciDbTypeString = getAdapterPropertyValue(inEciAdapterId, "DBTYPE");
        if (eciDbTypeString == null) {
            return null;
        }

        switch (eciDbTypeString) {
        case "Oracle":
            return DatabaseType.ORACLE;

        case "SQLServer":
            return DatabaseType.SQLSERVER;

        default:
            LOGGER.error(String.format("unknown ECI database type(%s) for adapter(%s)", eciDbTypeString, inEciAdapterId));
            return null;
        }
    }

    /**
     * Retrieves all event bus messages configured to be subscribed for each ECI adapter type.
     *
     * @param inEciAdapterTypes the ECI adapter types to look up
     * @return shallow defensive copy of adapter types, primary entity types, and event bus messages
     */
    @NotNull
    public Map<String, Map<String, Set<String>>> getSubscribedEventBusMessagesForAdapterTypes(@NotNull Iterable<String> inEciAdapterTypes) {
        Map<String, Map<String, Set<String>>> returnMap = new HashMap<>(16);

        // For each type T the events come from the subproperties under T then "events": each
        // property name is an event name and its value a comma-separated list of primary entity
        // types.
        PropertiesAccessor typesConfigSection = _eciConfiguration.getPropertiesAccessor()
                .getSubpropertiesAccessor("com.talbero.eci", "types");

        for (String eciAdapterType : inEciAdapterTypes) {
            Map<String, Set<String>> eventsByName = new HashMap<>(16);

            Properties eventsForAdapter = typesConfigSection.getRawSubproperties(eciAdapterType, "events");

            for (String eventName : eventsForAdapter.stringPropertyNames()) {
                CharSequence primaryEntityTypesString = eventsForAdapter.getProperty(eventName);
                if (primaryEntityTypesString == null) {
                    continue;
                }

                // Spaces around commas are dropped, e.g. "Vessel , Container" gives {"Vessel",
                // "Container"}; a value of only commas such as "," splits to nothing and that
                // event is skipped.
                String[] primaryEntityTypesArray = TRIMMED_CSV_PARSER_DELIMITER_PATTERN.split(primaryEntityTypesString);
                if (primaryEntityTypesArray.length == 0) {
                    continue;
                }

                eventsByName.put(eventName, new HashSet<>(Arrays.asList(primaryEntityTypesArray)));
            }

            // Types without any usable event are left out of the map, so a missing key means no
            // subscriptions.
            if (eventsByName.isEmpty()) {
                continue;
            }

            returnMap.put(eciAdapterType, eventsByName);
        }

        // The guard skips building the string form of the whole map when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getSubscribedEventBusMessagesForAdapterTypes(%s) returns(%s)", inEciAdapterTypes, returnMap));
        }

        return returnMap;
    }

    /**
     * returns a map, for each input ECI adapter type, to the list of ESB configuration files for that adapter
     *
     * @param inEciAdapterTypes iterable over ECI adapter types
     * @return shallow defensive copy of each ECI adapter type, and list of ESB configuration file
     *      locations/identifiers, from the ECI configuration
     */
    @NotNull
    public Map<String, Collection<String>> getEsbConfigContextFilesForAdapterTypes(@NotNull Iterable<String> inEciAdapterTypes) {
        PropertiesAccessor typesConfigSection = _eciConfiguration.getPropertiesAccessor()
                .getSubpropertiesAccessor("com.talbero.eci", "types");

        // LinkedHashMap keeps the result in the order the types were supplied.
        Map<String, Collection<String>> returnMap = new LinkedHashMap<>(4);

        for (String eciAdapterType : inEciAdapterTypes) {
            // Types with no esb.files subsection are left out of the result rather than mapped to
            // an empty collection.
            PropertiesAccessor filesConfigSection = typesConfigSection.getSubpropertiesAccessor(eciAdapterType, "esb", "files");
            if (filesConfigSection == null) {
                continue;
            }

            // A LinkedHashSet keeps common files first, then node-type files, and drops repeats: a
            // file listed in both appears once, at its common position.
            Collection<String> adapterEsbFiles = new LinkedHashSet<>(8);

            CharSequence commonEsbFilesString = filesConfigSection.getResolvedStringPropertyValue("common");
            if (commonEsbFilesString != null) {
                loadEntriesFromCsv(adapterEsbFiles, commonEsbFilesString);
            }

            // The node type is mapped to its lowercase key, e.g. WORKER reads the value under
            // "node-type" then "worker".
            String eciConfigNodeType = eciNodeType2ConfigNodeType(_eciConfiguration.getEciNodeType());
            CharSequence nodeEsbFilesString = filesConfigSection.getResolvedStringPropertyValue("node-type", eciConfigNodeType);
            if (nodeEsbFilesString != null) {
                loadEntriesFromCsv(adapterEsbFiles, nodeEsbFilesString);
            }

            returnMap.put(eciAdapterType, adapterEsbFiles);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getEsbConfigContextFilesForAdapterTypes(%s) returns(%s)", inEciAdapterTypes, returnMap));
        }

        return returnMap;
    }

    /**
     * Retrieves optional direct connection property for the adapter.
     *
     * @param inEciAdapterId adapter ID
     * @return connection property value (or <code>null</code>)
     */
    @Nullable
    public String getAdapterDirectConnect(@NotNull String inEciAdapterId) {
        return getAdapterPropertyValue(inEciAdapterId, "directConnection");
    }

    /**
     * Retrieves optional JMS broker connection property for the adapter.
     *
     * @param inEciAdapterId adapter ID
     * @return JMS broker connection property value (or <code>null</code>)
     */
    @Nullable
    public String getAdapterJmsBroker(@NotNull String inEciAdapterId) {
        return getAdapterPropertyValue(inEciAdapterId, "brokerUrl");
    }

    /**
     * Retrieves optional JMS inbound queue name for the adapter.
     *
     * @param inEciAdapterId adapter ID
     * @return  JMS inbound queue name (or <code>null</code>)
     */
    @Nullable
    public String getAdapterInboundQueueName(@NotNull String inEciAdapterId) {
        return getAdapterPropertyValue(inEciAdapterId, "inboundQueue");
    }

    /**
     * Retrieves optional JMS outbound queue name for the adapter.
     *
     * @param inEciAdapterId adapter ID
     * @return  JMS outbound queue name (or <code>null</code>)
     */

    @Nullable
    public String getAdapterOutboundQueueName(@NotNull String inEciAdapterId) {
        return getAdapterPropertyValue(inEciAdapterId, "outboundQueue");
    }

    @Nullable
    private static String getUniqueAdapterId(@NotNull String... inEciAdapterIds) {
        // Exactly one ID is returned as is; an empty array or several IDs give null, with the
        // candidates logged at debug level.
        if (inEciAdapterIds.length == 1) {
            return inEciAdapterIds[0];
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("unique ECI adapter requested but(%s) found", Arrays.asList(inEciAdapterIds)));
        }
        return null;
    }

    private static boolean canFind(
            @Nullable String inAdapterType,
            @NotNull String... inAdapterTypes
    ) {
        // A null type never matches, so adapters without a type property drop out whenever types
        // are requested.
        if (inAdapterType == null) {
            return false;
        }

        for (String adapterType : inAdapterTypes) {
            // Comparison is exact and case-sensitive.
            if (inAdapterType.equals(adapterType)) {
                return true;
            }
        }

        return false;
    }

    private static void loadEntriesFromCsv(@NotNull Collection<String> inOutEsbFiles, @NotNull CharSequence inEsbFilesCsv) {
        // The pattern absorbs spaces around commas but not at either end; the trim and empty check
        // below handle those, e.g. " a.xml , ,b.xml " yields "a.xml" and "b.xml".
        String[] arrayFromEsbFilesCsv = TRIMMED_CSV_PARSER_DELIMITER_PATTERN.split(inEsbFilesCsv);
        if (arrayFromEsbFilesCsv.length == 0) {
            return;
        }

        for (String entryFromEsbFilesCsv : arrayFromEsbFilesCsv) {
            String esbFilesEntry = entryFromEsbFilesCsv.trim();
            if (!esbFilesEntry.isEmpty()) {
                inOutEsbFiles.add(esbFilesEntry);
            }
        }
    }

    @NotNull
    private static String eciNodeType2ConfigNodeType(@NotNull IEciConfiguration.EciNodeType inEciNodeType) {
        // Each listed node type maps to the lowercase key used under "node-type" in the ESB files
        // section.
        switch (inEciNodeType) {
        case MASTER:
            return "master";

        case WORKER:
            return "worker";

        case DEV:
            return "dev";
        }

        // Reached only for a constant not handled by the switch above, so adding a node type
        // requires a case here.
        throw new IllegalArgumentException(String.format("inEciNodeType(%s)", inEciNodeType));
    }

    @Nullable
    private String getAdapterPropertyValue(@NotNull String inEciAdapterId, @NotNull String inEciAdapterPropertyName) {
        return _eciConfiguration.adapterProperties(inEciAdapterId).getProperty(inEciAdapterPropertyName);
    }

    @NotNull
    private List<String> getEnabledEciAdapterStringPropertyValues(@NotNull String inEciAdapterPropertyName) {
        List<String> enabledEciAdapterIds = _eciConfiguration.getEnabledEciAdapterIds();
        Set<String> enabledEciAdapterValues = new LinkedHashSet<>(enabledEciAdapterIds.size());

        for (String eciAdapterId : enabledEciAdapterIds) {
            enabledEciAdapterValues.add(_eciConfiguration.adapterProperties(eciAdapterId).getProperty(inEciAdapterPropertyName));
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("enabled ECI AdapterIds(%s) property(%s) values(%s)", enabledEciAdapterIds, inEciAdapterPropertyName, enabledEciAdapterValues));
        }

        // The set is copied into a new list, so callers get a list they can change without
        // touching anything held here.
        return new ArrayList<>(enabledEciAdapterValues);
    }

    private final IEciConfiguration _eciConfiguration;

    private static final Logger LOGGER = Logger.getLogger(EciConfigurationAccessor.class);

    /**
     * Splits on a comma together with any whitespace on either side of it; whitespace at the very
     * start or end of the input is kept.
     */
    private static final Pattern TRIMMED_CSV_PARSER_DELIMITER_PATTERN = Pattern.compile("\\s*,\\s*");
}
