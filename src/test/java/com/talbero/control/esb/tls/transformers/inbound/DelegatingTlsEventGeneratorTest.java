/*
 * Checks how DelegatingTlsEventGenerator hands an inbound TLS message to the generator mapped
 * under its simple class name, and how UnknownRequestResponseGenerator reads the request id of an
 * UnknownRequestResponse. setUp puts a nice IEciFacade mock into the bean factory, then gives the
 * response generator an EciEventHelper whose getUserContext counts its calls and returns null.
 * Every case ends without an event, so that counter is the only sign of how far the request id
 * got. generate() puts the message under eciAdapterId "TLS1" into an EciMessageAccessor and
 * returns whatever events were collected.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.beans.tls.CHEStatusRequest;
import com.talbero.control.beans.tls.UnknownRequestResponse;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Inbound TLS messages as the ESB flow hands them to the delegating generator: the TLS message under
 * "tls_request_message", routed by its simple class name; here responses to requests the TLS did not recognise.
 */
public class DelegatingTlsEventGeneratorTest {

    private static final String ECI_FACADE = "eciFacade";

    /** How often the generator asked the adapter for its user context, i.e. went on past the request id. */
    private int _userContextLookups;
    private DelegatingTlsEventGenerator _generator;

    @Before
    public void setUp() {
        // The adapter has no inbound field transformer, so the response reaches the generator unchanged.
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory();
        // Spring refuses to register a singleton name twice, so any earlier "eciFacade" is
        // destroyed first.
        factory.destroySingleton(ECI_FACADE);
        final IEciFacade eciFacade = EasyMock.createNiceMock(IEciFacade.class);
        EasyMock.replay(eciFacade);
        factory.registerSingleton(ECI_FACADE, eciFacade);

        final UnknownRequestResponseGenerator unknownRequestResponseGenerator = new UnknownRequestResponseGenerator();
        // Only getUserContext is overridden; its null return ends the message, and the counter
        // records that parsing got that far.
        unknownRequestResponseGenerator.setEciEventHelperOverride(new EciEventHelper("TLS1", eciFacade) {
            @Override
            public UserContext getUserContext() {
                _userContextLookups++;
                return null;
            }
        });
        _generator = new DelegatingTlsEventGenerator();
        // The map has just one entry, so only UnknownRequestResponse messages reach a handler, and
        // every other TLS type finds none.
        _generator.setEciEventGeneratorMap(Collections.<String, IEciEventGenerator>singletonMap("UnknownRequestResponse",
                unknownRequestResponseGenerator));
    }

    @After
    public void tearDown() {
        ((DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory()).destroySingleton(ECI_FACADE);
    }

    @Test
    public void unknownRequestResponseIsTracedToTheWorkAssignmentOfItsRequestId() {
        // WA-<gkey>-ADD and DT-<gkey>-ADD name a WA: the generator goes on to the adapter's user context (none here,
        // which ends the message without an event); ids naming no WA stop before that.
        for (String requestId : new String[]{"WA-123-ADD", "DT-7-ADD"}) {
            // The counter is an instance field shared by all loop passes, so it is reset for each
            // id.
            _userContextLookups = 0;
            assertTrue(requestId, generate(unknownRequestResponse(requestId)).isEmpty());
            assertEquals(requestId, 1, _userContextLookups);
        }
        // Refused ids: a UFV prefix, no -ADD suffix, a non-numeric gkey, a CHE-style id, and null,
        // which must be skipped rather than throw.
        for (String requestId : new String[]{"UFV-123-ADD", "WA-123", "WA-12x-ADD", "CHE_ASC01-99", null}) {
            _userContextLookups = 0;
            assertTrue(requestId, generate(unknownRequestResponse(requestId)).isEmpty());
            assertEquals(requestId, 0, _userContextLookups);
        }
    }

    @Test
    public void messagesWithoutAHandlerOrWithoutTheTlsMessageAreNotTurnedIntoEvents() {
        // CHEStatusRequest has no entry in the map, so it gives no event and no exception.
        assertTrue(generate(new CHEStatusRequest()).isEmpty());
        try {
            // A missing TLS message is a BizFailure, unlike an unmapped type, which is only
            // skipped.
            generate(null);
            fail("a message without the TLS message was accepted");
        } catch (BizFailure expected) {
            // tls_request_message is required
        }
        // JUnit makes a new instance per test, so the counter starts at 0, and neither message
        // reached the response generator.
        assertEquals(0, _userContextLookups);
    }

    private static UnknownRequestResponse unknownRequestResponse(final String inRequestId) {
        final UnknownRequestResponse response = new UnknownRequestResponse();
        response.setRequestID(inRequestId);
        return response;
    }

    private Collection<IBusEvent> generate(final Object inTlsMessage) {
        final Map<String, Object> message = new HashMap<>();
        message.put("eciAdapterId", "TLS1");
        // HashMap accepts a null value, which is how the missing-message case is built.
        message.put("tls_request_message", inTlsMessage);
        final Collection<IBusEvent> events = new ArrayList<>();
        _generator.generateEciEvents(events, new EciMessageAccessor(message));
        return events;
    }
}
