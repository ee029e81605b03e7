/*
 * Builds a pooled Apache DBCP BasicDataSource from an ECI adapter's string properties.
 * newDataSource copies every key named in ALL_PROPS into a plain Properties object and logs each
 * value, masking confidential ones. It then fails if any REQUIRED_PROPS entry is absent, sets the
 * connection settings, and applies each optional pool setting only when it is configured, using
 * typed reads through PropertiesAccessor. Last, DBLOGFILE chooses either a log4j-backed writer or
 * a file writer for DBCP's own logging. Configuration problems surface as EciFailure carrying the
 * ECI configuration-error key.
 */
package com.talbero.control.database;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.util.Log4jWriter;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.util.LogUtils;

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

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This DataSource factory is focused on use of Apache Commons DBCP.
 */
public class DbcpEciDataSourceFactory implements IEciDataSourceFactory {

    /**
     * These are the keys looked up in the adapter's properties. Each one after DBLOGFILE is passed
     * to the BasicDataSource setter with the matching name, and only when a value is configured.
     */
    public static final String PROPERTY_DBLOGFILE = "DBLOGFILE";
    public static final String PROPERTY_DBCONNECTIONPROPERTIES = "DBCONNECTIONPROPERTIES";
    public static final String PROPERTY_DBDEFAULTAUTOCOMMIT = "DBDEFAULTAUTOCOMMIT";
    public static final String PROPERTY_DBINITIALSIZE = "DBINITIALSIZE";
    public static final String PROPERTY_DBLOGABANDONED = "DBLOGABANDONED";
    public static final String PROPERTY_DBMAXACTIVE = "DBMAXACTIVE";
    public static final String PROPERTY_DBMAXIDLE = "DBMAXIDLE";
    public static final String PROPERTY_DBMAXOPENPREPAREDSTATEMENTS = "DBMAXOPENPREPAREDSTATEMENTS";
    public static final String PROPERTY_DBMAXWAIT = "DBMAXWAIT";
    public static final String PROPERTY_DBMINEVICTABLEIDLETIMEMILLIS = "DBMINEVICTABLEIDLETIMEMILLIS";
    public static final String PROPERTY_DBNUMTESTSPEREVICTIONRUN = "DBNUMTESTSPEREVICTIONRUN";
    public static final String PROPERTY_DBPOOLPREPAREDSTATEMENTS = "DBPOOLPREPAREDSTATEMENTS";
    public static final String PROPERTY_DBREMOVEABANDONED = "DBREMOVEABANDONED";
    public static final String PROPERTY_DBREMOVEABANDONEDTIMEOUT = "DBREMOVEABANDONEDTIMEOUT";
    public static final String PROPERTY_DBTESTONBORROW = "DBTESTONBORROW";
    public static final String PROPERTY_DBTESTONRETURN = "DBTESTONRETURN";
    public static final String PROPERTY_DBTESTWHILEIDLE = "DBTESTWHILEIDLE";
    public static final String PROPERTY_DBTIMEBETWEENEVICTIONRUNSMILLIS = "DBTIMEBETWEENEVICTIONRUNSMILLIS";
    public static final String PROPERTY_DBVALIDATIONQUERY = "DBVALIDATIONQUERY";
    public static final String PROPERTY_DBVALIDATIONQUERYTIMEOUT = "DBVALIDATIONQUERYTIMEOUT";

