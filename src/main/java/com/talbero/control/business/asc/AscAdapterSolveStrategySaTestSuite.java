/*
 * Tests AscAdapterSolveStrategy against EasyMock collaborators and, for purging, a Hibernate
 * session. Most tests build a strategy, put mocks directly into its package-visible fields
 * (_ascModel, _cranes, _moves), record expectations, replay, call one strategy method, then assert
 * on the result and verify the mocks. The target-time tests turn slot numbers into epoch
 * milliseconds using the strategy's real getTimePerMoveSeconds(), so the asserted bounds are whole
 * move slots counted from the model's snapshot time. Where a strategy method must be controlled, a
 * partial mock made with createMockBuilder stubs only the named method and keeps every other
 * method real. The readiness tests use real BasicRtgMove instances and read isReadyToExecute()
 * after setMoveReadyToExecute.
 */
package com.talbero.control.business.asc;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgModel;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.optimization.business.model.OptimizationResults;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Test suite for the AscAdapterSolveStrategy.
 */
public class AscAdapterSolveStrategySaTestSuite extends BaseN4Test {

    @Test
    public void testPurgeOptimizationResults() {
        // The solver mock serves only to supply the problem type id that the purge filters on.
        IProblemSolver mockProblemSolver = createMock(IProblemSolver.class);
        String problemTypeId = "ASC";

        // Anonymous subclass: getProblemSolver returns the mock, and persistOptimizationResults is
        // overridden with an empty body so updateOptimizationResultsTable only purges and writes
        // no new results row.
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy() {
            @Override
            public IProblemSolver getProblemSolver() {
                return mockProblemSolver;
            }

            @Override
            protected void persistOptimizationResults() {
            }
        };

        // The row is saved in its own session, and openAndGet hands back its generated gkey so
        // later sessions can look it up.
        Long resultsGkey = session().openAndGet(() -> {
            // Create and persist an OptimizationResults entity that should be dropped
            OptimizationResults optimizationResults = new OptimizationResults();
            optimizationResults.setResultsScopeLevel(ScopeEnum.YARD.getScopeLevel());
            optimizationResults.setResultsScopeGkey("1");
            // The start time is set one minute beyond the strategy's purge cutoff. For example,
            // with a cutoff of C minutes the row starts C + 1 minutes before now, so it counts as
            // expired.
            optimizationResults.setResultsStartTime(DateUtils.addMinutes(Date.from(Instant.now()),
                    -(solveStrategy.getOptimizationResultsPurgeCutoffMinutes() + 1)));
            // The problem type matches the id the mock solver returns; otherwise the purge would
            // not select this row.
            optimizationResults.setResultsProblemType(problemTypeId);
            optimizationResults.setResultsSolutionFriendlyName(problemTypeId);
            optimizationResults.setResultsSolutionInstance(problemTypeId);
            optimizationResults.setResultsExecutionNode(problemTypeId);
            optimizationResults.setResultsExecutionThread(problemTypeId);
            HibernateApi.getInstance().save(optimizationResults);
            return optimizationResults.getResultsGkey();
        });

        // Exactly one call is allowed; the final verify fails if updateOptimizationResultsTable
        // never asks the solver for its problem type id.
        expect(mockProblemSolver.getProblemTypeId()).andReturn(problemTypeId).once();

        replay(mockProblemSolver);

        // The row's presence is asserted before the purge, so the null check afterwards proves the
        // purge removed it rather than that it never existed.
        session().openAndRun(() -> {
            assertNotNull("OptimizationResults should be found", HibernateApi.getInstance().get(OptimizationResults.class, resultsGkey));
            solveStrategy.updateOptimizationResultsTable();
        });

        // A new session is used so the lookup reads the current state and not an entity cached by
        // the session that ran the purge.
        session().openAndRun(() -> {
            assertNull("OptimizationResults should be purged", HibernateApi.getInstance().get(OptimizationResults.class, resultsGkey));
        });

        verify(mockProblemSolver);
    }

