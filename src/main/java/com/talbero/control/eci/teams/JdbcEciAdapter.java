/*
 * Creates an ECI adapter from the configured properties for one adapter id. The same properties
 * feed both the base adapter and a DBCP data source, and that data source is wrapped in a
 * JdbcEciConnection exposed through a getter.
 */
package com.talbero.control.eci.teams;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.DbcpEciDataSourceFactory;
import com.talbero.control.database.JdbcEciConnection;
import com.talbero.control.eci.AbstractEciAdapter;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

public class JdbcEciAdapter extends AbstractEciAdapter {

	/**
	 * Set once in the constructor; it is protected and final, so subclasses can share the
	 * connection but not replace it.
	 */
	@NotNull
	protected final JdbcEciConnection _jdbcEciConnection;

	public JdbcEciAdapter(@NotNull String inAdapterId) throws BizViolation {
		super(inAdapterId, EciConfigurationHelper.getEciConfiguration().adapterProperties(inAdapterId));
		// The adapter properties are looked up again from configuration and passed to the data
		// source factory to build the connection's pool.
		_jdbcEciConnection = new JdbcEciConnection(inAdapterId, (new DbcpEciDataSourceFactory()).newDataSource(EciConfigurationHelper.getEciConfiguration().adapterProperties(inAdapterId)));
	}

	@NotNull
	public JdbcEciConnection getJdbcEciConnection() {
		return _jdbcEciConnection;
	}
}
