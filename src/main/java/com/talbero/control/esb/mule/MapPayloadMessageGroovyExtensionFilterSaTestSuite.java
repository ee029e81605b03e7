/*
 * Checks that MapPayloadMessageGroovyExtensionFilter, given the name of a system-provided
 * extension, lets a map payload through once and rejects the identical message the second time,
 * reporting the discard through its payload logging evaluator. The test configures the filter with
 * a context map holding one match field, a user context and the extension name. It builds a Mule
 * message with payload {f1=v1} in an empty Mule context and calls accept twice. It returns without
 * checks when the autodb and teams adapter types are not configured.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Function;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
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

public class MapPayloadMessageGroovyExtensionFilterSaTestSuite extends BaseControlTestCase 
{


    /**
     * constructor
     * @param inTestName test name
     */
    public MapPayloadMessageGroovyExtensionFilterSaTestSuite(@NotNull String inTestName)
    {
        super(inTestName);
    }

    /**
     * the pruning filter extension must accept a first message and reject the same message again
     */
    public void testExtensionIsActivated() throws Exception
    {
        // When either adapter type is missing this check returns true and the test ends with no
        // assertions.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
            return;
        }

        // Loads the system-provided code extensions, among which the test expects
        // PrunedMapPayloadMessageFilter, before the filter is configured.
        ControlTestUtils.loadSystemProvidedCodeExtensions();
        MapPayloadMessageGroovyExtensionFilter mapPayloadMessageGroovyExtensionFilter = new MapPayloadMessageGroovyExtensionFilter();

        Map<String, Object> contextMap = new HashMap<String, Object>(1);
        final String field1 = "f1";
        // Under the matchBeans key sits a single field descriptor naming f1, the one key present
        // in the payload built below.
        contextMap.put(MATCH_BEANS_KEY, Collections.singletonList(new PayloadMessageFilterFieldDefault(field1)));
        mapPayloadMessageGroovyExtensionFilter.setContextMap(contextMap);
        mapPayloadMessageGroovyExtensionFilter.setDefaultUserContext(getTestUserContext());
        mapPayloadMessageGroovyExtensionFilter.setExtensionName(PRUNED_MAP_PAYLOAD_MESSAGE_FILTER);

        final Collection<Object> discardsCollection = new ArrayList<Object>(4);
        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);
        // Each discarded value is recorded in discardsCollection, which the else branch checks,
        // and returned wrapped as decoratedDiscardedValue(...).
        mapPayloadMessageGroovyExtensionFilter.setPayloadLoggingEvaluator(new Function<Object, String>()
        {
            @Override
            @Nullable
            public String apply(@Nullable Object inValue)
            {
                LogUtils.forceLogAtDebug(LOGGER, String.format("received discard(%s)", inValue));
                discardsCollection.add(inValue);
                return String.format("decoratedDiscardedValue(%s)", inValue);
            }
        });
        Map<String, Object> mapMessagePayload = new HashMap<String, Object>(1);
        mapMessagePayload.put(field1, "v1");
        MuleTestContextManager muleTestContextManager = new MuleTestContextManager();
        muleTestContextManager.loadEmptyContext();
        MuleMessage muleMessage = new DefaultMuleMessage(mapMessagePayload, muleTestContextManager.getMuleClient().getMuleContext());

        // The same message object is passed to both calls; only the second is expected to be
        // rejected.
        assertTrue("first message was not accepted", mapPayloadMessageGroovyExtensionFilter.accept(muleMessage));
        if (mapPayloadMessageGroovyExtensionFilter.accept(muleMessage)) {
            // When the second message passes, this assertion first separates an extension that was
            // never loaded from one that loaded but did not reject.
            assertTrue("payload filter extension was not loaded properly", mapPayloadMessageGroovyExtensionFilter.isExtensionLoaded());
            fail("second message was not rejected");
        } else {
            assertFalse("discarded message was not captured", discardsCollection.isEmpty());
        }
    }

    private static final Logger LOGGER = Logger.getLogger(MapPayloadMessageGroovyExtensionFilterSaTestSuite.class);

    private static final String PRUNED_MAP_PAYLOAD_MESSAGE_FILTER = "PrunedMapPayloadMessageFilter";

    private static final String MATCH_BEANS_KEY = "matchBeans";

}
