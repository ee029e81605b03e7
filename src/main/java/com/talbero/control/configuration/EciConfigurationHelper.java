package com.talbero.control.configuration;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.talbero.control.database.eci.EciDatabaseHelper;
import com.talbero.control.eci.DefaultEciAdapterFactory;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.portal.IEciBizFacade;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static access to the ECI configuration and biz facade. An override set here, when non-null,
 * takes precedence over the Spring bean for the whole process.
 */
public final class EciConfigurationHelper {

    /**
     * Clears the configuration override and the adapter factory override that setUpOverride sets.
     * The biz facade override is left as is.
     */
    public static void tearDownOverride() {
        setEciConfigurationOverride(null);
        EciAdapterHelper.setEciAdapterFactoryOverride(null);
    }

    @Deprecated
    public static void setUpOverride(
            @NotNull String inEciAdapterId,
            @NotNull String inConnectionOverride
    ) {
        // The expected form is type/dbType/host/instance/user/password, e.g. "T/Oracle/h/ORCL/u/p"
        // gives jdbc:oracle:thin:@h:ORCL. A "/" inside the user or password changes the part
        // count. String.split drops a trailing empty part, so an empty password gives five parts
        // and is rejected.
        final String[] overrideParts = inConnectionOverride.split("/");
        final int nCanonicalStringParts = 6;
        Preconditions.checkArgument(
                overrideParts.length == nCanonicalStringParts,
                "override(%s) has(%s) parts; should have(%s)",
                inConnectionOverride,
                overrideParts.length,
                nCanonicalStringParts);

        final String dbUri;
        final String userName;
        final String password;
        final DatabaseType dbType;
        final String eciType = overrideParts[0];
        final String dbTypeString = overrideParts[1];
        final String hostString = overrideParts[2];
        final String instanceString = overrideParts[3];
        userName = overrideParts[4];
        password = overrideParts[5];

        // The database type is matched case-insensitively here. The DBTYPE written below comes
        // from dbType.getName(), not from the input text.
        if ("Oracle".equalsIgnoreCase(dbTypeString)) {
            dbUri = String.format("jdbc:oracle:thin:@%s:%s", hostString, instanceString);
            dbType = DatabaseType.ORACLE;
        } else if ("SQLServer".equalsIgnoreCase(dbTypeString)) {
            dbUri = String.format("jdbc:jtds:sqlserver://%s/%s", hostString, instanceString);
            dbType = DatabaseType.SQLSERVER;
        } else {
            throw new IllegalArgumentException(String.format("unsupported database type(%s)", dbTypeString));
        }

        final Properties eciProperties = new Properties();
        eciProperties.setProperty(EciConfiguration.getEciPropertyFullName(inEciAdapterId, "DBDRIVER"), EciDatabaseHelper.getDefaultJdbcDriver(dbType));
        eciProperties.setProperty(EciConfiguration.getEciPropertyFullName(inEciAdapterId, "DBUSERNAME"), userName);
        eciProperties.setProperty(EciConfiguration.getEciPropertyFullName(inEciAdapterId, "DBPASSWORD"), password);
        eciProperties.setProperty(EciConfiguration.getEciPropertyFullName(inEciAdapterId, "DBTYPE"), dbType.getName());
        eciProperties.setProperty(EciConfiguration.getEciPropertyFullName(inEciAdapterId, "DBURI"), dbUri);
        // Every adapter set up this way gets this same fixed coordinate, so getAdapterIds with a
        // scope finds it only for that coordinate.
        eciProperties.setProperty(EciConfiguration.getEciPropertyFullName(inEciAdapterId, "coordinate"), "OPR1/CPX11/FCY111/YRD1111");
        eciProperties.setProperty(EciConfiguration.getEciPropertyFullName(inEciAdapterId, "type"), eciType);
        // The new configuration holds only this adapter's properties. While it is set, adapters
        // from the default configuration are not visible.
        EciConfiguration newEciConfiguration = new EciConfiguration(EciConfiguration.getCalculatedEciNodeType(), eciProperties);
        // The configuration and factory overrides are set together, so the factory works from the
        // same configuration that getEciConfiguration returns.
        setEciConfigurationOverride(newEciConfiguration);
        EciAdapterHelper.setEciAdapterFactoryOverride(new DefaultEciAdapterFactory(newEciConfiguration));
    }

    @NotNull
    public static IEciConfiguration getDefaultEciConfiguration() {
        // The bean is looked up on every call. Nothing is cached here.
        return (IEciConfiguration) PortalApplicationContext.getBean("controlEciConfigurationBean");
    }

    @NotNull
    public static IEciBizFacade getDefaultEciBizFacade() {
        return (IEciBizFacade) PortalApplicationContext.getBean("eciBizFacade");
    }

    @NotNull
    public static IEciConfiguration getEciConfiguration() {
        // A non-null override wins. Otherwise the Spring bean is used.
        if (_eciConfigurationOverride != null) {
            return _eciConfigurationOverride;
        }

        return getDefaultEciConfiguration();
    }

