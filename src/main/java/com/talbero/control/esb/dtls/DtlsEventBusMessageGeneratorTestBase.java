package com.talbero.control.esb.dtls;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.Response;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.EciMessageProcessor;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.EciEventBusMessageGeneratorTestBase;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.control.esb.dtls.transformers.inbound.DelegatingDtlsEventGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.yard.business.model.YardBinModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for ESB message event tests driven by DTLS ECI messages, expected ESB message and possible
 * exceptions.
 */
@SuppressWarnings({"ProtectedField"})
public class DtlsEventBusMessageGeneratorTestBase extends EciEventBusMessageGeneratorTestBase {

  /**
   * Protected constructor for concrete test classes to call to establish the test method name.
   *
   * @param inTestName          the test method name.
   */
  protected DtlsEventBusMessageGeneratorTestBase(
    @NotNull final String inTestName) {
    super(inTestName, "dtls");
  }

  @SuppressWarnings({"unchecked"})
  @Override
  protected void setUp() throws Exception {
    // The delegating generator picks a generator from _genMap by the class simple name of the
    // inbound payload.
    DelegatingDtlsEventGenerator delegatingDtlsEventGenerator = new DelegatingDtlsEventGenerator();
    delegatingDtlsEventGenerator.setEciEventGeneratorMap(_genMap);
    //noinspection unchecked
    IJmsMessageProcessor<List<IBusEvent>, String, Object> eciEventGeneratorProcessor =
          new EciMessageProcessor(new ImmutableMap.Builder().put("dtls_request", delegatingDtlsEventGenerator).build());
    // The processor sends only "dtls_request" messages to the delegating generator, which matches
    // the message type built by createAccessorForEvent.
    setEciEventGeneratorProcessor(eciEventGeneratorProcessor);

    // Inbound and outbound field transformers are named here so that the superclass setup can use
    // them.
    setInboundFieldTransformerName("DefaultDtlsToN4FieldTransformer");
    setOutboundFieldTransformerName("DefaultN4ToDtlsFieldTransformer");

    // The yard model is switched before super.setUp() runs.
    changeModelForYard1111(YARD_MODEL_CODE);
    super.setUp();
  }

  // Generators are keyed by class simple name, so a second registration under the same simple name
  // replaces the first.
  protected void registerEventGenerator(@NotNull Class<? extends Event> inDtlsEventClass, @NotNull IEciEventGenerator inEventGenerator) {
    _genMap.put(inDtlsEventClass.getSimpleName(), inEventGenerator);
  }

  // A telemetry Event shares the simple name "Event" with the DTLS Event, so registering both in
  // one test leaves only the later one in the map.
  protected void registerTelemetryEventGenerator(@NotNull Class<? extends com.talbero.control.beans.tls.telemetry.Event> inTlsEventClass, @NotNull IEciEventGenerator inEventGenerator) {
    _genMap.put(inTlsEventClass.getSimpleName(), inEventGenerator);
  }

  // Responses share the same map and keying as events, so a response class's simple name must not
  // clash with an event class's.
  protected void registerResponseGenerator(@NotNull Class<? extends Response> inDtlsResponseClass, @NotNull IEciEventGenerator inEventGenerator) {
    _genMap.put(inDtlsResponseClass.getSimpleName(), inEventGenerator);
  }

  // Needs a yard on the current thread; the assertion fails when the yard bin model is missing,
  // and otherwise every berth on that model is purged.
  protected static void resetVesselVisitBerth() {
    Yard yard = ContextHelper.getThreadYard();
    assert yard != null;
    YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance().downcast(yard.getYrdBinModel(), YardBinModel.class);
    assertNotNull("Yard bin model is null", yardBinModel);
    ControlTestUtils.purgeAllBerths(yardBinModel);
  }

  // Builds the "dtls_request" ECI message around the Event for the mock adapter id, as the
  // processor set up in setUp expects.
  protected EciMessageAccessor createAccessorForEvent(
      @NotNull final Event inEvent) {
    return new EciMessageMutator("dtls_request")
          .setEciMessageField("eciAdapterId", super.getMockEciAdapterId())
          .setEciMessageField("dtls_request_message", inEvent);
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
    // Wraps the Event, runs it through the processor and compares the result with
    // inExpectedBusEvents.
    return assertEventGeneration(createAccessorForEvent(inEvent), inExpectedBusEvents);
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
    // Same wrapping as assertEventGeneration; only the expected exception and its cause are
    // checked.
    assertExceptionInEventGeneration(
      createAccessorForEvent(inContainerMoveEvent), inExpectedExceptionClass, inExpectedExceptionKey,
      inExpectedExceptionCauseClass, inExpectedExceptionCauseKey);
  }

  // Yard model code applied in setUp through changeModelForYard1111.
  private static final String YARD_MODEL_CODE = "196068";

  // map of DTLS message class simple names to their corresponding event generators.
  private final Map<String, IEciEventGenerator> _genMap = new HashMap<String, IEciEventGenerator>(16);
}
