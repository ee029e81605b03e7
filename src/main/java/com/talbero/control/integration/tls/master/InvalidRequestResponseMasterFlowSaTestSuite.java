package com.talbero.control.integration.tls.master;

import com.talbero.control.beans.tls.ErrorGeneric;
import com.talbero.control.beans.tls.InvalidRequestResponse;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.esb.tls.util.TlsQueues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

/**
 * InvalidRequestResponseMasterFlowSaTestSuite SA test file for InvalidRequestResponse
 * Asserting Jms properties.
 */
public class InvalidRequestResponseMasterFlowSaTestSuite extends BaseTlsMasterFlowTestCase
{

  /**
   * @param inS {@link String}
   */
  public InvalidRequestResponseMasterFlowSaTestSuite ( String inS )
  {
    super ( inS );
  }

  /**
   * Method to verify messages are not be routed to the respective queues
   * if there is no message is received.
   *
   * @throws Exception {@link Exception}
   */
  public void testEmptyInvalidRequestResponse () throws Exception
  {
    // Returns early when no adapter type is configured, so the test then passes without checking
    // anything. Every test in this suite does the same.
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }

    // Nothing is sent, so all three outbound queues must already be empty. This depends on earlier
    // tests having drained them.
    getJmsConsumer ().assertQueueIsEmpty ( EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue () );
    getJmsConsumer ().assertQueueIsEmpty ( EciQueues.TLS_CONTAINER_REF_QUEUE.getValue () );
    getJmsConsumer ().assertQueueIsEmpty ( EciQueues.TLS_OTHER_QUEUE.getValue () );
  }

  /**
   * Assert one InvalidRequest Response Message, with requestId prefixed with WA-
   * received and routed to the respective queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testSingleInvalidRequestResponseWhenRequestIdPrefixedWithWA () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    /**
     * list requestId value prefixed with WA-
     */
    List<String> requestIdList = new ArrayList<String> ();

    requestIdList.add ( "WA-123" );

    // WA- request IDs are expected on the work assignment queue.
    createInvalidRequestResponseAndAssertMessages ( requestIdList, EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue () );
  }

  /**
   * Assert Multiple InvalidRequest Response Message, with requestId prefixed with WA-
   * received and routed to the respective queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testMultipleInvalidRequestResponseWhenRequestIdPrefixedWithWA () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    /**
     * list of requestId value prefixed with WA-
     */
    List<String> requestIdList = new ArrayList<String> ();

    requestIdList.add ( "WA-123" );
    requestIdList.add ( "WA-456" );

    createInvalidRequestResponseAndAssertMessages ( requestIdList, EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue () );
  }

  /**
   * Assert one InvalidRequest Response Message, with requestId prefixed with UFV-
   * received and routed to the respective queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testSingleInvalidRequestResponseWhenRequestIdPrefixedWithUFV () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    /**
     * list of requestId value prefixed with UFV
     */
    List<String> requestIdList = new ArrayList<String> ();

    requestIdList.add ( "UFV-123" );

    // UFV- request IDs are expected on the container reference queue.
    createInvalidRequestResponseAndAssertMessages ( requestIdList, EciQueues.TLS_CONTAINER_REF_QUEUE.getValue () );
  }

  /**
   * Assert Multiple InvalidRequest Response Message, with requestId prefixed with UFV-
   * received and routed to the respective queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testMultipleInvalidRequestResponseWhenRequestIdPrefixedWithUFV () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    /**
     * list of requestId value prefixed with UFV-
     */
    List<String> requestIdList = new ArrayList<String> ();

    requestIdList.add ( "UFV-123" );
    requestIdList.add ( "UFV-456" );

    createInvalidRequestResponseAndAssertMessages ( requestIdList, EciQueues.TLS_CONTAINER_REF_QUEUE.getValue () );
  }

  /**
   * Assert one InvalidRequest Response Message, with requestId prefixed with any other value
   * received and routed to the OTHER queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testSingleInvalidRequestResponseWithAnUnexpectedPrefix () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    /**
     * list of requestId value prefixed with any other value
     */
    List<String> requestIdList = new ArrayList<String> ();

    // "Error" has neither prefix, so it goes to the OTHER queue, and assertGroupId expects no
    // JMSXGroupID on it.
    requestIdList.add ( "Error" );

    createInvalidRequestResponseAndAssertMessages ( requestIdList, EciQueues.TLS_OTHER_QUEUE.getValue () );
  }

  /**
   * Assert Multiple InvalidRequest Response Message, with requestId prefixed with any other value
   * received and routed to the OTHER queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testMultipleInvalidRequestResponseWithAnUnexpectedPrefix () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    /**
     * list of requestId value prefixed with any other value
     */
    List<String> requestIdList = new ArrayList<String> ();

    requestIdList.add ( "Error" );
    requestIdList.add ( "UnexpectedPrefix" );

    createInvalidRequestResponseAndAssertMessages ( requestIdList, EciQueues.TLS_OTHER_QUEUE.getValue () );
  }

  /**
   * Create InvalidRequestResponse based on the supplied requestIdList
   * and assert the routed invalidRequestResponse message
   *
   * @param inRequestIdList {@link List} List of {@link String}
   * @param inQueueName     {@link String} Name of the Queue to be asserted
   * @throws Exception {@link Exception}Reason for test failure
   */
  private void createInvalidRequestResponseAndAssertMessages ( List<String> inRequestIdList, String inQueueName ) throws Exception
  {
    // Every response gets the same error text, which is checked again on each received message.
    List<InvalidRequestResponse> invalidRequestResponseList = new ArrayList<InvalidRequestResponse> ();

    for ( String requestId : inRequestIdList )
    {
      ErrorGeneric errorBase = new ErrorGeneric ();
      errorBase.setMessage ( "ErrorMessage" );
      InvalidRequestResponse invalidRequestResponse = new InvalidRequestResponse ();
      invalidRequestResponse.setError ( errorBase );
      invalidRequestResponse.setRequestID ( requestId );
      invalidRequestResponseList.add ( invalidRequestResponse );
    }

    // The listener is registered before anything is sent, so no routed message is missed. It waits
    // for as many messages as there are request IDs.
    Future <List<Message>> future = getJmsConsumer ().registerQueueListener ( inQueueName, inRequestIdList.size () );
    for ( InvalidRequestResponse invalidRequestResponse : invalidRequestResponseList )
    {
      sendMarshalledObjectToQueue ( TlsQueues.TLS_INBOUND_QUEUE.getValue (), invalidRequestResponse );
    }
    // Throws TimeoutException if fewer messages than request IDs arrive within 40 seconds.
    List<Message> messages = future.get ( 40, TimeUnit.SECONDS );
    assertNotNull ( messages );
    for ( Message message : messages )
    {
      assertJmsProperties ( message );
      Map<String, Object> properties = getJmsConsumer ().getContentsOfQueue ( message );
      // A Java assert runs only with -ea. Without it, a wrong type fails at the cast on the next
      // line instead.
      assert properties.get ( "tls_request_message" ) instanceof InvalidRequestResponse;
      final InvalidRequestResponse invalidRequestResponseMessage = ( InvalidRequestResponse ) properties.get ( "tls_request_message" );
      // Order is not checked: each message only has to carry one of the sent request IDs.
      assertTrue ( inRequestIdList.contains ( invalidRequestResponseMessage.getRequestID () ) );
      final ErrorGeneric errorBaseMessage = ( ErrorGeneric ) invalidRequestResponseMessage.getError ();
      assertEquals ( "ErrorMessage", errorBaseMessage.getMessage () );
    }
  }
}
