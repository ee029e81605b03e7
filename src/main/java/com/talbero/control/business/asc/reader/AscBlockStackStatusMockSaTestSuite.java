package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.spatial.business.model.AbstractBin;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.junit.Test;

/**
 * Mock test suite for stack status checking.
 */
public class AscBlockStackStatusMockSaTestSuite {


    /**
     * Both waypoints sit just below the bay values cached for their blocks (3579.94 against 3580,
     * 4.94 against 5), and the test expects men working to be found whichever waypoint comes
     * first.
     */
    @Test
    public void testStackStatusMenWorkingForFractionalBayCoordinates() throws Exception {

        // Default mocks ignore call order but fail on any call that was not expected.
        IAscWaypoint toWaypointMock = EasyMock.createMock(IAscWaypoint.class);

        IAscWaypoint fromWaypointMock = EasyMock.createMock(IAscWaypoint.class);

        IAscCoordinates toWaypointCoordinatesMock = EasyMock.createMock(IAscCoordinates.class);

        IAscCoordinates fromWaypointCoordinatesMock = EasyMock.createMock(IAscCoordinates.class);

        //To waypoint will take place in BLK1 and a bay coordinate 3579
        //From waypoint will take place in BLK2 and a bay coordinate of 4.94

        //Mock the two waypoints
        EasyMock.expect(toWaypointMock.getCoordinates()).andReturn(toWaypointCoordinatesMock).atLeastOnce();
        // atLeastOnce makes verify fail if the provider never reads these coordinates, while the
        // anyTimes block names may go unread.
        EasyMock.expect(fromWaypointMock.getCoordinates()).andReturn(fromWaypointCoordinatesMock).atLeastOnce();

        final String blockName1 = "BLK1";
        final String blockName2 = "BLK2";


        EasyMock.expect(toWaypointCoordinatesMock.getBlockName()).andReturn(blockName1).anyTimes();
        EasyMock.expect(fromWaypointCoordinatesMock.getBlockName()).andReturn(blockName2).anyTimes();


        EasyMock.expect(toWaypointCoordinatesMock.getBayCoord()).andReturn(3579.944831977163).atLeastOnce();
        EasyMock.expect(fromWaypointCoordinatesMock.getBayCoord()).andReturn(4.944831977163).atLeastOnce();


        AbstractBin stackBinMock = EasyMock.createMock(AbstractBin.class);
        EasyMock.expect(stackBinMock.getAbnGkey()).andReturn(1l).anyTimes();

        StackStatus stackStatusMock = EasyMock.createMock(StackStatus.class);
        EasyMock.expect(stackStatusMock.getStackstatusBin()).andReturn(stackBinMock).anyTimes();
        EasyMock.expect(stackStatusMock.getStackstatusStatusChars()).andReturn("   M").anyTimes();


        //Switch all mocks to replay mode
        EasyMock.replay(toWaypointMock, fromWaypointMock, toWaypointCoordinatesMock, fromWaypointCoordinatesMock,
                stackStatusMock, stackBinMock);


        //now create our stack status provider, fill the cache with our stack status
        BasicStackStatusProvider stackStatusProvider = new BasicStackStatusProvider();
        stackStatusProvider.addToCache(stackStatusMock); //adds a mapping from stack bin to men working status

        //add mapping for block 1 and block 2
        stackStatusProvider.addToCache(blockName1, 3580.0d);
        // Each block is paired with a bay value just above the matching waypoint's bay coordinate.
        stackStatusProvider.addToCache(blockName2, 5.0d);


        //Now test the method for block having men working
        TestCase.assertTrue("Expected men working for the block ", stackStatusProvider.hasAnyMenWorking());

        //Test the range between the two waypoints has men working
        TestCase.assertTrue("Expected men working for the range between toWaypoint and fromWaypoint",
                stackStatusProvider.rangeHasMenWorking(toWaypointMock, fromWaypointMock));

        //Test the other posibility of toWaypoint and fromWaypoint in reverse order
        TestCase.assertTrue("Expected men working for the range between fromWaypoint and toWaypoint",
                stackStatusProvider.rangeHasMenWorking(fromWaypointMock, toWaypointMock));


        //just for the sake of completeness, verify the content of the replays

        EasyMock.verify(toWaypointMock, fromWaypointMock, toWaypointCoordinatesMock, fromWaypointCoordinatesMock,
                stackStatusMock, stackBinMock);


    }
}
