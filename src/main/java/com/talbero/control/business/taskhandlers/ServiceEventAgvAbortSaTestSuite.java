/*
 * Tests whether the CHE_ORDER_ABORT service event for a laden AGV is acknowledged after the
 * HandleAgvOrderAborted extension runs. Each test first resets the shared inter-block data in its
 * own session. In a second session it dispatches the carry WI, brings the AGV to the ASC and loads
 * the container. In a third session it dispatches the laden ITV to get the delivery work
 * assignment and runs the abort handler by name. assertIsAlarmClearedForAbort then counts the
 * unacknowledged events linking the carry CHE and carry WI. With the DESTINATION_UNREACHABLE
 * problem code the alarm must be cleared, and without a code it must stay until a later
 * redispatch.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch.BaseLadenItvTestCase;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceEventAgvAbortSaTestSuite extends BaseLadenItvTestCase {

    public ServiceEventAgvAbortSaTestSuite(String inS) {
        super(inS);
    }

    public void testSrvEvtAckForLadenAgvAbortWhenDestinationUnreachable() throws Exception {
        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset(true);
        endHibernate();

        startHibernateAtYard1111();
        // The receive work assignment must be loaded on the AGV before a laden ITV dispatch can
        // create a delivery work assignment.
        WorkAssignment receiveWa = testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad(receiveWa);
        testData.completeAscLoadContainerOnAgv(receiveWa);
        receiveWa.getWorkassignmentGkey();
        endHibernate();

        startHibernateAtYard1111();
        // The laden dispatch runs against the carry work assignment as re-read from the WI, and
        // its result is the delivery order that gets aborted.
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        Long deliverGkey = newWorkAssignment.getWorkassignmentGkey();
        assertNotNull("Laden WorkAssignment should be created", newWorkAssignment);

        // The input map holds the delivery work assignment gkey together with the problem code.
        // That code is what separates this case from the two tests below, which pass only the
        // gkey.
        Map<MetafieldId, Serializable> params = new HashMap<MetafieldId, Serializable>();
        params.put(ArgoField.WORKASSIGNMENT_GKEY, deliverGkey);
        params.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_UNREACHABLE");
        Map<String, Object> map = BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), params);
        ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), "HandleAgvOrderAborted", map);

        Che che = testData.getCarryChe();
        // Expects no unacknowledged abort event left for the carry CHE and WI.
        assertIsAlarmClearedForAbort(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_ORDER_ABORT, testData.getCarryWi(), true);
        endHibernate();
    }

    /**
     * The setup matches the first test, but the handler input carries only the delivery gkey.
     */
    public void testSrvEvtNotAckForLadenAgvAbortWhenBypass() throws Exception {
        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset(true);
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment receiveWa = testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad(receiveWa);
        testData.completeAscLoadContainerOnAgv(receiveWa);
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        Long deliverGkey = newWorkAssignment.getWorkassignmentGkey();
        assertNotNull("Laden WorkAssignment should be created", newWorkAssignment);

        // The abort handler runs without a problem code, so the alarm is expected to remain
        // unacknowledged.
        ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), "HandleAgvOrderAborted",
                BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), deliverGkey));

        Che che = testData.getCarryChe();
        assertIsAlarmClearedForAbort(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_ORDER_ABORT, testData.getCarryWi(), false);
        endHibernate();
    }

    /**
     * An abort with no problem code leaves the alarm open. A second laden dispatch in a new
     * session must then acknowledge it.
     */
    public void testSrvEvtAckForLadenAgvAbortWhenRedispatched() throws Exception {
        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset(true);
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment receiveWa = testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad(receiveWa);
        testData.completeAscLoadContainerOnAgv(receiveWa);
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        Long deliverGkey = newWorkAssignment.getWorkassignmentGkey();
        assertNotNull("Laden WorkAssignment should be created", newWorkAssignment);

        ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), "HandleAgvOrderAborted",
                BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), deliverGkey));

        Che che = testData.getCarryChe();
        assertIsAlarmClearedForAbort(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_ORDER_ABORT, testData.getCarryWi(), false);
        endHibernate();

        startHibernateAtYard1111();
        // The CHE read in the earlier session is reused here only for its name and gkey.
        newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        assertIsAlarmClearedForAbort(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_ORDER_ABORT, testData.getCarryWi(), true);
        endHibernate();
    }

    /**
     * Cleared means no unacknowledged events of the type remain for this CHE and WI. Fails the
     * test unless that matches inIsCleared, so it returns true whenever it returns.
     */
    private boolean assertIsAlarmClearedForAbort(String inPrimaryClass, Serializable inPrimaryGkey, EventEnum inEventType, WorkInstruction inWi, Boolean inIsCleared) {
        // The CHE is the primary entity and the WI the related one, matching the lookup used when
        // abort events are acknowledged.
        List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(inPrimaryClass, inPrimaryGkey, inWi.getEntityName(), inWi.getPrimaryKey(), EventType.resolveIEventType(inEventType));
        assertEquals("Unexpected alarm state for " + inEventType, inIsCleared.booleanValue(), events.isEmpty());
        return inIsCleared.equals(events.isEmpty());
    }

    /**
     * Requires at least one unacknowledged event for the CHE and unit visit, and fails the test
     * unless their count equals inCountExp, so it returns true whenever it returns.
     */
    private boolean assertCountOfAlarmCleared(String inPrimaryClass, Serializable inPrimaryGkey, EventEnum inEventType, UnitFacilityVisit inUfv, Integer inCountExp) {
        // Because of the emptiness check, an expected count of 0 always fails at assertFalse
        // before the count is compared.
        List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(inPrimaryClass, inPrimaryGkey, inUfv.getEntityName(), inUfv.getPrimaryKey(), EventType.resolveIEventType(inEventType));
        assertFalse(events.isEmpty());
        assertEquals("Incorrect alarm count", inCountExp.intValue(), events.size());
        return inCountExp.equals(events.size());
    }
}
