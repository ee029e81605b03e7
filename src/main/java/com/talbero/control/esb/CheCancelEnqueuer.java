package com.talbero.control.esb;

import com.talbero.control.esb.api.IJmsMessagePublisher;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Pushes messages to JMS CHE cancel endpoint
 */

public class CheCancelEnqueuer extends AbstractJmsMessageEnqueuer {

    /**Looks up the message filter and the JMS message publisher from the application context.*/
    public CheCancelEnqueuer() {
        // Both beans are looked up by id. The casts throw ClassCastException if a bean has another
        // type.
        super((Function) PortalApplicationContext.getBean("javaEnqueueCheCancelEciServiceFilter"),
              (IJmsMessagePublisher) Roastery.getBean("jmsMessagePublisher"));
    }

    /**To be used in test code to help with mocking.*/
    public CheCancelEnqueuer(JavaMapPayloadMessageFilter inJavaMapPayloadMessageFilter, IJmsMessagePublisher inJmsMessagePublisher) {
        super(inJavaMapPayloadMessageFilter, inJmsMessagePublisher);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Method to allow translating/renaming message properties (from ESB convention to JMS convention).
     */
    @Override
    @NotNull
    public Map<String, Object> getJmsMessageProperties(@NotNull Map<String, Object> inMsgProperties) {

        Map<String, Object> msgProperties = new HashMap<>();

        msgProperties.put("paramDestinationService", inMsgProperties.get("paramDestinationService"));
        // correlationId and JMSXGroupID both take the incoming JMSXGroupID value. Only these three
        // keys are copied, and an absent key becomes a null entry.
        msgProperties.put(CORRELATION_ID, inMsgProperties.get("JMSXGroupID"));
        msgProperties.put("JMSXGroupID", inMsgProperties.get("JMSXGroupID"));

        return msgProperties;
    }

    /**
     * Builds the destination queue name from the queue name carried in the message properties.
     */
    @Override
    protected String getJmsQueueName(@NotNull Map<String, Object> inMsgProperties) {

        // For example, "MockQueueName" becomes "a4.MockQueueName". A missing a4QueueName yields
        // "a4.null".
        return "a4." + (String) inMsgProperties.get("a4QueueName");
    }

    public static final String CORRELATION_ID = "correlationId";
    public static final String BEAN_ID = "cheCancelEnqueuer";
    private static final Logger LOGGER = Logger.getLogger(CheCancelEnqueuer.class);
}
