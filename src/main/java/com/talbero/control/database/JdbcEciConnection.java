package com.talbero.control.database;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.JdbcConnectionPoolStats;
import com.talbero.util.diagnostics.jmx.JMXUtils;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;

/**
 * {@link JdbcEciConnection} combines a JDBC {@link DataSource} with a
 * {@link JdbcConnectionPoolStats} that exposes its connection pool statistics over JMX.
 */
public class JdbcEciConnection {

	/**
	 * Primary Constructor.
	 * 
	 * @param inEciAdapterId ECI Adapter Id.
	 * @param inDataSource {@link DataSource}:   Apache Commons DBCP-oriented
	 */
	public JdbcEciConnection(@NotNull final String inEciAdapterId, @NotNull final DataSource inDataSource){
		// Throws IllegalStateException when inDataSource is not a DBCP BasicDataSource. The stats
		// bean reads its figures through this wrapper.
		_eciAdapterId = inEciAdapterId;
		_dbcpStatsDataSource = new DbcpStatsDataSource(inDataSource);
		_jdbcConnectionPoolStats = new JdbcConnectionPoolStats(_dbcpStatsDataSource, inEciAdapterId);
	}

	/**
	 * Getter for the JDBC {@link DataSource} maintained by this instance,
	 * a {@link DbcpStatsDataSource} wrapping the configured data source.
	 * 
	 * @return JDBC {@link DataSource}
	 */
	@NotNull
	public DataSource getDataSource() {
		// Callers receive the wrapper, not the raw pool; DatabaseUtils.getDelegatedDataSource is
		// used to reach the underlying pool.
		return _dbcpStatsDataSource;
	}
	
	/**
	 * Getter for a database helper over this instance's {@link DataSource}, made on first use and kept.
	 *
	 * @return database helper of the adapter's database
	 */
	@NotNull
	public synchronized DatabaseHelper getDatabaseHelper() {
		if (_databaseHelper == null) {
			_databaseHelper = new EcsDbDatabaseHelper(_dbcpStatsDataSource, EciConfigurationHelper.getEciAdapterTypeForId(_eciAdapterId), _eciAdapterId);
		}
		return _databaseHelper;
	}

	/**
	 * Registers the connection pool statistics JMX bean.
	 */
	public final void registerMBeans(){
		// Registration and unregistration both use the bean's own MBean name, built from the
		// adapter id, so they pair up.
		JMXUtils.registerMBean(_jdbcConnectionPoolStats.getMBeanName(), _jdbcConnectionPoolStats);
	}

	/**
	 * Unregisters the connection pool statistics JMX bean.
	 */
	public final void unregisterMBeans(){
		JMXUtils.unregisterMBean(_jdbcConnectionPoolStats.getMBeanName());
	}

	private final JdbcConnectionPoolStats _jdbcConnectionPoolStats;
	private final DbcpStatsDataSource _dbcpStatsDataSource;
	private final String _eciAdapterId;
	private DatabaseHelper _databaseHelper;
}
