/*
 * Reports connection-pool statistics for a Tomcat JDBC pool behind the ICpStatsDataSource
 * interface, reading the live active count, the active limit and the maximum wait straight from
 * the pool. The constructor rejects any other DataSource type. Statistics that are not asked of
 * the pool are reported as -1.
 */
package com.talbero.control.database;

import com.talbero.framework.persistence.ConnectionBorrowerStatsDataSource;
import com.talbero.framework.persistence.ICpStatsDataSource;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;

public class TomcatCpStatsDataSource extends ConnectionBorrowerStatsDataSource implements ICpStatsDataSource {
	public TomcatCpStatsDataSource(@NotNull DataSource inEciDataSource) {
		super(inEciDataSource);
		// super receives the data source before this type check runs; a non-Tomcat source still
		// ends construction with IllegalStateException.
		if (!(inEciDataSource instanceof org.apache.tomcat.jdbc.pool.DataSource)) {
			throw new IllegalStateException(String.format("unrecognized data source type; expected(%s), encountered(%s)", org.apache.tomcat.jdbc.pool.DataSource.class, inEciDataSource.getClass()));
		}
	}


	@Override
	public final int getCurrentLoanedCount() {
		return getEciDataSource().getNumActive();
	}

	@Override
	public final int getAllowedLoanedCount() {
		return getEciDataSource().getMaxActive();
	}

	@Override
	public final long getCumulativeLoanedWaitTimeMsec() {
		return -1;
	}

	@Override
	public final long getCumulativeLoanedDurationTimeMsec() {
		return -1;
	}

	@Override
	public final long getCumulativeLoanedCount() {
		return -1;
	}

	@Override
	public final long getAllowedWaitMsec() {
		return getEciDataSource().getMaxWait();
	}

	@Override
	public final long getCumulativeDeniedCount() {
		return -1;
	}


	@NotNull
	private org.apache.tomcat.jdbc.pool.DataSource getEciDataSource() {
		DataSource dataSource = getTargetDataSource();
		// The cast relies on getTargetDataSource returning a Tomcat pool; this assert is evaluated
		// only when JVM assertions are enabled.
		assert dataSource instanceof org.apache.tomcat.jdbc.pool.DataSource;
		return (org.apache.tomcat.jdbc.pool.DataSource)dataSource;
	}
}
