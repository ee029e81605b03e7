package com.talbero.control.database.eci;

import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the AutoDB adapter's rebuild and truncate scripts through EciScriptRunner. It fails only on
 * a non-zero exit code.
 */
public class EciScriptRunnerSaTestSuite extends AutoDbTestCase {
	/**
	 * explicit constructor
	 *
	 * @param inTestName must not be null
	 */
	public EciScriptRunnerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * confirms that the AutoDB ECS DB rebuild and truncate scripts execute
	 * successfully through {@link EciScriptRunner}.
	 *
	 * @throws IOException if a problem occurs
	 * @throws ScriptExecutionException if a problem occurs
	 */
	public void testRebuildAndTruncateTables() throws IOException, ScriptExecutionException {
		// Returning here passes the test without running either script.
		if (!isEciInitialized()) {
			// this test will not work without ECI services in place
			return;
		}

		final String autoDbEciAdapterId = getAutoDbEciAdapterId();

		assertScriptExecution(autoDbEciAdapterId, "rebuildScript");
		assertScriptExecution(autoDbEciAdapterId, "truncateScript");
	}

	//---------------------------------------------------------------------
	private static void assertScriptExecution(@NotNull String inAutoDbEciAdapterId,
                                          @NotNull String inEciScriptNameProperty)
			throws IOException, ScriptExecutionException {

		// pass empty/null scriptVars Map from Java to the script and print
		// the Map to ensure the variables have been returned to Java
		// from the script.
		final Map<String, Object> scriptVars = new LinkedHashMap<>(16);

		LogUtils.forceLogAtInfo(LOGGER, String.format("executing(%s) for(%s)",
				inEciScriptNameProperty, inAutoDbEciAdapterId));

		final Long exitCode = EciScriptRunner.invokePropertyScriptForAdapter(
				inAutoDbEciAdapterId, inEciScriptNameProperty, scriptVars);

		LogUtils.forceLogAtInfo(LOGGER, String.format("exitCode(%s), scriptVars(%s)", exitCode, scriptVars));

		// A null exit code counts as success. Only a non-null value other than 0 fails the test.
		if ((exitCode != null) && (exitCode != 0)) {
			fail(String.format("unexpected exitCode(%s) from(%s) for(%s)",
					exitCode, inEciScriptNameProperty, inAutoDbEciAdapterId));
		}
	}


	// --------------------------------------------------------------------------
	// class static data and constants

	private static final Logger LOGGER = Logger.getLogger(EciScriptRunnerSaTestSuite.class);
}
