/*
 * Unit tests for AscTargetTimeComponent, run as a JUnit 3 suite under PowerMock so the static
 * TransferZoneDeckerUtils lookup can be mocked. Each test builds EasyMock mocks of moves,
 * waypoints and work instructions. Where only some methods must be faked and the rest should run
 * for real, it uses partial mocks of the component or the block. The tests walk
 * findDualCycleTargetTimeMaybeNull through its null-returning cases one by one, count what
 * getRackTpInSameExchaneLane finds in a block's exchange lane, and check null results of
 * getUfvOfContainerOnRackInSameExchangeLaneMaybeNull. Within a test, each case records
 * expectations, replays, calls a fresh component, then resets the mocks before the next case.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.util.position.Positionable;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.IMockBuilder;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;

/**
 * Tests that run under MockSa requirements for {@link AscTargetTimeComponent}.
 */
@PrepareForTest( { TransferZoneDeckerUtils.class } )
@PowerMockIgnore({"javax.management.*", "com.yourkit.*" , "org.apache.log4j.*"})
public class AscTargetTimeComponentMockSaTestSuite extends TestCase {

    // Wraps the class in a PowerMockSuite so its test methods run under PowerMock's class loader,
    // which the @PrepareForTest static mocking of TransferZoneDeckerUtils depends on.
    public static TestSuite suite() throws Exception {
        return new PowerMockSuite(
                "Unit tests for " + AscTargetTimeComponentMockSaTestSuite.class.getSimpleName(),
                AscTargetTimeComponentMockSaTestSuite.class);
    }

