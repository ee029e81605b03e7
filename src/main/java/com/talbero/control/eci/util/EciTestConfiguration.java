/*
 * Holds an ECI configuration, an adapter factory and an optional test identity, and uses them to
 * answer test-option queries and to reset JDBC ECI adapters by running configured database
 * scripts. resetEciAdapters filters the given ids to JDBC adapters and calls resetJdbcEciAdapter
 * for each. That method picks rebuildScript for the first reset of an id and truncateScript
 * afterwards, then runs the script through invokeJdbcEciAdapterScript. invokeJdbcEciAdapterScript
 * resolves the script path from adapter properties, adds the test results folder as dest_folder
 * when it is known, and executes the script with the adapter's database helper.
 */
package com.talbero.control.eci.util;

import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.util.AbstractScriptTextProcessor;
import com.talbero.control.util.ControlFileUtils;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.PropertyGettable;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.control.util.TestResultsHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Track additional ECI test configuration not already captured in an IEciConfiguration
 *
 */
public class EciTestConfiguration {

    /**
     * The test name and class may be null; when either one is, invokeJdbcEciAdapterScript never
     * adds a dest_folder variable.
     */
    public EciTestConfiguration(@NotNull IEciConfiguration inEciConfiguration, @NotNull IEciAdapterFactory inEciAdapterFactory, @Nullable String inTestName, @Nullable Class<?> inTestClass)
            throws IllegalArgumentException {

        _eciConfiguration = inEciConfiguration;
        _eciAdapterFactory = inEciAdapterFactory;

        _testName = inTestName;
        _testClass = inTestClass;
    }

    public EciTestConfiguration(@NotNull IEciConfiguration inEciConfiguration, @NotNull IEciAdapterFactory inEciAdapterFactory)
            throws IllegalArgumentException {
        this(inEciConfiguration, inEciAdapterFactory, null, null);
    }

    // -------------------------------------------------------------------------
    //
    //                                  PROPERTIES
    //
    // -------------------------------------------------------------------------

    public static final String PROPERTY_TEST_OPTIONS = PropertiesAccessor.getPropertyName("com.talbero.eci", "testoptions");

    // -------------------------------------------------------------------------
    //
    //                              STANDARD TEST OPTIONS
    //
    // -------------------------------------------------------------------------

    /**
     * Standard test option, checked through {@link #isTestOption(String)}.
     */
    public static final String TESTOPTION_NORUN = "norun";

    /**
     * True when the given option, such as TESTOPTION_NORUN, appears in the resolved list value of
     * the test options property.
     */
    public boolean isTestOption(@NotNull String inTestOption) {
        return _eciConfiguration.getPropertiesAccessor().isInResolvedStringPropertyValueList(inTestOption, PROPERTY_TEST_OPTIONS);
    }

    // -------------------------------------------------------------------------
    //
    //                                    RESET
    //
    // -------------------------------------------------------------------------

    public void resetEciAdapters(@NotNull String... inEciAdapterIds)
            throws IOException, ScriptExecutionException {
        // The ids pass through a HashSet, so a duplicate id is reset only once and the reset order
        // need not match the argument order.
        resetEciAdapters(new HashSet<String>(Arrays.asList(inEciAdapterIds)));
    }

    public void resetEciAdapters(@NotNull Iterable<String> inEciAdapterIds)
            throws IOException, ScriptExecutionException {

        // Adapters that the factory does not return as JdbcEciAdapter are skipped without error,
        // and each JDBC adapter gets its own empty variable map.
        for (String eciAdapterId : inEciAdapterIds) { // only JDBC adapters can be reset
            IEciAdapter eciAdapter = _eciAdapterFactory.getEciAdapter(IEciAdapter.class, eciAdapterId);
            if (!(eciAdapter instanceof JdbcEciAdapter)) {
                continue;
            }
            resetJdbcEciAdapter(eciAdapterId, new LinkedHashMap<String, Object>(16));
        }
    }

    @Nullable
    public Long invokeJdbcEciAdapterScript(@NotNull String inJdbcEciAdapterId, @NotNull Map<String, Object> inOutScriptVars, @NotNull String inEciScriptNameProperty)
            throws IOException, ScriptExecutionException {

        // The type, scripts and named-script properties must all be set for this adapter; the type
        // value is only checked for presence.
        PropertyGettable<String> eciAdapterProperties = _eciConfiguration.adapterProperties(inJdbcEciAdapterId);
        String adapterType = eciAdapterProperties.getProperty("type");
        String scriptsFolderPath = eciAdapterProperties.getProperty("scripts");
        String resetScript = eciAdapterProperties.getProperty(inEciScriptNameProperty);
        if (adapterType == null || scriptsFolderPath == null || resetScript == null) {
            throw new IllegalStateException(String.format("missing configuration properties '%s', '%s' and/or '%s' for JDBC ECI Adapter '%s' reset",
                    "type", "scripts", inEciScriptNameProperty, inJdbcEciAdapterId));
        }

        EcsDbDatabaseHelper ecsDatabaseHelper = new DbEcsTestMethods(inJdbcEciAdapterId, _eciAdapterFactory).getDatabaseHelper();

        // A dest_folder already supplied by the caller is kept. Otherwise the results folder for
        // this test class, test name and the current time is added, if the helper returns one.
        if (_testClass != null && _testName != null && !inOutScriptVars.containsKey("dest_folder")) {
            File testCaseResultsFolder = new TestResultsHelper(_testClass, _testName, new Date()).getTestCaseResultsFolder();
            if (testCaseResultsFolder != null) {
                inOutScriptVars.put("dest_folder", testCaseResultsFolder.toString());
            }
        }

        // The script name is resolved relative to the adapter's scripts folder, and the returned
        // exit code may be null.
        String scriptPathString = ControlFileUtils.concatPathStringParts(scriptsFolderPath, resetScript);
        return ecsDatabaseHelper.executeScript(inOutScriptVars, scriptPathString);
    }

    public void resetJdbcEciAdapter(@NotNull String inJdbcEciAdapterId, @NotNull Map<String, Object> inOutScriptVars)
            throws IOException, ScriptExecutionException {
        String resetScriptNameProperty; // the first reset of an adapter rebuilds it, later resets truncate it
        // REBUILT_ADAPTERS is static, so the first reset of an id across all instances rebuilds
        // and later resets truncate. The id is recorded before the script runs, so a later reset
        // truncates even if this rebuild throws.
        if (REBUILT_ADAPTERS.contains(inJdbcEciAdapterId)) {
            resetScriptNameProperty = "truncateScript";
        } else {
            REBUILT_ADAPTERS.add(inJdbcEciAdapterId);
            resetScriptNameProperty = "rebuildScript";
        }
        Long exitCode = invokeJdbcEciAdapterScript(inJdbcEciAdapterId, inOutScriptVars, resetScriptNameProperty);
        // A null exit code is accepted, and any non-null code other than RC_EXIT_SUCCESS throws.
        if (null != exitCode && !AbstractScriptTextProcessor.RC_EXIT_SUCCESS.equals(exitCode)) {
            throw new ScriptExecutionException(String.format("received abnormal exitCode(%s) from execution of adapter script(%s)", exitCode, resetScriptNameProperty));
        }
    }

    private final IEciConfiguration _eciConfiguration;

    private final IEciAdapterFactory _eciAdapterFactory;

    private final String _testName;

    private final Class<?> _testClass;

    private static final Collection<String> REBUILT_ADAPTERS = new HashSet<String>(4);
}