	@Override
	@NotNull
	public DataSource newDataSource(@NotNull PropertyGettable<String> inEciAdapterProperties) throws EciFailure {
		/*
		 * All of the ECI properties we're interested in are packaged into a vanilla java.util.Properties
		 * such that the available property accessor utilities can be applied.
		 */
		final Properties dbProperties = new Properties();
		// Only names in ALL_PROPS are copied. Null values are skipped because
		// Properties.setProperty rejects null, so an unset key simply stays absent.
		for (String dbPropertyName : ALL_PROPS) {
			String dbPropertyValue = inEciAdapterProperties.getProperty(dbPropertyName);
			if (dbPropertyValue != null) {
				dbProperties.setProperty(dbPropertyName, dbPropertyValue);
			}
		}
    	// "coordinate" is read straight from the input properties. It only labels this log line
    	// and is not copied into dbProperties.
    	LogUtils.forceLogAtInfo(LOGGER,
    			String.format("Loaded Connection Properties for DBCP ECI Adapter for: %s",
    					inEciAdapterProperties.getProperty("coordinate")));

		// Echo configured properties
		final Collection<String> confidentialPropertyNamesSet = new HashSet<String>(Arrays.asList(CONFIDENTIAL_PROPS));
		// The %32s pads each property name on the left to 32 characters, so the echoed values line
		// up in the log.
		final String propertyValueFormat = " %32s: %s";
		for (String dbPropertyName : ALL_PROPS) {
			String dbPropertyValue = dbProperties.getProperty(dbPropertyName);
			String dbPrintableValue;
			// There are three outcomes: an absent value prints "<unset>", a name in
			// CONFIDENTIAL_PROPS such as DBPASSWORD prints "*******", and anything else prints as
			// configured.
			if (dbPropertyValue == null) dbPrintableValue = "<unset>";
			else if (confidentialPropertyNamesSet.contains(dbPropertyName)) dbPrintableValue = "*******";
			else dbPrintableValue = dbPropertyValue;
	    	LogUtils.forceLogAtInfo(LOGGER, String.format(propertyValueFormat, dbPropertyName, dbPrintableValue));
		}

		/*
		 * Basic "required" property checking.
		 */
		List<String> missingProperyNames = new LinkedList<String>();
		// The check runs after the echo, so the log shows the whole configuration before any
		// failure. It reads dbProperties, so a required name must also appear in ALL_PROPS or it
		// will always be reported missing.
		for (String dbPropertyName : REQUIRED_PROPS) {
			if (dbProperties.getProperty(dbPropertyName) == null) {
				missingProperyNames.add(dbPropertyName);
			}
		}
		// All missing names are gathered before throwing, so one error reports them together, for
		// example "[DBURI, DBTYPE]" when both are absent.
		if (!missingProperyNames.isEmpty()) {
			throw EciFailure.createFailure(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, null,
					String.format("\n " +
							"\n *** REQUIRED PROPERTY OR PROPERTIES NOT SET IN CONFIGURATION: %s ***" +
							"\n \n",
							 missingProperyNames));
		}

        // Create an appropriately configured DataSource.
        BasicDataSource eciDataSource = new BasicDataSource();
        
        // Creating the BasicDataSource opens no connections; DBCP builds its pool on the first
        // getConnection call.
        LOGGER.debug("BasicDataSource created");

        // connectionProperties
        final PropertiesAccessor dbPropertyAccessor = new PropertiesAccessor(dbProperties);
        // This is the pattern for every optional setting. A null result means the key was not
        // configured, which leaves DBCP's own default in place.
        String dbConnectionProperties = dbPropertyAccessor.getRawPropertyValue(String.class, PROPERTY_DBCONNECTIONPROPERTIES);
        if (dbConnectionProperties != null) {
        	eciDataSource.setConnectionProperties(dbConnectionProperties);
        }

        // required
        eciDataSource.setDriverClassName(dbPropertyAccessor.getRawPropertyValue(String.class, "DBDRIVER"));
        // These setters, like the driver-class setter above, need no null check. The
        // required-property check has already thrown if any of these values was missing.
        eciDataSource.setUrl(dbPropertyAccessor.getRawPropertyValue(String.class, "DBURI"));
        eciDataSource.setUsername(dbPropertyAccessor.getRawPropertyValue(String.class, "DBUSERNAME"));
        eciDataSource.setPassword(dbPropertyAccessor.getRawPropertyValue(String.class, "DBPASSWORD"));

		// For the Oracle driver, switch on the J2EE13Compliant system property.
        final String j2eeCompliantPropertyName = "oracle.jdbc.J2EE13Compliant";
        final String j2eeCompliantPropertyValue = "true";
		// This compares the exact driver class name, so it must come after setDriverClassName.
		// System.setProperty changes the value for the whole JVM, not just this data source.
		if ("oracle.jdbc.OracleDriver".equals(eciDataSource.getDriverClassName())){
			LogUtils.forceLogAtInfo(LOGGER, String.format("setting system property(%s) to(%s)", j2eeCompliantPropertyName, j2eeCompliantPropertyValue));
			System.setProperty(j2eeCompliantPropertyName, j2eeCompliantPropertyValue);
		}

		/*
		 * Optional DBCP properties, applied only when configured, sorted alphabetically per property name.
		 */

        // defaultAutoCommit
        final Boolean dbDefaultAutocommit = dbPropertyAccessor.getRawPropertyValue(Boolean.class, PROPERTY_DBDEFAULTAUTOCOMMIT);
        // The accessor is asked for a Boolean here, so the raw string is converted before the
        // setter gets it.
        if (dbDefaultAutocommit != null) {
        	eciDataSource.setDefaultAutoCommit(dbDefaultAutocommit);
        }
        
        //initialSize
        final Integer dbInitialSize = dbPropertyAccessor.getRawPropertyValue(Integer.class, PROPERTY_DBINITIALSIZE);
        if (dbInitialSize != null) {
        	// DBINITIALSIZE is read as an Integer, like the other count-type settings below.
        	eciDataSource.setInitialSize(dbInitialSize);
        }
	    
    	//logAbandoned
        final Boolean dbLogAbandoned = dbPropertyAccessor.getRawPropertyValue(Boolean.class, PROPERTY_DBLOGABANDONED);
        if (dbLogAbandoned != null) {
        	eciDataSource.setLogAbandoned(dbLogAbandoned);
        }
	    
	    //maxActive
        final Integer dbMaxActive = dbPropertyAccessor.getRawPropertyValue(Integer.class, PROPERTY_DBMAXACTIVE);
        if (dbMaxActive != null) {
        	eciDataSource.setMaxActive(dbMaxActive);
        }

        //maxIdle
        final Integer dbMaxIdle = dbPropertyAccessor.getRawPropertyValue(Integer.class, PROPERTY_DBMAXIDLE);
        if (dbMaxIdle != null) {
        	eciDataSource.setMaxIdle(dbMaxIdle);
        }
	    
	    //maxOpenPreparedStatements
        final Integer dbMaxOpenPreparedStatements = dbPropertyAccessor.getRawPropertyValue(Integer.class, PROPERTY_DBMAXOPENPREPAREDSTATEMENTS);
        if (dbMaxOpenPreparedStatements != null) {
        	eciDataSource.setMaxOpenPreparedStatements(dbMaxOpenPreparedStatements);
        }
	    
	    //maxWait
        final Long dbMaxWait = dbPropertyAccessor.getRawPropertyValue(Long.class, PROPERTY_DBMAXWAIT);
        // maxWait and the two eviction time settings are read as Long because their DBCP setters
        // take long values.
        if (dbMaxWait != null) {
        	eciDataSource.setMaxWait(dbMaxWait);
        }
	    
        //minEvictableIdleTimeMillis
        final Long dbMinEvictableIdleTimeMillis = dbPropertyAccessor.getRawPropertyValue(Long.class, PROPERTY_DBMINEVICTABLEIDLETIMEMILLIS);
        if (dbMinEvictableIdleTimeMillis != null) {
        	eciDataSource.setMinEvictableIdleTimeMillis(dbMinEvictableIdleTimeMillis);
        }
	    
	    //numTestsPerEvictionRun
        final Integer dbNumTestsPerEvictionRun = dbPropertyAccessor.getRawPropertyValue(Integer.class, PROPERTY_DBNUMTESTSPEREVICTIONRUN);
        if (dbNumTestsPerEvictionRun != null) {
        	eciDataSource.setNumTestsPerEvictionRun(dbNumTestsPerEvictionRun);
        }
	    
	    //poolPreparedStatements
        final Boolean dbPoolPreparedStatements = dbPropertyAccessor.getRawPropertyValue(Boolean.class, PROPERTY_DBPOOLPREPAREDSTATEMENTS);
        if (dbPoolPreparedStatements != null) {
        	eciDataSource.setPoolPreparedStatements(dbPoolPreparedStatements);
        }
	    
	    //removeAbandoned
        final Boolean dbRemoveAbandoned = dbPropertyAccessor.getRawPropertyValue(Boolean.class, PROPERTY_DBREMOVEABANDONED);
        if (dbRemoveAbandoned != null) {
        	eciDataSource.setRemoveAbandoned(dbRemoveAbandoned);
        }
	    
	    //removeAbandonedTimeout
        final Integer dbRemoveAbandonedTimeout = dbPropertyAccessor.getRawPropertyValue(Integer.class, PROPERTY_DBREMOVEABANDONEDTIMEOUT);
        if (dbRemoveAbandonedTimeout != null) {
        	eciDataSource.setRemoveAbandonedTimeout(dbRemoveAbandonedTimeout);
        }
	    
	    //testOnBorrow
        final Boolean dbTestOnBorrow = dbPropertyAccessor.getRawPropertyValue(Boolean.class, PROPERTY_DBTESTONBORROW);
        if (dbTestOnBorrow != null) {
        	eciDataSource.setTestOnBorrow(dbTestOnBorrow);
        }
	    
	    //testOnReturn
        final Boolean dbTestOnReturn = dbPropertyAccessor.getRawPropertyValue(Boolean.class, PROPERTY_DBTESTONRETURN);
        if (dbTestOnReturn != null) {
        	eciDataSource.setTestOnReturn(dbTestOnReturn);
        }
	    
	    //testWhileIdle
        final Boolean dbTestWhileIdle = dbPropertyAccessor.getRawPropertyValue(Boolean.class, PROPERTY_DBTESTWHILEIDLE);
        if (dbTestWhileIdle != null) {
        	eciDataSource.setTestWhileIdle(dbTestWhileIdle);
        }
	    
	    //timeBetweenEvictionRunsMillis
        final Long dbTimeBetweenEvictionRunsMillis = dbPropertyAccessor.getRawPropertyValue(Long.class, PROPERTY_DBTIMEBETWEENEVICTIONRUNSMILLIS);
        if (dbTimeBetweenEvictionRunsMillis != null) {
        	eciDataSource.setTimeBetweenEvictionRunsMillis(dbTimeBetweenEvictionRunsMillis);
        }
	    
	    //validationQuery
        final String dbValidationQuery = dbPropertyAccessor.getRawPropertyValue(String.class, PROPERTY_DBVALIDATIONQUERY);
        if (dbValidationQuery != null) {
        	eciDataSource.setValidationQuery(dbValidationQuery);
        }
	    
	    //validationQueryTimeout
        final Integer dbValidationQueryTimeout = dbPropertyAccessor.getRawPropertyValue(Integer.class, PROPERTY_DBVALIDATIONQUERYTIMEOUT);
        if (dbValidationQueryTimeout != null) {
        	eciDataSource.setValidationQueryTimeout(dbValidationQueryTimeout);
        }

		/*
		 * DBLOGFILE is either a file name, or "log4j:<LEVEL>" to route DBCP logging through log4j.
		 */
        final String dbLogfile = dbPropertyAccessor.getRawPropertyValue(String.class, PROPERTY_DBLOGFILE);
        // Only a configured DBLOGFILE attaches a log writer. With no value, DBCP keeps its default
        // writer.
        if (dbLogfile != null){
			try {
				final Writer logWriter;
		        if (dbLogfile.startsWith("log4j:")){
		        	// substring(6) removes the six-character "log4j:" prefix, so "log4j:WARN"
		        	// gives Level.WARN. Level.toLevel falls back to DEBUG for a name it does not
		        	// recognise.
		        	Level level = Level.toLevel(dbLogfile.substring(6));
		        	logWriter = new Log4jWriter(LOGGER, level);
		        }else{
		        	// FileWriter creates or truncates the named file. It throws IOException if the
		        	// file cannot be opened, which becomes a configuration error below.
		        	logWriter = new FileWriter(dbLogfile);
		        }
		        // BasicDataSource.setLogWriter is declared to throw SQLException, which is why
		        // that exception is caught alongside IOException.
		        eciDataSource.setLogWriter(new PrintWriter(logWriter));
		    	LogUtils.forceLogAtInfo(LOGGER, String.format("setLogWriter(%s) for(%s)", logWriter, dbLogfile));
			}catch (IOException | SQLException exception){
				// Either failure is reported as a configuration error that names DBLOGFILE and its
				// configured value, with the original exception as the cause.
				throw createEciFailureForConfigurationItem(exception, PROPERTY_DBLOGFILE, dbLogfile);
			}
        }

        // The returned data source is fully configured but still holds no open connections.
        return eciDataSource;
	}

