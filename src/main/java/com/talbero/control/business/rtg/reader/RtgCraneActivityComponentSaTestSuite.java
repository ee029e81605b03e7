/*
 * Tests for RtgCraneActivityComponent, which finds crane activities that stop dispatch and blocks
 * the RTG sequencer's candidate moves tied to them. Unit tests drive single methods against
 * EasyMock mocks, or against partial mocks of the component with only its data-access methods
 * replaced. Harness tests write a yard model and a crane activity model, then run the whole
 * sequencer. Together they cover the chain the component is built from: filtering candidate moves,
 * indexing them by work queue and work shift key in _workQueuePkeys, _workShiftPkeys and
 * _indexedMoves, querying activities for those keys, checking activity status, and blocking the
 * indexed moves.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.craneactivity.CraneActivityBuilder;
import com.talbero.argo.business.model.craneactivity.CraneActivityFixture;
import com.talbero.argo.business.model.craneactivity.CraneActivityModel;
import com.talbero.argo.business.reference.CraneDelayTypeBuilder;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.CraneActivityHbr;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.easymock.Capture;
import org.junit.Test;

import static com.talbero.control.ControlPropertyKeys.RTG_SEQUENCER_CRANE_ACTIVITY;
import static com.talbero.control.business.rtg.RtgTestUtils.getRtgSequencerSingleWiConfigForSystem;
import static com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove.State.BLOCKED;
import static com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove.State.EXCLUDED;
import static com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove.State.INCLUDED;
import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.eq;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Mock tests call package-visible methods and fields of the component directly, which is why the
 * suite sits in the component's package.
 */
