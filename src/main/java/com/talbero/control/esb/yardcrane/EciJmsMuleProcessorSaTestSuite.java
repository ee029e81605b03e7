/*
 * Unit tests for EciJmsMuleProcessor.apply that mock both its ESB client and its JMS message with
 * EasyMock. Each test records its expectations, switches the mocks to replay, runs apply once,
 * then checks the Boolean result and, where captured, the arguments passed to the client. Every
 * test builds its own mocks and a processor constructed with the mock client and null, so no state
 * carries between tests. Two tests cover messages the processor should drop, with the send call
 * set to throw if it is ever reached. The other two cover a message carrying
 * paramDestinationService, where the send either succeeds or throws ESBClientException.
 */
package com.talbero.control.esb.yardcrane;

import com.talbero.control.esb.EciJmsMuleProcessor;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.ESBClientException;
import com.talbero.framework.esb.client.IESBClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.EasyMock;

public class EciJmsMuleProcessorSaTestSuite extends TestCase {

    /**
     * In case we are unable to find the appropriate esb service (i.e esbServiceToUse) defined in the message properties, then we should eat this message
     * and return false
     */
    public void testWhenEsbServiceToUseIsNull() throws Exception {
        IESBClient esbClient = EasyMock.createMock(IESBClient.class);
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);

        // With no properties map, no destination service can be read; both reads are expected
        // exactly once, which verify enforces later.
        EasyMock.expect(jmsMessageData.getProperties()).andReturn(null);
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(null);

        // Recorded only as a guard: if apply ever reaches the client, the mock throws an
        // AssertionFailedError instead of returning.
        esbClient.sendSynchronousNotification((EsbConfigurationTypeEnum) EasyMock.anyObject(), (String) EasyMock.anyObject(), EasyMock.anyObject(),
                (Map<String, Object>) EasyMock.anyObject());
        EasyMock.expectLastCall().andThrow(new AssertionFailedError("Should not call the sendSynchronousNotification when esbServiceToUse is null"));


        EasyMock.replay(jmsMessageData, esbClient);

        EciJmsMuleProcessor eciJmsMuleProcessor = new EciJmsMuleProcessor(esbClient, null);
        Boolean result = eciJmsMuleProcessor.apply(jmsMessageData);

        assertEquals(Boolean.FALSE, result);

