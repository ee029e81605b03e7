/*
 * Checks that EciJmsJavaProcessor leaves a message's txSuccess future open when that message's
 * processor fails. It also checks that a later message carrying no future of its own does not
 * complete it. A registry stub hands every message to one processor, and the test flips the
 * processor's failing flag between the two messages. The helper builds each message from the given
 * properties and a fixed payload map.
 */
package com.talbero.control.esb;

import com.talbero.control.eci.api.IEciBeansRegistry;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.framework.util.SimpleFuture;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The txSuccess future of a message whose events could not be generated stays open, so the polling task rolls that
 * message back, even when a later message without a future of its own yields no events.
 */
public class EciJmsJavaProcessorTest {

    @Test
    public void aLaterMessageDoesNotCompleteAnEarlierMessagesFuture() {
        // A one-element array lets the anonymous processor read a value the test changes later; a
        // plain local would have to be effectively final.
        final boolean[] failing = {true};
        final IJmsMessageProcessor<List<?>, String, Object> beanProcessor = new IJmsMessageProcessor<List<?>, String, Object>() {
            @Override
            public List<?> processMap(final Map<String, Object> inPayload) throws Exception {
                // While failing is set, processMap throws, as if no events could be made for the
                // message.
                if (failing[0]) {
                    throw new Exception("no events for this message");
                }
                return Collections.emptyList();
            }

            @Override
            public List<String> getSupportedTypes() {
                return Collections.singletonList("service");
            }
        };
        // The stub ignores the requested types and always invokes the same processor;
        // populateRegistry does nothing.
        final IEciBeansRegistry<IJmsMessageProcessor<List<?>, String, Object>> registry =
                new IEciBeansRegistry<IJmsMessageProcessor<List<?>, String, Object>>() {
                    @Override
                    public void populateRegistry() {
                    }

                    @Override
                    public void invokeBeans(final List<String> inTypes,
                                            final Consumer<IJmsMessageProcessor<List<?>, String, Object>> inInvoker) {
                        inInvoker.accept(beanProcessor);
                    }
                };
        final EciJmsJavaProcessor processor = new EciJmsJavaProcessor(null, null, null, registry);

        final SimpleFuture<Boolean> firstFuture = new SimpleFuture<>();
        final Map<String, Object> firstProperties = new HashMap<>();
        firstProperties.put("paramDestinationService", "service");
        // An open txSuccess future is what makes the polling task roll this message back, so it
        // must stay undone.
        firstProperties.put("txSuccess", firstFuture);
        // apply returns true even though processMap threw, so the failure shows only through the
        // future.
        assertTrue(processor.apply(message(firstProperties)));
        assertFalse("the failed message's future was completed", firstFuture.isDone());

        // From here on, processMap succeeds but returns no events.
        failing[0] = false;
        final Map<String, Object> secondProperties = new HashMap<>();
        secondProperties.put("paramDestinationService", "service");
        // The second message has no txSuccess, so any future it completed could only be the one
        // left by the first message.
        assertTrue(processor.apply(message(secondProperties)));
        assertFalse("the second message completed the first message's future", firstFuture.isDone());
    }

    private static IJmsMessageData message(final Map<String, Object> inProperties) {
        final Map<String, Object> payload = new HashMap<>();
        // Both messages get the same payload, with only this entry.
        payload.put("YCEAS_SYSTEM_ID", "ECS");
        return new IJmsMessageData() {
            @Override
            public Object getPayload() {
                return payload;
            }

            @Override
            public Map<String, Object> getProperties() {
                return inProperties;
            }

            @Override
            public String getGroupId() {
                return null;
            }
        };
    }
}