    @Test
    public void testInboundTargetTimeRangeTruckNotDispatched() {
        // Plain instance with no model set: for an undispatched truck the test expects null before
        // any model data is read.
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        IRtgMove mockMove = createMock(IRtgMove.class);
        expect(mockMove.isTruckDispatched()).andReturn(false).once();
        replay(mockMove);

        Range<Integer> range = solveStrategy.calculateInboundTargetTimeRange(mockMove);
        assertNull("Target time range should be null when a truck has not been dispatched", range);

        verify(mockMove);
    }

    /**
     * A truck that is dispatched and already ready for transfer is expected to get the full window
     * from slot 0 to the number of ASC moves, with no arrival time read.
     */
    @Test
    public void testInboundTargetTimeRangeReadyForTransfer() {
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        IAscModel mockAscModel = createMock(IAscModel.class);
        IndexSet<IAscMove> mockAscMoves = createMock(IndexSet.class);
        IRtgMove mockMove = createMock(IRtgMove.class);

        // The upper bound equals the move count, so the value 5 makes the expected range [0, 5].
        int ascMovesSize = 5;

        // The field is assigned directly; calculateInboundTargetTimeRange reads the move count
        // from this model.
        solveStrategy._ascModel = mockAscModel;

        expect(mockMove.isTruckDispatched()).andReturn(true).once();
        expect(mockMove.isTruckReadyForTransfer()).andReturn(true).once();
        expect(mockAscModel.getMoves()).andReturn(mockAscMoves).once();
        expect(mockAscMoves.size()).andReturn(ascMovesSize).once();

        replay(mockAscModel, mockAscMoves, mockMove);

        Range<Integer> range = solveStrategy.calculateInboundTargetTimeRange(mockMove);
        assertEquals("Lower bound should be 0", 0, (int) range.lowerEndpoint());
        assertEquals("Upper bound should match number of ASC moves", ascMovesSize, (int) range.upperEndpoint());

        verify(mockAscModel, mockAscMoves, mockMove);
    }

    @Test
    public void testInboundTargetTimeRangeTruckArrivalProjectedInPast() {
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        IAscModel mockAscModel = createMock(IAscModel.class);
        IRtgMove mockMove = createMock(IRtgMove.class);
        ITruck mockTruck = createMock(ITruck.class);
        IndexSet<IAscMove> mockAscMoves = createMock(IndexSet.class);

        Date snapshotTime = Date.from(Instant.now().truncatedTo(ChronoUnit.SECONDS));
        int ascMovesSize = 15;
        // A slot of -5 means the truck's projected arrival lies five move durations before the
        // snapshot.
        long expectedTimeSlot = -5;

        // Worked example: if getTimePerMoveSeconds() were 60, arrival = snapshot - 5 * 60 * 1000
        // ms, i.e. five minutes before the snapshot. The test expects the lower bound to be
        // clamped at 0 rather than -5.
        long itvProjectedTpArrivalTime = snapshotTime.getTime() + expectedTimeSlot * solveStrategy.getTimePerMoveSeconds() * 1000;

        solveStrategy._ascModel = mockAscModel;

        expect(mockMove.isTruckDispatched()).andReturn(true).once();
        // Not ready for transfer, so the strategy must take the projected arrival time from the
        // truck.
        expect(mockMove.isTruckReadyForTransfer()).andReturn(false).once();
        expect(mockMove.getTruck()).andReturn(mockTruck).once();
        expect(mockTruck.getValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME)).andReturn(itvProjectedTpArrivalTime).once();
        expect(mockAscModel.getSnapshotTime()).andReturn(snapshotTime).once();
        expect(mockAscModel.getMoves()).andReturn(mockAscMoves).once();
        expect(mockAscMoves.size()).andReturn(ascMovesSize).once();

        replay(mockAscModel, mockMove, mockTruck, mockAscMoves);

