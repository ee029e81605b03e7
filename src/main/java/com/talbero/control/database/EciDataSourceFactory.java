/*
 * Builds a pooled Tomcat JDBC DataSource for one ECI adapter from its "DB"-prefixed configuration
 * properties. createNewDataSource copies the known property names into a local Properties object
 * and logs them with the password masked. It rejects the configuration if any required name is
 * unset, then maps each present value onto Tomcat PoolProperties. The pool is created eagerly and
 * its JMX view is registered under a name built from the adapter id, so configuration errors
 * surface when the factory is called rather than on first use. Problems detected here are thrown
 * as an EciFailure carrying the ECI configuration-error key.
 */
package com.talbero.control.database;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.util.Log4jWriter;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.util.LogUtils;
import com.talbero.util.diagnostics.jmx.JMXUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.tomcat.jdbc.pool.jmx.ConnectionPool;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Factory for database DataSource objects that implement ECI JDBC adapter interface
 *
 */
public class EciDataSourceFactory implements IEciDataSourceFactory {

    /**
     * Each call builds, starts and registers a new pool, so the caller gets either a live
     * DataSource or an EciFailure, never null.
     */
    @Override
    @NotNull
    public DataSource createNewDataSource(@NotNull PropertyGettable<String> inEciAdapterProperties, @NotNull String inAdapterId) {
        // Only names listed in ALL_PROPS are copied, and null values are skipped, so a later
        // getProperty returning null means "not configured"; any other adapter properties are
        // ignored.
        Properties dbProperties = new Properties();
        for(String dbPropertyName : ALL_PROPS) {
            String dbPropertyValue = inEciAdapterProperties.getProperty(dbPropertyName);
            if(dbPropertyValue != null) {
                dbProperties.setProperty(dbPropertyName, dbPropertyValue);
            }
        }

        LogUtils.forceLogAtInfo(LOGGER, String.format("Loaded Connection Properties for Tomcat Connection Pool ECI Adapter for: %s",
                                                      inEciAdapterProperties.getProperty("coordinate")));
        // Values of names in CONFIDENTIAL_PROPS print as asterisks and absent ones as "<unset>";
        // the format right-aligns each name in 32 columns, so DBURI logs as a leading space, 27
        // pad spaces, then "DBURI: " and its value.
        Collection<String> confidentialPropertyNamesSet = new HashSet<String>(Arrays.asList(CONFIDENTIAL_PROPS));
        String propertyValueFormat = " %32s: %s";
        for(String dbPropertyName : ALL_PROPS) {
            String dbPropertyValue = dbProperties.getProperty(dbPropertyName);
            String dbPrintableValue;
            if(dbPropertyValue == null) {
                dbPrintableValue = "<unset>";
            } else if(confidentialPropertyNamesSet.contains(dbPropertyName)) {
                dbPrintableValue = "*******";
            } else {
                dbPrintableValue = dbPropertyValue;
            }
            LogUtils.forceLogAtInfo(LOGGER, String.format(propertyValueFormat, dbPropertyName, dbPrintableValue));
        }
        // All missing required names are gathered before failing, so one error lists every gap in
        // REQUIRED_PROPS order, e.g. "[DBUSERNAME, DBPASSWORD]" when both are absent.
        List<String> missingProperyNames = new LinkedList<String>();
        for(String dbPropertyName : REQUIRED_PROPS) {
            if(dbProperties.getProperty(dbPropertyName) == null) {
                missingProperyNames.add(dbPropertyName);
            }
        }
        if( ! missingProperyNames.isEmpty()) {
            throw EciFailure.createFailure(ControlPropertyKeys.ECI_CONFIGURATION_ERROR,
                                           null,
                                           String.format("%n %n *** REQUIRED PROPERTY OR PROPERTIES NOT SET IN CONFIGURATION: %s ***%n %n",
                                                              missingProperyNames));
        }

        // From here values are read through PropertiesAccessor as String, Boolean, Integer or
        // Long; each optional setting is applied only when non-null, so an unset property leaves
        // Tomcat's default in place.
        PoolProperties tomcatProps = new PoolProperties();
        PropertiesAccessor dbPropertyAccessor = new PropertiesAccessor(dbProperties);

        String dbConnectionProperties = dbPropertyAccessor.getRawPropertyValue(String.class, "DBCONNECTIONPROPERTIES");
        if(dbConnectionProperties != null) {
            tomcatProps.setConnectionProperties(dbConnectionProperties);
        }
        // The pool is named after the adapter id; the four connection settings below are set
        // unconditionally because the required-property check above has already ensured each has a
        // value.
        tomcatProps.setName(inAdapterId);
        tomcatProps.setDriverClassName(dbPropertyAccessor.getRawPropertyValue(String.class, "DBDRIVER"));
        tomcatProps.setUrl(dbPropertyAccessor.getRawPropertyValue(String.class, "DBURI"));
        tomcatProps.setUsername(dbPropertyAccessor.getRawPropertyValue(String.class, "DBUSERNAME"));
        tomcatProps.setPassword(dbPropertyAccessor.getRawPropertyValue(String.class, "DBPASSWORD"));

        // The system property is JVM-wide, so it affects every Oracle connection in the process,
        // not just this pool; it is set only when the configured driver name equals this exact
        // class name.
        if("oracle.jdbc.OracleDriver".equals(tomcatProps.getDriverClassName())) {
            String j2eeCompliantPropertyName = "oracle.jdbc.J2EE13Compliant";
            String j2eeCompliantPropertyValue = "true";
            LogUtils.forceLogAtInfo(LOGGER, String.format("setting system property(%s) to(%s)", j2eeCompliantPropertyName, j2eeCompliantPropertyValue));
            System.setProperty(j2eeCompliantPropertyName, j2eeCompliantPropertyValue);
        }
        Boolean dbDefaultAutocommit = dbPropertyAccessor.getRawPropertyValue(Boolean.class, "DBDEFAULTAUTOCOMMIT");
        if(dbDefaultAutocommit != null) {
            tomcatProps.setDefaultAutoCommit(dbDefaultAutocommit);
        }
        Integer dbInitialSize = dbPropertyAccessor.getRawPropertyValue(Integer.class, "DBINITIALSIZE");
        if(dbInitialSize != null) {
            tomcatProps.setInitialSize(dbInitialSize);
        }
        Boolean dbLogAbandoned = dbPropertyAccessor.getRawPropertyValue(Boolean.class, "DBLOGABANDONED");
        if(dbLogAbandoned != null) {
            tomcatProps.setLogAbandoned(dbLogAbandoned);
        }
        Integer dbMaxActive = dbPropertyAccessor.getRawPropertyValue(Integer.class, "DBMAXACTIVE");
        if(dbMaxActive != null) {
            tomcatProps.setMaxActive(dbMaxActive);
        }
        Integer dbMaxIdle = dbPropertyAccessor.getRawPropertyValue(Integer.class, "DBMAXIDLE");
        if(dbMaxIdle != null) {
            tomcatProps.setMaxIdle(dbMaxIdle);
        }
        Integer dbMaxWait = dbPropertyAccessor.getRawPropertyValue(Integer.class, "DBMAXWAIT");
        if(dbMaxWait != null) {
            tomcatProps.setMaxWait(dbMaxWait);
        }
        Boolean dbRemoveAbandoned = dbPropertyAccessor.getRawPropertyValue(Boolean.class, "DBREMOVEABANDONED");
        if(dbRemoveAbandoned != null) {
            tomcatProps.setRemoveAbandoned(dbRemoveAbandoned);
        }
        Integer dbRemoveAbandonedTimeout = dbPropertyAccessor.getRawPropertyValue(Integer.class, "DBREMOVEABANDONEDTIMEOUT");
        if(dbRemoveAbandonedTimeout != null) {
            tomcatProps.setRemoveAbandonedTimeout(dbRemoveAbandonedTimeout);
        }
        Boolean dbTestOnBorrow = dbPropertyAccessor.getRawPropertyValue(Boolean.class, "DBTESTONBORROW");
        if(dbTestOnBorrow != null) {
            tomcatProps.setTestOnBorrow(dbTestOnBorrow);
        }
        Boolean dbTestOnReturn = dbPropertyAccessor.getRawPropertyValue(Boolean.class, "DBTESTONRETURN");
        if(dbTestOnReturn != null) {
            tomcatProps.setTestOnReturn(dbTestOnReturn);
        }
        Boolean dbTestWhileIdle = dbPropertyAccessor.getRawPropertyValue(Boolean.class, "DBTESTWHILEIDLE");
        if(dbTestWhileIdle != null) {
            tomcatProps.setTestWhileIdle(dbTestWhileIdle);
        }
        Integer dbTimeBetweenEvictionRunsMillis = dbPropertyAccessor.getRawPropertyValue(Integer.class, "DBTIMEBETWEENEVICTIONRUNSMILLIS");
        if(dbTimeBetweenEvictionRunsMillis != null) {
            tomcatProps.setTimeBetweenEvictionRunsMillis(dbTimeBetweenEvictionRunsMillis);
        }
        Integer dbMinEvictableIdleTimeMillis = dbPropertyAccessor.getRawPropertyValue(Integer.class, "DBMINEVICTABLEIDLETIMEMILLIS");
        if(dbMinEvictableIdleTimeMillis != null) {
            tomcatProps.setMinEvictableIdleTimeMillis(dbMinEvictableIdleTimeMillis);
        }
        String dbValidationQuery = dbPropertyAccessor.getRawPropertyValue(String.class, "DBVALIDATIONQUERY");
        if(dbValidationQuery != null) {
            tomcatProps.setValidationQuery(dbValidationQuery);
        }
        Integer dbMinIdle = dbPropertyAccessor.getRawPropertyValue(Integer.class, "DBMINIDLE");
        if(dbMinIdle != null) {
            tomcatProps.setMinIdle(dbMinIdle);
        }
        Long dbValidationInterval = dbPropertyAccessor.getRawPropertyValue(Long.class, "DBVALIDATIONINTERVAL");
        if(dbValidationInterval != null) {
            tomcatProps.setValidationInterval(dbValidationInterval);
        }
        String dbInterceptors = dbPropertyAccessor.getRawPropertyValue(String.class, "DBJDBCINTERCEPTORS");
        if(dbInterceptors != null) {
            tomcatProps.setJdbcInterceptors(dbInterceptors);
        }
        // Tomcat creates the JMX-facing ConnectionPool that getJmxPool returns only when JMX is
        // enabled, so this must stay true for the registration below.
        tomcatProps.setJmxEnabled(true);

        org.apache.tomcat.jdbc.pool.DataSource eciDataSource = new org.apache.tomcat.jdbc.pool.DataSource(tomcatProps);
        LOGGER.debug("ECI DataSource created");

        // DBLOGFILE either names a file, which FileWriter opens and truncates, or has the form
        // "log4j:<level>".
        String dbLogfile = dbPropertyAccessor.getRawPropertyValue(String.class, "DBLOGFILE");
        if(dbLogfile != null) {
            try {
                Writer logWriter;
                // "log4j:<level>" routes pool logging to log4j instead of a file
                if(dbLogfile.startsWith("log4j:")) {
                    // Strips the six-character "log4j:" prefix, so "log4j:WARN" yields WARN;
                    // log4j's toLevel maps an unrecognized level name to DEBUG.
                    Level level = Level.toLevel(dbLogfile.substring(6));
                    logWriter = new Log4jWriter(LOGGER, level);
                } else {
                    logWriter = new FileWriter(dbLogfile);
                }
                eciDataSource.setLogWriter(new PrintWriter(logWriter));
                LogUtils.forceLogAtInfo(LOGGER, String.format("setLogWriter(%s) for(%s)", logWriter, dbLogfile));
            } catch (IOException | SQLException exception) {
                // A file that cannot be opened or a writer the DataSource rejects becomes a
                // configuration failure naming DBLOGFILE and its value, e.g. "can't apply
                // configuration property 'DBLOGFILE': pool.log".
                throw createEciFailureForConfigurationItem(exception, "DBLOGFILE", dbLogfile);
            }
        }

        try{
            // createPool builds the pool now, from tomcatProps as set above, instead of on the
            // first getConnection, so problems opening the initial connections surface here as a
            // SQLException.
            eciDataSource.createPool();

            ConnectionPool jmxPool = eciDataSource.getPool().getJmxPool();
            // For adapter id "crane1" the name is
            // "tomcat.jdbc:type=org.apache.tomcat.jdbc.pool.DataSource, name= crane1", so pools of
            // different adapters get distinct names.
            String mBeanName = "tomcat.jdbc:type=" + eciDataSource.getClass().getName() + ", name= " + inAdapterId;
            JMXUtils.registerMBean(mBeanName, jmxPool);

            return eciDataSource;
        } catch(SQLException | NullPointerException e){
            String exceptionMessage = "Cannot create and register ECI connection pool";
            LOGGER.fatal(exceptionMessage, e);
            throw EciFailure.createFailure(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, e, exceptionMessage);
        }
    }

