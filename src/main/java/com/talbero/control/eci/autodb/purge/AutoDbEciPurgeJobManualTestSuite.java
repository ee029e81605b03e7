/*
 * Manual JUnit-style tests run against an AutoDB ECI database. The purge test first checks two
 * rows of SDM_INTEGER_PARAMETERS. It then empties the work instruction status table and its
 * archive table, inserts one reverted and one planned row, runs the purge-all stored procedure and
 * checks that exactly one row has moved into the archive. The script test runs the reload script
 * located through ECI adapter properties and fails on a non-success exit code. Private helpers
 * read adapter properties and parameters, count rows and build a stored procedure call whose form
 * depends on the database type.
 */
package com.talbero.control.eci.autodb.purge;

import com.google.common.base.Preconditions;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.util.AbstractScriptTextProcessor;
import com.talbero.control.util.ControlFileUtils;
import com.talbero.control.util.MapBuilder;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.framework.persistence.DatabaseType;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AutoDbEciPurgeJobManualTestSuite extends AutoDbTestCase {
    public AutoDbEciPurgeJobManualTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Verifies that reverted WI records are purged.
     */
    public void testRevertedWiPurge() {
        // Both checks use checkState, so a database configured with other values throws
        // IllegalStateException before any table is touched; an expiry age of 0 minutes makes the
        // reverted row due for purge at once.
        assertIntegerParameterValue(0, "revertedWiExpiryAgeMinutes");
        assertIntegerParameterValue(2, "operationalFlags");

        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

        // The archive name is resolved first so that both the live table and its archive are
        // emptied, making the initial counts 0 and then 2.
        final String wisArchiveTableName = autodbEciTestMethods.getArchiveTableName("WORK_INSTRUCTION_STATUS");
        autodbEciTestMethods.truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
        autodbEciTestMethods.truncateDbEcsTables(wisArchiveTableName);

        // Post-incrementing the instance counter gives each inserted row a distinct ref; in a
        // fresh instance the refs are 0 and 1.
        final long nonRevertedWiGkey = _containerWiRef++;
        insertWorkInstructionEntry(nonRevertedWiGkey, false);

        final long revertedWiGkey = _containerWiRef++;
        insertWorkInstructionEntry(revertedWiGkey, true);

        assertTableSize(0, wisArchiveTableName, SITUATION_INITIAL);
        assertTableSize(2, "WORK_INSTRUCTION_STATUS", SITUATION_INITIAL);

        autodbEciTestMethods.getDatabaseHelper().invokeStoredProcedure(formatStoredProcedure("sdm_purgeAllJob"));

        // After the purge only the reverted row has moved, giving archive 1 and live 1.
        assertTableSize(1, wisArchiveTableName, SITUATION_FINAL);
        assertTableSize(1, "WORK_INSTRUCTION_STATUS", SITUATION_FINAL);
    }

    /**
     * Verify that the SQL scripts used by the purge stored procedures load successfully without any errors.
     */
    public void testAbilityToLoadPurgeScriptObjects() throws IOException, ScriptExecutionException {
        // The map binds the script variables sdm_schema and arc_table_prefix to adapter property
        // values, and the script path joins the sdm-scripts directory with the sdm-reload-script
        // name.
        final Long exitCode = getAutoDbEciTestMethods().getDatabaseHelper().executeScript(
                MapBuilder.of(
                        SDMSCRIPTVAR_SCHEMA, getEciAdapterProperty("sdm-schema"),
                        SDMSCRIPTVAR_ARCTABLEPREFIX, getEciAdapterProperty("arc-table-prefix")),
                ControlFileUtils.concatPathStringParts(getEciAdapterProperty("sdm-scripts"),
                        getEciAdapterProperty("sdm-reload-script")));
        // A null exit code counts as success; only a non-null code other than RC_EXIT_SUCCESS
        // fails the test.
        if ((null != exitCode) && !AbstractScriptTextProcessor.RC_EXIT_SUCCESS.equals(exitCode)) {
            fail(String.format("script failed with exitCode(%s)", exitCode));
        }
    }

    /**
     * Reads a property of the adapter returned by getAutoDbEciAdapterId; a missing property throws
     * NullPointerException whose message names both the adapter and the property.
     */
    @NotNull
    private String getEciAdapterProperty(@NotNull final String inPropertyName) {
        final String autodbEciAdapterId = getAutoDbEciAdapterId();
        return (String) Preconditions.checkNotNull(EciConfigurationHelper.getEciConfiguration()
                        .adapterProperties(autodbEciAdapterId).getProperty(inPropertyName),
                "could not retrieve value for ECI adapter(%s) property(%s)",
                autodbEciAdapterId,
                inPropertyName);
    }

    /**
     * Throws IllegalStateException rather than an assertion failure; the situation label shows
     * whether the count was taken before or after the purge.
     */
    private void assertTableSize(final long inExpectedSize, @NotNull final String inTableName, @NotNull final String inSituation) {
        final long actualSize = getAutoDbEciTestMethods().getDatabaseHelper().getCount(inTableName);
        Preconditions.checkState(inExpectedSize == actualSize,
                "incorrect(%s) size(%s) of(%s); expected(%s)",
                inSituation,
                actualSize,
                inTableName,
                inExpectedSize);
    }

    private void assertIntegerParameterValue(final long inExpectedValue,
                                             @NotNull final String inIntegerParameterName) {
        final long actualValue = getIntegerParameterValue(inIntegerParameterName);
        Preconditions.checkState(inExpectedValue == actualValue,
                "the value of the parameter(%s) must be(%s) prior to running this test; instead, it was found to be(%s)",
                inIntegerParameterName,
                inExpectedValue,
                actualValue);
    }

    /**
     * Reads the VALUE column of the SDM_INTEGER_PARAMETERS row whose NAME matches; a null value
     * throws NullPointerException, and otherwise the Long is unboxed.
     */
    private long getIntegerParameterValue(@NotNull final String inIntegerParameterName) {
        final Long recordValue = getAutoDbEciTestMethods().getDatabaseHelper().getRecordValue(Long.class,
                "VALUE",
                "SDM_INTEGER_PARAMETERS",
                "NAME",
                inIntegerParameterName);

        return (long) Preconditions.checkNotNull(recordValue, "null value found for integer parameter(%s)", inIntegerParameterName);
    }

    /**
     * On Oracle the procedure is called in an anonymous block that receives its output argument; on SQL Server
     * with a plain exec.
     */
    @NotNull
    private String formatStoredProcedure(@NotNull final String inStoredProcedureName) {
        // Every database type other than Oracle takes the exec form, for example "exec
        // sdm_purgeAllJob".
        if (DatabaseType.ORACLE.equals(getAutoDbEciTestMethods().getDatabaseHelper().databaseType())) {
            return String.format("declare nPurgedEntries int;\nbegin\n%s(nPurgedEntries);\nend;", inStoredProcedureName);
        }
        return String.format("exec %s", inStoredProcedureName);
    }

    /**
     * Values derive from the ref; for ref 1 this gives CID1, lengths 1001/2001/3001, ISO1 and WQ1.
     * A reverted row instead gets a null WORK_QUEUE and MOVE_STAGE NONE.
     */
    private void insertWorkInstructionEntry(final long inContainerWiRef, final boolean inIsRevertedWi) {
        final Map<String, Object> dbEntryInsertionMap = new MapBuilder<String, Object>(16)
                .put("CONTAINER_ID", String.format("CID%d", inContainerWiRef))
                .put("CONTAINER_WI_REF", inContainerWiRef)
                .put("CONTAINER_LENGTH_CM", 1000 + inContainerWiRef)
                .put("CONTAINER_HEIGHT_CM", 2000 + inContainerWiRef)
                .put("CONTAINER_WEIGHT_KG", 3000 + inContainerWiRef)
                .put("CONTAINER_ISO", String.format("ISO%s", inContainerWiRef))
                .put("IS_TANK", "YES")
                .put("RACK_SUITABLE", "YES")
                .put("HOLD", "NONE")
                .put("MOVE_KIND", "RECV")
                .put("WORK_QUEUE", inIsRevertedWi ? null : String.format("WQ%s", inContainerWiRef))
                .put("MOVE_STAGE", inIsRevertedWi ? "NONE" : "PLANNED")
                .put("HAS_TOP_RAILS", "YES")
                .put("HAS_BOTTOM_RAILS", "NO")
                .put("UPDATED", new Date())
                .getMap();

        getAutoDbEciTestMethods().getDatabaseHelper().insertRecord("WORK_INSTRUCTION_STATUS", dbEntryInsertionMap);
    }

    /**
     * Labels inserted into the assertTableSize failure message.
     */
    private static final String SITUATION_INITIAL = "initial";
    private static final String SITUATION_FINAL = "final";

    /**
     * Variable names that the reload script expects in the executeScript map.
     */
    private static final String SDMSCRIPTVAR_SCHEMA = "sdm_schema";
    private static final String SDMSCRIPTVAR_ARCTABLEPREFIX = "arc_table_prefix";

    private long _containerWiRef;
}
