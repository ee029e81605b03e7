/*
 * Checks that cancel requests enqueued through the "cheCancelEnqueuer" bean arrive on the ASC
 * commands queue with the expected body and JMS properties. Each test builds two index-aligned
 * lists: service parameter maps from work assignment ids and message property maps from group ids.
 * It registers a listener for the expected message count, enqueues each pair by index, waits up to
 * 40 seconds, then checks every received message. The key constants are shared by the builders and
 * by assertPropertiesOfJmsMessage, so renaming one side breaks the match.
 */
package com.talbero.control.integration.yardcrane.master;

import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.esb.CheCancelEnqueuer;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.log4j.Logger;

public class EciServiceCancelSaTestSuite extends BaseYcMasterFlowTestCase {

    public EciServiceCancelSaTestSuite(String inS) throws Exception {
        super(inS);
    }

    public void testMessageOnQueue() throws Exception {
        // One work assignment and one group id make a single request, so exactly one message is
        // expected.
        List<Long> eciWorkAssignmentList = Collections.singletonList(65L);
        List<Map<Serializable, Serializable>> eciServiceParamList = createEciServiceParameters(eciWorkAssignmentList);

        List<Long> groupIdList = Collections.singletonList(706L);
        List<Map<String, Object>> msgPropertiesList = createMessageProperties(groupIdList);

        // The bean is fetched by name from the portal context, so a bean of another type fails
        // here with ClassCastException.
        CheCancelEnqueuer cheCancelEnqueuer = (CheCancelEnqueuer) PortalApplicationContext.getBean("cheCancelEnqueuer");

        // The listener is registered before enqueueing so the message cannot arrive unobserved;
        // its count of 1 matches the single enqueue below.
        Future<List<Message>> future = getJmsConsumer().registerQueueListener(EciQueues.AUTODB_ASC_COMMANDS_QUEUE.getValue(), 1);
        cheCancelEnqueuer.enqueue(eciServiceParamList.get(0), msgPropertiesList.get(0));

        // Blocks for up to 40 seconds; if the listener has not collected its messages by then, get
        // throws TimeoutException and the test fails.
        List<Message> outputMessage = future.get(40, TimeUnit.SECONDS);
        assertNotNull(outputMessage);
        // Assert JMS Properties set on the message
        assertPropertiesOfJmsMessage(outputMessage, eciWorkAssignmentList, groupIdList);
    }

    /**
     * Lists are paired by index, so assignment 66 goes with group 707 and 67 with 708.
     */
    public void testMultipleMessagesOnQueue() throws Exception {
        List<Long> eciWorkAssignmentList = Arrays.asList(66L, 67L);
        List<Map<Serializable, Serializable>> eciServiceParam = createEciServiceParameters(eciWorkAssignmentList);

        List<Long> groupIdList = Arrays.asList(707L, 708L);
        List<Map<String, Object>> msgProperties = createMessageProperties(groupIdList);

        CheCancelEnqueuer cheCancelEnqueuer = (CheCancelEnqueuer) PortalApplicationContext.getBean("cheCancelEnqueuer");

        // The count of 2 equals the number of enqueue calls that follow.
        Future<List<Message>> future = getJmsConsumer().registerQueueListener(EciQueues.AUTODB_ASC_COMMANDS_QUEUE.getValue(), 2);
        cheCancelEnqueuer.enqueue(eciServiceParam.get(0), msgProperties.get(0));
        cheCancelEnqueuer.enqueue(eciServiceParam.get(1), msgProperties.get(1));

        List<Message> outputMessage = future.get(40, TimeUnit.SECONDS);
        assertNotNull(outputMessage);
        // Assert JMS Properties set on the message
        assertPropertiesOfJmsMessage(outputMessage, eciWorkAssignmentList, groupIdList);
    }

