package com.talbero.control.database;

import com.google.common.base.Preconditions;
import com.talbero.framework.persistence.util.IReconfiguredDataSourceFactory;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Creates a new DBCP {@link BasicDataSource} that copies the configuration of an existing one,
 * with optional property overrides.
 */
public final class ReconfiguredDbcpDataSourceFactory implements IReconfiguredDataSourceFactory {
	
	/**
	 * Returns a new factory instance.
	 * 
	 * @return factory instance
	 */
	@NotNull
	public static IReconfiguredDataSourceFactory getInstance(){
		// Returns a new instance on every call; the factory holds no state.
		return new ReconfiguredDbcpDataSourceFactory();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inSourceDbcpDataSource required source data source instance, from which we'll capture configuration
	 * @param inOverridePropertyValues required override property values
	 * @return prepared target data source instance
	 * @throws ReflectiveOperationException in case of a programming error
	 */
	@Override
	@NotNull
	public DataSource newDataSource(@NotNull final DataSource inSourceDbcpDataSource, @NotNull final Map<String, Object> inOverridePropertyValues)
			throws ReflectiveOperationException {
		
		// Throws IllegalArgumentException, with both class names in the message, for any other
		// data source type.
		Preconditions.checkArgument(inSourceDbcpDataSource instanceof BasicDataSource,
			"wrong type of data source; expected(%s) but received(%s)",
			BasicDataSource.class.getName(), inSourceDbcpDataSource.getClass().getName());
		assert (inSourceDbcpDataSource instanceof BasicDataSource);
		
		/*
		 * Extract properties from *existing* data source, and use the properties
		 * to populate a PARALLEL data source instance.
		 */
		BasicDataSource newDbcpDataSource = new BasicDataSource();
		// first pass is to see that each source property value is *assigned* to the target
		
		BeanMap sourceBeanMap = new BeanMap(inSourceDbcpDataSource);
		BeanMap targetBeanMap = new BeanMap(newDbcpDataSource);
		
		// Copies every source property that the target also has and can write; read-only entries
		// are skipped by the write-method check.
		for (Object key : sourceBeanMap.keySet()) {
            if (!(key instanceof String)) continue;  // shouldn't happen in truth...

            String propertyName = (String)key;

            // is the target DBCP instance even interested in the source DBCP's properties
            if (targetBeanMap.containsKey(propertyName) && targetBeanMap.getWriteMethod(propertyName) != null) {

            	// request a new property value to set
            	Object value = sourceBeanMap.get(propertyName);

            	// A null cannot be assigned to a primitive property, so those are skipped and the
            	// target keeps its default.
            	if (value == null) {
            		// don't attempt to set primitive types values that are null
            		Class<?> propertyType = targetBeanMap.getType(propertyName);
            		if (propertyType != null && propertyType.isPrimitive()) {
            			continue;
            		}
            	}
            	
            	// The source's log writer is never copied, so the new data source starts without
            	// one.
            	if ("logWriter".equalsIgnoreCase(propertyName)) continue;
            	
            	targetBeanMap.put(propertyName, value);
            }
		}
		
		// final write ALL specified-override-value settings (including those that, explicitly, are "null")
		targetBeanMap.putAll(inOverridePropertyValues);
		
		// putAll has already applied every override, null ones included. Non-null overrides are
		// then set again through BeanUtils.setProperty, which converts types, so a String "5" can
		// set an int property such as maxActive.
		for (Map.Entry<String, Object>overridePropertyValuesEntry: inOverridePropertyValues.entrySet()){
			Object overridePropertyValue = overridePropertyValuesEntry.getValue();
			if (overridePropertyValue != null){
				String overridePropertyName = overridePropertyValuesEntry.getKey();
				// brute force set, less nice maybe, but at least data type conversion would happen
				BeanUtils.setProperty(newDbcpDataSource, overridePropertyName, overridePropertyValue);
			}
		}
		
		// A separate pool: no connections are shared with the source data source.
		return newDbcpDataSource;
	}

	private ReconfiguredDbcpDataSourceFactory(){
		// use getInstance()
	}

	private static final Logger LOGGER = Logger.getLogger(ReconfiguredDbcpDataSourceFactory.class);
}
