/*
 * Builds a Mule/Spring XML snippet that declares one DBCP BasicDataSource bean for each enabled
 * ECI adapter with a DBDRIVER setting, followed by a jdbc:connector bound to that datasource.
 * getXml reads each adapter's settings through an accessor that combines the adapter-scoped
 * properties with the top-level ECI properties. It escapes the string values into XML attributes
 * and collects the generated bean ids. The connector is appended only when exactly one datasource
 * was produced. getAttributeValue contributes nothing.
 */
package com.talbero.control.esb;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.framework.esb.server.configuration.ESBConfigSnippetGenerator;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDynamicMuleConfigurer implements ESBConfigSnippetGenerator {

    public ControlDynamicMuleConfigurer() {
        LOGGER.debug("instantiated");
    }

    @NotNull
    public String getXml(@NotNull String inType) throws BizFailure {
        // Any requested type other than the outbound connector constant gets an empty string,
        // meaning this generator adds nothing for it.
        if (!CARINABEAN_TYPE_OUTBOUNDTEAMSJDBCCONNECTOR.equals(inType)) {
            return "";
        }
        IEciConfiguration eciConfiguration = EciConfigurationHelper.getEciConfiguration();
        PropertiesAccessor eciPropertiesAccessor = eciConfiguration.getPropertiesAccessor();
        StringBuilder builder = new StringBuilder();
        List<String> eciAdapterIds = eciConfiguration.getEnabledEciAdapterIds();
        List<String> jdbcDatasourceIds = new LinkedList<>();
        String driverName, dbUrl, userName, password, maxWait, logAbandoned;
        Integer maxActive, maxIdle;
        for (String eciAdapterId : eciAdapterIds) {
            // Settings are read under "com.talbero.eci" scoped to this adapter id, combined with the
            // top-level ECI properties.
            PropertiesAccessor eciAdapterPropertiesAccessor = eciPropertiesAccessor.getSubpropertiesAccessor("com.talbero.eci", eciAdapterId).getConcatenatedAccessor(eciPropertiesAccessor);
            driverName = getAppSettingValue(eciAdapterPropertiesAccessor, "DBDRIVER");
            // An adapter without a driver setting gets no datasource at all, even if its other DB
            // settings are present.
            if (driverName == null) {
                continue;
            }
            try {
                // DBURI, DBUSERNAME and DBPASSWORD must be non-empty. The optional settings may be
                // null and are simply omitted from the bean.
                dbUrl = getRequiredAppSettingValue(eciAdapterPropertiesAccessor, "DBURI");
                userName = getRequiredAppSettingValue(eciAdapterPropertiesAccessor, "DBUSERNAME");
                password = getRequiredAppSettingValue(eciAdapterPropertiesAccessor, "DBPASSWORD");
                maxWait = getAppSettingValue(eciAdapterPropertiesAccessor, "DBMAXWAIT");
                logAbandoned = getAppSettingValue(eciAdapterPropertiesAccessor, "DBLOGABANDONED");
                // The pool sizes are read as Integers, so they are written below without XML
                // escaping.
                maxActive = eciAdapterPropertiesAccessor.getRawPropertyValue(Integer.class, "DBMAXACTIVE");
                maxIdle = eciAdapterPropertiesAccessor.getRawPropertyValue(Integer.class, "DBMAXIDLE");
            } catch (BizViolation bizViolation) {
                throw BizFailure.wrap(bizViolation);
            }
            // Every non-word character becomes an underscore so the id is a plain bean name. For
            // example, adapter "teams-1.a" gives "jdbcConnector_teams_1_a". Two adapter ids that
            // differ only in such characters would produce the same id.
            String jdbcDatasourceId = String.format("jdbcConnector_%s", eciAdapterId.replaceAll("\\W", "_"));
            LOGGER.debug(String.format("generating JDBC datasource id(%s)", jdbcDatasourceId));
            jdbcDatasourceIds.add(jdbcDatasourceId);
            builder.append("<spring:bean id=\"" + jdbcDatasourceId + "\" class=\"org.apache.commons.dbcp.BasicDataSource\">\r\n")
                    .append("        <spring:property name=\"driverClassName\" value=\"" + StringEscapeUtils.escapeXml(driverName) + "\"/>\r\n")
                    .append("        <spring:property name=\"url\" value=\"" + StringEscapeUtils.escapeXml(dbUrl) + "\"/>\r\n");
            if (StringUtils.isNotEmpty(maxWait)) {
                builder.append("        <spring:property name=\"maxWait\" value=\"" + StringEscapeUtils.escapeXml(maxWait) + "\"/>\r\n");
            }
            if (StringUtils.isNotEmpty(logAbandoned)) {
                builder.append("        <spring:property name=\"logAbandoned\" value=\"" + StringEscapeUtils.escapeXml(logAbandoned) + "\"/>\r\n");
            }
            if (maxActive != null) {
                builder.append("        <spring:property name=\"maxActive\" value=\"" + maxActive + "\"/>\r\n");
            }
            if (maxIdle != null) {
                builder.append("        <spring:property name=\"maxIdle\" value=\"" + maxIdle + "\"/>\r\n");
            }
            builder.append("        <spring:property name=\"username\" value=\"" + StringEscapeUtils.escapeXml(userName) + "\"/>\r\n")
                    .append("        <spring:property name=\"password\" value=\"" + StringEscapeUtils.escapeXml(password) + "\"/>\r\n")
                    .append("    </spring:bean>\r\n\n");
        }
        // No adapter had a driver configured, so no datasource or connector is emitted.
        if (jdbcDatasourceIds.isEmpty()) {
            return "";
        }
        // The bean XML for every adapter has already been built at this point, but with two or
        // more datasources none of it is returned. The exception lists the generated ids.
        if (jdbcDatasourceIds.size() != 1) {
            throw new UnsupportedOperationException(String.format("only one JDBC datasource currently supported; found configuration for %d %s", jdbcDatasourceIds.size(), jdbcDatasourceIds));
        }
        // The connector refers by name to the query runner, result handler, strategy factory and
        // query map beans, which this snippet does not define, so they must resolve in the
        // surrounding configuration.
        builder.append("    <jdbc:connector\r\n")
                .append("        name=\"teamsSparcsConnector\"\r\n")
                .append("        dataSource-ref=\"" + jdbcDatasourceIds.get(0) + "\"\r\n")
                .append("        queryRunner-ref=\"generatedKeyQueryRunner\"\r\n")
                .append("        resultSetHandler-ref=\"resultHandler\">\r\n")
                .append("        <spring:property name=\"sqlStatementStrategyFactory\" ref=\"LongGkeySqlStatementStrategyFactory\"/>\r\n")
                .append("        <spring:property name=\"queries\" ref=\"queryMap\"/>\r\n")
                .append("    </jdbc:connector>\r\n");
        return builder.toString();
    }

    @NotNull
    public String getAttributeValue(@NotNull String inAttr) {
        // No attribute values are supplied for any attribute name.
        return "";
    }

    @Nullable
    private String getAppSettingValue(@NotNull PropertiesAccessor inEciPropertiesAccessor, @NotNull String inEciSettingName) {
        // Returns null when the setting is absent. Callers treat null as "not configured".
        return inEciPropertiesAccessor.getResolvedStringPropertyValue(inEciSettingName);
    }

    @NotNull
    private String getRequiredAppSettingValue(@NotNull PropertiesAccessor inEciPropertiesAccessor, @NotNull String inEciSettingName) throws BizViolation {
        String controlPropertyValue = getAppSettingValue(inEciPropertiesAccessor, inEciSettingName);
        // Both null and the empty string count as missing. The BizViolation carries the setting
        // name.
        if (StringUtils.isEmpty(controlPropertyValue)) {
            throw BizViolation.create(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, null, String.format("required ECI property(%s) value is missing", inEciSettingName));
        }
        assert(controlPropertyValue != null);
        return controlPropertyValue;
    }

    private static final Logger LOGGER = Logger.getLogger(ControlDynamicMuleConfigurer.class);
    public static final String CARINABEAN_TYPE_OUTBOUNDTEAMSJDBCCONNECTOR = "outboundTeamsJdbcConnector";

}