        Range<Integer> range = solveStrategy.calculateInboundTargetTimeRange(mockMove);
        assertEquals("Lower bound should be 0", 0, (int) range.lowerEndpoint());
        assertEquals("Upper bound should match number of ASC moves", ascMovesSize, (int) range.upperEndpoint());

        verify(mockAscModel, mockMove, mockTruck, mockAscMoves);
    }

    @Test
    public void testInboundTargetTimeRangeTruckArrivalProjectedInFuture() {
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        IAscModel mockAscModel = createMock(IAscModel.class);
        IRtgMove mockMove = createMock(IRtgMove.class);
        ITruck mockTruck = createMock(ITruck.class);
        IndexSet<IAscMove> mockAscMoves = createMock(IndexSet.class);

        // The snapshot is cut to whole seconds so the slot arithmetic on milliseconds comes out
        // exact.
        Date snapshotTime = Date.from(Instant.now().truncatedTo(ChronoUnit.SECONDS));
        int ascMovesSize = 15;
        long expectedTimeSlot = 5;

        // Arrival five slots after the snapshot; the expected range is [5, 15], the lower bound
        // being the arrival slot and the upper the ASC move count.
        long itvProjectedTpArrivalTime = snapshotTime.getTime() + expectedTimeSlot * solveStrategy.getTimePerMoveSeconds() * 1000;

        solveStrategy._ascModel = mockAscModel;

        expect(mockMove.isTruckDispatched()).andReturn(true).once();
        expect(mockMove.isTruckReadyForTransfer()).andReturn(false).once();
        expect(mockMove.getTruck()).andReturn(mockTruck).once();
        expect(mockTruck.getValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME)).andReturn(itvProjectedTpArrivalTime).once();
        expect(mockAscModel.getSnapshotTime()).andReturn(snapshotTime).once();
        expect(mockAscModel.getMoves()).andReturn(mockAscMoves).once();
        expect(mockAscMoves.size()).andReturn(ascMovesSize).once();

        replay(mockAscModel, mockMove, mockTruck, mockAscMoves);

        Range<Integer> range = solveStrategy.calculateInboundTargetTimeRange(mockMove);
        assertEquals("Lower bound should match projected truck arrival time", expectedTimeSlot, (int) range.lowerEndpoint());
        assertEquals("Upper bound should match number of ASC moves", ascMovesSize, (int) range.upperEndpoint());

        verify(mockAscModel, mockMove, mockTruck, mockAscMoves);
    }

    @Test
    public void testOutboundTargetTimeRange() {
        // Partial mock: only getAhtArrivalTimeOffsetFromMoveTime is stubbed, so
        // getTimePerMoveSeconds and calculateOutboundTargetTimeRange keep their real behaviour.
        AscAdapterSolveStrategy solveStrategy = createMockBuilder(AscAdapterSolveStrategy.class)
                .addMockedMethod("getAhtArrivalTimeOffsetFromMoveTime")
                .createMock();

        IRtgMove mockMove = createMock(IRtgMove.class);
        IAscModel mockAscModel = createMock(IAscModel.class);

        Date snapshotTime = Date.from(Instant.now().truncatedTo(ChronoUnit.SECONDS));
        // 360 seconds is the stubbed AHT arrival offset, which the strategy reads through the
        // mocked getter.
        int ahtArrivalTimeOffsetFromMoveTime = 360;  // 6 minutes
        long expectedTimeSlot = 5;

        // Target EMT five slots after the snapshot, built with the same per-move duration the
        // strategy uses.
        long targetEmtMillis = snapshotTime.getTime() + expectedTimeSlot * solveStrategy.getTimePerMoveSeconds() * 1000;

        // The move's EMT is derived from the target time using an offset of the AHT offset plus
        // one move duration. The test expects the strategy to map this EMT back to the range [4,
        // 5], i.e. [slot - 1, slot].
        int offsetSeconds = ahtArrivalTimeOffsetFromMoveTime + solveStrategy.getTimePerMoveSeconds();
        Date moveEmt = AscSchedulerUtils.getAbsoluteTime(offsetSeconds, new Date(targetEmtMillis));

        solveStrategy._ascModel = mockAscModel;

        expect(mockMove.getEstimatedMoveTime()).andReturn(moveEmt.getTime()).once();
        // Recording on the partial mock must happen before replay; after replay the stub returns
        // 360 exactly once.
        expect(solveStrategy.getAhtArrivalTimeOffsetFromMoveTime()).andReturn(ahtArrivalTimeOffsetFromMoveTime).once();
        expect(mockAscModel.getSnapshotTime()).andReturn(snapshotTime).once();

        replay(solveStrategy, mockMove, mockAscModel);

        Range<Integer> range = solveStrategy.calculateOutboundTargetTimeRange(mockMove);
        assertEquals("Lower bound should be expected time slot - 1", expectedTimeSlot - 1, (int) range.lowerEndpoint());
        assertEquals("Upper bound should be expected time slot", expectedTimeSlot, (int) range.upperEndpoint());

        verify(solveStrategy, mockMove, mockAscModel);
    }

    @Test
    public void testOutboundTargetTimeRangeLateMove() {
        AscAdapterSolveStrategy solveStrategy = createMockBuilder(AscAdapterSolveStrategy.class)
                .addMockedMethod("getAhtArrivalTimeOffsetFromMoveTime")
                .createMock();

        IRtgMove mockMove = createMock(IRtgMove.class);
        IAscModel mockAscModel = createMock(IAscModel.class);

        Date snapshotTime = Date.from(Instant.now().truncatedTo(ChronoUnit.SECONDS));
        int ahtArrivalTimeOffsetFromMoveTime = 360;  // 6 minutes
        // Same set-up as the on-time case, but the target slot is five slots before the snapshot.
        long expectedTimeSlot = -5;

        long targetEmtMillis = snapshotTime.getTime() + expectedTimeSlot * solveStrategy.getTimePerMoveSeconds() * 1000;

        int offsetSeconds = ahtArrivalTimeOffsetFromMoveTime + solveStrategy.getTimePerMoveSeconds();
        Date moveEmt = AscSchedulerUtils.getAbsoluteTime(offsetSeconds, new Date(targetEmtMillis));

        solveStrategy._ascModel = mockAscModel;

        expect(mockMove.getEstimatedMoveTime()).andReturn(moveEmt.getTime()).once();
        expect(solveStrategy.getAhtArrivalTimeOffsetFromMoveTime()).andReturn(ahtArrivalTimeOffsetFromMoveTime).once();
        expect(mockAscModel.getSnapshotTime()).andReturn(snapshotTime).once();

        replay(solveStrategy, mockMove, mockAscModel);

        Range<Integer> range = solveStrategy.calculateOutboundTargetTimeRange(mockMove);
        // A negative slot is expected to yield [0, 0] and not a range reaching into the past.
        assertEquals("Move is late, lower bound should be 0", 0, (int) range.lowerEndpoint());
        assertEquals("Move is late, upper bound should be 0", 0, (int) range.upperEndpoint());

        verify(solveStrategy, mockMove, mockAscModel);
    }

    @Test
    public void testOutboundTargetTimeRangeNullEmt() {
        // No model is set and the strategy is not mocked, so a null EMT must produce a null range
        // from the EMT alone.
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        IRtgMove mockMove = createMock(IRtgMove.class);

        expect(mockMove.getEstimatedMoveTime()).andReturn(null).once();

        replay(mockMove);

        Range<Integer> range = solveStrategy.calculateOutboundTargetTimeRange(mockMove);
        assertNull("A outbound move with no EMT should have a null target time range", range);

        verify(mockMove);
    }

    @Test
    public void testAddAccessibleMovesToRtgModel() {

        // Only convertMove is stubbed so each ASC move maps to a chosen RTG mock;
        // addAccessibleMovesToRtgModel runs for real.
        AscAdapterSolveStrategy solveStrategy = createMockBuilder(AscAdapterSolveStrategy.class)
                .addMockedMethod("convertMove")
                .createMock();
        // A real BasicRtgModel is used so the moves actually added can be counted afterwards.
        IRtgModel rtgModel = new BasicRtgModel();

        // No expectations are recorded on this model, so after replay any call the strategy makes
        // on it fails the test.
        IAscModel ascModel = createMock(IAscModel.class);

        IAscMove accessibleAscMove = createMock(IAscMove.class);
        IAscMove inaccessibleAscMove = createMock(IAscMove.class);
        IRtgMove accessibleRtgMove = createMock(IRtgMove.class);
        IRtgMove inaccessibleRtgMove = createMock(IRtgMove.class);

        IndexSet<IAscMove> moves = new IndexSet<>(1);

        IAscWorker ascCrane1 = createMock(IAscWorker.class);
        IAscWorker ascCrane2 = createMock(IAscWorker.class);
        IRtgCrane rtgCrane1 = createMock(IRtgCrane.class);
        IRtgCrane rtgCrane2 = createMock(IRtgCrane.class);

        // ASC workers mapped one-to-one to RTG cranes; the strategy checks each move's
        // accessibility against the RTG side of this map.
        BiMap<IAscWorker, IRtgCrane> cranes = HashBiMap.create();
        cranes.put(ascCrane1, rtgCrane1);
        cranes.put(ascCrane2, rtgCrane2);

        // After replay the final verify requires setIndex(1, 1) to have been called on this move
        // exactly once.
        accessibleAscMove.setIndex(1, 1);
        expectLastCall().once();
        // anyTimes lets the gkey be read as often as needed without affecting verification.
        expect(accessibleAscMove.getGkey()).andReturn(1L).anyTimes();

        inaccessibleAscMove.setIndex(2, 1);
        expectLastCall().once();
        expect(inaccessibleAscMove.getGkey()).andReturn(2L).anyTimes();

        // Accessible to crane 2 only: one accessible crane is enough for the move to be expected
        // in the model.
        expect(solveStrategy.convertMove(accessibleAscMove)).andReturn(accessibleRtgMove).once();
        // Move isn't accessible to ASC crane 1, is accessible to ASC crane 2
        expect(accessibleRtgMove.isMoveAccessibleToCrane(rtgCrane1)).andReturn(false).once();
        expect(accessibleRtgMove.isMoveAccessibleToCrane(rtgCrane2)).andReturn(true).once();


        // Refused by both cranes, so this move is expected to be left out of the model.
        expect(solveStrategy.convertMove(inaccessibleAscMove)).andReturn(inaccessibleRtgMove).once();
        // Move isn't accessible to ASC crane 1 and ASC crane 2
        expect(inaccessibleRtgMove.isMoveAccessibleToCrane(rtgCrane1)).andReturn(false).once();
        expect(inaccessibleRtgMove.isMoveAccessibleToCrane(rtgCrane2)).andReturn(false).once();

        replay(solveStrategy, ascModel, accessibleAscMove, inaccessibleAscMove, accessibleRtgMove, inaccessibleRtgMove,
                ascCrane1, ascCrane2, rtgCrane1, rtgCrane2);

        // Moves are added after replay, so calls made on them while adding count against the
        // recorded expectations.
        moves.add(accessibleAscMove);
        moves.add(inaccessibleAscMove);

        solveStrategy._ascModel = ascModel;
        solveStrategy._cranes = cranes;
        // Pairs each ASC move with its RTG move, matching what the stubbed convertMove returns.
        solveStrategy._moves = HashBiMap.create(ImmutableMap.of(accessibleAscMove, accessibleRtgMove, inaccessibleAscMove, inaccessibleRtgMove));

        solveStrategy.addAccessibleMovesToRtgModel(rtgModel);

        // Size 1 together with the identity check below shows that the accessible move was kept
        // and the other dropped.
        assertEquals("Model should only hold one move", 1, rtgModel.getMoves().size());
        assertEquals("Only move should be  the reachable move", accessibleRtgMove, rtgModel.getMoves().get(0));

        // The strategy mock is left out of verify, so how often convertMove is called is not
        // checked here.
        verify(ascModel, accessibleAscMove, inaccessibleAscMove, accessibleRtgMove, inaccessibleRtgMove,
                ascCrane1, ascCrane2, rtgCrane1, rtgCrane2);
    }

    @Test
    public void testIntrastackMoveReadyToExecute() {

        // Intrastack instruction type: no expectations are replayed on ascMove, and the move is
        // expected to become ready from its type alone.
        IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_INTRASTACK);
        IAscMove ascMove = createMock(IAscMove.class);
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        solveStrategy.setMoveReadyToExecute(ascMove, rtgMove);

        assertTrue("Intrastack move should be ready to execute", rtgMove.isReadyToExecute());

    }

    @Test
    public void testOutboundMoveWithReadyTruckReadyToExecute() {

        IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
        // Outbound move whose truck is already marked ready for transfer; the test expects this
        // alone to make the move ready.
        rtgMove.setTruckReadyForTransfer(true);
        IAscMove ascMove = createMock(IAscMove.class);
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        solveStrategy.setMoveReadyToExecute(ascMove, rtgMove);

        assertTrue("Outbound move with a ready truck should be ready to execute", rtgMove.isReadyToExecute());

    }

    @Test
    public void testAscInitiatedMoveReadyToExecute() {

        // Outbound move without a ready truck, so readiness must come from the ASC move's own
        // flags.
        IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
        IAscMove ascMove = createMock(IAscMove.class);
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        // The ASC-initiated flag is expected to be checked once and, when true, to mark the move
        // ready.
        expect(ascMove.isAscInitiatedMove()).andReturn(true).once();
        replay(ascMove);
        solveStrategy.setMoveReadyToExecute(ascMove, rtgMove);

        assertTrue("ASC initiated move should be ready to execute", rtgMove.isReadyToExecute());

    }

    @Test
    public void testOutboundAsyncMoveReadyToExecute() {

        IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
        IAscMove ascMove = createMock(IAscMove.class);
        ITransferType transferType = createMock(ITransferType.class);
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        // Not ASC-initiated, so the transfer type is consulted; an async transfer is expected to
        // make the move ready.
        expect(ascMove.isAscInitiatedMove()).andReturn(false).once();
        expect(ascMove.getTransferType()).andReturn(transferType).once();
        expect(transferType.isAsync()).andReturn(true).once();

        replay(ascMove, transferType);
        solveStrategy.setMoveReadyToExecute(ascMove, rtgMove);

        assertTrue("Outbound Async move should be ready to execute", rtgMove.isReadyToExecute());

    }

    @Test
    public void testAsyncMoveWithUnitInTransferZoneReadyToExecute() {

        IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
        IAscMove ascMove = createMock(IAscMove.class);
        ITransferType transferType = createMock(ITransferType.class);
        IAscUnit ascUnit = createMock(IAscUnit.class);
        IAscWaypoint ascWaypoint = createMock(IAscWaypoint.class);
        AscAdapterSolveStrategy solveStrategy = new AscAdapterSolveStrategy();

        // Same async path as the previous test, and the unit's last known waypoint is also
        // recorded as lying in a transfer zone.
        expect(ascMove.isAscInitiatedMove()).andReturn(false).once();
        expect(ascMove.getTransferType()).andReturn(transferType).once();
        expect(transferType.isAsync()).andReturn(true).once();
        expect(ascMove.getUnit()).andReturn(ascUnit).once();
        expect(ascUnit.getLastKnownWaypoint()).andReturn(ascWaypoint).once();
        // Each link of the unit, waypoint and transfer-zone chain is allowed exactly once.
        expect(ascWaypoint.isInTransferZone()).andReturn(true).once();

        replay(ascMove, transferType, ascUnit, ascWaypoint);
        solveStrategy.setMoveReadyToExecute(ascMove, rtgMove);

        assertTrue("Async move with unit in TZ should be ready to execute", rtgMove.isReadyToExecute());

    }

}
