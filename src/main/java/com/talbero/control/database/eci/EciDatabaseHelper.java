package com.talbero.control.database.eci;

import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.framework.persistence.DatabaseType;

import java.util.Collection;
import java.util.LinkedList;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Helper utilities for/with ECI Adapter databases */
public final class EciDatabaseHelper {
	// prevents instantiation
	private EciDatabaseHelper() {}


	/**
	 * Returns the raw data sources of the enabled JDBC ECI Adapters
	 */
	@NotNull
	public static Collection<DataSource> getRawJdbcEciDataSources() {
		// get the ECI adapter enablement config
		IEciConfiguration eciConfiguration = EciConfigurationHelper.getEciConfiguration();

		IEciAdapterFactory eciAdapterFactory = EciAdapterHelper.getEciAdapterFactory();
		// Results keep the order of the enabled adapter ids.
		Collection<DataSource> eciDataSources = new LinkedList<DataSource>();
		// Only enabled adapters are visited. Any that is not a JdbcEciAdapter is skipped, so the
		// result may be empty.
		for (String eciAdapterId : eciConfiguration.getEnabledEciAdapterIds()) {
			IEciAdapter eciAdapter = eciAdapterFactory.getEciAdapter(IEciAdapter.class, eciAdapterId);
			if (!(eciAdapter instanceof JdbcEciAdapter)) {
				continue;
			}

			JdbcEciAdapter jdbcEciAdapter = (JdbcEciAdapter) eciAdapter;
			// The raw data source is collected, not the wrapper around it.
			DataSource dataSource = jdbcEciAdapter.getJdbcEciDataSourceWrapper().getRawDataSource();
			eciDataSources.add(dataSource);
		}

		return eciDataSources;
	}


	/**
	 * @return The java class path of the default JDBC driver for the ORACLE or SQL Server DBMS, otherwise null.
	 */
	@Nullable
	public static String getDefaultJdbcDriver(@NotNull DatabaseType inDatabaseType) {
		String databaseTypeName = inDatabaseType.getName();
		// Types are matched by name, not by identity. SQL Server maps to the jTDS driver.
		if (DatabaseType.SQLSERVER.getName().equals(databaseTypeName)) {
			return "net.sourceforge.jtds.jdbc.Driver";
		}
		if (DatabaseType.ORACLE.getName().equals(databaseTypeName)) {
			return "oracle.jdbc.OracleDriver";
		}
		return null;
	}


	/**
	 * Returns the {@link DatabaseType} represented by the jdbc driver java class path, or null if not recognized.
	 */
	@Nullable
	public static DatabaseType getDatabaseTypeForJdbcDriver(@NotNull String inJdbcDriverJavaPath) {
		// This is the inverse of getDefaultJdbcDriver. Only these two exact class names are
		// recognized; any other driver class gives null, even one for the same DBMS.
		if ("net.sourceforge.jtds.jdbc.Driver".equals(inJdbcDriverJavaPath)) {
			return DatabaseType.SQLSERVER;
		}
		if ("oracle.jdbc.OracleDriver".equals(inJdbcDriverJavaPath)) {
			return DatabaseType.ORACLE;
		}
		return null;
	}
}
