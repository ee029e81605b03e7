/*
 * Exercises ControlWorkflowEventBusProcessor in three scenarios. First, an event for a nonexistent
 * work assignment must make determineWorkflowProcessToStart throw a BizFailure keyed
 * WORKFLOW_CANNOT_START_PROCESS_INSTANCE. Second, work assignments for SC, RTG and ITV CHEs must
 * yield no process id until the CHE is flagged automated, and a non-null id after that. Third,
 * process must add no messages when the workflow license check is stubbed to false. Events are
 * built as DB_ENTITY_CREATED WorkAssignment events from handlerInputMap. Database changes run in
 * sessionForYard1111 runnables, whose throwIfError stops the test on failure.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollectorFake;
import com.talbero.workflow.WorkflowPropertyKeys;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.Test;

public class ControlWorkflowEventBusProcessorSaTestSuite extends BaseArgoTestCase {

    public ControlWorkflowEventBusProcessorSaTestSuite(String inS) {
        super(inS);
    }

    @Test
    public void testExpectedExceptionOnEventForMissingWorkAssignment() {
        ControlWorkflowEventBusProcessor processor = ControlWorkflowEventBusProcessor.create();

        // Event Map where the entity lookup will fail
        Long bogusWaGkey = 666688L;
        // The map holds only this gkey and an UNKNOWN status, and the comment above states that
        // the entity lookup for this gkey will fail.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(bogusWaGkey);

        // WORKASSIGNMENT_GKEY is named as the primary key field, matching the key that
        // handlerInputMap puts in the map.
        BaseBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(),
                BusEventTypeEnum.DB_ENTITY_CREATED.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY,
                eventMap);

        // Attempt to process event
        String processId = null;
        // The flag stays false if nothing is thrown or if a BizFailure with another key is thrown;
        // any other exception type propagates and fails the test.
        boolean correctExceptionCaught = false;
        try {
            processId = processor.determineWorkflowProcessToStart(event);
        } catch (BizFailure inExpectedBizFailure) {
            correctExceptionCaught = WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE.equals(inExpectedBizFailure.getMessageKey());
        }

        assertTrue(correctExceptionCaught);
        // processId keeps its initial null because the assignment was interrupted by the
        // exception.
        assertNull(processId);
    }

    @Test
    public void testWorkAssignmentForUnsupportedCheKindsIgnored() {
        // AtomicLong holders let the lambdas, which may capture only effectively final locals,
        // pass gkeys back out of the session runnables.
        AtomicLong cheGkey = new AtomicLong();
        AtomicLong waGkey = new AtomicLong();
        ControlWorkflowEventBusProcessor processor = ControlWorkflowEventBusProcessor.create();

        String processId;
        Map<MetafieldId, Serializable> eventMap;


        // create a Strad and a work assignment for it

        sessionForYard1111().invokeRunnable(()->{
            Che strad = ControlTestUtils.findOrCreateChe("SC01", CheKindEnum.SC, null, null);
            assertFalse(strad.isAutoStrad());
            // The gkeys are copied out so that a later session can rehydrate the same CHE and the
            // event map can reference the new work assignment.
            cheGkey.set(strad.getCheGkey());
            waGkey.set(WorkAssignment.create(strad).getWorkassignmentGkey());
        }).throwIfError();

        // Strad event handling for non-automated Strads
        eventMap = handlerInputMap(waGkey.get());
        // The same event object is reused after the CHE is flagged automated, so between the two
        // calls only the database state differs.
        IBusEvent stradEvent = new BaseBusEvent(getTestUserContextAtYrd1111(),
                BusEventTypeEnum.DB_ENTITY_CREATED.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY,
                eventMap);

        processId = processor.determineWorkflowProcessToStart(stradEvent);
        assertNull(processId); // it should ignore it

        // Strad event handling for automated Strads
        sessionForYard1111().invokeRunnable(()->{
            // The CHE is reloaded by gkey in a new runnable, and its automated flag is set there
            // before the next determineWorkflowProcessToStart call.
            Che strad = Che.hydrate(cheGkey.get());
            strad.setCheIsAutomated(true);
            assertTrue(strad.isAutoStrad());
        }).throwIfError();

        processId = processor.determineWorkflowProcessToStart(stradEvent);
        // With the flag set, isAutoStrad is true and a workflow process id is now expected.
        assertNotNull(processId);

        // similar for RTG
        sessionForYard1111().invokeRunnable(()->{
            Che rtg = ControlTestUtils.findOrCreateChe("RTG01", CheKindEnum.RTG, null, null);
            assertFalse(rtg.isAutomatedYardCrane());
            cheGkey.set(rtg.getCheGkey());
            // Unlike the SC case, this work assignment is created with an explicit UNKNOWN status
            // and ASC_UNORDERED move purpose.
            waGkey.set(WorkAssignment.create(rtg, WaStatusEnum.UNKNOWN,
                    WaMovePurposeEnum.ASC_UNORDERED).getWorkassignmentGkey());
        }).throwIfError();

        // RTG event handling for non-automated RTGs
        eventMap = handlerInputMap(waGkey.get());
        IBusEvent rtgEvent = new BaseBusEvent(getTestUserContextAtYrd1111(),
                BusEventTypeEnum.DB_ENTITY_CREATED.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY,
                eventMap);

        processId = processor.determineWorkflowProcessToStart(rtgEvent);
        // For an RTG that is not automated, isAutomatedYardCrane is false and no process is
        // expected.
        assertNull(processId); // it should ignore it

        // RTG event handling for automated RTGs

        sessionForYard1111().invokeRunnable(()->{
            Che rtg = Che.hydrate(cheGkey.get());
            rtg.setCheIsAutomated(true);
            assertTrue(rtg.isAutomatedYardCrane());
        }).throwIfError();

        processId = processor.determineWorkflowProcessToStart(rtgEvent);
        // After setCheIsAutomated(true), isAutomatedYardCrane holds and a process id must be
        // returned.
        assertNotNull(processId);

        // ITV event handling for non-automated ITVs
        sessionForYard1111().invokeRunnable(()->{
            Che itv = ControlTestUtils.findOrCreateChe("ITV01", CheKindEnum.ITV, null, null);
            assertFalse(itv.isAutomatedItv());
            cheGkey.set(itv.getCheGkey());
            // The ITV work assignment uses the ITV_SERVICING move purpose.
            waGkey.set(WorkAssignment.create(itv, WaStatusEnum.UNKNOWN,
                    WaMovePurposeEnum.ITV_SERVICING).getWorkassignmentGkey());
        }).throwIfError();

        eventMap = handlerInputMap(waGkey.get());
        IBusEvent itvEvent = new BaseBusEvent(getTestUserContextAtYrd1111(),
                BusEventTypeEnum.DB_ENTITY_CREATED.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY,
                eventMap);

        // For an ITV that is not automated, isAutomatedItv is false and the result must be null.
        processId = processor.determineWorkflowProcessToStart(itvEvent);
        assertNull(processId); // it should ignore it

        // ITV event handling for automated ITVs
        sessionForYard1111().invokeRunnable(()->{
            Che itv = Che.hydrate(cheGkey.get());
            itv.setCheIsAutomated(true);
            assertTrue(itv.isAutomatedItv());
        }).throwIfError();

        processId = processor.determineWorkflowProcessToStart(itvEvent);
        // Once the ITV is flagged automated, the same event must yield a process id.
        assertNotNull(processId);
    }

    /**
     * Helper method to create a simple event entity map contents
     * @param inWorkAssignmentGkey the work assignment gkey
     * @return the event field map
     */
    protected Map<MetafieldId, Serializable> handlerInputMap(Serializable inWorkAssignmentGkey) {
        Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>();
        // The gkey goes under the same field that each test names as the event's primary key
        // field.
        eventMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignmentGkey);
        eventMap.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.UNKNOWN);
        return eventMap;
    }

    /**
     * Test the process method behavior if no workflow license is found.
     */
    @Test
    public void testProcessWithoutWorkflowLicense() {

        // DEBUG is raised for this test only and set back to INFO at the end.
        LogUtils.setLogLevel(ControlWorkflowEventBusProcessor.class, Level.DEBUG);

        // This is a partial mock: only isWorkflowLicensed is stubbed, and process runs its real
        // code. The mock is built through the int constructor with argument 1.
        ControlWorkflowEventBusProcessor processor = EasyMock.createMockBuilder(ControlWorkflowEventBusProcessor.class).
            addMockedMethod("isWorkflowLicensed", new Class[]{IBusEvent.class}).
            withConstructor(int.class).
            withArgs(1).
            createMock();

        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);
        // anyTimes allows process to read the user context any number of times, including none,
        // and each read returns null.
        EasyMock.expect(busEvent.getUserContext()).andReturn(null).anyTimes();
        // Without a count, EasyMock expects exactly one call, so verify fails if process skips the
        // license check or makes it twice.
        EasyMock.expect(processor.isWorkflowLicensed(busEvent)).andReturn(false);

        // replay switches both mocks from recording expectations to answering calls.
        EasyMock.replay(processor, busEvent);

        MessageCollectorFake messageCollector = new MessageCollectorFake();
        processor.process(busEvent, new HashMap<>(), messageCollector);
        // With no license, process must return without adding any message to the collector.
        assertFalse(messageCollector.containsMessage());

        EasyMock.verify(processor, busEvent);

        LogUtils.setLogLevel(ControlWorkflowEventBusProcessor.class, Level.INFO);
    }
    private static final Logger LOGGER = Logger.getLogger(ControlWorkflowEventBusProcessorSaTestSuite.class.getName());
}
