/*
 * Base class for test cases that check how an ECI message map is turned into bus events by a
 * processor that the subclass installs. The constructor derives the adapter id from the adapter
 * type. Before each test, setUp enables a mock ECI configuration for that type and id, records the
 * run time and loads code extensions; afterwards, tearDown disables that configuration. A subclass
 * must call setEciEventGeneratorProcessor before using either assert method, because both pass the
 * accessor's message to that processor's processMap. The transformer names are only stored and
 * returned here.
 */
package com.talbero.control.esb;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EciEventBusMessageGeneratorTestBase extends BaseControlTestCase {

  /**
   * Holds the same text as EciEventBusMessageGeneratorTestUtils.IGNORE_FIELD_VALUE, and the event
   * comparison tests it with equals, so using either constant as a field value makes that field be
   * skipped.
   */
  protected static final String IGNORE_FIELD_VALUE = "<<ignore-field-value>>";

  /**
   * @param inTestName name of the test
   */
  protected EciEventBusMessageGeneratorTestBase(@NotNull String inTestName, @NotNull String inMockEciAdapterType) {
    super(inTestName);
    _mockEciAdapterType = inMockEciAdapterType;
    // The id is the type with "1" appended, so type "X" gives id "X1".
    _mockEciAdapterId = _mockEciAdapterType + "1";
    LogUtils.forceLogAtInfo(LOGGER, String.format("test(%s) using mockEciAdapterType(%s), mockEciAdapterId(%s)", inTestName, _mockEciAdapterType, _mockEciAdapterId));
  }

  /**
   * Override setUp to enable the mock configuration ({@code _mockEciAdapterType}) before each test-case.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();

    EciFailure.setDetachedMode(true);

    // Refreshed for every test, so getTestRunTime returns the start of the current test and not
    // the time the instance was built by the field initializer.
    _testRunTime = new Date();
    // The mock configuration is enabled under a system user context built from fixed scope ids,
    // using this test's adapter type and id.
    ControlTestUtils.enableMockEciConfiguration(ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111", "YRD1111"), _mockEciAdapterType, _mockEciAdapterId, null);
    // Passing null clears the facade override, so no override set earlier carries into this test.
    EciConfigurationHelper.setEciBizFacadeOverride(null);
    ControlTestUtils.loadSystemProvidedCodeExtensions();
    LogUtils.forceLogAtInfo(LOGGER, String.format("BEGIN test(%s)", getName()));
  }

  /**
   * Override tearDown to disable the mock configuration ({@code _mockEciAdapterType}) after each test-case.
   */
  @Override
  protected void tearDown() throws Exception {
    LogUtils.forceLogAtInfo(LOGGER, String.format("END test(%s)", getName()));
    super.tearDown();
    // The mock configuration is disabled only after the superclass teardown has run.
    ControlTestUtils.disableMockEciConfiguration();
  }

  /**
   * Until this is called the processor is null, and the processMap call inside each assert
   * method's try block then throws NullPointerException.
   */
  protected void setEciEventGeneratorProcessor(@Nullable IJmsMessageProcessor<List<IBusEvent>, String, Object> inEciEventGeneratorProcessor) {
    _eciEventGeneratorProcessor = inEciEventGeneratorProcessor;
  }

  @Nullable
  protected IJmsMessageProcessor<List<IBusEvent>, String, Object> getEciEventGeneratorProcessor() {
    return _eciEventGeneratorProcessor;
  }

  @Nullable
  protected String getInboundFieldTransformerName() {
    return _inboundFieldTransformerName;
  }

  protected void setInboundFieldTransformerName(String inInboundFieldTransformerName) {
    _inboundFieldTransformerName = inInboundFieldTransformerName;
  }

  @Nullable
  protected String getOutboundFieldTransformerName() {
    return _outboundFieldTransformerName;
  }

  protected void setOutboundFieldTransformerName(String inOutboundFieldTransformerName) {
    _outboundFieldTransformerName = inOutboundFieldTransformerName;
  }

  @NotNull
  protected Date getTestRunTime() {
    return _testRunTime;
  }

  /**
   * Any exception from processMap fails the test. Otherwise the generated list is compared with
   * the expected events pairwise, in order, and then returned for further checks.
   */
  protected List<IBusEvent> assertEventGeneration(@NotNull EciMessageAccessor inEciMessageAccessor, @NotNull IBusEvent... inExpectedBusEvents) {
    List<IBusEvent> eventList = null;
    try {
      eventList = _eciEventGeneratorProcessor.processMap(inEciMessageAccessor.getEciMessage());
    } catch (Exception exc) {
      fail("Bus Event generator failed with\n" + exc.getStackTrace());
    }
    EciEventBusMessageGeneratorTestUtils.assertGeneratedBusEvents(eventList, inExpectedBusEvents);

    return eventList;
  }

  /**
   * Passes when processMap throws. Each null optional argument turns off its check: the message
   * key, the cause class, and the cause key, which is only checked when a cause class is given.
   */
  protected void assertExceptionInEventGeneration(@NotNull EciMessageAccessor inEciMessageAccessor,
                                                  @NotNull Class inExpectedExceptionClass,
                                                  @Nullable PropertyKey inExpectedExceptionKey,
                                                  @Nullable Class inExpectedExceptionCauseClass,
                                                  @Nullable PropertyKey inExpectedExceptionCauseKey) {
    Exception exceptionCaught = null;
    try {
      _eciEventGeneratorProcessor.processMap(inEciMessageAccessor.getEciMessage());
    } catch (Exception exc) {
      exceptionCaught = exc;
    }

    // When processMap returns normally, exceptionCaught stays null and this assertion fails the
    // test.
    assertNotNull("exception was thrown", exceptionCaught);
    // The class must match exactly, so a subclass of the expected class fails.
    assertEquals("the class of the exception thrown", inExpectedExceptionClass, exceptionCaught.getClass());
    if (inExpectedExceptionKey != null) {
      // A top-level message key can only be checked on a BizFailure.
      if (exceptionCaught instanceof BizFailure) {
        assertEquals("the messageKey of the exception thrown", inExpectedExceptionKey, ((BizFailure) exceptionCaught).getMessageKey());
      } else {
        // Only BizFailure message keys are checked here.
        // You will need to manually add support for any other exception-classes to this method
        fail("unable to check messageKey for the exception " + exceptionCaught);
      }
    }
    if (inExpectedExceptionCauseClass != null) {
      Throwable cause = exceptionCaught.getCause();
      // A cause class was asked for, so a missing cause fails here.
      assertNotNull("null exception cause, expected " + inExpectedExceptionCauseClass, cause);
      assertEquals("the class of the exception cause", inExpectedExceptionCauseClass, cause.getClass());
      if (inExpectedExceptionCauseKey != null) {
        // Cause message keys can be checked on BizFailure and BizViolation.
        if (cause instanceof BizFailure) {
          assertEquals("the messageKey of the exception thrown", inExpectedExceptionCauseKey, ((BizFailure) cause).getMessageKey());
        } else if (cause instanceof BizViolation) {
          assertEquals("the messageKey of the exception thrown", inExpectedExceptionCauseKey, ((BizViolation) cause).getMessageKey());
        } else {
          // Only BizFailure and BizViolation message keys are checked here.
          // You will need to manually add support for any other exception-classes to this method
          fail("unable to check messageKey for the exception " + exceptionCaught);
        }
      }
    }
  }


  private static final Logger LOGGER = Logger.getLogger(EciEventBusMessageGeneratorTestBase.class);

  private final String _mockEciAdapterType;
  private final String _mockEciAdapterId;

  /**
   * Null until setEciEventGeneratorProcessor is called.
   */
  private IJmsMessageProcessor<List<IBusEvent>, String, Object> _eciEventGeneratorProcessor;

  private String _inboundFieldTransformerName;
  private String _outboundFieldTransformerName;

  @NotNull
  protected String getMockEciAdapterType() {
    return _mockEciAdapterType;
  }

  @NotNull
  protected String getMockEciAdapterId() {
    return _mockEciAdapterId;
  }

  /**
   * This initial value is overwritten in setUp before each test.
   */
  private Date _testRunTime = new Date();

}
