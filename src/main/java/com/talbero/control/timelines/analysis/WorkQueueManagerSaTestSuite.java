/*
 * Unit tests for WorkQueueManager. They use a mocked event and a manager built directly, without
 * init, so its prefix map starts empty.
 */
package com.talbero.control.timelines.analysis;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.events.IEvent;

import org.easymock.EasyMock;
import org.junit.Test;

public class WorkQueueManagerSaTestSuite extends BaseTimelineTest {

    @Test
    public void testProcessEvent() {

        final String vessel = "myVessel";
        final String queue = "QQQ-myQueue";

        IEvent event = EasyMock.createMock(IEvent.class);
        // Every getter is stubbed with anyTimes, so processEvent may call it any number of times;
        // replay makes the stubs active.
        EasyMock.expect(event.getEventLocType()).andReturn(LocTypeEnum.VESSEL).anyTimes();
        EasyMock.expect(event.getEventMoveKind()).andReturn("DSCH").anyTimes();
        EasyMock.expect(event.getEventLocId()).andReturn(vessel).anyTimes();
        EasyMock.expect(event.getEventWorkQueue()).andReturn(queue).anyTimes();
        EasyMock.replay(event);

        WorkQueueManager workQueueManager = new WorkQueueManager();

        workQueueManager.processEvent(event);
        // Processing the same event twice must leave one entry, because putIfAbsent with the same
        // vessel changes nothing.
        workQueueManager.processEvent(event); // do it again

        assertEquals(1, workQueueManager._prefixMap.size());

        // assertSame checks that the stored vessel object itself is returned. Any queue with
        // prefix QQQ, including an unseen one, resolves to it.
        assertSame(vessel, workQueueManager.getVesselForQueue("QQQ-myQueue"));
        assertSame(vessel, workQueueManager.getVesselForQueue("QQQ-soiejfe"));

        // Confirms the mock saw no unexpected calls; anyTimes sets no minimum call count.
        EasyMock.verify(event);
    }

    @Test
    public void testGetQueuePrefix() {

        WorkQueueManager workQueueManager = new WorkQueueManager();

        assertEquals("QQQ", workQueueManager.getQueuePrefix("QQQ-sfolsjdf"));
        // A trailing dash still yields the text before it.
        assertEquals("QQQ", workQueueManager.getQueuePrefix("QQQ-"));
        assertEquals("QQQ", workQueueManager.getQueuePrefix("QQQ"));
        assertEquals("Q", workQueueManager.getQueuePrefix("Q"));
    }

    @Test
    public void testMapPrefixToVessel() {

        WorkQueueManager workQueueManager = new WorkQueueManager();

        workQueueManager.mapPrefixToVessel("QQQ", "myVessel");

        assertSame("myVessel", workQueueManager.getVesselForQueue("QQQ-fiojes"));

        // A conflicting vessel must replace the mapping with the INVALID marker, so lookups return
        // null.
        workQueueManager.mapPrefixToVessel("QQQ", "otherVessel"); // with a different vessel

        assertNull(workQueueManager.getVesselForQueue("QQQ"));
        // Checks by reference that the stored value is the marker object itself.
        assertSame(WorkQueueManager.INVALID, workQueueManager._prefixMap.get("QQQ"));

        // Repeating the conflicting vessel must not bring the mapping back.
        workQueueManager.mapPrefixToVessel("QQQ", "otherVessel"); // with a different vessel

        assertNull(workQueueManager.getVesselForQueue("QQQ"));
        assertSame(WorkQueueManager.INVALID, workQueueManager._prefixMap.get("QQQ"));

        // A third vessel also leaves the prefix INVALID.
        workQueueManager.mapPrefixToVessel("QQQ", "thirdVessel"); // with a different vessel

        assertNull(workQueueManager.getVesselForQueue("QQQ"));
        assertSame(WorkQueueManager.INVALID, workQueueManager._prefixMap.get("QQQ"));
    }
}
