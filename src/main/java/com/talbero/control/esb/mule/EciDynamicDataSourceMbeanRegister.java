/*
 * Eagerly creates the Tomcat JDBC pool for a dynamically configured ECI data source and registers
 * the pool's JMX object under a name that includes the adapter id. It then returns the same data
 * source it was given.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.EciFailure;
import com.talbero.util.diagnostics.jmx.JMXUtils;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.jmx.ConnectionPool;
import org.jetbrains.annotations.NotNull;

public final class EciDynamicDataSourceMbeanRegister {
	private EciDynamicDataSourceMbeanRegister() {
	}

	private static final Logger LOGGER = Logger.getLogger(EciDynamicDataSourceMbeanRegister.class);

	public static DataSource registerMbean(@NotNull final DataSource inDataSource, @NotNull final String inAdapterId)  {
		try {
			// The pool must exist before getPool can yield its JMX object.
			inDataSource.createPool();
			final ConnectionPool pool = inDataSource.getPool().getJmxPool();
			// For a plain DataSource and the adapter id db1 this gives
			// "tomcat.jdbc:type=org.apache.tomcat.jdbc.pool.DataSource, name= dyn_db1", including
			// the space after "name=".
			final String mBeanName = "tomcat.jdbc:type=" + inDataSource.getClass().getName() + ", name= dyn_" + inAdapterId;
			JMXUtils.registerMBean(mBeanName, pool);
			return inDataSource;
		} catch (Exception e) {
			final String exceptionMessage = "Cannot create and register dynamic ECI connection pool";
			LOGGER.error("Cannot create and register dynamic ECI connection pool", e);
			throw EciFailure.createFailure(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, e, "Cannot create and register dynamic ECI connection pool");
		}
	}
}
