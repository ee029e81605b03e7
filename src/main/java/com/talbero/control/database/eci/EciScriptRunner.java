/*
 * Command-line entry point that runs a script against an ECI adapter database and reports the exit
 * code and variables that come back. main picks one of three routes from its first two arguments:
 * a type: prefixed adapter type, a script: prefixed configured script property, or a plain adapter
 * id with a file path. Each route gets the same variable map. The three public invoke methods can
 * also be called directly, and each returns the script's exit code, which may be null.
 */
package com.talbero.control.database.eci;

import com.google.common.base.Preconditions;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.util.EciTestConfiguration;
import com.talbero.control.util.DistributionFolderBuilderFactory;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command line entry point for running an ECI Adapter script via {@link EcsDbDatabaseHelper}.
 */
public final class EciScriptRunner {

	public static void main(@NotNull String[] inArgs) throws IOException, ScriptExecutionException {
		// The third argument is optional and becomes the dest_folder variable; any arguments after
		// it are ignored.
		Preconditions.checkArgument(inArgs.length >= 2, "at least two arguments required: {<eciAdapterId>|type:<eciAdapterType>} <scriptFilePath> [<outputFolderPath>]");

		// be quiet
		LOGGER.setLevel(Level.WARN);

		String eciAdapterSpec = inArgs[0];
		String scriptPathString = inArgs[1];
		Path outputFolderPath = inArgs.length < 3 ? null : Paths.get(inArgs[2]);

		// Insertion-ordered so the final log lists variables in the order they were set. The same
		// map is passed as inOutVars, and main logs its contents after the script returns.
		Map<String, Object> vars = new LinkedHashMap<String, Object>(16);
		String adapterType;

		if (outputFolderPath != null) {
			vars.put("dest_folder", outputFolderPath.toString());
		}

		Long exitCode;
		// The type prefix is checked first, so "type:autodb script:x" passes "script:x" unchanged
		// as the script path for type autodb. script: is honoured only together with a plain
		// adapter id.
		if (eciAdapterSpec.startsWith(TYPE_PREFIX)) {
			adapterType = eciAdapterSpec.substring(TYPE_PREFIX.length());
			exitCode = invokePathScriptForType(adapterType, scriptPathString, vars);

		} else if (scriptPathString.startsWith(SCRIPT_PREFIX)) {
			// handle configured script name short circuit
			String propertyName = scriptPathString.substring(SCRIPT_PREFIX.length());
			exitCode = invokePropertyScriptForAdapter(eciAdapterSpec, propertyName, vars);

		} else {
			String eciAdapterId = eciAdapterSpec;
			exitCode = invokePathScriptForAdapter(eciAdapterId, scriptPathString, vars);
		}

		// log the final return value
		LogUtils.forceLogAtInfo(LOGGER, String.format("exitCode(%s), vars(%s) returned from execution of script", exitCode, vars));
	}


	@Nullable
	public static Long invokePathScriptForType(@NotNull String inEciAdapterType, @NotNull String inScriptPathString, @NotNull Map<String, Object> inOutVars) throws IOException, ScriptExecutionException {
		// No adapter is looked up here: the type, the variables and the path go to
		// EcsDbDatabaseHelper's static executeScript together with a new
		// DistributionFolderBuilderFactory.
		return EcsDbDatabaseHelper.executeScript(new DistributionFolderBuilderFactory(), inEciAdapterType, inOutVars, inScriptPathString);
	}


	@Nullable
	public static Long invokePathScriptForAdapter(@NotNull String inEciAdapterId, @NotNull String inScriptPathString, @NotNull Map<String, Object> inOutVars) throws IOException, ScriptExecutionException {
		// Asking the factory for JdbcEciAdapter.class limits this route to JDBC adapters; the
		// helper is built per call and not kept.
		JdbcEciAdapter jdbcEciAdapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, inEciAdapterId);
		return new EcsDbDatabaseHelper(jdbcEciAdapter).executeScript(inOutVars, inScriptPathString);
	}


	@Nullable
	public static Long invokePropertyScriptForAdapter(@NotNull String inEciAdapterId, @NotNull String inEciScriptNameProperty, @NotNull Map<String, Object> inOutVars) throws IOException, ScriptExecutionException {
		// Builds a new EciTestConfiguration from the current ECI configuration and adapter factory
		// on every call; the property name selects the adapter's configured script.
		EciTestConfiguration eciTestConfiguration = new EciTestConfiguration(EciConfigurationHelper.getEciConfiguration(), EciAdapterHelper.getEciAdapterFactory());
		return eciTestConfiguration.invokeJdbcEciAdapterScript(inEciAdapterId, inOutVars, inEciScriptNameProperty);
	}


	/** the prefix for the first command line parameter used to indicate the ECI Adapter type (instead of the ECI Adapter id) */
	public static final String TYPE_PREFIX = "type:";
	/** the prefix for the second command line parameter used to indicate the ECI script property to use instead of a file path */
	public static final String SCRIPT_PREFIX = "script:";

	private static final Logger LOGGER = Logger.getLogger(EciScriptRunner.class);
}
