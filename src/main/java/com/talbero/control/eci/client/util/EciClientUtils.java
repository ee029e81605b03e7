package com.talbero.control.eci.client.util;

import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * This class should contain all utils methods which are related to {@link com.talbero.control.eci.client.EciClientService}
 *
 */
public class EciClientUtils {

    /**
     * All members are static, so instances are never needed.
     */
    private EciClientUtils() {

    }

    /**
     * Converts list of {@link EciSqlQueryOverride} to map<EciQuery name, EciQuery Content>
     *
     * @param inEciSqlQueryOverrides the query overrides
     * @return map of query name to query content
     */
    public static Map<String, String> mapToQueryString(@NotNull List<EciSqlQueryOverride> inEciSqlQueryOverrides) {
        // Two overrides with the same query name make toMap throw IllegalStateException, and a
        // null content throws NullPointerException. The resulting map keeps no list order.
        return inEciSqlQueryOverrides.stream()
                .collect(Collectors.toMap(EciSqlQueryOverride::getQueryName, EciSqlQueryOverride::getQueryContent));
    }

    /**
     * Converts initialization parameters map entity to loggable string
     *
     * @param inInitializationParams passed into
     * @return properties as loggable string instead of pure map
     */
    public static String convertEciInitParamsToLoggableString(@NotNull Map<String, Map<String, String>>
                                                                      inInitializationParams) {
        // The separator closes each group before the next, and the final concat closes the last
        // one. For example, {db={url=x, user=u}} gives "db={", "url=x", "user=u", "}" on separate
        // lines. An empty map still yields a lone "}" line.
        return inInitializationParams.entrySet().stream().map(inEntry -> inEntry.getKey() + "={"
                + System.lineSeparator() +
                inEntry.getValue().entrySet().stream().map(inE -> inE.getKey() + "=" + inE.getValue())
                        .collect(Collectors.joining(System.lineSeparator())))
                .collect(Collectors.joining(System.lineSeparator() + "}" + System.lineSeparator()))
                .concat(System.lineSeparator() + "}" + System.lineSeparator());
    }

    /**
     * Converts missing required ECI properties entity to loggable string
     * @param inProperties the missing properties
     * @return properties as loggable string, one per line
     */
    public static String convertMissingRequiredEciPropertiesToLoggableString(@NotNull Map<String, String> inProperties) {
        // For example, {url=null, dbType=oracle} gives "url = null" and "dbType = oracle" on two
        // lines. An empty map gives "".
        return inProperties.entrySet().stream().map(inEntry -> inEntry.getKey() + " = " + inEntry.getValue()).
                collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * get business coordinates from user scope coordinate
     *
     * @param inUserContext the user context
     * @return business coordinates, taken from the system user context when the given one has none
     */
    public static String getScope(@NotNull UserContext inUserContext) {
        String businessCoordinates = inUserContext.getScopeCoordinate().getBusinessCoords();

        // Only an empty string triggers the fallback. A null coordinate string throws on isEmpty.
        if (businessCoordinates.isEmpty()){
            // Reads coordinates from the system user context built for the same scope coordinate.
            UserContext updatedUserContext = UserContextUtils.getSystemUserContext(inUserContext.getScopeCoordinate());
            return updatedUserContext.getScopeCoordinate().getBusinessCoords();
        }

        return businessCoordinates;
    }
}
