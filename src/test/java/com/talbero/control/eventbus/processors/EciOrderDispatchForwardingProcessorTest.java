/*
 * Registers a recording IEciMessageProcessor in a freshly started module's bean factory and points
 * a test scope at an adapter of that processor's type. It then publishes events through the
 * module's eciEventForwarder bean on a one-processor bus. The recorder pushes each event and its
 * scope onto a blocking queue, so the test can wait for forwarding that may finish after publish
 * returns. A module is started and stopped around each test, so the extra singleton and the
 * overridden client properties do not outlast the test.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoBizMetafield;
import com.talbero.control.eci.EciBeanRegistry;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.api.IEciMessageProcessor;
import com.talbero.control.eci.client.impl.EciClientPropertyReaderImpl;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.host.ModuleStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Bus events published to the started module's eciEventForwarder, forwarded to the ECI message processors. */
public class EciOrderDispatchForwardingProcessorTest {

    /**
     * The scope address is parsed into coordinates for the events' user context and is also the
     * key of the overridden client-property maps. Both must match for forwarding to find the
     * adapter type.
     */
    private static final String SCOPE = "OPR1/CPX11/FCY111/YRD1111";
    private static final String ADAPTER_TYPE = "forwardingTest";

    private ModuleStart _start;

    @Before
    public void startModule() throws Exception {
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
    }

    @After
    public void stopModule() {
        _start.stop();
    }

    /**
     * With the ECI service on, an event reaches the processors of the scope's adapter type; while ECI event-bus
     * processing is off the forwarder's filter refuses it (the same-keyed events run in order, so a refused event
     * that slipped through would arrive first).
     */
    @Test
    public void forwardsEventsToTheAdapterTypesProcessorsOnlyWhileEciEventBusProcessingIsOn() throws Exception {
        final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) Roastery.getBeanFactory();
        // Registered first, and the processor registry is repopulated afterwards so that it can
        // include this bean.
        factory.registerSingleton("forwardingTestProcessor", new IEciMessageProcessor() {
            @Override
            public List<String> getSupportedTypes() {
                return Collections.singletonList(ADAPTER_TYPE);
            }

            @Override
            public void processMessage(final IBusEvent inBusEvent, final String inScope) {
                // Each call adds two entries, the event and then the scope, so the two polls below
                // read one forwarded call in order.
                received.add(inBusEvent);
                received.add(inScope);
            }
        });
        Roastery.<EciBeanRegistry<?>>getBean("eciMessageProcessorBeanRegistry").populateRegistry();
        // Maps the test scope to adapter1 and to the adapter type the recorder supports; the first
        // map is left empty.
        Roastery.<EciClientPropertyReaderImpl>getBean("eciClientPropertyReader").overrideEciClientProperties(
                new HashMap<>(), Collections.singletonMap(SCOPE, "adapter1"), Collections.singletonMap(SCOPE, ADAPTER_TYPE), true);
        final IEciConfiguration configuration = Roastery.getBean("controlEciConfigurationBean");
        final ProcessorBus bus = new ProcessorBus(Roastery.<EciOrderDispatchForwardingProcessor>getBean("eciEventForwarder"));

        // This first event is published while processing is off and must never reach the recorder.
        configuration.disableEciEventBusProcessing();
        bus.publish(event());
        configuration.enableEciEventBusProcessing();
        final IBusEvent forwarded = event();
        bus.publish(forwarded);

        // Each poll waits up to 10 seconds. Receiving the second event first shows the first one
        // was refused, not merely late.
        assertSame(forwarded, received.poll(10, TimeUnit.SECONDS));
        assertEquals(SCOPE, received.poll(10, TimeUnit.SECONDS));
    }

    private static IBusEvent event() {
        final ScopeCoordinates scope = ScopeCoordinates.getScopeCoordinatesFromScopeAddress(SCOPE);
        final Map<MetafieldId, Serializable> fields = new HashMap<>();
        // Every event built here has the same group id, scope, type and entity class, and none has
        // a primary-key field.
        fields.put(ArgoBizMetafield.EVENT_GROUP_ID, "group-1");
        return new BaseBusEvent(new UserContext(1L, "admin", scope), "FORWARDING_TEST", "WorkInstruction", null, fields);
    }
}
