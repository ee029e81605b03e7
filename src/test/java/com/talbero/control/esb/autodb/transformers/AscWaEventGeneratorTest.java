/*
 * Checks that the ASC work assignment event generator turns an automation-database order row into
 * exactly one order-entered event while the command is not a finished move, and that it refuses a
 * row without its work assignment reference. Each test builds a row map from row(), adds command
 * columns, and passes it through generate(), which wraps it in an EciMessageAccessor and collects
 * events in a fresh list. setUp must run before every test: it puts a nice EasyMock IEciFacade
 * into the portal bean factory under "eciFacade", answering "autodb1" with ADAPTER_USER. tearDown
 * removes that mock, so no later test in the same JVM finds it.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An ASC order row of the automation database (with the columns of its command) as the ESB flow hands it in, turned
 * into work assignment bus events.
 */
public class AscWaEventGeneratorTest {

    private static final String ECI_FACADE = "eciFacade";
    /**
     * One shared instance, so the assertSame on each event proves the generator passed on the very
     * object the mock returned and not an equal one.
     */
    private static final UserContext ADAPTER_USER = new UserContext(null, "autodb1-user");

    @Before
    public void setUp() {
        // A nice mock answers every unstubbed facade call with null, 0 or false instead of
        // failing, and andStubReturn allows any number of lookups.
        final IEciFacade eciFacade = EasyMock.createNiceMock(IEciFacade.class);
        EasyMock.expect(eciFacade.getEciUserContext("autodb1")).andStubReturn(ADAPTER_USER);
        EasyMock.replay(eciFacade);
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory();
        // Spring's registerSingleton throws if the name is already registered, so any earlier
        // singleton is destroyed first.
        factory.destroySingleton(ECI_FACADE);
        factory.registerSingleton(ECI_FACADE, eciFacade);
    }

    @After
    public void tearDown() {
        ((DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory()).destroySingleton(ECI_FACADE);
    }

    @Test
    public void orderOfAnUnfinishedCommandGivesOnlyTheOrderEnteredEvent() {
        final Map<String, Object> active = row();
        active.put("ASCCOM_STATUS", "ACTIVE");
        active.put("ASCCOM_ORIGIN", "YARD.A1.01.01.1");
        active.put("ASCCOM_ACTUALDESTINATION", "YARD.A1.02.01.1");
        // a completed command without its actual destination is not a finished move either
        final Map<String, Object> completeWithoutDestination = row();
        completeWithoutDestination.put("ASCCOM_STATUS", "COMPLETE");
        completeWithoutDestination.put("ASCCOM_ORIGIN", "YARD.A1.01.01.1");
        // Three rows: a bare row with no command columns, an ACTIVE command with both places, and
        // a COMPLETE command missing ASCCOM_ACTUALDESTINATION.
        for (Map<String, Object> row : new Map[]{row(), active, completeWithoutDestination}) {
            final List<IBusEvent> events = generate(row);
            // The row's toString is the message, so a failure names the row that gave the wrong
            // count.
            assertEquals(row.toString(), 1, events.size());
            final IBusEvent entered = events.get(0);
            assertEquals(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED.getKey(), entered.getEventType());
            assertEquals("WorkAssignment", entered.getPrimaryEntityName());
            // 4711L is the ASCORD_WAREF that row() puts in, carried over as a Long; the adapter id
            // comes from the row's eciAdapterId.
            assertEquals(4711L, entered.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY));
            assertEquals("autodb1", entered.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
            assertSame(ADAPTER_USER, entered.getUserContext());
        }
    }

    @Test
    public void rowWithoutItsWorkAssignmentReferenceGivesNoEvent() {
        final Map<String, Object> row = row();
        row.remove("ASCORD_WAREF");
        final List<IBusEvent> events = new ArrayList<>();
        try {
            new AscWaEventGenerator().generateEciEvents(events, new EciMessageAccessor(row));
            fail("an order without ASCORD_WAREF was accepted");
        } catch (BizFailure expected) {
            // ASCORD_WAREF is required
        }
        // The BizFailure must come before anything is added, so the caller's list stays empty.
        assertTrue(events.isEmpty());
    }

    /**
     * Minimal order row: adapter id, work assignment reference 4711 and a container id, with no
     * command columns.
     */
    private static Map<String, Object> row() {
        final Map<String, Object> row = new HashMap<>();
        row.put("eciAdapterId", "autodb1");
        row.put("ASCORD_WAREF", 4711L);
        row.put("ASCORD_CONTAINERID", "MSCU1234565");
        return row;
    }

    /**
     * A new generator and list on every call, so nothing carries over from one row to the next.
     */
    private static List<IBusEvent> generate(final Map<String, Object> inRow) {
        final List<IBusEvent> events = new ArrayList<>();
        new AscWaEventGenerator().generateEciEvents(events, new EciMessageAccessor(inRow));
        return events;
    }
}
