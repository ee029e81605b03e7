/*
 * Tests that the estimated-move-time comparator orders moves by their estimated move time. A move
 * with a null time sorts after any move with a real time, and two null-time moves compare equal.
 * Each move is an EasyMock mock that returns a fixed date or null.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;

import java.util.Date;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Description : Checks the functionality of RgcMoveEmtComparator
 */
public class RgcMoveEmtComparatorSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    public RgcMoveEmtComparatorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testRgcSchdeulerEmtComparator() throws Exception {
        Date earlyDate = new Date();
        // The later date is 30 seconds after the early one (30 * 1000 milliseconds), so the two
        // times are clearly ordered.
        Date laterDate = new Date(earlyDate.getTime() + 30 * 1000);
        RgcMoveEmtComparator emtComparator = new RgcMoveEmtComparator();
        // anyTimes lets compare read the time as often as it needs, without a fixed call count
        // failing the mock.
        IRgcMove mockEarlyMove = EasyMock.createMock(IRgcMove.class);
        EasyMock.expect(mockEarlyMove.getEstimatedMoveTime()).andReturn(earlyDate).anyTimes();
        IRgcMove mockEarlyMove2 = EasyMock.createMock(IRgcMove.class);
        EasyMock.expect(mockEarlyMove2.getEstimatedMoveTime()).andReturn(earlyDate).anyTimes();
        IRgcMove mockLaterMove = EasyMock.createMock(IRgcMove.class);
        EasyMock.expect(mockLaterMove.getEstimatedMoveTime()).andReturn(laterDate).anyTimes();
        IRgcMove mockNullTimeMove = EasyMock.createMock(IRgcMove.class);
        EasyMock.expect(mockNullTimeMove.getEstimatedMoveTime()).andReturn(null).anyTimes();
        IRgcMove mockNullTimeMove2 = EasyMock.createMock(IRgcMove.class);
        EasyMock.expect(mockNullTimeMove2.getEstimatedMoveTime()).andReturn(null).anyTimes();
        // Mocks only return the recorded dates after replay, so every compare call must come after
        // this line.
        EasyMock.replay(mockEarlyMove, mockEarlyMove2, mockLaterMove, mockNullTimeMove, mockNullTimeMove2);
        assertTrue("RgcEmtComparator returned earlyDate was after laterDate ", emtComparator.compare(mockEarlyMove, mockLaterMove) < 0);
        assertTrue("RgcEmtComparator returned earlyDate was not equal to earlyDate ", emtComparator.compare(mockEarlyMove, mockEarlyMove2) == 0);
        assertTrue("RgcEmtComparator returned laterDate was before earlyDate ", emtComparator.compare(mockLaterMove, mockEarlyMove) > 0);
        // A null estimated time ranks after a real time, so null-time moves sort to the end.
        assertTrue("RgcEmtComparator returned null Date was before earlyDate ", emtComparator.compare(mockNullTimeMove, mockEarlyMove) > 0);
        assertTrue("RgcEmtComparator returned earlyDate was after null Date ", emtComparator.compare(mockEarlyMove, mockNullTimeMove) < 0);
        // Two distinct null-time moves must tie, so the comparator treats null as equal to null
        // rather than comparing references.
        assertTrue("RgcEmtComparator returned  null Date was not equal t0 null Date ", emtComparator.compare(mockNullTimeMove, mockNullTimeMove2) == 0);
    }
}
