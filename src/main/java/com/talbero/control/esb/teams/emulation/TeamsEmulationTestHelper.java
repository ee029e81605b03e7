package com.talbero.control.esb.teams.emulation;

import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelperContainer;
import com.talbero.control.eci.teams.emulation.TeamsHandoffKeyEquivalenceAdapter;
import com.talbero.control.esb.mule.ITestComponentHandler;
import com.talbero.control.esb.mule.StandardTeamsEmulationScenarioCallback4;
import com.talbero.control.esb.util.EsbTestHelper;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Facilitates ESB testing where the client system is emulated using a Teams back end.
 */
public class TeamsEmulationTestHelper extends EciEmulationTestHelper {

  /**
   * Starts the test ESB context for the standard Teams emulation configuration type.
   * @return the ESB configuration type that was started
   */
  public EsbConfigurationTypeEnum startStandardTeamsEmulationEsbContext() throws BizViolation {
    // Resolves to the "teams1" configuration type.
    final EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getStandardTeamsEmulationEsbConfigurationTypeEnum(); //"teams1"
    startTeamsEmulationEsbContext(testEsbConfigurationTypeEnum);
    return testEsbConfigurationTypeEnum;
  }

  /**
   * Starts the Teams emulation test ESB context unless it is already active, and registers this instance as the active ECI emulation test helper.
   * @param inTestEsbConfigurationTypeEnum ESB configuration type of the test context
   */
  public void startTeamsEmulationEsbContext(@NotNull final EsbConfigurationTypeEnum inTestEsbConfigurationTypeEnum) throws BizViolation {

    final EsbTestHelper esbTestHelper = new EsbTestHelper();
    // An already active context returns early, so this instance is not registered as the helper.
    // Whichever instance started the context stays registered.
    if (esbTestHelper.isTestEsbContextActive(inTestEsbConfigurationTypeEnum)) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("using already active test ESB context(%s)", inTestEsbConfigurationTypeEnum));
      return;
    }
    LogUtils.forceLogAtInfo(LOGGER, String.format("starting test ESB context(%s)", inTestEsbConfigurationTypeEnum));

    // The configuration files are passed in array order.
    esbTestHelper.startTestEsbContext(inTestEsbConfigurationTypeEnum, Arrays.asList(ESBCONFIGFILES_TEAMSEMULATION_BASE));
    final EciEmulationTestHelperContainer<TeamsEmulationTestHelper> eciEmulationTestHelperContainer = getEciEmulationTestHelperContainer(EciEmulationTestHelperContainer.class, inTestEsbConfigurationTypeEnum);
    if (eciEmulationTestHelperContainer != null) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("setting active ECI emulation test helper instance(%s)", this));
      eciEmulationTestHelperContainer.setEciEmulationTestHelper(this);
    } else {

      // A missing container only logs a warning. Startup goes on, and emulation state may not be
      // shared between clients.
      LOGGER.warn(
          String.format(
              "no active ECI emulation test helper instance was found at name(%s) within test ESB context(%s); continuity of emulation context across clients not guaranteed",
              "EciEmulationTestHelperContainer",
              inTestEsbConfigurationTypeEnum)); //NON-NLS
    }
  }

  /**
   * Retrieves the standard emulation ESB configuration type, i.e. the ECI emulation configuration type for "teams1".
   * @return the ESB configuration type
   */
  public EsbConfigurationTypeEnum getStandardTeamsEmulationEsbConfigurationTypeEnum() {
    return getEciEmulationEsbConfigurationTypeEnum("teams1"); //NON-NLS
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public EsbConfigurationTypeEnum startEmulationScenario() throws BizViolation {

    // The emulation context is configured before super.startEmulationScenario() runs. Handlers are
    // looked up as beans of the ESB context, so they are registered only after that context is
    // started.
    EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getStandardTeamsEmulationEsbConfigurationTypeEnum(); //"teams1"
    final EciEmulationContext eciEmulationContext = getEciEmulationContext();
    eciEmulationContext.setEsbConfigurationTypeEnum(testEsbConfigurationTypeEnum);
    // A scenario set earlier is kept. The standard one is only a fallback.
    eciEmulationContext.setDefaultEciEmulationScenarioIfNotDefinedYet(createStandardEmulationScenario());
    eciEmulationContext.setHandoffKeyEquivalenceAdapter(new TeamsHandoffKeyEquivalenceAdapter());
    super.startEmulationScenario();

    startTeamsEmulationEsbContext(testEsbConfigurationTypeEnum);

    registerHandlers(getDefaultComponentHandlers(testEsbConfigurationTypeEnum));

    return testEsbConfigurationTypeEnum;
  }

  /**
   * Retrieves a named Mule component utility test bean.
   * @return Mule component utility test bean for the Teams update-available flow
   */
  @NotNull
  public MuleTestComponent getTeamsUpdateAvailableTestComponent() {
    final EsbConfigurationTypeEnum teamsEmulationEsbConfigurationTypeEnum = getStandardTeamsEmulationEsbConfigurationTypeEnum();
    final MuleTestComponent muleTestComponent = (MuleTestComponent)ESBServerHelper.getBean(teamsEmulationEsbConfigurationTypeEnum, PROCESS_TEAMS_UPDATE_AVAILABLE_TEST_COMPONENT);
    // Without -ea a missing bean comes back as null despite @NotNull.
    assert muleTestComponent != null : String.format("requested component(%s:%s) not found", teamsEmulationEsbConfigurationTypeEnum.getName(), PROCESS_TEAMS_UPDATE_AVAILABLE_TEST_COMPONENT); //NON-NLS
    return muleTestComponent;
  }

  /**
   * Builds the default test component handlers, which wrap the order-ready test component with the standard Teams emulation scenario callback.
   * @param inEsbConfigurationTypeEnum The enum representing the relevant ESB configuration
   * @return the default test component handlers
   */
  @NotNull
  private ITestComponentHandler[] getDefaultComponentHandlers(@NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum) {

    final MuleTestComponent orderReadyTestComponent = (MuleTestComponent) ESBServerHelper.getBean(
        inEsbConfigurationTypeEnum,
        PROCESS_TEAMS_ORDER_READY_TEST_COMPONENT);
    // Unlike the update-available lookup, a missing order-ready component always throws, with
    // assertions on or off.
    if (orderReadyTestComponent == null) {
      final String complaint = String.format("could not retrieve required test component(%s) from ESB emulation context(%s)", TeamsEmulationTestHelper.PROCESS_TEAMS_ORDER_READY_TEST_COMPONENT, inEsbConfigurationTypeEnum); //TODO i18n
      LOGGER.error(complaint);
      throw EciFailure.createFailure(complaint);
    }

    return new ITestComponentHandler[] {
        createTestComponentHandler(
            new StandardTeamsEmulationScenarioCallback4(getEciEmulationContext()),
            orderReadyTestComponent)
    };

  }

  private static final Logger LOGGER = Logger.getLogger(TeamsEmulationTestHelper.class);

  /**
   * Shared Teams JDBC configuration followed by emulation-specific test configurations.
   */
  private static final String[] ESBCONFIGFILES_TEAMSEMULATION_BASE = {
      "/esb/teams/eci-teams-jdbc.xml",
      "/testdata/esb/teams/eci-teams-emulation-common.xml",
      "/testdata/esb/teams/eci-teams-emulation-common-oracle.xml",
      "/testdata/esb/teams/eci-teams-emulation-flows.xml"
  };

  /**
   * Bean names looked up in the ESB context; they must match the names defined in the
   * configuration files.
   */
  public static final String PROCESS_TEAMS_ORDER_READY_TEST_COMPONENT = "processOrderReadyTestComponent";
  public static final String PROCESS_TEAMS_UPDATE_AVAILABLE_TEST_COMPONENT = "processTeamsUpdateAvailableTeamsFlowTestComponent";


}
