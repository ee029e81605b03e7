package com.talbero.control.esb.dtls;

import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.EciEventBusMessageGeneratorMockTestBase;
import com.talbero.control.esb.dtls.transformers.inbound.AbstractDtlsEventGenerator;
import com.talbero.control.esb.dtls.transformers.inbound.AbstractDtlsRequestGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for ESB message event tests driven by mock DTLS ECI messages, expected ESB message and possible
 * exceptions.
 */
@SuppressWarnings({"ProtectedField"})
public abstract class DtlsEventBusMessageGeneratorMockTestBase extends EciEventBusMessageGeneratorMockTestBase {

  /**
   * Protected constructor for concrete test classes to call to establish the test method name as well as the message
   * generator class.
   *
   * @param inTestName          the test method name.
   * @param inEciEventGenerator the message generator object; must not be <code>null</code>.
   */
  protected DtlsEventBusMessageGeneratorMockTestBase(
    @NotNull final String inTestName,
    @NotNull final AbstractDtlsEventGenerator inEciEventGenerator) {
    // Passes "dtls" to the superclass along with the event generator under test.
    super(inTestName, "dtls", inEciEventGenerator);
  }

  /**
   * Protected constructor for concrete test classes to call to establish the test method name as well as the message
   * generator class.
   *
   * @param inTestName          the test method name.
   * @param inEciRequestGenerator the message generator object; must not be <code>null</code>.
   */
  protected DtlsEventBusMessageGeneratorMockTestBase(
    @NotNull final String inTestName,
    @NotNull final AbstractDtlsRequestGenerator inEciRequestGenerator) {
    // Same as the event constructor, but drives a request generator instead.
    super(inTestName, "dtls", inEciRequestGenerator);
  }

  // Wraps a DTLS Event as a "dtls_request" ECI message addressed to the mock adapter id, the same
  // shape the inbound generators receive.
  protected EciMessageAccessor createAccessorForEvent(
      @NotNull final Event inEvent) {
    return new EciMessageMutator("dtls_request")
          .setEciMessageField("eciAdapterId", super.getMockEciAdapterId())
          .setEciMessageField("dtls_request_message", inEvent);
  }

  protected EciMessageAccessor createAccessorForRequest(
      @NotNull final Request inRequest) {
    // Requests use the same "dtls_request" message type and payload field as events, so both
    // follow one inbound path.
    return new EciMessageMutator("dtls_request")
      .setEciMessageField("eciAdapterId", super.getMockEciAdapterId())
      .setEciMessageField("dtls_request_message", inRequest);
  }

  /**
   * Asserts that running the message generator object driving this test object, using the <code>inEvent</code> object,
   * yields the expected list of ESB messages.
   *
   * @param inEvent             the DTLS Event object to be used to drive the generation of ESB messages.
   * @param inExpectedBusEvents the expected list of gate event objects; may be empty.
   * @return the list of actual ESB messages generated; never <code>null</code>.
   */
  @SuppressWarnings({"SameParameterValue"})
  @NotNull
  protected List<IBusEvent> assertEventGeneration(
    @NotNull final Event inEvent,
    @NotNull final MockBusEvent... inExpectedBusEvents) {
    // The Event is wrapped as an ECI message, then checked against the expected bus events in
    // order through the inherited assertion.
    return assertEventGeneration(createAccessorForEvent(inEvent), inExpectedBusEvents);
  }

  @NotNull
  protected List<IBusEvent> assertEventGeneration(
      @NotNull final Request inDtlsRequest,
      @NotNull final MockBusEvent... inExpectedBusEvents) {
    // Request counterpart of the Event overload; the generated bus events must match
    // inExpectedBusEvents.
    return assertEventGeneration(createAccessorForRequest(inDtlsRequest), inExpectedBusEvents);
  }

  /**
   * Asserts that running the message generator object driving this test object, using the <code>inEvent</code> object,
   * yields the expected exception.
   *
   * @param inContainerMoveEvent       the DTLS Event object to be used to drive the generation of ESB messages.
   * @param inExpectedExceptionClass   the class of the expected exception to have been thrown; must not be
   *                                   <code>null</code>.
   * @param inExpectedExceptionKey     the expected exception property key; may be <code>null</code> if
   *                                   <code>inExpectedExceptionClass</code> is {@link RuntimeException}.
   * @param inExpectedExceptionCauseClass
   *                                   the expected exception cause class; may be <code>null</code>.
   * @param inExpectedExceptionCauseKey
   *                                   the expected exception cause property key; may be <code>null</code> if the
   *                                   corresponding cause class is <code>null</code>.
   */
  @SuppressWarnings({"SameParameterValue"})
  protected void assertExceptionInEventGeneration(
    @NotNull final Event inContainerMoveEvent,
    @NotNull final Class inExpectedExceptionClass,
    @Nullable final PropertyKey inExpectedExceptionKey,
    @Nullable final Class inExpectedExceptionCauseClass,
    @Nullable final PropertyKey inExpectedExceptionCauseKey) {
    // Wraps the Event the same way as assertEventGeneration, so a failure here comes from the
    // generator and not from the message shape.
    assertExceptionInEventGeneration(
      createAccessorForEvent(inContainerMoveEvent), inExpectedExceptionClass, inExpectedExceptionKey,
      inExpectedExceptionCauseClass, inExpectedExceptionCauseKey);
  }

}