    /**
     * Wraps a cause and a property-specific message in an EciFailure with the configuration-error
     * key; the two null arguments are passed to createFailure unchanged.
     */
    @NotNull
    private static EciFailure createEciFailureForConfigurationItem(@Nullable Throwable inThrowable,
                                                                   @NotNull String inPropertyName,
                                                                   @NotNull String inComplaint) {
        return EciFailure.createFailure(ControlPropertyKeys.ECI_CONFIGURATION_ERROR,
                                        inThrowable,
                                        null,
                                        null,
                                        String.format("can't apply configuration property '%s': %s",
                                                      inPropertyName,
                                                      inComplaint));
    }


    private static final Logger LOGGER = Logger.getLogger(EciDataSourceFactory.class);

    /**
     * Required Tomcat/db properties (based on attribute names that tomcat expects but prefixed with "DB").
     */
    private static final String[] REQUIRED_PROPS = {
            "DBDRIVER", "DBUSERNAME", "DBPASSWORD", "DBURI", "DBTYPE"
    };

    /**
     * Confidential Tomcat/db properties (based on attribute names that tomcat expects but prefixed with "DB").
     */
    private static final String[] CONFIDENTIAL_PROPS = {
            "DBPASSWORD"
    };

    /**
     * All Tomcat/db properties (based on attribute names that tomcat expects but prefixed with "DB").
     */
    private static final String[] ALL_PROPS = {
            "DBDRIVER", "DBUSERNAME", "DBPASSWORD", "DBURI",
            "DBLOGFILE", "DBCONNECTIONPROPERTIES", "DBDEFAULTAUTOCOMMIT", "DBINITIALSIZE", "DBLOGABANDONED",
            "DBMAXACTIVE", "DBMAXIDLE", "DBMINIDLE", "DBMAXWAIT",
            "DBMINEVICTABLEIDLETIMEMILLIS", "DBREMOVEABANDONED",
            "DBVALIDATIONINTERVAL", "DBREMOVEABANDONEDTIMEOUT", "DBTESTONBORROW",
            "DBTESTONRETURN", "DBTESTWHILEIDLE",
            "DBTIMEBETWEENEVICTIONRUNSMILLIS", "DBVALIDATIONQUERY",
            "DBJDBCINTERCEPTORS", "DBTYPE"
    };

}