    // Feeds findDualCycleTargetTimeMaybeNull six inputs, each passing one more check than the one
    // before: a cantilever start waypoint, an outbound move, a non-sync transfer type, no related
    // AGV work instruction, a work instruction with no ITV, and an ITV position not in a transfer
    // zone. Unexpected calls on these mocks throw, and verify fails on expected calls that never
    // happened, so each case's expectations also pin exactly which getters the method reaches
    // before returning null.
    public void testFindDualCycleTargetTimeMaybeNull() {
        IAscWaypoint moveWaypoint = createMock(IAscWaypoint.class);
        ITransferType transferType = createMock(ITransferType.class);

        IAscMove inputMyMove = createMock(IAscMove.class);
        ICandidateMove inputMove = createMock(ICandidateMove.class);
        WorkInstruction wi = createMock(WorkInstruction.class);
        Che itv = createMock(Che.class);

        // Case 1: only the snapshot move, its start waypoint and the cantilever flag are expected,
        // so the method must return null without asking about direction.
        expect(moveWaypoint.isInCantileverBlock()).andReturn(true);
        expect(inputMyMove.getStartWaypoint()).andReturn(moveWaypoint);
        expect(inputMove.getSnapshotMove()).andReturn(inputMyMove);
        replay(moveWaypoint, inputMyMove, inputMove);

        AscTargetTimeComponent component = new AscTargetTimeComponent();

        assertNull("AscTargetTimeComponent.findDualCycleTargetTimeMaybeNull not returning null if the move is in a cantelever block",
                component.findDualCycleTargetTimeMaybeNull(inputMove));

        verify(moveWaypoint, inputMyMove, inputMove);
        reset(moveWaypoint, inputMyMove, inputMove);

        // Case 2: not cantilever, but isInboundMove returns false; the transfer type must not be
        // read.
        expect(moveWaypoint.isInCantileverBlock()).andReturn(false);
        expect(inputMyMove.getStartWaypoint()).andReturn(moveWaypoint);
        expect(inputMyMove.isInboundMove()).andReturn(false);
        expect(inputMove.getSnapshotMove()).andReturn(inputMyMove);
        replay(moveWaypoint, inputMyMove, inputMove);

        AscTargetTimeComponent component1 = new AscTargetTimeComponent();

        assertNull("AscTargetTimeComponent.findDualCycleTargetTimeMaybeNull not returning null if the move is a outbound move",
                component1.findDualCycleTargetTimeMaybeNull(inputMove));

        verify(moveWaypoint, inputMyMove, inputMove);
        reset(moveWaypoint, inputMyMove, inputMove);

        // Case 3: inbound but not sync; transferType joins the replayed and verified set because
        // it is now consulted.
        expect(transferType.isSync()).andReturn(false);
        expect(moveWaypoint.isInCantileverBlock()).andReturn(false);
        expect(inputMyMove.getStartWaypoint()).andReturn(moveWaypoint);
        expect(inputMyMove.isInboundMove()).andReturn(true);
        expect(inputMyMove.getTransferType()).andReturn(transferType);
        expect(inputMove.getSnapshotMove()).andReturn(inputMyMove);
        replay(moveWaypoint, inputMyMove, inputMove, transferType);

        AscTargetTimeComponent component2 = new AscTargetTimeComponent();

        assertNull("AscTargetTimeComponent.findDualCycleTargetTimeMaybeNull not returning null if the move is an Async Move",
                component2.findDualCycleTargetTimeMaybeNull(inputMove));

        verify(moveWaypoint, inputMyMove, inputMove, transferType);
        reset(moveWaypoint, inputMyMove, inputMove, transferType);

        // Case 4: a sync inbound move whose getRelatedAgvWi returns null.
        expect(transferType.isSync()).andReturn(true);
        expect(moveWaypoint.isInCantileverBlock()).andReturn(false);
        expect(inputMyMove.getStartWaypoint()).andReturn(moveWaypoint);
        expect(inputMyMove.isInboundMove()).andReturn(true);
        expect(inputMyMove.getTransferType()).andReturn(transferType);
        expect(inputMove.getSnapshotMove()).andReturn(inputMyMove);
        expect(inputMove.getRelatedAgvWi()).andReturn(null);
        replay(moveWaypoint, inputMyMove, inputMove, transferType);

        AscTargetTimeComponent component3 = new AscTargetTimeComponent();


        assertNull("AscTargetTimeComponent.findDualCycleTargetTimeMaybeNull not returning null if the move doesn't have an AGV WI",
                component3.findDualCycleTargetTimeMaybeNull(inputMove));

        verify(moveWaypoint, inputMyMove, inputMove, transferType);
        reset(moveWaypoint, inputMyMove, inputMove, transferType);

        expect(transferType.isSync()).andReturn(true);
        expect(moveWaypoint.isInCantileverBlock()).andReturn(false);
        expect(inputMyMove.getStartWaypoint()).andReturn(moveWaypoint);
        expect(inputMyMove.isInboundMove()).andReturn(true);
        expect(inputMyMove.getTransferType()).andReturn(transferType);
        expect(inputMove.getSnapshotMove()).andReturn(inputMyMove);
        // Case 5: the work instruction exists but getWiItv returns null, so wi is added to the
        // replayed mocks.
        expect(wi.getWiItv()).andReturn(null);
        expect(inputMove.getRelatedAgvWi()).andReturn(wi);
        replay(moveWaypoint, inputMyMove, inputMove, transferType, wi);

        AscTargetTimeComponent component4 = new AscTargetTimeComponent();


        assertNull("AscTargetTimeComponent.findDualCycleTargetTimeMaybeNull not returning null if the move's AGV WI doesn't have an ITV",
                component4.findDualCycleTargetTimeMaybeNull(inputMove));

        verify(moveWaypoint, inputMyMove, inputMove, transferType, wi);
        reset(moveWaypoint, inputMyMove, inputMove, transferType, wi);

        // Case 6: the ITV exists but its last known position is null; getWiItv is allowed any
        // number of reads.
        expect(transferType.isSync()).andReturn(true);
        expect(moveWaypoint.isInCantileverBlock()).andReturn(false);
        expect(inputMyMove.getStartWaypoint()).andReturn(moveWaypoint);
        expect(inputMyMove.isInboundMove()).andReturn(true);
        expect(inputMyMove.getTransferType()).andReturn(transferType);
        expect(inputMove.getSnapshotMove()).andReturn(inputMyMove);
        expect(itv.getCheLastKnownLocPos()).andReturn(null);
        expect(wi.getWiItv()).andReturn(itv).anyTimes();
        expect(inputMove.getRelatedAgvWi()).andReturn(wi);

        // Partial mock: only isPositionInTransferZone is faked, while
        // findDualCycleTargetTimeMaybeNull runs its real code, so this case does not depend on a
        // real transfer zone lookup.
        AscTargetTimeComponent component5 = createMockBuilder(AscTargetTimeComponent.class)
                .addMockedMethod("isPositionInTransferZone").createMock();
        // anyObject also matches the null position from getCheLastKnownLocPos; returning false
        // puts the ITV outside the transfer zone.
        expect(component5.isPositionInTransferZone(anyObject(LocPosition.class))).andReturn(false);
        // component5 is replayed and verified with the plain mocks because its faked method is an
        // expectation too, so verify confirms the position was actually checked.
        replay(moveWaypoint, inputMyMove, inputMove, transferType, wi, itv, component5);

        assertNull("AscTargetTimeComponent.findDualCycleTargetTimeMaybeNull not returning null if the move's AGV WI doesn't have an ITV",
                component5.findDualCycleTargetTimeMaybeNull(inputMove));

        verify(moveWaypoint, inputMyMove, inputMove, transferType, wi, itv, component5);
    }

