/*
 * Tests the two queue-submission methods of EciServiceInvoker, the transaction-aware one and the
 * WA-cancel one, against mocked group-id transformer, JMS enqueuer and client property reader.
 * Each test records the mock expectations, then replays them, calls the method once and reads the
 * property map captured from the enqueue call. It checks that JMSXGroupID is present and holds the
 * transformed value only when both the raw group id and its transformed value are non-null. It
 * also checks that the queue name and destination flow are copied into the map. It ends by
 * verifying that every mock got its expected calls. The invoker itself is a partial mock built
 * through its real constructor, so its logic runs against the mocked collaborators.
 */
package com.talbero.control.portal.eci;

import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.esb.api.IJmsMessageEnqueuer;
import com.talbero.framework.esb.transformers.IGroupIdValueTransformer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.EasyMock;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Uses JUnit 3 style, so each public method whose name starts with "test" runs as a test case,
 * each with its own fresh mocks.
 */
public class EciServiceInvokerWithoutMuleSaTestSuite extends TestCase {

  /**
   * Case where the transformer maps a non-null group id to 1L, which must then appear as
   * JMSXGroupID.
   */
  public void testInnerEnqueueTranAwareEciServiceRequestGroupIdAssignment() throws Exception {
    //ARRANGE
    final Capture<Map> capturedServiceParams = new Capture<Map>();
    // Holds the second argument of the single enqueue call, the message property map that the
    // asserts read.
    final Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();

    IJmsMessageEnqueuer enqueuer = createMock(IJmsMessageEnqueuer.class);
    // Called while the mock is in record state, so this records an expected call rather than
    // enqueuing anything; the capture matchers accept any argument and store it when the real call
    // happens.
    enqueuer.enqueue(capture(capturedServiceParams), capture(capturedMsgProps));
    // With no count given, exactly one enqueue call is expected, so verify fails on zero or on two
    // calls.
    expectLastCall();

    IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
    // atLeastOnce makes verify fail if the invoker never checks whether the ECI service is
    // enabled.
    expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.TRUE).atLeastOnce();

    String groupId = "57M6-20161102111530";
    Long transformedGroupId = 1L;
    //Create a Mock transformer
    IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
    // The expectation matches only this exact string, so a transform call with any other argument
    // fails as an unexpected call.
    expect(mockGroupIdTransformer.transform(groupId)).andReturn(transformedGroupId).atLeastOnce();

    //Test parameters
    String queueName = "queueName";
    String flowReference = "flowReference";
    // Passed as the transaction-aware flag argument; only the TRUE path is covered here.
    Boolean transactionAwareFlag = Boolean.TRUE;
    // Empty service parameters, so nothing in the outcome depends on request content.
    Map serviceParameters =
        new HashMap<String, Object>();

    //Create a mock service invoker
    EciServiceInvoker mockEciServiceInvoker = EasyMock.createMockBuilder(EciServiceInvoker.class)
        .withConstructor(mockGroupIdTransformer, enqueuer, propertyReader)
        .addMockedMethod("addEciAdapterId")
        .createMock();
    // addEciAdapterId is the only mocked method, so its real body never runs; matching uses
    // equals, so the invoker must call it once with a map equal to an empty map.
    mockEciServiceInvoker.addEciAdapterId(Collections.<String, Object>emptyMap());
    expectLastCall();

    //Record the mocks
    replay(propertyReader, enqueuer, mockGroupIdTransformer, mockEciServiceInvoker);

    //ACT
    mockEciServiceInvoker.innerEnqueueTranAwareEciServiceRequest(queueName, flowReference,
        groupId, transactionAwareFlag, serviceParameters);


