/*
 * Tests that EciServiceInvoker sets the JMSXGroupID message property from its group id transformer
 * when it sends a request through the ESB client. Two entry points,
 * innerEnqueueTranAwareEciServiceRequest and innerEnqueueEciServiceRequestForWaCancel, are each
 * checked in three cases: a group id with a transformed value, a null group id, and a group id
 * whose transformed value is null. Each test records expectations on mocks, builds a partial mock
 * of the invoker whose getEsbClient returns the mocked ESB client, and switches the mocks to
 * replay. It then calls the method, reads the captured message properties, and finally verifies
 * the mocks, so the order record, replay, call, assert, verify must be kept.
 */
package com.talbero.control.portal.eci;

import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.esb.api.IJmsMessageEnqueuer;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.transformers.IGroupIdValueTransformer;

import java.util.HashMap;
import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.Capture;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.eq;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Tests how EciServiceInvoker sets the JMS group id on the message properties it sends.
 */
public class EciServiceInvokerSaTestSuite extends TestCase {

    /**
     * Happy path for the transaction-aware method: a non-null group id that transforms to 1L must
     * appear as JMSXGroupID on the message properties passed to the ESB client.
     */
    @SuppressWarnings("unchecked")
    public void testInnerEnqueueTranAwareEciServiceRequestGroupIdAssignment() throws Exception {

        IESBClient mockEsbClient = createMock(IESBClient.class);
        // Holds the fourth argument of sendSynchronousNotification, the message property map, so
        // the test can inspect what the invoker put in it after the call.
        Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();
        // Only the CONTROL configuration is matched; the queue name and body map are accepted as
        // anything. atLeastOnce makes verify fail if the invoker never sends.
        expect(mockEsbClient.sendSynchronousNotification(eq(EsbConfigurationTypeEnum.CONTROL), anyString(),
            anyObject(Map.class), capture(capturedMsgProps))).andReturn(anyObject()).atLeastOnce();

        // The same string object is used for the transform expectation below, which matches by
        // equals, so the invoker must pass the group id through unchanged.
        String groupId = "57M6-20161102111530";
        Long transformedGroupId = 1L;
        IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
        // The transformer returns 1L, and that Long is what the assertion expects under
        // JMSXGroupID, so the property must hold the transformed value, not the raw string.
        expect(mockGroupIdTransformer.transform(groupId)).andReturn(transformedGroupId).atLeastOnce();

        String queueName = "queueName";
        String flowReference = "flowReference";
        Boolean transactionAwareFlag = Boolean.TRUE;
        // Empty raw map; its content is not checked because the send expectation matches the body
        // with anyObject(Map.class).
        Map serviceParameters = new HashMap();

        IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
        // The disabled flag is what this test sets up for the ESB send path; atLeastOnce makes
        // verify fail unless the invoker reads the flag.
        expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.FALSE).atLeastOnce();
        expectLastCall();

        // Passed only to satisfy the constructor; it is never replayed or verified, so these tests
        // make no claim about how the invoker uses it.
        IJmsMessageEnqueuer enqueuer = createMock(IJmsMessageEnqueuer.class);
        // The real constructor runs with the three collaborators and only getEsbClient is
        // replaced, so the invoker's own enqueue logic runs while its send reaches mockEsbClient.
        EciServiceInvoker mockEciServiceInvoker = createMockBuilder(EciServiceInvoker.class).
            withConstructor(mockGroupIdTransformer, enqueuer, propertyReader).
            addMockedMethod("getEsbClient").createMock();
        expect(mockEciServiceInvoker.getEsbClient()).andReturn(mockEsbClient).atLeastOnce();