    // Builds six transfer waypoints over bays 1 to 3 and cells 1 to 2 in WATER_SIDE_TZ. It checks
    // the block's exchange-lane grouping and the component's rack filter for the bay 1, cell 1
    // waypoint, then repeats with new stack statuses and a non-wheeled block.
    public void testGetRackTpInSameExchaneLane() throws Exception {

        List<IAscCoordinates> coordinates = new ArrayList<IAscCoordinates>(6);
        List<IAscTransferWaypoint> waypoints = new ArrayList<IAscTransferWaypoint>(6);
        // Loop order puts bay 1 cell 1 at index 0, bay 1 cell 2 at index 1, and so on up to bay 3
        // cell 2 at index 5.
        for (int bay = 1; bay < 4; bay++) {
            for (int cell = 1; cell < 3; cell++) {
                IAscBlockRange blockRange = new BasicAscBlockRange("WATER_SIDE_TZ", TZBlockAssociationEnum.ROWHIGH, bay, cell, 1);
                IAscCoordinates coordinate = new BasicAscCoordinates(blockRange);
                coordinates.add(coordinate);
                IAscTransferWaypoint waypoint = new BasicAscWaypoint(0, "WP(" + bay + "," + cell + ")", coordinate);
                // Bay 1 keeps its default stack status; only bays 2 and 3 get the R-suffixed
                // status.
                if (bay != 1) {
                    waypoint.setStackStatus("      R");
                }
                waypoints.add(waypoint);
            }
        }

        // Partial mock of BasicAscBlock: the three getters are faked, while
        // getWaypointsInSameExchangeLane runs its real code over the faked waypoint list and
        // wheeled flag.
        BasicAscBlock tzBlock = createMockBuilder(BasicAscBlock.class)
                .addMockedMethods("getTransferZoneWaypoints", "isWheeledBlock", "getBlockName").createMock();
        expect(tzBlock.getTransferZoneWaypoints()).andReturn(waypoints).anyTimes();
        expect(tzBlock.isWheeledBlock()).andReturn(true).anyTimes();
        expect(tzBlock.getBlockName()).andReturn("WATER_SIDE_TZ").anyTimes();

        IAscLayout ascLayout = createMock(IAscLayout.class);
        // Any block name resolves to tzBlock, so every block lookup the component makes through
        // this layout reaches the same partial mock.
        expect(ascLayout.getBlock(anyString())).andReturn(tzBlock).anyTimes();

        replay(tzBlock, ascLayout);

        AscTargetTimeComponent component = new AscTargetTimeComponent();
        // Injects the mocked layout straight into the component's field, with no reader context
        // involved.
        component._ascLayout = ascLayout;


        IAscWaypoint waypoint = waypoints.get(0);

        List<IAscTransferWaypoint> waypointsInSameLane = tzBlock.getWaypointsInSameExchangeLane(waypoint);

        List<IAscTransferWaypoint> racks = component.getRackTpInSameExchaneLane(waypoint);

        // 1 bay has TP at ground level(not rack) and bay1 so not counted, so expected racks is 2
        assertEquals("unexpected number of racks ", 2, racks.size());
        assertEquals("unexpected number of racks ", 3, waypointsInSameLane.size());

        // Second setup: every waypoint is set to X, then those not in cell 1 are switched to R, so
        // the R status now follows the cell rather than the bay. The edits reach the block because
        // getTransferZoneWaypoints returns this same list.
        for (IAscTransferWaypoint w : waypoints) {
            final IAscCoordinates coordinate = w.getCoordinates();
            w.setStackStatus("      X");
            if (coordinate.getCellIndex() != 1) {
                w.setStackStatus("      R");
            }
        }

        IAscWaypoint waypoint1 = waypoints.get(0);

        // reset is required because a replayed mock takes no new expectations; this round the
        // block reports itself as not wheeled.
        reset(tzBlock);
        expect(tzBlock.getTransferZoneWaypoints()).andReturn(waypoints).anyTimes();
        expect(tzBlock.isWheeledBlock()).andReturn(false).anyTimes();
        expect(tzBlock.getBlockName()).andReturn("WATER_SIDE_TZ").anyTimes();
        replay(tzBlock);

        List<IAscTransferWaypoint> racks1 = component.getRackTpInSameExchaneLane(waypoint1);
        // Expected counts for bay 1 cell 1 in this setup: one rack, out of two waypoints in its
        // lane.
        assertEquals("unexpected number of racks ", 1, racks1.size());
        List<IAscTransferWaypoint> waypointsInSameLane1 = tzBlock.getWaypointsInSameExchangeLane(waypoint1);
        assertEquals("unexpected number of racks ", 2, waypointsInSameLane1.size());

    }