        // Only the message mock is verified, because the guard call counts as an expected call by
        // default, so verifying esbClient would fail exactly when the processor behaves as
        // intended.
        EasyMock.verify(jmsMessageData);
    }

    /**
     * In case we get any general exception, then we should eat this message and return false
     */
    public void testWhenIOExceptionIsThrown() throws Exception {
        IESBClient esbClient = EasyMock.createMock(IESBClient.class);
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);

        // getProperties itself throws, and getPayload has no expectation here, so apply must give
        // up before reading the payload or the mock rejects the call.
        EasyMock.expect(jmsMessageData.getProperties()).andThrow(new IOException("IO Exception was encountered"));

        esbClient.sendSynchronousNotification((EsbConfigurationTypeEnum) EasyMock.anyObject(), (String) EasyMock.anyObject(), EasyMock.anyObject(),
                (Map<String, Object>) EasyMock.anyObject());
        EasyMock.expectLastCall().andThrow(new AssertionFailedError("Should not call the sendSynchronousNotification when Exception is encountered"));


        EasyMock.replay(jmsMessageData, esbClient);

        EciJmsMuleProcessor eciJmsMuleProcessor = new EciJmsMuleProcessor(esbClient, null);
        Boolean result = eciJmsMuleProcessor.apply(jmsMessageData);

        assertEquals(Boolean.FALSE, result);

        EasyMock.verify(jmsMessageData);
    }

    /**
     * In case we get appropriate esb service (i.e esbServiceToUse) from the message properties, then we should make a synchronous call to sendSynchronousNotification
     * and the esbServiceToUse should be same as paramDestinationService that we passed as param in JMS Message
     */
    public void testSendSynchronousNotification() throws Exception {
        IESBClient esbClient = EasyMock.createMock(IESBClient.class);
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("paramDestinationService", "routeJmsMessage");

        EasyMock.expect(jmsMessageData.getProperties()).andReturn(properties);
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(null);
        // getGroupId may be called any number of times, including none, so the test does not fix
        // whether the processor reads it.
        EasyMock.expect(jmsMessageData.getGroupId()).andReturn("G01").anyTimes();

        // Captures record what the processor hands to the client so it can be checked after apply
        // returns; the service-name argument is matched by any value and is not captured.
        Capture<Object> captureEsbPayload = new Capture<Object>();
        Capture<Map> captureEsbProperties = new Capture<Map>();
        Capture<EsbConfigurationTypeEnum> captureEsbConfig = new Capture<EsbConfigurationTypeEnum>();

        EasyMock.expect(esbClient.sendSynchronousNotification(EasyMock.capture(captureEsbConfig), (String) EasyMock.anyObject(), EasyMock.capture(captureEsbPayload),
                EasyMock.capture(captureEsbProperties))).andReturn(Boolean.TRUE);

        EasyMock.replay(jmsMessageData, esbClient);

        EciJmsMuleProcessor eciJmsMuleProcessor = new EciJmsMuleProcessor(esbClient, null);
        Boolean result = eciJmsMuleProcessor.apply(jmsMessageData);

        assertEquals(Boolean.TRUE, result);
        assertEquals(null, captureEsbPayload.getValue());
        // The forwarded properties must equal the message's own map, here holding the single
        // paramDestinationService entry.
        assertEquals(properties, captureEsbProperties.getValue());
        assertEquals(EsbConfigurationTypeEnum.CONTROL, captureEsbConfig.getValue());

        // Verifying the client as well confirms that the send was made exactly once.
        EasyMock.verify(jmsMessageData, esbClient);
    }

    /**
     * If we get any ESBClientException from the sendSynchronousNotify method, then we eat this message
     * and we should make a synchronous call to sendSynchronousNotification and the esbServiceToUse should be same as paramDestinationService
     * that we passed as param in JMS Message
     */
    public void testWhenESBClientExceptionIsThrown() throws Exception {
        IESBClient esbClient = EasyMock.createMock(IESBClient.class);
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("paramDestinationService", "routeJmsMessage");

        EasyMock.expect(jmsMessageData.getProperties()).andReturn(properties);
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(null);

        Capture<Object> captureEsbPayload = new Capture<Object>();
        Capture<Map> captureEsbProperties = new Capture<Map>();
        Capture<EsbConfigurationTypeEnum> captureEsbConfig = new Capture<EsbConfigurationTypeEnum>();

        // EasyMock matches and captures the arguments before throwing, so the captures are filled
        // even though the call fails.
        EasyMock.expect(esbClient.sendSynchronousNotification(EasyMock.capture(captureEsbConfig), (String) EasyMock.anyObject(), EasyMock.capture(captureEsbPayload),
                EasyMock.capture(captureEsbProperties))).andThrow(new ESBClientException("ESBClientException Encountered"));

        EasyMock.replay(jmsMessageData, esbClient);

        EciJmsMuleProcessor eciJmsMuleProcessor = new EciJmsMuleProcessor(esbClient, null);
        Boolean result = eciJmsMuleProcessor.apply(jmsMessageData);

        // The ESBClientException must be absorbed by apply and turned into FALSE rather than
        // propagated to the caller.
        assertEquals(Boolean.FALSE, result);
        assertEquals(null, captureEsbPayload.getValue());
        assertEquals(properties, captureEsbProperties.getValue());
        assertEquals(EsbConfigurationTypeEnum.CONTROL, captureEsbConfig.getValue());

        EasyMock.verify(jmsMessageData, esbClient);
    }
}
