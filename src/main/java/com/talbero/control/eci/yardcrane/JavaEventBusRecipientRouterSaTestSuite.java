/*
 * Unit tests for JavaEventBusRecipientRouter that drive processEvent against EasyMock mocks of the
 * Spring ListableBeanFactory, the bus event and yard crane message processors. Each test builds
 * the list of enabled adapter types and records expectations. It then replays the mocks, builds
 * the router from the list and the factory, and calls processEvent once. Afterwards it checks the
 * captured arguments and verifies the mocks. Together the tests require three things of the
 * router. It looks up beans only when "yardcrane" is enabled, and it queries the factory by the
 * IYardCraneMessageProcessor type. It fetches each returned bean name in order, passing the event
 * to processor beans and skipping any bean that is not one.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.control.eci.yardcrane.api.IYardCraneMessageProcessor;
import com.talbero.control.integration.EventBusTestReceiver;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.util.ArrayList;
import java.util.List;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.CaptureType;
import org.easymock.EasyMock;
import org.springframework.beans.factory.ListableBeanFactory;

public class JavaEventBusRecipientRouterSaTestSuite extends TestCase {

    /**
     * With only a non-yardcrane adapter type enabled, any bean-name lookup throws
     * AssertionFailedError, so the test passes only if the router never queries the factory.
     */
    public void testEnabledEciAdapterTypesNotYardCrane() {

        List<String> enabledAdapterTypes = new ArrayList<String>();
        enabledAdapterTypes.add("Adapter A");

        ListableBeanFactory listableBeanFactory =
                EasyMock.createMock(ListableBeanFactory.class);

        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);

        // anyTimes also allows zero calls, so verify succeeds when the lookup is skipped entirely;
        // the raw Class cast lets anyObject match the parameter type.
        EasyMock.expect(listableBeanFactory.getBeanNamesForType((Class) EasyMock.anyObject())).andThrow(new AssertionFailedError()).anyTimes();

        EasyMock.replay(listableBeanFactory, busEvent);

        JavaEventBusRecipientRouter javaEventBusRecipientRouter =
                new JavaEventBusRecipientRouter(enabledAdapterTypes, listableBeanFactory);

        javaEventBusRecipientRouter.processEvent(busEvent);

        EasyMock.verify(listableBeanFactory);
    }

    /**
     * Single processor bean: the factory returns one name, the bean fetched for it is a processor
     * mock, and the event must reach its processMessage exactly once.
     */
    public void testEnabledEciAdapterTypesIsYardCrane() {

        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);
        ListableBeanFactory listableBeanFactory =
                EasyMock.createMock(ListableBeanFactory.class);
        IYardCraneMessageProcessor ycPlaceTransportOrderMessageProcessor = EasyMock.createMock(IYardCraneMessageProcessor.class);

        List<String> enabledAdapterTypes = new ArrayList<String>();
        enabledAdapterTypes.add("yardcrane");

        String[] beanNames = new String[]{"bean 1"};

        // These captures record the class passed to the type lookup, the bean name fetched and the
        // event handed to the processor, so the assertions after processEvent can check what the
        // router forwarded.
        Capture<Class<?>> captureClass = new Capture<Class<?>>();
        Capture<String> captureBean = new Capture<String>();
        Capture<IBusEvent> captureBusEvent = new Capture<IBusEvent>();

        EasyMock.expect(listableBeanFactory.getBeanNamesForType((Class) EasyMock.capture(captureClass))).andReturn(beanNames);
        EasyMock.expect(listableBeanFactory.getBean((String) EasyMock.capture(captureBean))).andReturn(ycPlaceTransportOrderMessageProcessor);
        // Calling the method on the mock while it is still recording registers the expected call;
        // expectLastCall then confirms it with the default of one invocation.
        ycPlaceTransportOrderMessageProcessor.processMessage((IBusEvent) EasyMock.capture(captureBusEvent));
        EasyMock.expectLastCall();

        EasyMock.replay(busEvent, listableBeanFactory, ycPlaceTransportOrderMessageProcessor);

        JavaEventBusRecipientRouter javaEventBusRecipientRouter =
                new JavaEventBusRecipientRouter(enabledAdapterTypes, listableBeanFactory);

        javaEventBusRecipientRouter.processEvent(busEvent);
        // The router must ask for beans of the IYardCraneMessageProcessor type and pass on the
        // very event object it received.
        assertEquals(IYardCraneMessageProcessor.class, captureClass.getValue());
        assertEquals(busEvent, captureBusEvent.getValue());
        assertEquals(beanNames[0], captureBean.getValue());

        EasyMock.verify(busEvent, ycPlaceTransportOrderMessageProcessor, listableBeanFactory);
    }

    /**
     * Three bean names all resolve to the same processor mock, so getBean and processMessage are
     * each expected three times.
     */
    public void testMultipleBeanNamesInstancesOfIYardCraneMessageProcessor() {
        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);
        ListableBeanFactory listableBeanFactory =
                EasyMock.createMock(ListableBeanFactory.class);
        IYardCraneMessageProcessor ycPlaceTransportOrderMessageProcessor = EasyMock.createMock(IYardCraneMessageProcessor.class);

        List<String> enabledAdapterTypes = new ArrayList<String>();
        enabledAdapterTypes.add("yardcrane");

        String[] beanNames = new String[]{"bean 1", "bean 2", "bean 3"};

        Capture<Class<?>> captureClass = new Capture<Class<?>>();
        // CaptureType.ALL keeps every captured name in call order, so getValues can be checked
        // against the array below; the other captures keep only the last value.
        Capture<String> captureBean = new Capture<String>(CaptureType.ALL);
        Capture<IBusEvent> captureBusEvent = new Capture<IBusEvent>();

        EasyMock.expect(listableBeanFactory.getBeanNamesForType((Class) EasyMock.capture(captureClass))).andReturn(beanNames);
        EasyMock.expect(listableBeanFactory.getBean((String) EasyMock.capture(captureBean))).andReturn(ycPlaceTransportOrderMessageProcessor).times(beanNames.length);
        ycPlaceTransportOrderMessageProcessor.processMessage((IBusEvent) EasyMock.capture(captureBusEvent));
        EasyMock.expectLastCall().times(beanNames.length);

        EasyMock.replay(busEvent, listableBeanFactory, ycPlaceTransportOrderMessageProcessor);

        JavaEventBusRecipientRouter javaEventBusRecipientRouter =
                new JavaEventBusRecipientRouter(enabledAdapterTypes, listableBeanFactory);

        javaEventBusRecipientRouter.processEvent(busEvent);
        assertEquals(IYardCraneMessageProcessor.class, captureClass.getValue());
        assertEquals(busEvent, captureBusEvent.getValue());
        // Fails unless getBean was called with "bean 1", "bean 2" and "bean 3" in exactly that
        // order.
        for (int i = 0; i < beanNames.length; i++) {
            assertEquals(beanNames[i], captureBean.getValues().get(i));
        }


        EasyMock.verify(busEvent, ycPlaceTransportOrderMessageProcessor, listableBeanFactory);

    }

    /**
     * Mixed beans: the middle name resolves to an EventBusTestReceiver rather than a processor, so
     * processMessage is expected only for the first and third beans.
     */
    public void testMultipleBeanNamesNotInstancesOfIYardCraneMessageProcessor() {
        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);
        ListableBeanFactory listableBeanFactory =
                EasyMock.createMock(ListableBeanFactory.class);
        EventBusTestReceiver eventBusTestReceiver = EasyMock.createMock(EventBusTestReceiver.class);
        IYardCraneMessageProcessor ycPlaceTransportOrderMessageProcessor = EasyMock.createMock(IYardCraneMessageProcessor.class);

        List<String> enabledAdapterTypes = new ArrayList<String>();
        enabledAdapterTypes.add("yardcrane");

        String[] beanNames = new String[]{"bean 1", "bean 2", "bean 3"};

        Capture<Class<?>> captureClass = new Capture<Class<?>>();
        Capture<IBusEvent> captureBusEvent = new Capture<IBusEvent>();

        EasyMock.expect(listableBeanFactory.getBeanNamesForType((Class) EasyMock.capture(captureClass))).andReturn(beanNames);
        // Each name is matched literally and limited to one call, which also checks that every
        // name is fetched once.
        EasyMock.expect(listableBeanFactory.getBean(beanNames[0])).andReturn(ycPlaceTransportOrderMessageProcessor).times(1);
        EasyMock.expect(listableBeanFactory.getBean(beanNames[1])).andReturn(eventBusTestReceiver).times(1);
        EasyMock.expect(listableBeanFactory.getBean(beanNames[2])).andReturn(ycPlaceTransportOrderMessageProcessor).times(1);
        ycPlaceTransportOrderMessageProcessor.processMessage((IBusEvent) EasyMock.capture(captureBusEvent));
        // Two calls, not three: the router has to skip the bean that is not a processor instead of
        // failing on it.
        EasyMock.expectLastCall().times(2);

        EasyMock.replay(busEvent, listableBeanFactory, ycPlaceTransportOrderMessageProcessor);

        JavaEventBusRecipientRouter javaEventBusRecipientRouter =
                new JavaEventBusRecipientRouter(enabledAdapterTypes, listableBeanFactory);

        javaEventBusRecipientRouter.processEvent(busEvent);
        assertEquals(IYardCraneMessageProcessor.class, captureClass.getValue());
        assertEquals(busEvent, captureBusEvent.getValue());

        EasyMock.verify(busEvent, ycPlaceTransportOrderMessageProcessor, listableBeanFactory);
    }

    /**
     * The factory returns an empty name array, and any getBean call throws AssertionFailedError.
     * The router must still make the type lookup, fetch no bean and return normally.
     */
    public void testWhenGetBeanNamesForTypeReturnsNull() throws Exception {

        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);
        ListableBeanFactory listableBeanFactory =
                EasyMock.createMock(ListableBeanFactory.class);
        EventBusTestReceiver eventBusTestReceiver = EasyMock.createMock(EventBusTestReceiver.class);

        List<String> enabledAdapterTypes = new ArrayList<String>();
        enabledAdapterTypes.add("yardcrane");

        String[] beanName = new String[]{};

        Capture<Class<?>> captureClass = new Capture<Class<?>>();

        EasyMock.expect(listableBeanFactory.getBeanNamesForType((Class) EasyMock.capture(captureClass))).andReturn(beanName);
        EasyMock.expect(listableBeanFactory.getBean(EasyMock.anyString())).andThrow(new AssertionFailedError());

        EasyMock.replay(busEvent, listableBeanFactory);

        JavaEventBusRecipientRouter javaEventBusRecipientRouter =
                new JavaEventBusRecipientRouter(enabledAdapterTypes, listableBeanFactory);

        javaEventBusRecipientRouter.processEvent(busEvent);
        assertEquals(IYardCraneMessageProcessor.class, captureClass.getValue());


        EasyMock.verify(busEvent);
    }
}
