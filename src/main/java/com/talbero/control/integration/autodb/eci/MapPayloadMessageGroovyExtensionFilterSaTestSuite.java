/*
 * Checks that a map-payload message filter driven by a named Groovy extension passes the first
 * Mule message holding a matching map field and refuses that same message when it is offered
 * again. The single test loads system code extensions, sets up the filter with a context map of
 * match beans, a user context and the extension name, and records discarded payloads through a
 * logging callback. It then builds a Mule message inside an empty test context and calls accept
 * twice, in that order.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Function;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.esb.mule.MapPayloadMessageGroovyExtensionFilter;
import com.talbero.control.esb.mule.MuleTestContextManager;
import com.talbero.control.esb.mule.PayloadMessageFilterFieldDefault;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;

public class MapPayloadMessageGroovyExtensionFilterSaTestSuite
        extends AutoDbTestCase {

    /**
     * Creates the test.
     *
     * @param inTestName - test name as string, {@link String}
     */
    public MapPayloadMessageGroovyExtensionFilterSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Tests that the groovy extension filter accepts the first message and rejects the repeated one.
     *
     * @throws Exception --  during the execution of the test, exceptions can be thrown.
     */
    public void testExtensionIsActivated() throws Exception {

        failIfNoAutoDbOrTeamsEci();

        // Loaded before the filter is configured, so that the extension named below is there to be
        // found.
        ControlTestUtils.loadSystemProvidedCodeExtensions();

        MapPayloadMessageGroovyExtensionFilter mapPayloadMessageGroovyExtensionFilter =
                new MapPayloadMessageGroovyExtensionFilter();
        Map<String, Object> contextMap = new HashMap<String, Object>(1);

        // One match bean on field "f1", the same key the payload uses below, so the message
        // carries the field being matched.
        contextMap.put(MATCH_BEANS_KEY, Collections.singletonList(new PayloadMessageFilterFieldDefault("f1")));

        mapPayloadMessageGroovyExtensionFilter.setContextMap(contextMap);
        mapPayloadMessageGroovyExtensionFilter.setDefaultUserContext(getTestUserContext());
        mapPayloadMessageGroovyExtensionFilter.setExtensionName(PRUNED_MAP_PAYLOAD_MESSAGE_FILTER);

        // Declared final so the anonymous callback can capture it and add every value the filter
        // hands it.
        final Collection<Object> discardsCollection = new ArrayList<Object>(4);

        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);

        // Each value the filter passes in is logged and stored, and a decorated string is returned
        // for the filter to log in its place.
        mapPayloadMessageGroovyExtensionFilter.setPayloadLoggingEvaluator(new Function<Object, String>() {

            @Override
            @Nullable
            public String apply(@Nullable Object inValue) {
                LogUtils.forceLogAtDebug(LOGGER, String.format("received discard(%s)", inValue));
                discardsCollection.add(inValue);
                return String.format("decoratedDiscardedValue(%s)", inValue);
            }
        });

        Map<String, Object> mapMessagePayload = new HashMap<String, Object>(1);
        mapMessagePayload.put("f1", "v1");

        MuleTestContextManager muleTestContextManager = new MuleTestContextManager();
        // The empty context must be loaded first, because the message needs the client's Mule
        // context.
        muleTestContextManager.loadEmptyContext();

        MuleMessage muleMessage =
                new DefaultMuleMessage(mapMessagePayload, muleTestContextManager.getMuleClient().getMuleContext());

        assertTrue("first message was not accepted", mapPayloadMessageGroovyExtensionFilter.accept(muleMessage));

        // A second accept on the identical message must return false. If it returns true, the
        // extension-loaded check runs first, so an extension that never loaded gets its own
        // failure message before the generic one.
        if (mapPayloadMessageGroovyExtensionFilter.accept(muleMessage)) {
            assertTrue("payload filter extension was not loaded properly",
                       mapPayloadMessageGroovyExtensionFilter.isExtensionLoaded());
            fail("second message was not rejected");
        }

    }

    private static final Logger LOGGER = Logger.getLogger(MapPayloadMessageGroovyExtensionFilterSaTestSuite.class);
    private static final String PRUNED_MAP_PAYLOAD_MESSAGE_FILTER = "PrunedMapPayloadMessageFilter";
    /**
     * The key under which the list of match beans is placed in the context map.
     */
    private static final String MATCH_BEANS_KEY = "matchBeans";

}