    @NotNull
    public static IEciBizFacade getEciBizFacade() {
        if (_eciBizFacadeOverride != null) {
            return _eciBizFacadeOverride;
        }

        return getDefaultEciBizFacade();
    }

    @Deprecated
    public static void setEciConfigurationOverride(@Nullable IEciConfiguration inEciConfigurationOverride) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("setEciConfigurationOverride(%s)", inEciConfigurationOverride));
        _eciConfigurationOverride = inEciConfigurationOverride;
    }

    public static void setEciBizFacadeOverride(@Nullable IEciBizFacade inEciBizFacadeOverride) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("setEciBizFacadeOverride(%s)", inEciBizFacadeOverride));
        _eciBizFacadeOverride = inEciBizFacadeOverride;
    }

    /**
     * @deprecated Use {@link EciConfigurationAccessor#getEnabledEciAdapterTypes}
     */
    @Deprecated
    @NotNull
    public static List<String> getEnabledEciAdapterTypes() {
        // Honours the configuration override.
        return new EciConfigurationAccessor(getEciConfiguration()).getEnabledEciAdapterTypes();
    }

    /**
     * @deprecated Use {@link EciConfigurationAccessor#getEnabledEciAdapterTypes}
     *
     */
    @Deprecated
    @NotNull
    public static List<String> getDefaultEnabledEciAdapterTypes() {
        // Always reads the Spring bean and ignores any override.
        return new EciConfigurationAccessor(getDefaultEciConfiguration()).getEnabledEciAdapterTypes();
    }

    /**
     * Returns the class names of the enabled ECI adapters, in the order of {@link #getEnabledEciAdapterTypes()};
     * a type with no known class is left out.
     */
    @NotNull
    public static List<String> getEnabledEciAdapterClassNames() {
        final List<String> classNames = new ArrayList<>();
        for (String adapterType : getEnabledEciAdapterTypes()) {
            final String className = EciAdapterHelper.getClassNameFromType(adapterType);
            if (className != null) {
                classNames.add(className);
            }
        }
        return classNames;
    }

    /**
     * @deprecated Use {@link EciAdapterHelper#getUserContext}
     */
    @Deprecated
    @NotNull
    public static UserContext getUserContext(@NotNull String inAdapterId) {
        return EciAdapterHelper.getUserContext(inAdapterId);
    }

    /**
     * @deprecated access via {@link EciConfigurationAccessor#getAdapterIdsMatchingPredicate}
     */
    @Deprecated
    @NotNull
    public static String[] getAdapterIdsMatchingPredicate(@NotNull Predicate<PropertyGettable<String>> inAdapterPropertyGettablePredicate) {
        return new EciConfigurationAccessor(getEciConfiguration()).getAdapterIdsMatchingPredicate(inAdapterPropertyGettablePredicate);
    }

    /**
     * @deprecated access via {@link EciConfigurationAccessor#getOptionalUniqueAdapterIdForType}
     */
    @Deprecated
    @Nullable
    public static String getUniqueAdapterId(@NotNull String... inEciAdapterIds) {
        // Same rule as the accessor: exactly one ID is returned, while zero or several give null.
        if (inEciAdapterIds.length == 1) {
            return inEciAdapterIds[0];
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("unique ECI adapter requested but(%s) found", Arrays.asList(inEciAdapterIds)));
        }
        return null;
    }

    /**
     * @deprecated Use {@link EciConfigurationAccessor#getAdapterIds}
     */
    @Deprecated
    @NotNull
    public static String[] getAdapterIds(
            @Nullable final ScopeCoordinates inUserScopeCoordinates,
            @NotNull final String... inAdapterTypes
    ) {
        return new EciConfigurationAccessor(getEciConfiguration()).getAdapterIds(inUserScopeCoordinates, inAdapterTypes);
    }

    /**
     * @deprecated Use {@link EciConfigurationAccessor#getOptionalUniqueAdapterIdForType}
     */
    @Deprecated
    @Nullable
    public static String getOptionalUniqueAdapterIdForType(@NotNull String... inEciAdapterTypes) {
        return new EciConfigurationAccessor(getEciConfiguration()).getOptionalUniqueAdapterIdForType(inEciAdapterTypes);
    }

    /**
     * @deprecated Use {@link EciConfigurationAccessor#getRequiredUniqueAdapterIdForType}
     */
    @Deprecated
    @NotNull
    public static String getRequiredUniqueAdapterIdForType(@NotNull String... inEciAdapterTypes) {
        return new EciConfigurationAccessor(getEciConfiguration()).getRequiredUniqueAdapterIdForType(inEciAdapterTypes);
    }

    /**
     * @deprecated Use {@link EciConfigurationAccessor#getEciAdapterTypeForId}
     */
    @Deprecated
    @Nullable
    public static String getEciAdapterTypeForId(@NotNull String inEciAdapterId) {
        return new EciConfigurationAccessor(getEciConfiguration()).getEciAdapterTypeForId(inEciAdapterId);
    }

    /**
     * @deprecated Use {@link EciConfigurationAccessor#getEciDatabaseTypeForId}
     */
    @Deprecated
    @Nullable
    public static DatabaseType getEciDatabaseTypeForId(@NotNull String inEciAdapterId) {
        return new EciConfigurationAccessor(getEciConfiguration()).getEciDatabaseTypeForId(inEciAdapterId);
    }

    /**
     * Retrieves all event bus messages configured to be subscribed for each ECI adapter type.
     * @param inEciAdapterTypes the ECI adapter types to look up
     * @return shallow defensive copy of adapter types, primary entity types, and event bus messages
     * @deprecated Use {@link EciConfigurationAccessor#getSubscribedEventBusMessagesForAdapterTypes}
     */
    @Deprecated
    @NotNull
    public static Map<String, Map<String, Set<String>>> getSubscribedEventBusMessagesForAdapterTypes(@NotNull Iterable<String> inEciAdapterTypes) {
        return new EciConfigurationAccessor(getEciConfiguration()).getSubscribedEventBusMessagesForAdapterTypes(inEciAdapterTypes);
    }

    /**
     * returns a map, for each input ECI adapter type, to the list of ESB configuration files for that adapter
     * @param inEciAdapterTypes iterable over ECI adapter types
     * @return shallow defensive copy of each ECI adapter type, and list of ESB configuration file
     *      locations/identifiers, from the ECI configuration
     *
     * @deprecated Use {@link EciConfigurationAccessor#getEsbConfigContextFilesForAdapterTypes}
     */
    @Deprecated
    @NotNull
    public static Map<String, Collection<String>> getEsbConfigContextFilesForAdapterTypes(@NotNull Iterable<String> inEciAdapterTypes) {
        return new EciConfigurationAccessor(getEciConfiguration()).getEsbConfigContextFilesForAdapterTypes(inEciAdapterTypes);
    }

    /**
     * Retrieves optional direct connection property for the adapter.
     * @param inEciAdapterId adapter ID
     * @return connection property value (or <code>null</code>)
     *
     * @deprecated Use {@link EciConfigurationAccessor#getAdapterDirectConnect}
     */
    @Deprecated
    @Nullable
    public static String getAdapterDirectConnect(@NotNull String inEciAdapterId) {
        return new EciConfigurationAccessor(getEciConfiguration()).getAdapterDirectConnect(inEciAdapterId);
    }

    /**
     * Retrieves optional JMS broker connection property for the adapter.
     * @param inEciAdapterId adapter ID
     * @return JMS broker connection property value (or <code>null</code>)
     *
     * @deprecated Use {@link EciConfigurationAccessor#getAdapterJmsBroker}
     */
    @Deprecated
    @Nullable
    public static String getAdapterJmsBroker(@NotNull String inEciAdapterId) {
        return new EciConfigurationAccessor(getEciConfiguration()).getAdapterJmsBroker(inEciAdapterId);
    }

    /**
     * Retrieves optional JMS inbound queue name for the adapter.
     * @param inEciAdapterId adapter ID
     * @return  JMS inbound queue name (or <code>null</code>)
     *
     * @deprecated Use {@link EciConfigurationAccessor#getAdapterInboundQueueName}
     */
    @Deprecated
    @Nullable
    public static String getAdapterInboundQueueName(@NotNull String inEciAdapterId) {
        return new EciConfigurationAccessor(getEciConfiguration()).getAdapterInboundQueueName(inEciAdapterId);
    }

    /**
     * Retrieves optional JMS outbound queue name for the adapter.
     * @param inEciAdapterId adapter ID
     * @return  JMS outbound queue name (or <code>null</code>)
     *
     * @deprecated Use {@link EciConfigurationAccessor#getAdapterOutboundQueueName}
     */
    @Deprecated
    @Nullable
    public static String getAdapterOutboundQueueName(@NotNull String inEciAdapterId) {
        return new EciConfigurationAccessor(getEciConfiguration()).getAdapterOutboundQueueName(inEciAdapterId);
    }

    /**
     * @param inEciAdapterType adapter type
     * @return unique adapter ID for provided type (or <code>null</code>)
     *
     * @deprecated Use {@link EciConfigurationAccessor#getOptionalUniqueAdapterIdForType}
     */
    @Deprecated
    public static String getAdapterIdForType(@NotNull String inEciAdapterType) {
        // Single-type form of getOptionalUniqueAdapterIdForType. It returns null when zero or
        // several enabled adapters have this type.
        return new EciConfigurationAccessor(getEciConfiguration()).getOptionalUniqueAdapterIdForType(inEciAdapterType);
    }

    private EciConfigurationHelper() {
        // utility class
    }

    /**
     * Static and volatile, so a value set by one thread is seen by others, and it applies to every
     * caller in the class loader until cleared.
     */
    private static volatile IEciConfiguration _eciConfigurationOverride;

    private static volatile IEciBizFacade _eciBizFacadeOverride;

    private static final Logger LOGGER = Logger.getLogger(EciConfigurationHelper.class);
}