    // Checks three null results of getUfvOfContainerOnRackInSameExchangeLaneMaybeNull with
    // getRackTpInSameExchaneLane faked: no rack waypoints, racks whose stacks yield no UFV
    // positionables, and one positionable with a null UFV gkey.
    public void testGetUfvOfContainerOnRackInSameExchangeLaneMaybeNull() {

        final ICandidateMove candidateMove = createMock(ICandidateMove.class);

        final IAscMove ascMove = createMock(IAscMove.class);
        IMockBuilder<AscTargetTimeComponent> componentMockBuilder = createMockBuilder(AscTargetTimeComponent.class);

        List<IAscTransferWaypoint> rackWaypoints = new ArrayList<IAscTransferWaypoint>();
        // Named mock, so EasyMock failure messages identify it as mockPositionable.
        Positionable positionable = createMock("mockPositionable", Positionable.class);

        // Two rack waypoint mocks with bin gkeys 0 and 1, replayed immediately since their answers
        // stay the same across all cases.
        for (int i = 0; i < 2; i++) {
            IAscTransferWaypoint rackTp = createMock(IAscTransferWaypoint.class);
            expect(rackTp.getBinGkey()).andReturn(i).anyTimes();
            replay(rackTp);
            rackWaypoints.add(rackTp);
        }

        expect(candidateMove.getSnapshotMove()).andReturn(ascMove);
        // A null start waypoint is enough because the rack lookup receiving it is faked, and
        // anyObject also matches null.
        expect(ascMove.getStartWaypoint()).andReturn(null);

        AscTargetTimeComponent component = componentMockBuilder.addMockedMethod("getRackTpInSameExchaneLane").createMock();
        // Case 1: the faked rack lookup returns an empty list, and no static mock is set up for
        // this case.
        expect(component.getRackTpInSameExchaneLane(anyObject(IAscWaypoint.class))).andReturn(Collections.<IAscTransferWaypoint>emptyList());
        replay(candidateMove, ascMove, component);

        assertNull("method getUfvOfContainerOnRackInSameExchangeLaneMaybeNull should return null if the move has no racks in the same lane",
                component.getUfvOfContainerOnRackInSameExchangeLaneMaybeNull(candidateMove));

        // Only the interface mocks are reset; each case creates a new partial component from the
        // shared builder.
        reset(candidateMove, ascMove);

        // Case 2: two racks, but the static lookup of UFV positionables in their stacks returns an
        // empty list. Mocking this static method requires the class to be listed in
        // @PrepareForTest.
        PowerMock.mockStatic(TransferZoneDeckerUtils.class);
        expect(TransferZoneDeckerUtils.getUFVPositionablesInStacks(anyObject(List.class), anyObject(MetafieldIdList.class), anyObject(TimeFrame.class)))
                .andReturn(Lists.newArrayList());

        expect(candidateMove.getSnapshotMove()).andReturn(ascMove);
        expect(ascMove.getStartWaypoint()).andReturn(null);

        AscTargetTimeComponent component1 = componentMockBuilder.addMockedMethod("getRackTpInSameExchaneLane").createMock();
        expect(component1.getRackTpInSameExchaneLane(anyObject(IAscWaypoint.class))).andReturn(rackWaypoints);

        replay(candidateMove, ascMove, component1);

        // replayAll puts the static mock into replay mode; the EasyMock replay call above does not
        // cover it.
        PowerMock.replayAll();
        assertNull("method getUfvOfContainerOnRackInSameExchangeLaneMaybeNull should return null if the move has no racks in the same lane",
                component1.getUfvOfContainerOnRackInSameExchangeLaneMaybeNull(candidateMove));

        reset(candidateMove, ascMove);

        // Case 3: one positionable is found, but its UFV gkey is null.
        expect(positionable.getUfvGkey()).andReturn(null);

        PowerMock.mockStatic(TransferZoneDeckerUtils.class);
        expect(TransferZoneDeckerUtils.getUFVPositionablesInStacks(anyObject(List.class), anyObject(MetafieldIdList.class), anyObject(TimeFrame.class)))
                .andReturn(Collections.singletonList(positionable));

        expect(candidateMove.getSnapshotMove()).andReturn(ascMove);
        // The void addAuditMessage call is recorded with any text, so the component may log an
        // audit message on the move in this case without an unexpected-call failure.
        candidateMove.addAuditMessage(anyString());
        expectLastCall();
        expect(ascMove.getStartWaypoint()).andReturn(null);

        AscTargetTimeComponent component2 = componentMockBuilder.addMockedMethod("getRackTpInSameExchaneLane").createMock();
        expect(component2.getRackTpInSameExchaneLane(anyObject(IAscWaypoint.class))).andReturn(rackWaypoints);
        replay(candidateMove, ascMove, component2, positionable);

        PowerMock.replayAll();
        assertNull("method getUfvOfContainerOnRackInSameExchangeLaneMaybeNull should return null if the ufv gkey of the rack is null",
                component2.getUfvOfContainerOnRackInSameExchangeLaneMaybeNull(candidateMove));

    }

}