	/**
	 * Returns EciFailure, pre-loaded with offending property name and message.
	 */
	@NotNull
	private static EciFailure createEciFailureForConfigurationItem(@Nullable final Throwable inThrowable, @NotNull final String inPropertyName, @NotNull final String inComplaint){
		// The formatted text is passed as the single message argument, for example "can't apply
		// configuration property 'DBLOGFILE': /tmp/db.log".
		return EciFailure.createFailure(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, inThrowable, null, null, new Object[]{String.format("can't apply configuration property '%s': %s", inPropertyName, inComplaint)});
	}

	private static final Logger LOGGER = Logger.getLogger(DbcpEciDataSourceFactory.class);

	/**
	 * DBTYPE must be present to pass the check, but newDataSource never applies it to the data
	 * source.
	 */
	private static final String[] REQUIRED_PROPS = {"DBDRIVER", "DBUSERNAME", "DBPASSWORD",
		"DBURI", "DBTYPE"};

	/**
	 * Values of these names are masked in the configuration echo. They are still copied and
	 * applied like any other property.
	 */
	private static final String[] CONFIDENTIAL_PROPS = {"DBPASSWORD"};

	/**
	 * This array fixes which keys are read from the adapter and the order in which they are echoed
	 * to the log.
	 */
	private static final String[] ALL_PROPS = {"DBDRIVER", "DBUSERNAME", "DBPASSWORD",
		"DBURI", PROPERTY_DBLOGFILE, PROPERTY_DBCONNECTIONPROPERTIES,
		PROPERTY_DBDEFAULTAUTOCOMMIT,
		PROPERTY_DBINITIALSIZE, PROPERTY_DBLOGABANDONED,
		PROPERTY_DBMAXACTIVE, PROPERTY_DBMAXIDLE, PROPERTY_DBMAXOPENPREPAREDSTATEMENTS,
		PROPERTY_DBMAXWAIT, PROPERTY_DBMINEVICTABLEIDLETIMEMILLIS, PROPERTY_DBNUMTESTSPEREVICTIONRUN,
		PROPERTY_DBPOOLPREPAREDSTATEMENTS, PROPERTY_DBREMOVEABANDONED, PROPERTY_DBREMOVEABANDONEDTIMEOUT,
		PROPERTY_DBTESTONBORROW, PROPERTY_DBTESTONRETURN, PROPERTY_DBTESTWHILEIDLE,
		PROPERTY_DBTIMEBETWEENEVICTIONRUNSMILLIS, PROPERTY_DBVALIDATIONQUERY, PROPERTY_DBVALIDATIONQUERYTIMEOUT,
		"DBTYPE"};
}
