/*
 * Tests for AbstractRgcSolveStatusHandler that call its protected service-event methods through
 * small subclasses. Each subclass overrides one step of the call chain and records what reaches
 * that step. Each test builds EasyMock mocks, switches them to replay, runs one handler method and
 * then verifies the mocks, so an unexpected call on a mock with no matching expectation fails the
 * test. The two acknowledge tests reuse one handler across several rounds. Before each round they
 * add an element to a shared collection, and between rounds they clear the handler's recorded
 * list. MockMonitoringEventCollection only notes whether recordAllEvents ran.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.control.business.rgc.AbstractRgcSolveStatusHandler;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModelMutator;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.inventory.business.monitor.IMonitoringEvent;
import com.talbero.inventory.business.monitor.IMonitoringEventCollection;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.EventTypeResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractRgcSolveStatusHandlerSaTestSuite extends TestCase
{
    /**
     * Checks that recordServiceEvents reaches the monitoring collection wrapped by the original
     * model's RgcProblemSnapshot. The test passes only if recordAllEvents set the flag and the
     * snapshot mock was never called.
     */
    public void testRecordServiceEvents() throws Exception
    {
        MockMonitoringEventCollection mockEventColl = new MockMonitoringEventCollection();
        IRgcModel mockOriginalModel = new RgcProblemSnapshot(mockEventColl);
        IRgcProblemSnapshot mockSnapshot = EasyMock.createMock(IRgcProblemSnapshot.class);
        IRgcSchedulerSolution mockSolution = new RgcSchedulerSolveCompletionEvent(mockOriginalModel, mockSnapshot);

        // The snapshot mock is replayed with no recorded expectations, so any call on it is an
        // error and verify proves the handler read only the original model.
        EasyMock.replay(mockSnapshot);

        new MockRgcSolveStatusHandler().recordServiceEvents(mockSolution);

        assertTrue("The service events should have been recorded", mockEventColl.eventsRecorded());

        EasyMock.verify(mockSnapshot);
    }

    public void testAcknowledgeResolvedServiceEvents() throws Exception
    {
        IRgcModelMutator mockModel = EasyMock.createMock(IRgcModelMutator.class);
        IRgcProblemSnapshot mockSnapshot = EasyMock.createMock(IRgcProblemSnapshot.class);
        // The mutator mock fills two constructor slots and its only expectation is getRgcMoves, so
        // the handler can get moves only through that call.
        IRgcSchedulerSolution mockSolution = new RgcSchedulerSolveCompletionEvent(mockModel, mockSnapshot, mockModel);
        IRgcUnit mockUnit = EasyMock.createMock(IRgcUnit.class);
        // Moves are built through RgcMove's (IRgcUnit, Long) constructor, giving gkeys 1 and 2,
        // which are the values the test later expects to see acknowledged, in that order.
        IRgcMove mockMove1 = EasyMock.createMockBuilder(RgcMove.class).
                withConstructor(IRgcUnit.class, Long.class).withArgs(mockUnit, 1L).createMock();
        IRgcMove mockMove2 = EasyMock.createMockBuilder(RgcMove.class).
                withConstructor(IRgcUnit.class, Long.class).withArgs(mockUnit, 2L).createMock();
        // Starts empty, and the test adds moves to this same instance between rounds; anyTimes
        // below lets every round read the updated set.
        IndexSet<IRgcMove> mockMoveIndexSet = new IndexSet<>();

        EasyMock.expect(mockModel.getRgcMoves()).andReturn(mockMoveIndexSet).anyTimes();

        EventType mockEventType = EasyMock.createMock(EventType.class);
        EventTypeResolver mockEventTypeResolver = EasyMock.createMock(EventTypeResolver.class);

        // The resolver always returns the same event type mock, which needs no expectations
        // because the overridden three-argument acknowledgeServiceEvents never uses it.
        EasyMock.expect(mockEventTypeResolver.get()).andReturn(mockEventType).anyTimes();

        EasyMock.replay(mockModel, mockSnapshot, mockUnit, mockMove1, mockMove2, mockEventType, mockEventTypeResolver);

        // Test resolving events when no moves currently have events
        //
        List<Serializable> ackedEventGkeys = new ArrayList<>();
        // One handler serves all three rounds, so its recorded gkeys must be cleared before each
        // later round.
        MockRgcSolveStatusHandler mockStatusHandler = new MockRgcSolveStatusHandler();

        // The handler returns its own live list; addAll copies the gkeys into the test's list
        // before that list is cleared for the next round.
        ackedEventGkeys.addAll(mockStatusHandler.testAcknowledgeResolvedServiceEvents(mockSolution, mockEventTypeResolver));

        assertTrue("No events should have been acknowledged", ackedEventGkeys.isEmpty());

        // Test resolving events when one move has an event
        //
        mockMoveIndexSet.add(mockMove1);
        ackedEventGkeys.clear();
        // Resets the handler's list so this round's result holds only the gkeys found for the
        // current set of moves.
        mockStatusHandler.clearAcknowledgedEntityGkeys();

        ackedEventGkeys.addAll(mockStatusHandler.testAcknowledgeResolvedServiceEvents(mockSolution, mockEventTypeResolver));

        assertTrue("Only one event should be acknowledged", ackedEventGkeys.size() == 1);
        assertEquals("The acked event gkey is not correct", new Long(1L), ackedEventGkeys.get(0));

        // Test resolving events when two moves have events
        //
        mockMoveIndexSet.add(mockMove2);
        ackedEventGkeys.clear();
        // Without this clear the handler keeps appending, and this round would return 1, 1, 2
        // instead of 1, 2, failing the size check of 2.
        mockStatusHandler.clearAcknowledgedEntityGkeys();

        ackedEventGkeys.addAll(mockStatusHandler.testAcknowledgeResolvedServiceEvents(mockSolution, mockEventTypeResolver));

        assertTrue("Two events should be acknowledged", ackedEventGkeys.size() == 2);
        // The assertions require the gkeys in the order the moves were added to the IndexSet.
        assertEquals("The acked event gkey is not correct", new Long(1L), ackedEventGkeys.get(0));
        assertEquals("The acked event gkey is not correct", new Long(2L), ackedEventGkeys.get(1));

        EasyMock.verify(mockModel, mockSnapshot, mockUnit, mockMove1, mockMove2, mockEventType, mockEventTypeResolver);
    }

    /**
     * Checks the base three-argument acknowledgeServiceEvents. The test expects it to fetch
     * unacknowledged events through getServicesFinder and pass each one to
     * acknowledgeServiceEvent, which records the event's related entity gkey.
     */
    public void testAcknowledgeServiceEvents() throws Exception
    {
        EventType mockEventType = EasyMock.createMock(EventType.class);
        String mockEntityClass = "WorkInstruction";
        Long mockEntityGkey1 = 1L;
        Long mockEntityGkey2 = 2L;
        List<Event> mockEventList = new ArrayList<>();
        IServicesFinder mockServicesFinder = EasyMock.createMock(IServicesFinder.class);

        // The finder returns this same list instance for class WorkInstruction, gkey 1 and this
        // event type, so adding events to mockEventList changes what later rounds receive.
        EasyMock.expect(mockServicesFinder.findUnacknowledgedEventByRelatedEntity(
                mockEntityClass, mockEntityGkey1, mockEventType)).andReturn(mockEventList).anyTimes();

        Event mockEvent1 = EasyMock.createMock(Event.class);

        EasyMock.expect(mockEvent1.getEvntRelatedEntityGkey()).andReturn(mockEntityGkey1).anyTimes();

        Event mockEvent2 = EasyMock.createMock(Event.class);

        // The second event reports gkey 2 even though it is returned for the gkey 1 lookup. The
        // recorded gkeys therefore show which event object was acknowledged, not the gkey that was
        // queried.
        EasyMock.expect(mockEvent2.getEvntRelatedEntityGkey()).andReturn(mockEntityGkey2).anyTimes();

        EasyMock.replay(mockEventType, mockServicesFinder, mockEvent1, mockEvent2);

        MockRgcSolveStatusHandler1 mockRgcSolveStatusHandler1 = new MockRgcSolveStatusHandler1(mockServicesFinder);

        // Verify that no event is acked if the list of events is empty
        //
        mockRgcSolveStatusHandler1.acknowledgeServiceEvents(mockEntityClass, mockEntityGkey1, mockEventType);

        List<Serializable> eventGkeys = mockRgcSolveStatusHandler1.getAckedServiceEventGkeys();

        assertTrue("No events should have been acknowledged", eventGkeys.isEmpty());

        // The handler's list accumulates across calls; clearing it keeps each round's expected
        // size exact.
        mockRgcSolveStatusHandler1.clearAckedServiceEventGkeys();

        // Verify that a single event is acknowledged
        //
        mockEventList.add(mockEvent1);

        mockRgcSolveStatusHandler1.acknowledgeServiceEvents(mockEntityClass, mockEntityGkey1, mockEventType);

        eventGkeys = mockRgcSolveStatusHandler1.getAckedServiceEventGkeys();

        assertEquals("One event should have been acknowledged", 1, eventGkeys.size());
        assertEquals("The correct event should have been acknowledged", mockEntityGkey1, eventGkeys.get(0));

        mockRgcSolveStatusHandler1.clearAckedServiceEventGkeys();

        // Verify that multiple events are acknowledged
        //
        mockEventList.add(mockEvent2);

        mockRgcSolveStatusHandler1.acknowledgeServiceEvents(mockEntityClass, mockEntityGkey1, mockEventType);

        eventGkeys = mockRgcSolveStatusHandler1.getAckedServiceEventGkeys();

        assertEquals("Two events should have been acknowledged", 2, eventGkeys.size());
        assertEquals("The correct event should have been acknowledged (1st event)", mockEntityGkey1, eventGkeys.get(0));
        assertEquals("The correct event should have been acknowledged (2nd event)", mockEntityGkey2, eventGkeys.get(1));

        EasyMock.verify(mockEventType, mockServicesFinder, mockEvent1, mockEvent2);
    }

    /**
     * Passes only if the base acknowledgeServiceEvent calls updateEventAcknowledged on the event
     * exactly once with some String, because expectLastCall without a count allows one call.
     */
    public void testAcknowledgeServiceEvent() throws Exception
    {
        Event mockEvent = EasyMock.createMock(Event.class);

        mockEvent.updateEventAcknowledged(EasyMock.anyString());
        EasyMock.expectLastCall();

        EasyMock.replay(mockEvent);

        MockRgcSolveStatusHandler mockStatusHandler = new MockRgcSolveStatusHandler();

        mockStatusHandler.acknowledgeServiceEvent(mockEvent);

        EasyMock.verify(mockEvent);
    }

    /**
     * Mock that keeps the base acknowledgeServiceEvents behaviour and records the related entity gkeys
     * of the events it is asked to acknowledge.
     */
    private class MockRgcSolveStatusHandler1 extends AbstractRgcSolveStatusHandler
    {
        /**
         * The finder is stored here and returned by getServicesFinder, so the base class event
         * lookup reaches the test's mock.
         */
        public MockRgcSolveStatusHandler1(@NotNull IServicesFinder inServicesFinder)
        {
            _servicesFinder = inServicesFinder;
        }

        protected IServicesFinder getServicesFinder() { return _servicesFinder; }

        public void handleStatusEvent(@NotNull ISolveStatusEvent inSolveStatusEvent)
        {
            // Do nothing.
        }

        /**
         * Only delegates to super, which lets the enclosing test, in another package from the base
         * class, call this protected method with its real behaviour.
         */
        protected void acknowledgeServiceEvents(@NotNull String inRelatedEntityCls,
                                                @Nullable Serializable inRelatedEntityGkey,
                                                @NotNull EventType inEventType)
        {
            super.acknowledgeServiceEvents(inRelatedEntityCls, inRelatedEntityGkey, inEventType);
        }

        /**
         * Records the event's related entity gkey in place of a real acknowledgement, so
         * getEvntRelatedEntityGkey is the only Event method called.
         */
        protected void acknowledgeServiceEvent(@NotNull Event inServiceEvent)
        {
            _ackedServiceEventGkeys.add(inServiceEvent.getEvntRelatedEntityGkey());
        }

        public List<Serializable> getAckedServiceEventGkeys() { return _ackedServiceEventGkeys; }

        public void clearAckedServiceEventGkeys() { _ackedServiceEventGkeys.clear(); }

        /**
         * Initialised when the instance is created and cleared by the test between rounds.
         */
        private List<Serializable> _ackedServiceEventGkeys = new ArrayList<>();
        private IServicesFinder _servicesFinder;
    }

    /**
     * Handler whose three-argument acknowledgeServiceEvents only records the gkey it receives,
     * ending the chain before any event lookup. recordServiceEvents and acknowledgeServiceEvent
     * delegate to the base class.
     */
    private class MockRgcSolveStatusHandler extends AbstractRgcSolveStatusHandler
    {
        public MockRgcSolveStatusHandler()
        {
        }

        public List<Serializable> getAcknowledgedEntityGkeys() { return _acknowledgedEntityGkeys; }

        public void clearAcknowledgedEntityGkeys() { _acknowledgedEntityGkeys.clear(); }

        public void handleStatusEvent(@NotNull ISolveStatusEvent inSolveStatusEvent)
        {
            // Do nothing.
        }

        /**
         * Overrides that only call super let the enclosing test reach protected base methods,
         * which it could not call directly from another package.
         */
        protected void recordServiceEvents(IRgcSchedulerSolution inSolution)
        {
            super.recordServiceEvents(inSolution);
        }

        /**
         * Runs the base two-argument acknowledgeServiceEvents, which calls the overridden
         * three-argument form, then returns the live list those calls filled.
         */
        protected List<Serializable> testAcknowledgeResolvedServiceEvents(IRgcSchedulerSolution inSolution, EventTypeResolver inEventTypeResolver)
        {
            super.acknowledgeServiceEvents(inSolution, inEventTypeResolver);

            return getAcknowledgedEntityGkeys();
        }

        protected void acknowledgeServiceEvents(@NotNull String inRelatedEntityCls, @Nullable Serializable inRelatedEntityGkey, @NotNull EventType inEventType)
        {
            // ArrayList accepts null, so a null gkey is recorded too and counts toward the sizes
            // the test asserts.
            _acknowledgedEntityGkeys.add(inRelatedEntityGkey);
        }

        protected void acknowledgeServiceEvent(@NotNull Event inServiceEvent)
        {
            super.acknowledgeServiceEvent(inServiceEvent);
        }

        private List<Serializable> _acknowledgedEntityGkeys = new ArrayList<Serializable>();
    }

    /**
     * Monitoring collection whose only state is a flag set by recordAllEvents; addEvent and
     * clearAllEvents do nothing.
     */
    private class MockMonitoringEventCollection implements IMonitoringEventCollection
    {
        public void addEvent(@NotNull String inEntityName, @NotNull Long inEntityGkey, @NotNull String inReason, @NotNull Long inCheGkey, @NotNull EventEnum inEventEnum)
        {
            // Do nothing.
        }

        @NotNull
        public Collection<IMonitoringEvent> getEvents()
        {
            return null;
        }

        public boolean eventsRecorded()
        {
            return _eventsRecorded;
        }

        public void recordAllEvents()
        {
            _eventsRecorded = true;
        }

        public void clearAllEvents()
        {
            // Do nothing.
        }

        public Iterator<IMonitoringEvent> iterator()
        {
            return null;
        }

        /**
         * False until recordAllEvents runs, and nothing resets it, so each test needs a fresh
         * instance.
         */
        private boolean _eventsRecorded;
    }
}
