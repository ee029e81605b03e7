package com.talbero.control.eci.emulation;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.util.TestCommandGroovyWsInvoker;
import com.talbero.framework.util.LogUtils;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zkoss.json.JSONValue;

/**
 * Provides functionality to test basic/rudimentary support of emulation using {@code TestCommand.groovy}.
 */
public class TestCommandEmulationSupportSaTestSuite extends BaseArgoTestCase {

  public TestCommandEmulationSupportSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testPlaceCommand() {
    // Without a configured AutoDb adapter the test returns early and passes without checking
    // anything.
    if (!_isInitialized) {
      return;
    }

    assertStartEmulation();

    // place two containers
    String containerPlacementString = "WSRACK.M008.A.1.TEST000001,WSRACK.M009.B.2.TEST000002";
    assertPlaceContainers(containerPlacementString);
    // and retrieve them
    assertRetrieveContainer("WSRACK.M008.A.1", "TEST000001");
    assertRetrieveContainer("WSRACK.M009.B.2", "TEST000002");
  }

  public void testStartEmulationWithoutPolling() {
    if (!_isInitialized) {
      return;
    }

    assertStartEmulation(TestingOptions.DISABLE_POLLING.toString());
  }

  @Override
  protected void setUp() throws Exception {
    // Cleared before super.setUp, so if setup fails, tearDown does not try to stop emulation.
    _isInitialized = false;

    super.setUp();

    // Same lookup as getActiveAutoDbEmulationTestHelper; the tests run only when exactly this
    // adapter type is configured.
    if (EciConfigurationHelper.getOptionalUniqueAdapterIdForType("autodb", "teams") == null) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("can't run(%s); no configured ECI AutoDb adapter", this.getName()));
      return;
    }

    _isInitialized = true;
  }

  @Override
  protected void tearDown() throws Exception {
    try {
      // if emulation was enabled, be sure to disable it before running the other tear downs
      if (_isInitialized) {
        // Stopping fails the test if emulation is not running; the finally block still runs the
        // base tear down in that case.
        assertStopEmulation();
      }
    } finally {
      super.tearDown();
    }
  }

  /**
   * Returns the AUTODB emulation helper for the matching adapter, if currently enabled.
   *
   * @return an instance of {@code AutoDbEmulationTestHelper} if AUTODB emulation is active, otherwise {@code null}
   */
  @Nullable
  private static AutoDbEmulationTestHelper getActiveAutoDbEmulationTestHelper() {
    String eciAdapterId = EciConfigurationHelper.getOptionalUniqueAdapterIdForType("autodb", "teams");
    if (eciAdapterId == null) {
      return null;
    } else {
      return EciEmulationTestHelper.getActiveEciEmulationTestHelper(AutoDbEmulationTestHelper.class, eciAdapterId);
    }
  }

  private static void assertEmulationStarted() {
    assertNotNull("AUTODB emulation is unexpectedly found to be not started", getActiveAutoDbEmulationTestHelper());
  }

  private static void assertEmulationNotStarted() {
    assertNull("AUTODB emulation is unexpectedly found to be started", getActiveAutoDbEmulationTestHelper());
  }

  private void assertStartEmulation(@NotNull String... inOptions) {
    assertEmulationNotStarted();

    String optionalJsonAttributes;
    if (inOptions.length == 0) {
      optionalJsonAttributes = "";
    } else {
      // For options X and Y this yields the attribute ', "ecsOptions": "X,Y"'; with no options the
      // attribute is left out.
      optionalJsonAttributes = String.format(", \"ecsOptions\": \"%s\"", StringUtils.join(inOptions, ','));
    }

    // With no options this builds { "command": "ECSEmulation", "ecsEmulation": "START" }.
    String jsonParameterString = String.format("{ \"command\": \"ECSEmulation\", \"ecsEmulation\": \"START\"%s }", optionalJsonAttributes);
    // The command result must contain "started", and the emulation helper must then be active.
    assertTestCommandInvocation("started", jsonParameterString);
    assertEmulationStarted();
  }

  private void assertStopEmulation() {
    assertEmulationStarted();
    assertTestCommandInvocation("stopped", "{ \"command\": \"ECSEmulation\", \"ecsEmulation\": \"STOP\" }");
    assertEmulationNotStarted();
  }

  private void assertPlaceContainers(@NotNull String inContainerPlacementString) {
    assertTestCommandInvocation(
            "complete",
            String.format("{ \"command\": \"ECSEmulation\", \"ecsEmulation\": \"PLACE\", \"handoffExpressionList\": \"%s\" }", inContainerPlacementString));
  }

  /**
   * Verifies that the given handoff value for the given key can be retrieved by the requestor.
   *
   * @param inHandoffKey   the handoff key to test
   * @param inHandoffValue the value associated by the handoff key
   */
  private void assertRetrieveContainer(@NotNull String inHandoffKey, @NotNull String inHandoffValue) {
    AutoDbEmulationTestHelper autodbEmulationTestHelper = getActiveAutoDbEmulationTestHelper();
    assertNotNull(autodbEmulationTestHelper);
    IValueHandoffManager<String, String> handoffManager = autodbEmulationTestHelper.getEciEmulationContext().getObjectHandoffManager();
    assertNotNull(handoffManager);

    String value;
    try {
      // The test name serves as the requestor identifier.
      value = handoffManager.handoff(this.getName(), inHandoffKey, inHandoffValue, false, "HANDOFFMODE_ALWAYS_CONSUMER");
    } catch (TimeoutException | InterruptedException exception) {
      failOnException("handoff failed", exception);
      // This return is needed so that value is definitely assigned where it is used below.
      return;
    }

    assertEquals(inHandoffValue, value);
  }

  /**
   * Executes the {@code TestCommand.groovy} and verifies certain success factors.
   *
   * @param inExpectedResultSubstring a string verified to be a substring of the success message returned by the
   *                                  execution of the command
   * @param inJsonParameterString     a JSON string used as a parameter to {@code TestCommand.groovy}
   */
  private void assertTestCommandInvocation(@NotNull String inExpectedResultSubstring, @NotNull String inJsonParameterString) {
    Object jsonObject = JSONValue.parse(inJsonParameterString);
    // The command invoker takes a Map, so JSON that parses to anything else fails the test.
    if (!(jsonObject instanceof Map)) {
      fail(String.format("jsonParameterString(%s) evaluates to(%s); should be a Map", inJsonParameterString, jsonObject));
    }

    @SuppressWarnings("unchecked")
    String result = TestCommandGroovyWsInvoker.invokeTestCommandGroovy(getAdminUserContextAtYrd1111(), (Map) jsonObject);

    LogUtils.forceLogAtInfo(LOGGER, String.format("result(%s)", result));
    // A null result counts as failure, as does a result without the expected text.
    if (result == null || !result.contains(inExpectedResultSubstring)) {
      fail(String.format( "expected value(%s) was not found in result(%s)", inExpectedResultSubstring, result));
    }
  }

  /**
   * A boolean flag indicating that there is a configured ECI adapter for AUTODB.  If {@code false}, no further tests
   * may be executable.
   */
  private boolean _isInitialized;

  private static final Logger LOGGER = Logger.getLogger(TestCommandEmulationSupportSaTestSuite.class);
}
