/*
 * Builds XML snippets for the Mule configuration on demand, picking the kind of snippet from a
 * type string passed to getXml. A "renderEciAdapterTemplate:" prefix loads the named resource as
 * an XSLT stylesheet and runs it over an XML rendering of the enabled ECI adapter properties. An
 * "injectFile:" prefix returns a file's text as is. The exact type "outboundAutoDbJdbcConnector"
 * emits Spring datasource beans and one JDBC connector for autodb or teams adapters, and any other
 * type yields an empty string. Template rendering reads the ECI configuration held by the
 * instance, while the connector path reads the default configuration through a static call.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Function;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciAdapterConfigurationPropertyExtractor;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.XsltTransformerUtil;
import com.talbero.framework.esb.server.configuration.ESBConfigSnippetGenerator;
import com.talbero.framework.util.BizFailure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * <p>Pull some of the dynamically-loaded per-site Control Mule configuration resources out of the static .xml files
 * for Control Mule.</p>
 */
@SuppressWarnings({"ClassHasNoToStringMethod", "HardCodedStringLiteral"})
public class ControlDynamicMuleConfigurer implements ESBConfigSnippetGenerator {

    // Uses the configuration returned by EciConfigurationHelper.getEciConfiguration() at
    // construction time; later changes to that helper's result are not seen by this instance.
    public ControlDynamicMuleConfigurer() {
        this(EciConfigurationHelper.getEciConfiguration());
    }

