package com.talbero.control.database;

import com.talbero.framework.persistence.ConnectionBorrowerStatsDataSource;
import com.talbero.framework.persistence.ICpStatsDataSource;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * {@link DbcpStatsDataSource} is an {@link ICpStatsDataSource} implementation that
 * provides connection pool metrics as provided by Apache DBCP {@link BasicDataSource}.
 */
public class DbcpStatsDataSource  extends ConnectionBorrowerStatsDataSource implements ICpStatsDataSource {

	/**
	 * Primary Constructor.
	 *
	 * @param inDbcpDataSource dbcp data source
	 */
	public DbcpStatsDataSource(@NotNull final DataSource inDbcpDataSource){
		// Java requires super() to come first, so the type check follows it. Rejecting anything
		// other than a BasicDataSource is what keeps the casts in getBasicDataSource valid.
		super(inDbcpDataSource);
		if (!(inDbcpDataSource instanceof BasicDataSource)){
			throw new IllegalStateException(String.format("unrecognized data source type; expected(%s), encountered(%s)", BasicDataSource.class, inDbcpDataSource.getClass()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final int getCurrentLoanedCount() {
		// The number of connections currently borrowed from the pool.
		return getBasicDataSource().getNumActive();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Taken from the DBCP "MaxActive" setting.
	 */
	public final int getAllowedLoanedCount() {
		return getBasicDataSource().getMaxActive();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Not available from DBCP.
	 *
	 * @return {@code -1}
	 */
	public final long getCumulativeLoanedWaitTimeMsec() {
		// -1 marks a metric that DBCP cannot supply; the other cumulative getters use the same
		// convention.
		return -1L;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Not available from DBCP.
	 *
	 * @return {@code -1}
	 */
	public final long getCumulativeLoanedDurationTimeMsec() {
		return -1L;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Not available from DBCP.
	 *
	 * @return {@code -1}
	 */
	public final long getCumulativeLoanedCount() {
		return -1L;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return max wait
	 */
	public final long getAllowedWaitMsec() {
		// In DBCP, a negative maxWait means borrowers wait indefinitely, so a negative value can
		// be reported here.
		return getBasicDataSource().getMaxWait();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Not available from DBCP.
	 *
	 * @return {@code -1}
	 */
	public final long getCumulativeDeniedCount() {
		return -1L;
	}
	
	/**
	 * Getter for the {@link BasicDataSource} that this instance is wrapping.
	 * 
	 * @return wrapped {@link BasicDataSource}
	 */
	@NotNull
	private BasicDataSource getBasicDataSource(){
		DataSource dataSource = this.getTargetDataSource();
		// The assert runs only with -ea; the constructor check is what actually guarantees the
		// cast.
		assert (dataSource instanceof BasicDataSource);
		return (BasicDataSource) dataSource;
	}

	private static final Logger LOGGER = Logger.getLogger(DbcpStatsDataSource.class);
}