        // Expectations recorded above take effect only after replay; any call on these mocks
        // before this point would be recorded as an expectation instead of checked.
        replay(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
        mockEciServiceInvoker.innerEnqueueTranAwareEciServiceRequest(
            queueName, flowReference, groupId, transactionAwareFlag, serviceParameters);

        // getValue fails if nothing was captured, so this also proves a send happened;
        // assertEquals compares the Long 1L with the stored property value.
        assertEquals("The group id was not transformed correctly",
            transformedGroupId, capturedMsgProps.getValue().get("JMSXGroupID"));

        // Confirms every atLeastOnce expectation was met: the property reader, the send, the
        // transform and getEsbClient were each called.
        verify(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
    }

    /**
     * With a null group id the invoker must send the message without any JMSXGroupID entry.
     */
    @SuppressWarnings("unchecked")
    public void testInnerEnqueueTranAwareEciServiceRequestGroupIdNull() throws Exception {

        IESBClient mockEsbClient = createMock(IESBClient.class);
        Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();
        expect(mockEsbClient.sendSynchronousNotification(eq(EsbConfigurationTypeEnum.CONTROL), anyString(),
            anyObject(Map.class), capture(capturedMsgProps))).andReturn(anyObject()).atLeastOnce();

        String groupId = null;
        IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
        // Any call to transform with null throws AssertionFailedError, which fails the test if it
        // reaches JUnit; anyTimes means verify does not demand the call, so the invoker is
        // expected to skip the transformer.
        expect(mockGroupIdTransformer.transform(groupId)).andThrow(new AssertionFailedError()).anyTimes();

        String queueName = "queueName";
        String flowReference = "flowReference";
        Boolean transactionAwareFlag = Boolean.TRUE;
        Map serviceParameters = new HashMap();

        IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
        expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.FALSE).atLeastOnce();

        IJmsMessageEnqueuer enqueuer = createMock(IJmsMessageEnqueuer.class);
        EciServiceInvoker mockEciServiceInvoker = createMockBuilder(EciServiceInvoker.class).
            withConstructor(mockGroupIdTransformer, enqueuer, propertyReader).
            addMockedMethod("getEsbClient").createMock();
        expect(mockEciServiceInvoker.getEsbClient()).andReturn(mockEsbClient).atLeastOnce();

        replay(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
        mockEciServiceInvoker.innerEnqueueTranAwareEciServiceRequest(
            queueName, flowReference, groupId, transactionAwareFlag, serviceParameters);

        // containsKey is used so that a key stored with a null value also fails; the property must
        // be absent, not merely empty.
        assertFalse("The group id should not be set", capturedMsgProps.getValue().containsKey("JMSXGroupID"));

        verify(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
    }

    /**
     * The group id is non-null but the transformer yields null; the invoker must then leave
     * JMSXGroupID out rather than store null.
     */
    @SuppressWarnings("unchecked")
    public void testInnerEnqueueTranAwareEciServiceRequestTransformedGroupIdNull() throws Exception {

        IESBClient mockEsbClient = createMock(IESBClient.class);
        Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();
        expect(mockEsbClient.sendSynchronousNotification(eq(EsbConfigurationTypeEnum.CONTROL), anyString(),
            anyObject(Map.class), capture(capturedMsgProps))).andReturn(anyObject()).atLeastOnce();

        String groupId = "57M6-20161102111530";
        Long transformedGroupId = null;
        IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
        // Unlike the null group id case, transform is expected at least once, so the invoker must
        // still call the transformer before deciding to omit the property.
        expect(mockGroupIdTransformer.transform(groupId)).andReturn(transformedGroupId).atLeastOnce();

        String queueName = "queueName";
        String flowReference = "flowReference";
        Boolean transactionAwareFlag = Boolean.TRUE;
        Map serviceParameters = new HashMap();

        IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
        expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.FALSE).atLeastOnce();

        IJmsMessageEnqueuer enqueuer = createMock(IJmsMessageEnqueuer.class);
        EciServiceInvoker mockEciServiceInvoker = createMockBuilder(EciServiceInvoker.class).
            withConstructor(mockGroupIdTransformer, enqueuer, propertyReader).
            addMockedMethod("getEsbClient").createMock();
        expect(mockEciServiceInvoker.getEsbClient()).andReturn(mockEsbClient).atLeastOnce();

        replay(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
        mockEciServiceInvoker.innerEnqueueTranAwareEciServiceRequest(
            queueName, flowReference, groupId, transactionAwareFlag, serviceParameters);

        // Same absence check as for a null group id, here reached after a real transform call
        // returned null.
        assertFalse("The group id should not be set", capturedMsgProps.getValue().containsKey("JMSXGroupID"));

        verify(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
    }

    /**
     * Same happy path for innerEnqueueEciServiceRequestForWaCancel, which takes no
     * transaction-aware flag but must set JMSXGroupID the same way.
     */
    @SuppressWarnings("unchecked")
    public void testInnerEnqueueEciServiceRequestForWaCancelGroupIdAssignment() throws Exception {

        IESBClient mockEsbClient = createMock(IESBClient.class);
        Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();
        expect(mockEsbClient.sendSynchronousNotification(eq(EsbConfigurationTypeEnum.CONTROL), anyString(),
            anyObject(Map.class), capture(capturedMsgProps))).andReturn(anyObject()).atLeastOnce();

        String groupId = "57M6-20161102111530";
        Long transformedGroupId = 1L;
        IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
        expect(mockGroupIdTransformer.transform(groupId)).andReturn(transformedGroupId).atLeastOnce();

        String queueName = "queueName";
        String flowReference = "flowReference";
        Map serviceParameters = new HashMap();

        IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
        expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.FALSE).atLeastOnce();

        IJmsMessageEnqueuer enqueuer = createMock(IJmsMessageEnqueuer.class);
        EciServiceInvoker mockEciServiceInvoker = createMockBuilder(EciServiceInvoker.class).
            withConstructor(mockGroupIdTransformer, enqueuer, propertyReader).
            addMockedMethod("getEsbClient").createMock();
        expect(mockEciServiceInvoker.getEsbClient()).andReturn(mockEsbClient).atLeastOnce();

        replay(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
        // The send goes through the same CONTROL expectation as the transaction-aware method, so
        // both entry points share the captured property check.
        mockEciServiceInvoker.innerEnqueueEciServiceRequestForWaCancel(
            queueName, flowReference, groupId, serviceParameters);

        // Passes only if the cancel path also stores the transformer's Long output, 1L here, under
        // JMSXGroupID.
        assertEquals("The group id was not transformed correctly",
            transformedGroupId, capturedMsgProps.getValue().get("JMSXGroupID"));

        verify(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
    }

    /**
     * Null group id on the cancel path: the message must be sent with no JMSXGroupID entry.
     */
    @SuppressWarnings("unchecked")
    public void testInnerEnqueueEciServiceRequestForWaCancelGroupIdNull() throws Exception {

        IESBClient mockEsbClient = createMock(IESBClient.class);
        Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();
        expect(mockEsbClient.sendSynchronousNotification(eq(EsbConfigurationTypeEnum.CONTROL), anyString(),
            anyObject(Map.class), capture(capturedMsgProps))).andReturn(anyObject()).atLeastOnce();

        String groupId = null;
        IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
        // As in the transaction-aware case, a transform call with null throws and is not required,
        // so the cancel path is expected to skip the transformer.
        expect(mockGroupIdTransformer.transform(groupId)).andThrow(new AssertionFailedError()).anyTimes();

        String queueName = "queueName";
        String flowReference = "flowReference";
        Map serviceParameters = new HashMap();

        IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
        expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.FALSE).atLeastOnce();

        IJmsMessageEnqueuer enqueuer = createMock(IJmsMessageEnqueuer.class);
        EciServiceInvoker mockEciServiceInvoker = createMockBuilder(EciServiceInvoker.class).
            withConstructor(mockGroupIdTransformer, enqueuer, propertyReader).
            addMockedMethod("getEsbClient").createMock();
        expect(mockEciServiceInvoker.getEsbClient()).andReturn(mockEsbClient).atLeastOnce();

        replay(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
        mockEciServiceInvoker.innerEnqueueEciServiceRequestForWaCancel(
            queueName, flowReference, groupId, serviceParameters);

        // The captured map must lack the key entirely; this also fails if no send was captured.
        assertFalse("The group id should not be set", capturedMsgProps.getValue().containsKey("JMSXGroupID"));

        verify(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
    }

    /**
     * Cancel path with a group id whose transformed value is null: transform must be called and
     * the property must still be left out.
     */
    @SuppressWarnings("unchecked")
    public void testInnerEnqueueEciServiceRequestForWaCancelTransformedGroupIdNull() throws Exception {

        IESBClient mockEsbClient = createMock(IESBClient.class);
        Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();
        expect(mockEsbClient.sendSynchronousNotification(eq(EsbConfigurationTypeEnum.CONTROL), anyString(),
            anyObject(Map.class), capture(capturedMsgProps))).andReturn(anyObject()).atLeastOnce();

        String groupId = "57M6-20161102111530";
        Long transformedGroupId = null;
        IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
        // atLeastOnce here, unlike the null group id tests, so verify fails if the cancel path
        // skips the transformer for a non-null id.
        expect(mockGroupIdTransformer.transform(groupId)).andReturn(transformedGroupId).atLeastOnce();

        String queueName = "queueName";
        String flowReference = "flowReference";
        Map serviceParameters = new HashMap();

        IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
        expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.FALSE).atLeastOnce();

        IJmsMessageEnqueuer enqueuer = createMock(IJmsMessageEnqueuer.class);
        EciServiceInvoker mockEciServiceInvoker = createMockBuilder(EciServiceInvoker.class).
            withConstructor(mockGroupIdTransformer, enqueuer, propertyReader).
            addMockedMethod("getEsbClient").createMock();
        expect(mockEciServiceInvoker.getEsbClient()).andReturn(mockEsbClient).atLeastOnce();

        replay(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
        mockEciServiceInvoker.innerEnqueueEciServiceRequestForWaCancel(
            queueName, flowReference, groupId, serviceParameters);

        // Absence of the key shows the null transformed value was dropped instead of being put
        // into the message properties.
        assertFalse("The group id should not be set", capturedMsgProps.getValue().containsKey("JMSXGroupID"));

        verify(propertyReader, mockEsbClient, mockGroupIdTransformer, mockEciServiceInvoker);
    }

}