    // The stored configuration feeds only template rendering and the adapter property XML; the
    // JDBC connector snippet ignores it and reads the default ECI configuration instead.
    @SuppressWarnings({"ConstructorWithTooManyParameters"})
    public ControlDynamicMuleConfigurer(@NotNull final IEciConfiguration inEciConfiguration) {
        _eciConfiguration = inEciConfiguration;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("instantiated with: " + _eciConfiguration);
        }
    }

    // Delegates all work to getXmlInternal and only adds a debug log of the result length; the
    // result is never null, and an unrecognised type gives an empty string rather than an error.
    @Override
    @NotNull
    public String getXml(@NotNull final String inType) throws BizFailure {
        final String xmlInternal = getXmlInternal(inType);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getXml(%s) returns %d characters", inType, xmlInternal.length()));
        }
        return xmlInternal;
    }

    // Returns an empty string for every attribute name; no attribute values are supplied by this
    // generator.
    @NotNull
    public String getAttributeValue(@NotNull final String inAttr) {
        return "";
    }

    // The two prefix checks run before the exact-match check, and the prefix is stripped from what
    // follows it. For example, "renderEciAdapterTemplate:classpath:x.xsl" renders
    // "classpath:x.xsl", and "injectFile:" alone passes an empty filename on.
    @NotNull
    private String getXmlInternal(@NotNull final String inType) throws BizFailure {
        if (inType.startsWith(RENDER_ECI_ADAPTER_TEMPLATE)) {
            final String eciAdapterTemplateFilename = inType.substring(RENDER_ECI_ADAPTER_TEMPLATE.length());
            try {
                return renderTemplate(eciAdapterTemplateFilename);
            } catch (IOException ioException) {
                LOGGER.error(
                        ExceptionUtils.getCaughtThrowableMessage(
                                ioException,
                                String.format(
                                        "ECI adapter template(%s) not rendered; re-throwing as BizFailure",
                                        eciAdapterTemplateFilename
                                )
                        )
                );
                throw BizFailure.wrap(ioException);
            }
        } else if (inType.startsWith(INJECT_FILE)) {
            // The text after "injectFile:" is taken as the path and handed straight to the file
            // loader with no further checks.
            return injectFile(inType.substring(INJECT_FILE.length()));
        } else if (CARINABEAN_TYPE_OUTBOUNDAUTODBJDBCCONNECTOR.equals(inType)) {
            return renderOutboundAutoDbJdbcConnectors();
        }
        return "";
    }

    /**
     * Renders the JDBC datasource and connector snippets for the enabled AutoDB/TEAMS ECI adapters.
     */
    @SuppressWarnings({"InstanceVariableNamingConvention"})
    @Deprecated
    @NotNull
    private static String renderOutboundAutoDbJdbcConnectors() {
        // Keeps only adapters whose "type" property is exactly "autodb" or "teams"; an adapter
        // with no type or any other value is dropped.
        final Function<Map<String, String>, Boolean> jdbcTypeFilter = new Function<Map<String, String>, Boolean>() {
            @Override
            @SuppressWarnings({"unchecked"})
            public Boolean apply(final Map<String, String> inStringObjectMap) {
                final Object eciAdapterType = inStringObjectMap.get("type");
                return ("autodb".equals(eciAdapterType) ||
                        "teams".equals(eciAdapterType));
            }
        };
        // Reads the default ECI configuration, not _eciConfiguration, so the instance passed to
        // the constructor has no effect on this snippet.
        final Map<String, Map<String, String>> enabledEciAdapterPropertyMaps =
                EciAdapterConfigurationPropertyExtractor.getEnabledEciAdapterConfigurationAsPropertyMaps(
                        EciConfigurationHelper.getDefaultEciConfiguration(),
                        jdbcTypeFilter
                );
        final StringBuilder builder = new StringBuilder(1024);
        // Collects one id per adapter so the count can be checked after the loop, which allows at
        // most one datasource.
        final List<String> jdbcDatasourceIds = new LinkedList<>();
        for (Map.Entry<String, Map<String, String>> enabledEciAdapterPropertyMapsEntry : enabledEciAdapterPropertyMaps.entrySet()) {
            final CharSequence eciAdapterId = enabledEciAdapterPropertyMapsEntry.getKey();
            final Map<String, String> eciAdapterProperties = enabledEciAdapterPropertyMapsEntry.getValue();
            // Every value is XML-escaped because it is placed inside a double-quoted attribute;
            // commons-lang escapeXml returns null for a null input, so the null checks below still
            // see absent properties.
            final String driverName = StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBDRIVER"));
            final String dbUrl = StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBURI"));
            final String maxWait = StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBMAXWAIT"));
            final String logAbandoned = StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBLOGABANDONED"));
            final String userName = StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBUSERNAME"));
            final String password = StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBPASSWORD"));
            final String maxActive =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBMAXACTIVE"));
            final String maxIdle =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBMAXIDLE"));
            final String removeAbandoned =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBREMOVEABANDONED"));
            final String removeAbandonedTimeout =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBREMOVEABANDONEDTIMEOUT"));
            final String testOnBorrow =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBTESTONBORROW"));
            final String testOnReturn =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBTESTONRETURN"));
            final String testWhileIdle =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBTESTWHILEIDLE"));
            final String validationQuery =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBVALIDATIONQUERY"));
            final String connectionProperties =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBCONNECTIONPROPERTIES"));
            final String defaultAutoCommit =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBDEFAULTAUTOCOMMIT"));
            final String initialSize =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBINITIALSIZE"));
            final String minEvictableIdleTimeMillis =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBMINEVICTABLEIDLETIMEMILLIS"));
            final String timeBetweenEvictionRunsMillis =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBTIMEBETWEENEVICTIONRUNSMILLIS"));
            final String minIdle =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBMINIDLE"));
            final String validationInterval =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBVALIDATIONINTERVAL"));
            final String jdbcInterceptors =
                    StringEscapeUtils.escapeXml(eciAdapterProperties.get("DBJDBCINTERCEPTORS"));
            // Turns the adapter id into a bean id by replacing each non-word character with '_'.
            // For example, "auto-db 1" becomes "jdbcConnector_auto_db_1".
            final String jdbcDatasourceId =
                    String.format(
                            "jdbcConnector_%s",
                            WORD_MATCHING_PATTERN.matcher(eciAdapterId).replaceAll("_")
                    );
            LOGGER.debug(String.format("generating JDBC datasource id(%s)", jdbcDatasourceId));
            jdbcDatasourceIds.add(jdbcDatasourceId);
            // Closes the attribute quote and the self-closing property element, then ends the line
            // with CRLF.
            String newLine = "\"/>\r\n";
            // The datasource bean id is the same for every adapter, and the count check after the
            // loop throws when there is more than one, so a returned snippet holds this id only
            // once.
            builder.append("    <spring:bean id=\"autoDbDynamicDataSource\" class=\"org.apache.tomcat.jdbc.pool.DataSource\">\r\n" +
                    "        <spring:property name=\"driverClassName\" value=\"").append(driverName).append(newLine).
                    append("        <spring:property name=\"url\" value=\"").append(dbUrl).append(newLine);
            // maxWait and logAbandoned are left out when they are null or empty. Every property
            // from maxActive onward is left out only when null, so an empty value there is written
            // as value="".
            if (StringUtils.isNotEmpty(maxWait)) {
                builder.append("        <spring:property name=\"maxWait\" value=\"" + maxWait + newLine);
            }
            if (StringUtils.isNotEmpty(logAbandoned)) {
                builder.append("        <spring:property name=\"logAbandoned\" value=\"" + logAbandoned + newLine);
            }
            if (maxActive != null) {
                builder.append("        <spring:property name=\"maxActive\" value=\"" + maxActive + newLine);
            }
            if (maxIdle != null) {
                builder.append("        <spring:property name=\"maxIdle\" value=\"" + maxIdle + newLine);
            }
            if (removeAbandonedTimeout != null) {
                builder.append("        <spring:property name=\"removeAbandonedTimeout\" value=\"" + removeAbandonedTimeout + newLine);
            }
            if (removeAbandoned != null) {
                builder.append("        <spring:property name=\"removeAbandoned\" value=\"" + removeAbandoned + newLine);
            }
            if (testOnBorrow != null) {
                builder.append("        <spring:property name=\"testOnBorrow\" value=\"" + testOnBorrow + newLine);
            }
            if (testWhileIdle != null) {
                builder.append("        <spring:property name=\"testWhileIdle\" value=\"" + testWhileIdle + newLine);
            }
            if (testOnReturn != null) {
                builder.append("        <spring:property name=\"testOnReturn\" value=\"" + testOnReturn + newLine);
            }
            if (validationQuery != null) {
                builder.append("        <spring:property name=\"validationQuery\" value=\"" + validationQuery + newLine);
            }
            if (connectionProperties != null) {
                builder.append("        <spring:property name=\"connectionProperties\" value=\"" + connectionProperties + newLine);
            }
            if (defaultAutoCommit != null) {
                builder.append("        <spring:property name=\"defaultAutoCommit\" value=\"" + defaultAutoCommit + newLine);
            }
            if (initialSize != null) {
                builder.append("        <spring:property name=\"initialSize\" value=\"" + initialSize + newLine);
            }
            if (minEvictableIdleTimeMillis != null) {
                builder.append("        <spring:property name=\"minEvictableIdleTimeMillis\" value=\"" + minEvictableIdleTimeMillis + newLine);
            }
            if (timeBetweenEvictionRunsMillis != null) {
                builder.append("        <spring:property name=\"timeBetweenEvictionRunsMillis\" value=\"" + timeBetweenEvictionRunsMillis + newLine);
            }
            if (minIdle != null) {
                builder.append("        <spring:property name=\"minIdle\" value=\"" + minIdle + newLine);
            }
            if (validationInterval != null) {
                builder.append("        <spring:property name=\"validationInterval\" value=\"" + validationInterval + newLine);
            }
            if (jdbcInterceptors != null) {
                builder.append("        <spring:property name=\"jdbcInterceptors\" value=\"" + jdbcInterceptors + newLine);
            }
            // Username and password are always written, last in the bean, and the bean element is
            // closed after them.
            builder.append("        <spring:property name=\"username\" value=\"").append(userName).append(newLine).
                    append("        <spring:property name=\"password\" value=\"").append(password).append(newLine).
                    append("    </spring:bean>\r\n\n");

            // A second bean passes the datasource and the raw adapter id to the registerMbean
            // factory method, and its id is the sanitised datasource id that the connector below
            // refers to.
            builder.append("    <spring:bean id=\"" + jdbcDatasourceId + "\" class=\"com.talbero.control.esb.mule.EciDynamicDataSourceMbeanRegister\" factory-method=\"registerMbean\">\n " +
                    "        <spring:constructor-arg ref=\"autoDbDynamicDataSource\"/>\n" +
                    "        <spring:constructor-arg value=\"" + eciAdapterId + "\"/>\n" +
                    "    </spring:bean>\n");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    String.format(
                            "enabledEciAdapterIds(%s), jdbcDatasourceIds(%s)",
                            enabledEciAdapterPropertyMaps.keySet(),
                            jdbcDatasourceIds
                    )
            );
        }
        // No matching adapter gives an empty string. Two or more throw
        // UnsupportedOperationException naming all their ids, even though their beans were already
        // built; for example, two teams adapters fail here.
        if (jdbcDatasourceIds.isEmpty()) {
            return "";
        } else if (jdbcDatasourceIds.size() != 1) {
            throw new UnsupportedOperationException(
                    String.format(
                            "only one JDBC datasource currently supported; found configuration for %d %s",
                            jdbcDatasourceIds.size(),
                            jdbcDatasourceIds
                    )
            );
        }
        // The single connector points at the one datasource id. Its query runner, result handler,
        // strategy factory and query map are referred to only by bean name.
        builder.append(
                "    <jdbc:connector\r\n" +
                        "        name=\"autodbSparcsConnector\"\r\n" +
                        "        dataSource-ref=\"" + jdbcDatasourceIds.get(0) + "\"\r\n" +
                        "        queryRunner-ref=\"generatedKeyQueryRunner\"\r\n" +
                        "        resultSetHandler-ref=\"resultHandler\">\r\n" +
                        "        <spring:property name=\"sqlStatementStrategyFactory\" ref=\"eciDbSqlStatementStrategyFactorySingletonInstance\" />\r\n" +
                        "        <spring:property name=\"queries\" ref=\"queryMap\" />\r\n" +
                        "    </jdbc:connector>\r\n"
        );
        return builder.toString();
    }

    @NotNull
    private static String injectFile(@NotNull final String inInjectFileFilename) {
        return ArgoUtils.loadFileAsString(inInjectFileFilename);
    }

    @NotNull
    private String renderTemplate(@NotNull final String inTemplateFilename) throws IOException {
        final ResourceLoader loader = new DefaultResourceLoader();
        final Resource resource = loader.getResource(inTemplateFilename);
        final String templateUriString = "" + resource.getURI();
        // The template folder is the URI up to its last '/'. For example, "file:/opt/t/a.xsl"
        // gives "file:/opt/t", which the stylesheet receives as a parameter.
        final int lastPathSeparatorIndex = templateUriString.lastIndexOf('/');
        final String templateFolder;

        // A URI without '/' is logged as an error, but rendering carries on with an empty folder
        // instead of failing.
        if (lastPathSeparatorIndex < 0) {
            LOGGER.error(
                    String.format(
                            "couldn't find resource path separator(/) in(%s) for(%s)",
                            templateUriString,
                            inTemplateFilename
                    )
            );
            templateFolder = "";
        } else {
            templateFolder = templateUriString.substring(0, lastPathSeparatorIndex);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    String.format(
                            "templateUriString(%s), templateFolder(%s)",
                            templateUriString,
                            templateFolder
                    )
            );
        }
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Passes two stylesheet parameters, the template folder and the node type of the held
        // configuration, under the names held in the constants below.
        final Properties properties = new Properties();
        properties.setProperty(PROPERTY_INPUT_DOCUMENT_FOLDER_PATH, templateFolder);
        properties.setProperty(PROPERTY_ECI_NODE_TYPE, _eciConfiguration.getEciNodeType().toString());
        // The nested try-with-resources closes both the stylesheet stream and the adapter XML
        // stream after the transform, even when it throws.
        try (final InputStream stylesheetInputStream = resource.getInputStream()) {
            try (final InputStream enabledEciAdapterPropertyXmlInputStream =
                         getEciAdapterPropertyXmlInputStream()) {
                XsltTransformerUtil.generateReport(
                        stylesheetInputStream,
                        outputStream,
                        enabledEciAdapterPropertyXmlInputStream,
                        properties
                );
            }
        }
        // Decodes the transform output with the platform default charset.
        return new String(outputStream.toByteArray());
    }

    @NotNull
    private InputStream getEciAdapterPropertyXmlInputStream() {
        final Map<String, Map<String, String>> eciAdapterPropertyMaps =
                EciAdapterConfigurationPropertyExtractor.getEnabledEciAdapterConfigurationAsPropertyMaps(
                        _eciConfiguration,
                        null
                );

        // Closing a ByteArrayOutputStream has no effect, so the bytes taken from it stay usable by
        // the returned input stream after the try block ends.
        try (final ByteArrayOutputStream xmlOutputStream = new ByteArrayOutputStream()) {
            EciAdapterConfigurationPropertyExtractor.convertAdapterPropertyMapsToXml(
                    eciAdapterPropertyMaps,
                    xmlOutputStream
            );
            final byte[] eciAdapterPropertyXmlBytes = xmlOutputStream.toByteArray();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format(
                                "eciAdapterPropertyXml rendered, %d bytes",
                                eciAdapterPropertyXmlBytes.length
                        )
                );
            }
            return new ByteArrayInputStream(eciAdapterPropertyXmlBytes);
        } catch (XMLStreamException | IOException exception) {
            LOGGER.error(
                    ExceptionUtils.getCaughtThrowableMessage(
                            exception,
                            "unable to render ECI Adapter confiugration as XML"
                    ),
                    exception
            );
            throw BizFailure.wrap(exception);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ControlDynamicMuleConfigurer.class);
    /**
     * Matches non-word characters, which are replaced by '_' when building JDBC datasource ids.
     */
    private static final Pattern WORD_MATCHING_PATTERN = Pattern.compile("\\W");

    // Matched exactly against the whole type string, unlike the two prefix constants below, which
    // must be followed by a resource or file name.
    public static final String CARINABEAN_TYPE_OUTBOUNDAUTODBJDBCCONNECTOR = "outboundAutoDbJdbcConnector";
    // The prefix includes the trailing colon, and its full length is stripped before the template
    // name is used.
    public static final String RENDER_ECI_ADAPTER_TEMPLATE = "renderEciAdapterTemplate:";
    public static final String INJECT_FILE = "injectFile:";
    // Name under which renderTemplate passes the template's folder to the stylesheet.
    public static final String PROPERTY_INPUT_DOCUMENT_FOLDER_PATH = "input-document-folder-path";
    // Name under which renderTemplate passes the ECI node type, as its toString form, to the
    // stylesheet.
    public static final String PROPERTY_ECI_NODE_TYPE = "eci-node-type";
    /**
     * ECI configuration used when rendering ECI adapter templates.
     */
    private final IEciConfiguration _eciConfiguration;

}
