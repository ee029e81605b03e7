/*
 * Adds a JMS consumer to the ECI flow test setup and stops the JMS and post-initialize polling
 * threads once the base setup has finished. It gives subclasses helpers to marshal a JAXB object
 * to an XML string and to check a JMS message's group id. tearDown runs the base teardown before
 * deregistering the consumer's queue.
 */
package com.talbero.control.integration;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.esb.standard.processors.ModuloGroupIdValueTransformer;
import com.talbero.framework.esb.transformers.IGroupIdValueTransformer;

import java.io.StringWriter;

import javax.jms.Message;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.jetbrains.annotations.NotNull;

public abstract class BaseMasterFlowTestCase extends BaseEciFlowUnitTestCase {

  protected static final long  TIME_OUT_PERIOD                = 40;

  private JmsConsumer                                      _jmsConsumer;


  public BaseMasterFlowTestCase(String inS) {
    super(inS);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();

    _jmsConsumer = new JmsConsumer();
    // Stopped after super.setUp, which has already started the lifecycle service or waited for the
    // ESB contexts.
    ControlTestUtils.stopJmsPollingThreads();
    ControlTestUtils.stopPostInitializePollingThreads();
  }

  @Override
  public void tearDown() throws Exception {
    super.tearDown();
    _jmsConsumer.deregisterQueue();
  }

  protected String createMarshalledObject(Object inMessage) throws JAXBException {
    // A new JAXB context is built on each call from the object's runtime class, so that class must
    // be bindable by JAXB.
    JAXBContext jaxbContext = JAXBContext.newInstance(inMessage.getClass());
    Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
    StringWriter stringWriter = new StringWriter();
    jaxbMarshaller.marshal(inMessage, stringWriter);
    return stringWriter.toString();
  }

  protected void assertGroupId(@NotNull Message inMessage, @NotNull String inGroupId) throws Exception {
    String groupId = inMessage.getStringProperty("JMSXGroupID");
    assertNotNull(groupId);

    IGroupIdValueTransformer transformer = new ModuloGroupIdValueTransformer();

    // The expected id is the given group id passed through ModuloGroupIdValueTransformer, and the
    // JMSXGroupID property must equal its string form.
    Object transformedGid = transformer.transform(inGroupId);
    assertNotNull(transformedGid);
    assertEquals("jmsGroupId for " + inGroupId,
                 transformedGid.toString(),
                 groupId
    );
  }

  protected JmsConsumer getJmsConsumer() throws Exception {
    return _jmsConsumer;
  }

}