    //ASSERT
    //First check that the group id was transformed correctly and added to the properties map.
    Map<String, Object> propertyValues = capturedMsgProps.getValue();
    // Long.equals is used, so the property must hold the Long 1L itself, not the string "1" or an
    // Integer.
    assertEquals("The group id was not transformed correctly", transformedGroupId,
        propertyValues.get("JMSXGroupID"));
    //Assert the queue name.
    assertEquals(queueName, propertyValues.get("a4QueueName"));
    //Assert Route to service.
    assertEquals(flowReference, propertyValues.get("paramDestinationService"));
    //Verify
    verify(enqueuer, propertyReader, mockGroupIdTransformer, mockEciServiceInvoker);
  }

  /**
   * Case with a null group id: the transformer must not be consulted and no group property may be
   * set.
   */
  public void testInnerEnqueueTranAwareEciServiceRequestGroupIdNull() throws Exception {
    //ARRANGE
    final Capture<Map> capturedServiceParams = new Capture<Map>();
    final Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();

    final IJmsMessageEnqueuer enqueuer = createMock(IJmsMessageEnqueuer.class);
    enqueuer.enqueue(capture(capturedServiceParams), capture(capturedMsgProps));
    expectLastCall();

    IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
    expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.TRUE).atLeastOnce();

    String groupId = null;
    //Create a Mock transformer
    IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
    // Any transform call throws AssertionFailedError and fails the test; anyTimes still lets
    // verify pass when transform is never called.
    expect(mockGroupIdTransformer.transform(groupId)).andThrow(new AssertionFailedError()).anyTimes();

    //Test parameters
    String queueName = "queueName";
    String flowReference = "flowReference";
    Boolean transactionAwareFlag = Boolean.TRUE;
    Map serviceParameters =
        new HashMap<String, Object>();

    //Create a mock service invoker
    EciServiceInvoker mockEciServiceInvoker = EasyMock.createMockBuilder(EciServiceInvoker.class)
        .withConstructor(mockGroupIdTransformer, enqueuer, propertyReader)
        .addMockedMethod("addEciAdapterId")
        .createMock();
    mockEciServiceInvoker.addEciAdapterId(Collections.<String, Object>emptyMap());
    expectLastCall();

    //Record the mocks
    replay(propertyReader, enqueuer, mockGroupIdTransformer, mockEciServiceInvoker);

    //ACT
    mockEciServiceInvoker.innerEnqueueTranAwareEciServiceRequest(queueName, flowReference,
        groupId, transactionAwareFlag, serviceParameters);


    //ASSERT
    //First check that no group id was added to the properties map.
    Map<String, Object> propertyValues = capturedMsgProps.getValue();
    // containsKey demands the key be absent, so storing a null value under JMSXGroupID would also
    // fail.
    assertFalse("The group id should not be set",
        capturedMsgProps.getValue().containsKey("JMSXGroupID"));
    //Assert the queue name.
    assertEquals(queueName, propertyValues.get("a4QueueName"));
    //Assert Route to service.
    assertEquals(flowReference, propertyValues.get("paramDestinationService"));
    //Verify
    verify(enqueuer, propertyReader, mockGroupIdTransformer, mockEciServiceInvoker);
  }

  /**
   * Case where the raw id is present but transforms to null; the group property must then be left
   * out.
   */
  public void testInnerEnqueueTranAwareEciServiceRequestTransformedGroupIdNull() throws Exception {
    //ARRANGE
    final Capture<Map> capturedServiceParams = new Capture<Map>();
    final Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();

    final IJmsMessageEnqueuer enqueuer = createMock(IJmsMessageEnqueuer.class);
    enqueuer.enqueue(capture(capturedServiceParams), capture(capturedMsgProps));
    expectLastCall();

    IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
    expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.TRUE).atLeastOnce();

    String groupId = "57M6-20161102111530";
    Long transformedGroupId = null;
    //Create a Mock transformer
    IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
    // atLeastOnce requires the invoker to still call transform on the non-null id before it
    // decides to skip the property.
    expect(mockGroupIdTransformer.transform(groupId)).andReturn(transformedGroupId).atLeastOnce();

    //Test parameters
    String queueName = "queueName";
    String flowReference = "flowReference";
    Map serviceParameters =
        new HashMap<String, Object>();

    //Create a mock service invoker
    EciServiceInvoker mockEciServiceInvoker = EasyMock.createMockBuilder(EciServiceInvoker.class)
        .withConstructor(mockGroupIdTransformer, enqueuer, propertyReader)
        .addMockedMethod("addEciAdapterId")
        .createMock();
    mockEciServiceInvoker.addEciAdapterId(Collections.<String, Object>emptyMap());
    expectLastCall();

    //Record the mocks
    replay(propertyReader, enqueuer, mockGroupIdTransformer, mockEciServiceInvoker);

    //ACT
    mockEciServiceInvoker.innerEnqueueTranAwareEciServiceRequest(queueName, flowReference,
        groupId, Boolean.TRUE, serviceParameters);


    //ASSERT
    //First check that no group id was added to the properties map.
    Map<String, Object> propertyValues = capturedMsgProps.getValue();
    assertFalse("The group id should not be set",
        propertyValues.containsKey("JMSXGroupID"));
    //Assert the queue name.
    assertEquals(queueName, propertyValues.get("a4QueueName"));
    //Assert Route to service.
    assertEquals(flowReference, propertyValues.get("paramDestinationService"));
    //Verify
    verify(enqueuer, propertyReader, mockGroupIdTransformer, mockEciServiceInvoker);
  }

  /**
   * Same group-id check as above, but for the WA-cancel path; no method is added as mocked, so the
   * whole invoker runs for real.
   */
  public void testInnerEnqueueEciServiceRequestForWaCancelGroupIdAssignment() throws Exception {
    //ARRANGE
    final Capture<Map> capturedServiceParams = new Capture<Map>();
    final Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();

    IJmsMessageEnqueuer messageEnqueuer = createMock(IJmsMessageEnqueuer.class);
    messageEnqueuer.enqueue(capture(capturedServiceParams), capture(capturedMsgProps));
    expectLastCall();

    IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
    // The WA-cancel path must also consult the enabled flag at least once.
    expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.TRUE).atLeastOnce();

    String groupId = "57M6-20161102111530";
    Long transformedGroupId = 1L;
    //Create a Mock transformer
    IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
    // The transformer returns 1L only for this exact id; that value must become JMSXGroupID.
    expect(mockGroupIdTransformer.transform(groupId)).andReturn(transformedGroupId).atLeastOnce();

    //Test parameters
    String queueName = "queueName";
    String flowReference = "flowReference";
    Map serviceParameters =
        new HashMap<String, Object>();

    //Create a mock service invoker
    EciServiceInvoker mockEciServiceInvoker = EasyMock.createMockBuilder(EciServiceInvoker.class)
        .withConstructor(mockGroupIdTransformer, messageEnqueuer, propertyReader)
        .createMock();

    //Record the mocks
    replay(propertyReader, messageEnqueuer, mockGroupIdTransformer, mockEciServiceInvoker);

    //ACT
    mockEciServiceInvoker.innerEnqueueEciServiceRequestForWaCancel(queueName, flowReference,
        groupId, serviceParameters);


    //ASSERT
    //First check that the group id was transformed correctly and added to the properties map.
    Map<String, Object> propertyValues = capturedMsgProps.getValue();
    // Compared as a Long, so the WA-cancel path must store the transformer's result unchanged.
    assertEquals("The group id was not transformed correctly", transformedGroupId,
        propertyValues.get("JMSXGroupID"));
    //Assert the queue name.
    assertEquals(queueName, propertyValues.get("a4QueueName"));
    //Assert Route to service.
    assertEquals(flowReference, propertyValues.get("paramDestinationService"));
    //Verify
    verify(propertyReader, messageEnqueuer, mockGroupIdTransformer, mockEciServiceInvoker);
  }

  /**
   * Null group id on the WA-cancel path: transform must not be called and the key must be absent.
   */
  public void testInnerEnqueueEciServiceRequestForWaCancelGroupIdNull() throws Exception {
    //ARRANGE
    final Capture<Map> capturedServiceParams = new Capture<Map>();
    final Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();

    final IJmsMessageEnqueuer messageEnqueuer = createMock(IJmsMessageEnqueuer.class);
    messageEnqueuer.enqueue(capture(capturedServiceParams), capture(capturedMsgProps));
    expectLastCall();

    IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
    expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.TRUE).atLeastOnce();

    String groupId = null;
    //Create a Mock transformer
    IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
    // A call to transform with null would throw and fail the test, while no call is accepted
    // because of anyTimes.
    expect(mockGroupIdTransformer.transform(groupId)).andThrow(new AssertionFailedError()).anyTimes();

    //Test parameters
    String queueName = "queueName";
    String flowReference = "flowReference";
    Map serviceParameters =
        new HashMap<String, Object>();

    //Create a mock service invoker
    EciServiceInvoker mockEciServiceInvoker = EasyMock.createMockBuilder(EciServiceInvoker.class)
        .withConstructor(mockGroupIdTransformer, messageEnqueuer, propertyReader)
        .createMock();

    //Record the mocks
    replay(propertyReader, messageEnqueuer, mockGroupIdTransformer, mockEciServiceInvoker);

    //ACT
    mockEciServiceInvoker.innerEnqueueEciServiceRequestForWaCancel(queueName, flowReference,
        groupId, serviceParameters);


    //ASSERT
    //First check that no group id was added to the properties map.
    Map<String, Object> propertyValues = capturedMsgProps.getValue();
    // Key absence is checked, not a null value.
    assertFalse("The group id should not be set",
        propertyValues.containsKey("JMSXGroupID"));
    //Assert the queue name.
    assertEquals(queueName, propertyValues.get("a4QueueName"));
    //Assert Route to service.
    assertEquals(flowReference, propertyValues.get("paramDestinationService"));
    //Verify
    verify(propertyReader, messageEnqueuer, mockGroupIdTransformer, mockEciServiceInvoker);
  }

  /**
   * WA-cancel path with a transform result of null; the id is still transformed, but the property
   * is left out.
   */
  public void testInnerEnqueueEciServiceRequestForWaCancelTransformedGroupIdNull() throws Exception {
    //ARRANGE
    final Capture<Map> capturedServiceParams = new Capture<Map>();
    final Capture<Map<String, Object>> capturedMsgProps = new Capture<Map<String, Object>>();

    final IJmsMessageEnqueuer messageEnqueuer = createMock(IJmsMessageEnqueuer.class);
    messageEnqueuer.enqueue(capture(capturedServiceParams), capture(capturedMsgProps));
    expectLastCall();

    IEciClientPropertyReader propertyReader = createMock(IEciClientPropertyReader.class);
    expect(propertyReader.isEciServiceEnabled()).andReturn(Boolean.TRUE).atLeastOnce();

    String groupId = "57M6-20161102111530";
    Long transformedGroupId = null;
    //Create a Mock transformer
    IGroupIdValueTransformer mockGroupIdTransformer = createMock(IGroupIdValueTransformer.class);
    // Requires at least one transform call even though its result is then discarded.
    expect(mockGroupIdTransformer.transform(groupId)).andReturn(transformedGroupId).atLeastOnce();

    //Test parameters
    String queueName = "queueName";
    String flowReference = "flowReference";
    Map serviceParameters =
        new HashMap<String, Object>();

    //Create a mock service invoker
    EciServiceInvoker mockEciServiceInvoker = EasyMock.createMockBuilder(EciServiceInvoker.class)
        .withConstructor(mockGroupIdTransformer, messageEnqueuer, propertyReader)
        .createMock();

    //Record the mocks
    replay(propertyReader, messageEnqueuer, mockGroupIdTransformer, mockEciServiceInvoker);

    //ACT
    mockEciServiceInvoker.innerEnqueueEciServiceRequestForWaCancel(queueName, flowReference,
        groupId, serviceParameters);

    //ASSERT
    //First check that no group id was added to the properties map.
    Map<String, Object> propertyValues = capturedMsgProps.getValue();
    // The routing properties must still be set when the group id is dropped.
    assertFalse("The group id should not be set",
        propertyValues.containsKey("JMSXGroupID"));
    //Assert the queue name.
    assertEquals(queueName, propertyValues.get("a4QueueName"));
    //Assert Route to service.
    assertEquals(flowReference, propertyValues.get("paramDestinationService"));
    //Verify
    verify(propertyReader, messageEnqueuer, mockGroupIdTransformer, mockEciServiceInvoker);
  }
}
