/*
 * Calls processMap directly on two hand-built payloads. The first puts a String where a
 * UserContext is required and expects null back. The second uses an EasyMock UserContext and
 * checks that the single event returned carries that context, the fixed entity name and key field,
 * the payload's event type, and the three attribute values.
 */
package com.talbero.control.esb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.easymock.EasyMock;

public class CheCancelEciJavaComponentSaTestSuite extends TestCase {
    public void testUserContextIsOfIncompatibleType() throws Exception {
        Map<MetafieldId, Object> payload = new HashMap<>();
        String eciWorkAssignment = "EciWorkAssignment";
        String eciBusEventType = "EciBusEventType";
        // Only this entry is of the wrong type; the other three would pass the type check, so the
        // null result comes from the UserContext check alone.
        String eciUserContext = "EciUserContext";
        String eciOrderProblemDetail = "EciOrderProblemDetail";

        payload.put(EciBizMetafield.ECI_WORK_ASSIGNMENT, eciWorkAssignment);
        payload.put(EciBizMetafield.ECI_BUS_EVENT_TYPE, eciBusEventType);
        payload.put(EciBizMetafield.ECI_USER_CONTEXT, eciUserContext);
        payload.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, eciOrderProblemDetail);

        CheCancelEciJavaComponent cheCancelEciJavaComponent = new CheCancelEciJavaComponent();
        assertEquals(cheCancelEciJavaComponent.processMap(payload), null);
    }

    public void testBusEventIsCreated() throws Exception {
        Map<MetafieldId, Object> payload = new HashMap<>();
        String eciWorkAssignment = "EciWorkAssignment";
        String eciBusEventType = "EciBusEventType";
        // No expectations are recorded on this mock, so any call the component makes on the
        // context after replay fails the test, and verify then passes.
        UserContext eciUserContext = EasyMock.createMock(UserContext.class);
        String eciOrderProblemDetail = "EciOrderProblemDetail";

        payload.put(EciBizMetafield.ECI_WORK_ASSIGNMENT, eciWorkAssignment);
        payload.put(EciBizMetafield.ECI_BUS_EVENT_TYPE, eciBusEventType);
        payload.put(EciBizMetafield.ECI_USER_CONTEXT, eciUserContext);
        payload.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, eciOrderProblemDetail);

        EasyMock.replay(eciUserContext);

        CheCancelEciJavaComponent cheCancelEciJavaComponent = new CheCancelEciJavaComponent();

        List<IBusEvent> busEvents = cheCancelEciJavaComponent.processMap(payload);

        assertEquals(1, busEvents.size());
        assertEquals(eciUserContext, busEvents.get(0).getUserContext());
        assertEquals("WorkAssignment", busEvents.get(0).getPrimaryEntityName());
        assertEquals(ArgoField.WORKASSIGNMENT_GKEY, busEvents.get(0).getPrimaryKeyField());
        assertEquals(eciBusEventType, busEvents.get(0).getEventType());
        // Casting both sides to Object selects the assertEquals(Object, Object) overload for these
        // String values.
        assertEquals((Object) eciWorkAssignment, (Object) busEvents.get(0).getFieldValue(ArgoField.WORKASSIGNMENT_GKEY));
        assertEquals((Object) eciOrderProblemDetail, (Object) busEvents.get(0).getFieldValue(ArgoField.WORKASSIGNMENT_ERROR_DETAILS));
        // UNKNOWN is not in the payload; it comes from the component itself, so this checks that
        // the component fills in the status.
        assertEquals(WaStatusEnum.UNKNOWN, busEvents.get(0).getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));

        EasyMock.verify(eciUserContext);
    }
}