    /**
     * Each message is checked on its own with contains rather than by position, so arrival order
     * does not matter; the assignment in the body and the group id are not checked against each
     * other.
     */
    private void assertPropertiesOfJmsMessage(List<Message> inOutputMessage, List<Long> inEciWorkAssignmentList, List<Long> inGroupIdList) throws Exception {
        for (Message message : inOutputMessage) {
            // The cast to ActiveMQObjectMessage exposes the raw property map; a message of another
            // JMS implementation would throw ClassCastException.
            Map<String, Object> properties = ((ActiveMQObjectMessage) message).getProperties();

            Map<String, Object> jmsPayload = getJmsConsumer().getContentsOfQueue(message);
            assertNotNull(jmsPayload);

            // Assert JMS Message Body
            assertTrue(inEciWorkAssignmentList.contains(jmsPayload.get(ECI_WORK_ASSIGNMENT)));
            // The expected texts are the same literals that createEciServiceParameters puts into
            // each request.
            assertEquals("CHE hard-reset by the user", jmsPayload.get(ECI_ORDER_PROBLEM_DETAIL));
            assertEquals("ECI_CHE_HARD_RESET", jmsPayload.get(ECI_BUS_EVENT_TYPE));

            // Assert JMS Message Properties
            assertTrue(inGroupIdList.contains(message.getLongProperty(ESB_JMS_GROUP_ID)));
            Long groupId = message.getLongProperty(ESB_JMS_GROUP_ID);
            // assertEquals uses equals on Long, so correlationId must be a Long with the same
            // value; an Integer 706 would fail.
            assertEquals(groupId, properties.get("correlationId"));
            checkParamDestinationService(message, "performCheCancelEciServiceFlowEndPoint");
        }
    }

    /**
     * Builds one parameter map per id, in input order, each with its own user context; an empty
     * input gives an empty list.
     */
    private List<Map<Serializable, Serializable>> createEciServiceParameters(List<Long> inEciWorkAssignmentList) {
        List<Map<Serializable, Serializable>> eciServiceParamList = new ArrayList<Map<Serializable, Serializable>>();

        for(Long eciWorkAssignment :  inEciWorkAssignmentList) {
            Map<Serializable, Serializable> eciServiceParam = new HashMap<Serializable, Serializable>();

            //User Context used by ECI Service to create service
            UserContext userContext = getTestUserContext();
            eciServiceParam.put(ECI_USER_CONTEXT, userContext);
            eciServiceParam.put(ECI_WORK_ASSIGNMENT, eciWorkAssignment);
            eciServiceParam.put(ECI_ORDER_PROBLEM_DETAIL, "CHE hard-reset by the user");
            eciServiceParam.put(ECI_BUS_EVENT_TYPE, "ECI_CHE_HARD_RESET");

            eciServiceParamList.add(eciServiceParam);
        }
        return eciServiceParamList;
    }

    private static final String ECI_WORK_ASSIGNMENT = "eciWorkAssignment";
    private static final String ECI_ORDER_PROBLEM_DETAIL = "eciOrderProblemDetail";
    private static final String ECI_BUS_EVENT_TYPE = "eciBusEventType";
    private static final String ECI_USER_CONTEXT = "eciUserContext";

    /**
     * JMSXGroupID is the group id property defined by JMS; the test reads it back as a long from
     * each delivered message.
     */
    private static final String ESB_JMS_GROUP_ID = "JMSXGroupID";

    private List<Map<String, Object>> createMessageProperties(List<Long> inGroupIdList) {
        List<Map<String, Object>> msgPropertiesList = new ArrayList<Map<String, Object>>();

        for (Long groupId : inGroupIdList) {
            Map<String, Object> msgProperties = new HashMap<String, Object>();

            // These three properties travel with each request; the destination service name is
            // checked again on the output.
            msgProperties.put("a4QueueName", "asc_commands");
            msgProperties.put(ESB_JMS_GROUP_ID, groupId);
            msgProperties.put("paramDestinationService", "performCheCancelEciServiceFlowEndPoint");
            msgPropertiesList.add(msgProperties);
        }
        
        return msgPropertiesList;
    }

    public static final Logger LOGGER = Logger.getLogger(EciServiceCancelSaTestSuite.class);
}
