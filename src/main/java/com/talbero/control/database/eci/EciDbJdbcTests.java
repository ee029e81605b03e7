/*
 * JUnit tests that reach the database of the unique autodb or teams ECI adapter.
 * testDatabaseReconnect builds a fresh DataSource from the adapter's configured properties and
 * probes it with a one-row query every five seconds, logging each result or SQL failure so that
 * connection loss and recovery can be watched in the log. testOne wraps the same configuration in
 * a JdbcEciAdapter and an EcsDbDatabaseHelper, queries the agv_status table, and logs every
 * returned row together with each column's value type.
 */
package com.talbero.control.database.eci;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.EciDataSourceFactory;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.Test;

public class EciDbJdbcTests {
	@Test
	public void testDatabaseReconnect() throws BizViolation {
		String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
		PropertyGettable<String> configuration = EciConfigurationHelper.getEciConfiguration().adapterProperties(eciAdapterId);
		EciDataSourceFactory factory = new EciDataSourceFactory();
		DataSource dataSource = factory.createNewDataSource(configuration, eciAdapterId);

		// There is no exit condition; the loop keeps running until its thread or process is
		// stopped.
		while (true) {
			try (Connection connection = dataSource.getConnection()) {
				try (Statement statement = connection.createStatement()) {
					try (ResultSet rs = statement.executeQuery("select 'database is accessible'")) {
						while (rs.next()) {
							String stringValue = rs.getString(1);
							LogUtils.forceLogAtInfo(LOGGER, String.format("received(%s)", stringValue));
						}
					}
				}
			} catch (SQLException e) {
				// Failures to connect or query land here too, because getConnection sits inside
				// the try. They are logged and swallowed, so the next pass retries with a new
				// connection from the same DataSource.
				LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(e, "ignored"), e);
			}

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// An interrupt is only traced and does not end the loop; the next probe starts
				// without waiting out the rest of the five seconds.
				ExceptionUtils.traceIgnoredException(LOGGER, e);
			}
		}
	}

	@Test
	public void testOne() throws BizViolation {
		String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
		PropertyGettable<String> autodb1Configuration = EciConfigurationHelper.getEciConfiguration().adapterProperties(eciAdapterId);
		JdbcEciAdapter jdbcEciAdapter = new JdbcEciAdapter(eciAdapterId, autodb1Configuration);

		EcsDbDatabaseHelper databaseHelper = new EcsDbDatabaseHelper(jdbcEciAdapter);
		List returnValues = databaseHelper.queryForList("select * from agv_status");
		LogUtils.forceLogAtInfo(LOGGER, String.format("returned(%s) entries", returnValues.size()));

		for (Object thing : returnValues) {
			// Rows that come back as maps are printed column by column with the Java class of each
			// value, and null values show a null class. Any other element is printed whole with
			// its own class.
			if (thing instanceof Map) {
				Map<?, ?> map = (Map) thing;
				LogUtils.forceLogAtInfo(LOGGER, String.format(" map with(%s) entries", map.size()));
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					Object key = entry.getKey();
					Object value = entry.getValue();
					String valueClass = value == null ? null : value.getClass().getCanonicalName();
					LogUtils.forceLogAtInfo(LOGGER, String.format("  %s=[%s](%s)", key, valueClass, value));
				}
			} else {
				LogUtils.forceLogAtInfo(LOGGER, String.format(" entry(%s=%s)", thing.getClass().getCanonicalName(), thing));
			}
		}

		Assert.assertTrue(true);
	}

	private static final Logger LOGGER = Logger.getLogger(EciDbJdbcTests.class);
}
