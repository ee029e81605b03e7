/*
 * Uses EasyMock mocks to test two steps of the crane finder component without a database or reader
 * context. The first test checks that two workers are reordered by the bay coordinate of their
 * home waypoints. The second checks that a che whose last known position is outside the block is
 * dropped when exclusion is enabled. Both tests set the component's protected fields and call its
 * methods directly, so beforeProcess never runs.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.yard.business.model.StackBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import junit.framework.TestCase;

import org.easymock.EasyMock;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class AscCheFinderComponentMockSaTestSuite extends TestCase {

    public void testFilterChesForBlock() {
        checkFilterChesForBlockByLastKnownPosition();
    }

    public void testOrderTwoWorkersByHomeWaypoint() {
        IAscWorker rowLowCrane = createMock(IAscWorker.class);
        IAscWorker rowHighCrane = createMock(IAscWorker.class);

        IAscWaypoint rowLowWaypoint = createMock(IAscWaypoint.class);
        IAscWaypoint rowHighWaypoint = createMock(IAscWaypoint.class);

        IAscCoordinates rowLowCoordinates = createMock(IAscCoordinates.class);
        IAscCoordinates rowHighCoordinates = createMock(IAscCoordinates.class);

        double rowLowBayCoord = 0.0;
        double rowHighBayCoord = 100.0;

        // rowHighCrane initially gets index 1, but is switched to index 2.
        // rowLowCrane initially gets index 2, but is switched to index 1.
        rowHighCrane.setIndex(1, 1);
        // Each setIndex is expected exactly once, so verify fails unless the set assigns indexes
        // on the two setup adds and again on the two re-adds after the swap.
        expectLastCall().once();
        rowLowCrane.setIndex(2, 1);
        expectLastCall().once();
        rowLowCrane.setIndex(1, 1);
        expectLastCall().once();
        rowHighCrane.setIndex(2, 1);
        expectLastCall().once();

        expect(rowLowCrane.getGkey()).andReturn(1L).anyTimes();
        expect(rowHighCrane.getGkey()).andReturn(2L).anyTimes();

        // anyTimes is needed because orderTwoWorkersByHomeWaypoint reads each home waypoint once
        // in its null check and again in the comparison.
        expect(rowLowCrane.getHomeWaypoint()).andReturn(rowLowWaypoint).anyTimes();
        expect(rowHighCrane.getHomeWaypoint()).andReturn(rowHighWaypoint).anyTimes();

        // The coordinates and bay values are limited to one read each, so a second read of a bay
        // coordinate during the comparison breaks verify.
        expect(rowLowWaypoint.getCoordinates()).andReturn(rowLowCoordinates).once();
        expect(rowHighWaypoint.getCoordinates()).andReturn(rowHighCoordinates).once();

        expect(rowLowCoordinates.getBayCoord()).andReturn(rowLowBayCoord).once();
        expect(rowHighCoordinates.getBayCoord()).andReturn(rowHighBayCoord).once();

        replay(rowLowCrane, rowHighCrane, rowLowWaypoint, rowHighWaypoint, rowLowCoordinates, rowHighCoordinates);

        AscCheFinderComponent component = new AscCheFinderComponent();
        component._registeredWorkers = new IndexSet<IAscWorker>(1);
        // The high crane is added first, so it starts at index 1 with bay 100 and the low crane is
        // at index 2 with bay 0.
        component._registeredWorkers.add(rowHighCrane);
        component._registeredWorkers.add(rowLowCrane);

        // Since 100 is greater than 0, the component clears the set and re-adds the low crane and
        // then the high crane.
        component.orderTwoWorkersByHomeWaypoint();

        assertEquals("First crane should be the row low crane", rowLowCrane, component._registeredWorkers.getByIndex(1));
        assertEquals("Second crane should be the row high crane", rowHighCrane, component._registeredWorkers.getByIndex(2));

        verify(rowLowCrane, rowHighCrane, rowLowWaypoint, rowHighWaypoint, rowLowCoordinates, rowHighCoordinates);
    }

    protected void checkFilterChesForBlockByLastKnownPosition() {
        // A nice mock returns default values for any call that is not recorded, so only the last
        // known position has to be stubbed.
        Che che = EasyMock.createNiceMock(Che.class);
        final LocPosition cheLastKnownPos = new LocPosition();
        cheLastKnownPos.updatePosName("TestBlock");

        EasyMock.expect(che.getCheLastKnownLocPos()).andReturn(cheLastKnownPos);
        EasyMock.replay(che);

        StackBlock block = EasyMock.createNiceMock(StackBlock.class);
        // Empty list.  No last known blocks.
        List<String> lastKnownBlocksForThisChe = new ArrayList<String>();

        // The override reports only this che's position as outside the block, so the filter can
        // run without a yard bin model.
        AscCheFinderComponent cheFinderComponent = new AscCheFinderComponent() {
            @Override
            protected boolean isPositionAnywhereInBlock(LocPosition inLocPosition) {
                if (cheLastKnownPos.equals(inLocPosition)) {
                    return false;
                }
                return true;
            }
        };

        // With the flag left false, filterChesForBlock keeps every che and the assertion below
        // would fail.
        cheFinderComponent.setExcludeCheFromDifferentBlock(true);
        Collection<Che> ches = new ArrayList<Che>();
        ches.add(che);
        cheFinderComponent.filterChesForBlock(ches, block);
        assertTrue("Expect che with last known position outside the block to be removed.", ches.isEmpty());
    }
}
