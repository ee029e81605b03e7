package com.talbero.control.integration.tls.master;

import com.talbero.control.beans.tls.CHESequenceEvent;
import com.talbero.control.beans.tls.InvalidRequestResponse;
import com.talbero.control.esb.standard.processors.ModuloGroupIdValueTransformer;
import com.talbero.control.esb.tls.processors.TlsMessageBeanJmsGroupIdAssigner;
import com.talbero.control.integration.BaseMasterFlowTestCase;
import com.talbero.control.integration.JmsProducer;
import com.talbero.framework.esb.transformers.IGroupIdValueTransformer;

import java.util.Map;

import javax.jms.Message;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base TestCase to test the Master Flow for TLS Adapter
 *
 * @see BaseMasterFlowTestCase
 */
public class BaseTlsMasterFlowTestCase extends BaseMasterFlowTestCase
{

  private JmsProducer _jmsProducer;
  private TlsTopicProducer _tlsTopicProducer;

  /**
   * @param inS {@link String}
   */
  public BaseTlsMasterFlowTestCase ( String inS )
  {
    super ( inS );
  }

  /**
   * @throws Exception {@link Exception}
   */
  @Override
  public void tearDown () throws Exception
  {
    // Parent teardown runs first. The producers stay null when a test returned before sending
    // anything, hence the checks.
    super.tearDown ();
    if ( _jmsProducer != null )
    {
      _jmsProducer.shutdown ();
    }
    if ( _tlsTopicProducer != null )
    {
      _tlsTopicProducer.shutdown ();
    }
  }

  /**
   * Method to send message to the queue.
   *
   * @param inQueueName queue the message is sent to
   * @param inMessage   {@link Object}
   * @throws Exception {@link Exception}
   */
  protected void sendMarshalledObjectToQueue ( String inQueueName, Object inMessage ) throws Exception
  {
    _jmsProducer = new JmsProducer ( inQueueName );
    _jmsProducer.sendTextMessage ( createMarshalledObject ( inMessage ) );
  }

  /**
   * Method to send message to the Topic.
   *
   * @param inQueueName topic the message is sent to
   * @param inMessage   {@link Object}
   * @throws Exception {@link Exception}
   */
  protected void sendMarshalledObjectToTopic ( String inQueueName, Object inMessage ) throws Exception
  {
    _tlsTopicProducer = new TlsTopicProducer ( inQueueName );
    _tlsTopicProducer.createAndSendMessage ( createMarshalledObject ( inMessage ) );
  }

  /**
   * Assert standard properties of the message for a TOS Out bound routing.
   *
   * @param inMessage {@link Message} message to be asserted
   * @throws Exception {@link Exception}
   */
  protected void assertJmsProperties ( Message inMessage ) throws Exception
  {
    // Adapter id and message type are read from the unmarshalled payload map. Destination service
    // and txAware are JMS message properties, and getBooleanProperty yields false when txAware is
    // absent, so a missing property fails here.
    Map<String, Object> properties = getJmsConsumer ().getContentsOfQueue ( inMessage );
    assertEquals ( getEciAdapterId (), properties.get ( "eciAdapterId" ) );
    assertEquals ( "tls_request", properties.get ( "ECIMESSAGETYPE" ) );
    assertEquals ( "tls-receive-message-flow-endpoint", inMessage.getStringProperty ( "paramDestinationService" ) );
    assertTrue ( inMessage.getBooleanProperty ( "txAware" ) );
    assertGroupId ( inMessage );
  }

  /**
   * Method to assert JMSXGroupId of a single message
   * This method will find the groupId transformer object and
   * check the corresponding groupId transformed value
   *
   * @param inMessage {@link Message}
   * @throws Exception {@link Exception}
   */
  @SuppressWarnings ( "deprecation" )
  public void assertGroupId ( @NotNull Message inMessage ) throws Exception
  {
    TlsMessageBeanJmsGroupIdAssigner tlsMessageBeanJmsGroupIdAssigner = new TlsMessageBeanJmsGroupIdAssigner ();
    IGroupIdValueTransformer transformer = new ModuloGroupIdValueTransformer ();
    // The expected group ID is built from the same payload and correlation ID, then reduced by the
    // modulo transformer. It is computed for every message but compared only in the else branch.
    Object transformedGid =
            transformer.transform ( tlsMessageBeanJmsGroupIdAssigner.getJmsGroupIdObject ( getJmsConsumer ().getContentsOfQueue ( inMessage ), inMessage.getJMSCorrelationID () ) );
    Map<String, Object> payload = getJmsConsumer ().getContentsOfQueue ( inMessage );
    String eciAdapterId = payload.get ( "eciAdapterId" ).toString ();
    Object tlsRequestMessage = payload.get ( "tls_request_message" );
    // No JMSXGroupID is expected for CHE sequence events, or for invalid request responses whose
    // request ID has neither a UFV- nor a WA- prefix. Every other message must carry the
    // transformed value.
    if ( isCHESequenceEvent ( tlsRequestMessage ) || ( isInvalidRequestResponse ( tlsRequestMessage ) && !isUfvOrWaRequest ( ( InvalidRequestResponse ) tlsRequestMessage ) ) )
    {
      assertNull ( inMessage.getStringProperty ( "JMSXGroupID" ) );
    }
    else
    {
      assertNotNull ( transformedGid );
      assertEquals ( transformedGid.toString (), inMessage.getStringProperty ( "JMSXGroupID" ) );
    }
  }

  private boolean isCHESequenceEvent ( Object inTlsRequestMessage )
  {
    return inTlsRequestMessage instanceof CHESequenceEvent;
  }

  private boolean isInvalidRequestResponse ( Object inTlsRequestMessage )
  {
    return inTlsRequestMessage instanceof InvalidRequestResponse;
  }

  private boolean isUfvOrWaRequest ( InvalidRequestResponse inTlsRequestMessage )
  {
    // Case-sensitive prefix match including the hyphen: "WA-123" matches, but "WA123" and "wa-123"
    // do not. A null request ID throws NullPointerException here.
    return inTlsRequestMessage.getRequestID ().startsWith ( "UFV-" ) || inTlsRequestMessage.getRequestID ().startsWith ( "WA-" );
  }

  public static final Logger LOGGER = Logger.getLogger ( BaseTlsMasterFlowTestCase.class );
}
