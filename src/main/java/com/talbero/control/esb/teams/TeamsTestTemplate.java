package com.talbero.control.esb.teams;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.teams.emulation.TeamsEmulationTestHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * TeamsTestTemplate exercises the ECI TEAMS adapter's database access, directly via JDBC and via Mule.
 *
 */
public class TeamsTestTemplate extends BaseArgoTestCase  {

  /**
   * Instantiates an instance of the test class.
   *
   * @param   inTestName    the name of the currently-executing test
   */
  public TeamsTestTemplate(@NotNull String inTestName) {

    super(inTestName);
    // Runs before setUp, so it reports instance creation rather than the test start.
    _codeTimer.report(String.format("CREATED Test Suite(%s) Instance", inTestName));
  }

  /** {@inheritDoc} */
  @Override
  public void setUp() throws Exception {

    super.setUp();

    // Abort the test initialization if the TEAMS ECI adapter is not enabled
    if (_teamsEmulationTestHelper.isEciAdaptersNotConfiguredWarningLogged(TEST_ECI_ADAPTERID)) {

      // _isInitialized stays false, so testOne skips and passes without checks.
      return;
    }

    // Prepare to run the test:
    _teamsEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
    // Testing options are set before the helper's setUp, and the scenario starts only after the
    // helper has been set up for this class, test name and adapter.
    _teamsEmulationTestHelper.setUp(getClass(), getName(), TEST_ECI_ADAPTERID);
    _teamsEmulationTestHelper.startEmulationScenario();
    _teamsEmulationTestHelper.setupLogAnalysis();

    // Reached only when every helper step above returned without throwing.
    _isInitialized = true;
    _codeTimer.report(String.format("BEGIN Test(%s)", getName()));
  }

  /** {@inheritDoc} */
  @Override
  public void tearDown() throws BizViolation {

    // Finish remaining work at the end of the emulation scenario prior to performing the super's work
    _teamsEmulationTestHelper.tearDown();
    // The helper's tearDown above runs even when setUp returned early, and always before
    // super.tearDown().
    _codeTimer.report(String.format("END Test(%s)", getName()));

    try {

      super.tearDown();

    } catch (Exception exception) {

      throw wrappedException(exception);
    }
  }

  /**
   * Reads the ASC Commands table via JDBC and via Mule, then inserts a QC Orders record via Mule.
   *
   * @throws BizViolation if the test fails
   */
  public void testOne() throws BizViolation {

    if (!isInitialized()) {

      return;
    }

    DatabaseHelper databaseHelper = _teamsEmulationTestHelper.getEciDatabaseHelper(TEST_ECI_ADAPTERID);
    // Adds the same fixed row each time it runs, so the select below returns it plus any rows
    // already in asc_commands.
    databaseHelper.execute("insert into asc_commands(order_version, command_version, che_id, container_id, container_wi_ref, wa_ref, order_gkey) values(0, 1, 'ao1', 'co1', 123, 345, 1)");
    Object ascCommandsViaJdbc = databaseHelper.queryForList("select * from asc_commands");
    LogUtils.forceLogAtInfo(LOGGER, String.format("ASC_COMMANDS via JDBC = %s", ascCommandsViaJdbc));

    IESBClient esbClient = (IESBClient)Roastery.getBean("esbClient");
    EsbConfigurationTypeEnum eciMuleContext = EsbConfigurationTypeEnum.CONTROL;
    // The select endpoint takes no payload, hence null.
    Object ascCommandsViaMule = esbClient.sendSynchronousNotification(eciMuleContext, "jdbc://selectAscCommandUpdatesQueryKey", null);
    LogUtils.forceLogAtInfo(LOGGER, String.format("ASC_COMMANDS via Mule = %s", ascCommandsViaMule));

    // Attempt an ECI/JDBC record insertion via Mule:
    Map<String, Object> qcOrdersInsertionMessageMap = new HashMap<>();
    // The map, not the mutator, is what gets sent, so the fields set below must end up in this
    // map.
    EciMessageMutator eciMessageMutator = new EciMessageMutator(qcOrdersInsertionMessageMap);
    eciMessageMutator.setEciMessageType("qc_orders")
                     .setEciMessageField("QCORD_ORDERVERSION", 1)
                     .setEciMessageField("QCORD_COMMANDVERSION", 0)
                     .setEciMessageField("QCORD_STATUS", "WORKING");

    Object qcRecordInsertionResult = esbClient.sendSynchronousNotification(eciMuleContext, "insertQcOrderStmtEndpoint", qcOrdersInsertionMessageMap);
    // Java assertions run only with -ea; without it, a non-Map result fails in the cast below and
    // a null result fails on get().
    assert(qcRecordInsertionResult instanceof Map);
    LogUtils.forceLogAtInfo(LOGGER, String.format("QC_ORDERS insertion via Mule; primary key of inserted record is '%s': returned object = %s",
                                                  ((Map) qcRecordInsertionResult).get("QCORD_ORDERGKEY"), qcRecordInsertionResult));

  }

  /**
   * Returns {@code true} if setUp() completed with no errors, {@code false} otherwise.
   *
   * @return  {@code true} if setUp() completed with no errors, {@code false} otherwise.
   */
  private boolean isInitialized() {

    // Logs on every call while the test is not initialized.
    if (!_isInitialized) {

      LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: test(%s) not initialized; will not run", getName()));
    }

    return _isInitialized;
  }

  /**
   * Returns a BizViolation that wraps the input exception.
   *
   * @param inException   an unexpected exception that was encountered
   * @return an exception with a textual expression of the input exception
   */
  private BizViolation wrappedException(@NotNull Exception inException) {

    // Keeps the original exception as the cause and repeats its message in the text.
    return BizViolation.create(ControlPropertyKeys.INFO, inException, null, null,
                               String.format("unhandled exception encountered: '%s'", inException.getMessage()));
  }

  /** Logger for this class */
  @NotNull
  private static final Logger LOGGER = Logger.getLogger(TeamsTestTemplate.class);

  /** Defines the ECI adapter that's being tested in this scenario */
  @NotNull
  private static final String TEST_ECI_ADAPTERID = "teams1";

  /** Sets up, runs and tears down the TEAMS emulation scenario */
  @NotNull
  private final TeamsEmulationTestHelper _teamsEmulationTestHelper = new TeamsEmulationTestHelper();

  /** Reports test lifecycle events along with their timing */
  @NotNull
  private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.INFO);

  /** Whether or not the test case's setUp(...) method completed succesfully */
  private boolean _isInitialized;
}