public class RtgCraneActivityComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

    /**
     * Every test in the suite runs with this single crane activity fixture loaded.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return Collections.singletonList(CraneActivityFixture.INSTANCE);
    }

    @Test
    public void testIsMoveIncludedForCraneActivityCheck() {
        // A plain instance is enough here because the method under test reads only the move it is
        // given.
        RtgCraneActivityComponent component = new RtgCraneActivityComponent();

        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        // EXCLUDED is rejected on state alone. The mock records no isTruckDispatched call, and an
        // unexpected call throws, so this case also pins that the state is checked first.
        expect(move.getState()).andReturn(EXCLUDED);
        replay(move);
        assertFalse(component.isMoveIncludedForCraneActivityCheck(move));
        verify(move);
        // reset drops the recorded expectations so the same mock can be recorded again for the
        // next case.
        reset(move);

        // Truck already dispatched, remove from the candidate list
        expect(move.getState()).andReturn(INCLUDED);
        // Both calls are expected in this case, so an INCLUDED state must go on to the dispatch
        // check, and a dispatched truck alone makes the result false.
        expect(move.isTruckDispatched()).andReturn(true);
        replay(move);
        assertFalse(component.isMoveIncludedForCraneActivityCheck(move));
        verify(move);
        reset(move);

        // INCLUDED and truck not dispatched, keep in the candidate list
        WorkInstruction wi = createMock(WorkInstruction.class);
        expect(move.getState()).andReturn(INCLUDED);
        expect(move.isTruckDispatched()).andReturn(false);
        replay(move, wi);
        // Only this combination, INCLUDED with no truck dispatched, yields true among the three
        // cases.
        assertTrue(component.isMoveIncludedForCraneActivityCheck(move));
        verify(move, wi);
        reset(move);

    }

    @Test
    public void testIndexMoves() {
        // Distinct values, 2000 for the queue and 3000 for the shift, let the assertions tell the
        // two index entries apart.
        Long workQueuePkey = 2000L;
        Long workShiftPkey = 3000L;

        IRtgModel model = createMock(IRtgModel.class);
        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        WorkQueue workQueue = createMock(WorkQueue.class);
        WorkShift workShift = createMock(WorkShift.class);

        // Similar logic is followed for shifts and work queue
        // Expect at least one call to each, and return THE shift/WQ
        expect(model.getReferenceDate()).andReturn(ArgoUtils.timeNow());

        // anyTimes allows the component to read each key as often as it likes without failing
        // verify.
        expect(workQueue.getWqPkey()).andReturn(workQueuePkey).anyTimes();
        expect(workShift.getWorkshiftPkey()).andReturn(workShiftPkey).anyTimes();
        expect(workQueue.getEffectiveWorkShift(anyObject(Date.class))).andReturn(workShift);

        // Main class to test
        RtgCraneActivityComponent component = createMockBuilder(RtgCraneActivityComponent.class)
                .addMockedMethod("getRtgModel")
                .addMockedMethod("getWorkQueueForCraneActivities")
                .addMockedMethod("getCandidateMoves", Predicate.class)
                .withConstructor().createMock();
        expect(component.getRtgModel()).andReturn(model);
        expect(component.getWorkQueueForCraneActivities(move)).andReturn(Optional.of(workQueue));
        // The predicate handed to getCandidateMoves is matched by anyObject, so its contents are
        // not checked here; the single move comes back regardless.
        expect(component.getCandidateMoves(anyObject())).andReturn(Collections.singletonList(move));
        replay(component, move, workQueue, workShift);

        // Run test
        component.indexMoves();

        // The WQ and shift PKEYs are saved
        assertEquals(Collections.singleton(workQueuePkey), component._workQueuePkeys);
        assertEquals(Collections.singleton(workShiftPkey), component._workShiftPkeys);
        // Move is indexed under both WQ and shift
        assertEquals(Collections.singletonList(move), component._indexedMoves.get(workQueuePkey));
        assertEquals(Collections.singletonList(move), component._indexedMoves.get(workShiftPkey));

        // verify fails if any recorded call did not happen, so the model date and the effective
        // shift lookup must both have been used.
        verify(component, move, workQueue, workShift);
    }

    @Test
    public void testIndexMovesWithNullWorkQueue() {
        // Neither a model nor a shift mock is needed. An empty queue lookup must end handling of
        // the move before any shift lookup.
        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);

        RtgCraneActivityComponent component = createMockBuilder(RtgCraneActivityComponent.class)
                .addMockedMethod("getWorkQueueForCraneActivities")
                .addMockedMethod("getCandidateMoves", Predicate.class)
                .withConstructor().createMock();

        // No WQ found for the move
        expect(component.getWorkQueueForCraneActivities(move)).andReturn(Optional.empty());
        // An unmocked getRtgModel stays real here, so this case relies on indexMoves not reaching
        // the shift step for this move.
        expect(component.getCandidateMoves(anyObject())).andReturn(Collections.singletonList(move));

        replay(component, move);

        component.indexMoves();

        // No index created
        assertTrue(component._workQueuePkeys.isEmpty());
        assertTrue(component._workShiftPkeys.isEmpty());
        assertTrue(component._indexedMoves.isEmpty());

        verify(component, move);
    }

    /**
     * A null work shift must not stop the queue entry from being recorded.
     */
    @Test
    public void testIndexMovesWithNullWorkShift() {
        Long workQueuePkey = 2000L;

        IRtgModel model = createMock(IRtgModel.class);
        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        WorkQueue workQueue = createMock(WorkQueue.class);

        // Expect at least one call to each, and return THE shift/WQ
        expect(model.getReferenceDate()).andReturn(ArgoUtils.timeNow());

        expect(workQueue.getWqPkey()).andReturn(workQueuePkey).anyTimes();
        // Returning null covers a queue that has no effective shift at the reference date.
        expect(workQueue.getEffectiveWorkShift(anyObject(Date.class))).andReturn(null); // No shift found

        RtgCraneActivityComponent component = createMockBuilder(RtgCraneActivityComponent.class)
                .addMockedMethod("getRtgModel")
                .addMockedMethod("getWorkQueueForCraneActivities")
                .addMockedMethod("getCandidateMoves", Predicate.class)
                .withConstructor().createMock();
        expect(component.getRtgModel()).andReturn(model);
        expect(component.getWorkQueueForCraneActivities(move)).andReturn(Optional.of(workQueue));
        expect(component.getCandidateMoves(anyObject())).andReturn(Collections.singletonList(move));
        replay(component, move, workQueue);

        component.indexMoves();

        // Only the WQ PKEY is saved
        assertEquals(Collections.singleton(workQueuePkey), component._workQueuePkeys);
        // Only the queue key is kept, so the index has one entry, under 2000, as the size check
        // below shows.
        assertTrue(component._workShiftPkeys.isEmpty()); // No shift PKEY
        // Move is indexed only under the work queue
        assertEquals(1, component._indexedMoves.size());

        verify(component, move, workQueue);
    }

    /**
     * The queue is reached through the move's carry work instruction.
     */
    @Test
    public void testGetWorkQueueForCraneActivities() {
        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        WorkInstruction carryWi = createMock(WorkInstruction.class);
        WorkQueue workQueue = createMock(WorkQueue.class);
        expect(move.getCarryWi()).andReturn(carryWi);
        expect(carryWi.getWiWorkQueue()).andReturn(workQueue);
        replay(move, carryWi, workQueue);

        RtgCraneActivityComponent component = new RtgCraneActivityComponent();
        // The result is the same WorkQueue instance the carry instruction returned, wrapped in an
        // Optional.
        assertSame(workQueue, component.getWorkQueueForCraneActivities(move).get());

        verify(move, carryWi, workQueue);
    }

    @Test
    public void testGetWorkQueueForCraneActivitiesMissingCarryWi() {
        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        WorkInstruction liftWi = createMock(WorkInstruction.class);
        WorkQueue workQueue = createMock(WorkQueue.class);
        // A missing carry instruction yields an empty Optional. Any other call on the move would
        // throw against this mock, so the method does not look anywhere else for a queue.
        expect(move.getCarryWi()).andReturn(null);
        replay(move, liftWi, workQueue);

        RtgCraneActivityComponent component = new RtgCraneActivityComponent();
        assertFalse(component.getWorkQueueForCraneActivities(move).isPresent());

        verify(move, liftWi, workQueue);
    }

    @Test
    public void testCraneActivityAttachedToWorkQueue() {
        // Harness test: the yard model is persisted, so keys read back from the database can be
        // used in the crane activity model.
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        // inbound move to be blocked due to dispatch stop
        builder.createInboundMove()
                .to(builder.coordinate("A1", 1, 1, 1));

        // Writing the yard first gives the move's work instructions real rows, so the queue key
        // below can be read.
        harness().writeModels(builder);

        // The activity must reference the actual queue key of the move's carry instruction for the
        // queue-based lookup to match it.
        Long workQueuePkey = session().openAndGet(() -> {
            WorkInstruction carryWi = getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey());
            return carryWi.getWiWorkQueue().getWqPkey();
        });

        final String delayType = "USERDELAY";
        CraneActivityModel activityModel = new CraneActivityModel();
        // The delay type carries the dispatch-stopped flag; an activity of this type in a started
        // status is what blocks moves.
        activityModel.createWqCdt(delayType)
                .withProperty(CraneDelayTypeBuilder.IS_DISPATCH_STOPPED, true);
        // Create a pre-WQ activity. These are the ones that matter
        activityModel.createPreWqCaForWq(workQueuePkey)
                .ofDelayType(delayType)
                .withStatus(CaPlanStatusEnum.CLERK_STARTED);

        // The activity model is written after the yard model because it refers to the queue key
        // read back from it.
        harness().writeModel(activityModel);

        // Check that move has been blocked
        IRtgCandidateMove move = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
        // Besides the state, the blocked reason must carry the crane activity message key, the
        // same one the unit test for blocking captures.
        assertEquals("unexpected state",
                IRtgCandidateMove.State.BLOCKED, move.getState());
        assertEquals(RTG_SEQUENCER_CRANE_ACTIVITY,
                move.getBlockedReason().getMessageKey());
    }

    @Test
    public void testCraneActivityAttachedToWorkShift() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        // outbound move to be blocked due to dispatch stop
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(builder.coordinate("A1", 1, 1, 1));

        harness().writeModels(builder);

        // For the shift case the key comes from the first shift related to the carry instruction's
        // work queue.
        Long workShiftPkey = session().openAndGet(() -> {
            WorkInstruction carryWi = getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey());
            return carryWi.getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftPkey();
        });

        final String delayType = "USERDELAY";
        CraneActivityModel activityModel = new CraneActivityModel();
        activityModel.createShiftWqCdt(delayType)
                .withProperty(CraneDelayTypeBuilder.IS_DISPATCH_STOPPED, true);
        // This activity is tied to the shift rather than to the queue, so the move can only be
        // found through its shift key.
        activityModel.createCaForShiftPkey(workShiftPkey)
                .ofDelayType(delayType)
                .startingAt(builder.getReferenceDate())
                .withDurationMins(10L)
                .withStatus(CaPlanStatusEnum.CLERK_STARTED);

        harness().writeModel(activityModel);

        // Check that move has been blocked
        IRtgCandidateMove move = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
        assertEquals("unexpected state",
                IRtgCandidateMove.State.BLOCKED, move.getState());
        assertEquals(RTG_SEQUENCER_CRANE_ACTIVITY,
                move.getBlockedReason().getMessageKey());
    }

    @Test
    public void testTruckAlreadyDispatched() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        // outbound move blocked due to the dispatch stop, but truck has already been dispatched
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withTruckConfirmedAtRow();
        // The truck is confirmed at the row before the stopping activity is added, so the move
        // counts as dispatched.
        harness().writeModels(builder);

        Long workShiftPkey = session().openAndGet(() -> {
            WorkInstruction carryWi = getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey());
            return carryWi.getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftPkey();
        });

        final String delayType = "USERDELAY";
        CraneActivityModel activityModel = new CraneActivityModel();
        activityModel.createWqCdt(delayType)
                .withProperty(CraneDelayTypeBuilder.IS_DISPATCH_STOPPED, true);
        // The activity has the same shape as in the shift test. Only the dispatched truck differs,
        // and it leaves the move out of the blocking check.
        activityModel.createCaForShiftPkey(workShiftPkey)
                .ofDelayType(delayType)
                .startingAt(builder.getReferenceDate())
                .withDurationMins(10L)
                .withStatus(CaPlanStatusEnum.CLERK_STARTED);

        // One move remaining in the sequencer's result shows the dispatched move was not blocked
        // away.
        harness().writeModel(activityModel);

        // Check that move has not been blocked
        runRtgSequencer(builder.getLaneName())
                .assertMoveCount(1);
    }

    /**
     * This test should help to guarantee that only one occurrence of each activity found to stop dispatch is returned
     */
    @Test
    public void testFindDispatchStoppedCraneActivities() {
        // Set up a simple move, with all base references
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .withMoveKind(WiMoveKindEnum.VeslLoad);
        harness().writeModels(builder);

        // Used in lambdas for easier access
        AtomicLong workQueuePkey = new AtomicLong();
        AtomicLong workShiftPkey = new AtomicLong();
        session().openAndRun(() -> {
            WorkInstruction carryWi = getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey());
            workQueuePkey.set(carryWi.getWiWorkQueue().getWqGkey());
            workShiftPkey.set(carryWi.getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftPkey());
        });

        final String delayTypeStop = "DELAYSTOP";
        final String delayTypeOther = "DELAYOTHER";

        // Set up some QC activities, and track whether they are expected to be returned by the query
        CraneActivityModel activityModel = new CraneActivityModel();
        // Only the builders added to this set are expected back from the query; the others are
        // decoys.
        Set<CraneActivityBuilder> expectedQueryResults = new HashSet<>();

        // Two delay types differ only in the dispatch-stopped flag, so each active decoy below is
        // excluded by its type alone.
        activityModel.createShiftWqCdt(delayTypeStop).withProperty(CraneDelayTypeBuilder.IS_DISPATCH_STOPPED, true);
        activityModel.createShiftWqCdt(delayTypeOther).withProperty(CraneDelayTypeBuilder.IS_DISPATCH_STOPPED, false);

        // Work shift activity for actual stop, but currently active - use this
        CraneActivityBuilder workShiftActivity0 = activityModel.createCaForShiftPkey(workShiftPkey.get())
                .ofDelayType(delayTypeStop)
                .startingAt(builder.getReferenceDate())
                .withDurationMins(10L)
                .withStatus(CaPlanStatusEnum.CLERK_STARTED);

        // Work shift activity for actual stop, but NOT active - do NOT use this
        activityModel.createCaForShiftPkey(workShiftPkey.get())
                .ofDelayType(delayTypeStop)
                .startingAt(builder.getReferenceDate())
                .withDurationMins(10L)
                .withStatus(CaPlanStatusEnum.CLERK_STOPPED);
        
        // Work shift activity for different delay, and active - do NOT use this
        activityModel.createCaForShiftPkey(workShiftPkey.get())
                .ofDelayType(delayTypeOther)
                .startingAt(builder.getReferenceDate())
                .withDurationMins(10L)
                .withStatus(CaPlanStatusEnum.CLERK_STARTED);

        // Of the three shift activities, only this one is expected.
        expectedQueryResults.add(workShiftActivity0);

        // Work queue activity with stopping - use this
        CraneActivityBuilder workQueueActivity0 = activityModel.createPreWqCaForWq(workQueuePkey.get())
                .ofDelayType(delayTypeStop)
                .withStatus(CaPlanStatusEnum.CLERK_STARTED);

        // Work queue activity for actual stop, but NOT active - do NOT use this
        activityModel.createPreWqCaForWq(workQueuePkey.get())
                .ofDelayType(delayTypeStop)
                .withStatus(CaPlanStatusEnum.CLERK_STOPPED);

        // Work queue activity for different delay, and active - do NOT use this
        activityModel.createPreWqCaForWq(workQueuePkey.get())
                .ofDelayType(delayTypeOther)
                .withStatus(CaPlanStatusEnum.CLERK_STARTED);

        // Of the three queue activities, only this one is expected.
        expectedQueryResults.add(workQueueActivity0);

        // Writing complete, now test queries
        harness().writeModel(activityModel);
        // Queries need an open session, so every component built below runs inside it.
        session().openAndRun(() -> {
            // No indexed work shifts or work queues, expect empty result
            RtgCraneActivityComponent component = new RtgCraneActivityComponent();
            // With no keys collected, the result is empty even though six activities exist.
            assertTrue(component.findDispatchStoppedCraneActivities().isEmpty());

            // Work queue active
            component = new RtgCraneActivityComponent();
            // With only the queue key, one of the three queue activities passes both the status
            // and delay-type filters, so size 1.
            component._workQueuePkeys.add(workQueuePkey.get());
            // Only one activity will be returned
            assertEquals(1,
                    component.findDispatchStoppedCraneActivities().size());

            // Work shift active
            component = new RtgCraneActivityComponent();
            // With only the shift key, the queue activities are out of reach, and again one of
            // three shift activities passes.
            component._workShiftPkeys.add(workShiftPkey.get());
            // Only the work shift activity will be returned
            assertEquals(1,
                    component.findDispatchStoppedCraneActivities().size());

            // Work queue and shift active
            component = new RtgCraneActivityComponent();
            // With both keys, the expected result is the two started stopping activities, one per
            // key.
            component._workShiftPkeys.add(workShiftPkey.get());
            component._workQueuePkeys.add(workQueuePkey.get());

            // Comparing gkey sets below checks which activities came back.
            List<CraneActivity> activities = component.findDispatchStoppedCraneActivities();
            // Expected result contains the active stopping activity from both the work queue and the work shift
            Set<Long> expectedGkeys = expectedQueryResults.stream()
                    .map(CraneActivityBuilder::getCraneActivityGkey)
                    .collect(Collectors.toSet());
            Set<Long> foundGkeys = activities.stream()
                    .map(CraneActivityHbr::getCraneactivityGkey)
                    .collect(Collectors.toSet());
            // Sets built from builder gkeys and query gkeys must match, for example {shift
            // activity gkey, queue activity gkey}.
            assertEquals("unexpected query results", expectedGkeys, foundGkeys);
        });
    }

    @Test
    public void testIsCraneActivityCurrent() {
        CraneActivity craneActivity = createMock(CraneActivity.class);
        // The three return values are consumed one per call, in order, so each assertion below
        // sees the next status.
        expect(craneActivity.getCraneactivityPlanStatusEnum())
                .andReturn(CaPlanStatusEnum.CLERK_STARTED)
                .andReturn(CaPlanStatusEnum.CLERK_STOPPED)
                .andReturn(CaPlanStatusEnum.PRE_PLANNED);
        replay(craneActivity);

        RtgCraneActivityComponent component = new RtgCraneActivityComponent();
        // CLERK_STARTED is current, while CLERK_STOPPED and PRE_PLANNED are not, matching the
        // status filter in the query test.
        assertTrue(component.isCraneActivityCurrent(craneActivity));
        assertFalse(component.isCraneActivityCurrent(craneActivity));
        assertFalse(component.isCraneActivityCurrent(craneActivity));

        verify(craneActivity);
    }

    @Test
    public void testBlockMovesRelatedToCraneActivity() {
        // The activity's positioning object key is the lookup key into _indexedMoves, so the move
        // is stored under the same 2222.
        Long pkey = 2222L;

        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        // A nice mock answers unexpected calls with defaults, so calls on the activity other than
        // the key lookup do not fail the test.
        CraneActivity craneActivity = createNiceMock(CraneActivity.class);

        Capture<UserMessage> userMessage = new Capture<>();

        expect(craneActivity.getCraneactivityPositioningObjPkey()).andReturn(pkey).anyTimes();
        expect(move.getState()).andReturn(INCLUDED);
        // EasyMock needs matchers for every argument once one is used, hence eq around the level.
        // The capture keeps the UserMessage for inspection.
        move.setStateBlocked(eq(Level.DEBUG), capture(userMessage));
        // setStateBlocked is void, so expectLastCall records it as one expected call.
        expectLastCall();
        replay(move, craneActivity);

        RtgCraneActivityComponent component = new RtgCraneActivityComponent();
        // _indexedMoves accepts single puts per key, while get returns the list of moves under
        // that key.
        component._indexedMoves.put(pkey, move);
        component.blockMovesRelatedToCraneActivity(craneActivity);

        // The reason given to the move must use the crane activity message key.
        assertEquals(RTG_SEQUENCER_CRANE_ACTIVITY, userMessage.getValue().getMessageKey());

        verify(move, craneActivity);
    }

    @Test
    public void testBlockMovesRelatedToCraneActivityAlreadyBlocked() {
        Long pkey = 2222L;

        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        CraneActivity craneActivity = createNiceMock(CraneActivity.class);

        expect(craneActivity.getCraneactivityPositioningObjPkey()).andReturn(pkey).anyTimes();
        // No setStateBlocked call is recorded, so a move already BLOCKED must be skipped; blocking
        // it again would throw here.
        expect(move.getState()).andReturn(BLOCKED);
        replay(move, craneActivity);

        RtgCraneActivityComponent component = new RtgCraneActivityComponent();
        component._indexedMoves.put(pkey, move);
        component.blockMovesRelatedToCraneActivity(craneActivity);

        verify(move, craneActivity);
    }

    @Test
    public void testGetLoggableString() {
        // Every getter of the nice mock returns null, zero or false, so the string must be
        // buildable from such default values.
        CraneActivity craneActivity = createNiceMock(CraneActivity.class);
        replay(craneActivity);

        RtgCraneActivityComponent component = new RtgCraneActivityComponent();
        // Only checks that building the string does not fail
        component.getLoggableString(craneActivity);
    }

    @Test
    public void testComponentIsPresentInConfigProvider() {
        // The system single work instruction configuration must register the component, or the
        // harness tests above would run the sequencer without it.
        RtgSequencerTestConfigProvider configProvider = getRtgSequencerSingleWiConfigForSystem();
        assertNotNull(configProvider.getComponent(RtgCraneActivityComponent.class));
    }
}
