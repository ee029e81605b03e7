/*
 * Runs an AutoDb emulation scenario and checks database access to it three ways: directly over
 * JDBC, through a Mule JDBC query endpoint, and through a Mule insert endpoint. setUp first checks
 * whether the "autodb" or "teams" ECI adapter type is configured, and returns early if it is not.
 * Otherwise it sets up the emulation helper, starts the scenario and only then sets
 * _isInitialized. testOne checks that flag and does nothing when setup returned early. tearDown
 * tears down the emulation helper before the base class, and timing is reported through the shared
 * CodeTimer.
 */
package com.talbero.control.esb.autodb;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Serves as template from which AutoDb test classes may be derived.
 */
public class AutoDbTestTemplate extends BaseArgoTestCase {
    public AutoDbTestTemplate(@NotNull String inTestName) {
        super(inTestName);
        // _codeTimer is a field initializer, and field initializers run after super() returns, so
        // it is already non-null here.
        _codeTimer.report(String.format("CREATED Test Suite(%s) Instance", inTestName));
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

  // Determine if this set is runnable; if not runnable, bail
        final String[] supportedEciAdapterTypes = {
                "autodb",
                "teams"
        };

        // When the helper reports these adapter types as not configured, setup stops here and
        // leaves _isInitialized false, so testOne logs a note and skips instead of failing.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(supportedEciAdapterTypes)) {
            // set up is complete
            return;
        }

  // may fail if your EciConfiguration is misconfigured for ECI adapter type
        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes);

        // The options are set before the helper's setUp and startEmulationScenario run, so they
        // are already in place when the scenario starts.
        _autodbEmulationTestHelper.setTestingOptions(
                TestingOptions.ENABLE_DBRESET,
                TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
        _autodbEmulationTestHelper.setUp(this.getClass(), getName(), eciAdapterId);
        _autodbEmulationTestHelper.startEmulationScenario();

        _autodbEmulationTestHelper.setupLogAnalysis();

        // The flag is set only after every helper step has returned, so an exception anywhere
        // above leaves the test marked as not initialized.
        _isInitialized = true;
        _codeTimer.report(String.format("BEGIN Test(%s)", getName()));
    }

    @Override
    public void tearDown() throws BizViolation {
  // emulation high-level tear down (before any test-level tear-down is implemented)
        _autodbEmulationTestHelper.tearDown();
        // The emulation helper is torn down first, then the end of the test is reported, and only
        // then the base class is torn down.
        _codeTimer.report(String.format("END Test(%s)", getName()));

        try {
            // The base tearDown may throw any Exception, but this override declares only
            // BizViolation, so other exceptions are wrapped.
            super.tearDown();
        } catch (Exception e) {
            throw wrappedException(e);
        }
    }

    public void testOne() throws BizViolation {
        if (!isInitialized()) return;

  // may fail if your EciConfiguration is misconfigured for ECI adapter type
        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        final EcsDbDatabaseHelper databaseHelper = _autodbEmulationTestHelper.getEciDatabaseHelper(eciAdapterId);
        // Inserts one row with literal values, so the JDBC and Mule reads below have at least one
        // row to return.
        databaseHelper.execute("insert into asc_commands(order_version, command_version, che_id, container_id, container_wi_ref, wa_ref, order_gkey) values(0, 1, 'ao1', 'co1', 123, 345, 1)");
        final Object ascCommandsViaJdbc = databaseHelper.queryForList("select * from asc_commands");
        LogUtils.forceLogAtInfo(LOGGER, String.format("ASC_COMMANDS via JDBC = %s", ascCommandsViaJdbc));

        final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        final EsbConfigurationTypeEnum eciMuleContext = EsbConfigurationTypeEnum.CONTROL;
        final Object ascCommandsViaMule = esbClient.sendSynchronousNotification(eciMuleContext, "jdbc://selectAscCommandUpdatesQueryKey", null);
        LogUtils.forceLogAtInfo(LOGGER, String.format("ASC_COMMANDS via Mule = %s", ascCommandsViaMule));

        final Map<String, Object> qcOrdersInsertionMessageMap = new HashMap<String, Object>(16);
        // The mutator is built over the same map that is sent below, so the type and fields it
        // sets become the insert message.
        final EciMessageMutator orderMutator = new EciMessageMutator(qcOrdersInsertionMessageMap);
        orderMutator
                .setEciMessageType("qc_orders")
                .setEciMessageField("QCORD_ORDERVERSION", 1)
                .setEciMessageField("QCORD_COMMANDVERSION", 0)
                .setEciMessageField("QCORD_STATUS", "WORKING");

        final Object qcRecordInsertionResult = esbClient.sendSynchronousNotification(eciMuleContext, "insertQcOrderStmtEndpoint", qcOrdersInsertionMessageMap);
        // A Java assert is checked only when assertions are enabled; the cast below relies on the
        // result being a Map.
        assert qcRecordInsertionResult instanceof Map;
        LogUtils.forceLogAtInfo(LOGGER, String.format(
                "QC_ORDERS insertion via Mule; primary key of inserted record is '%s': returned object = %s",
                ((Map) qcRecordInsertionResult).get("QCORD_ORDERGKEY"),
                qcRecordInsertionResult));
    }

    private static BizViolation wrappedException(@NotNull final Throwable inException) {
        // Wraps the throwable as the cause of a BizViolation under the INFO key, with a single
        // parameter that carries the original message text.
        return BizViolation.create(ControlPropertyKeys.INFO, inException, null, null,
                new Object[]{String.format("unhandled exception encountered: '%s'", inException.getMessage())});
    }

    /**
     * Returns the setup flag, and logs a note when it is false so a skipped test is visible in the
     * log.
     */
    private boolean isInitialized() {
        if (!_isInitialized) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: test(%s) not initialized; will not run", getName()));
        }
        return _isInitialized;
    }

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(AutoDbTestTemplate.class);
    @NotNull
    private final EciEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();
    @NotNull
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.INFO);
    private boolean _isInitialized;
}
