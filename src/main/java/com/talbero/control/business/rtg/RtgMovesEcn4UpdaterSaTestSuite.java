/*
 * Tests for RtgMovesEcn4Updater in two styles. The model tests build an in-memory RTG model with
 * RtgModelBuilder, pass a list of cranes to buildBentoNode, and inspect the returned tree: a
 * "YardCraneJobListUpdate" root, one "yardCraneGroup" per reported crane, and one job child per
 * published move, identified by "workInstructionPKey". The sequencer tests write models through
 * the harness, start a TestBentoServer, run the sequencer once per lane, and check what the server
 * received, including that a second run over an unchanged model sends nothing. The static
 * RtgMovesEcn4Updater.BENTO_CACHE is shared state, so it is invalidated before every test. Each
 * server test shuts its server down in a finally block.
 */
package com.talbero.control.business.rtg;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.business.ecn4.Ecn4BentoClient;
import com.talbero.argo.business.xps.TpcClient;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test suite for ECN4 RTG Moves Updater
 */
public class RtgMovesEcn4UpdaterSaTestSuite extends BaseN4Test implements RtgMixin {
    /**
     * Per-crane job cap passed to most updater instances. No test here gives a crane more than two
     * moves, so a cap of 50 never trims a group. Only testBuildBentoNodeFilterTooManyMoves uses a
     * smaller cap.
     */
    private static final int MAX_JOBS = 50;

    /**
     * BENTO_CACHE is static, so its contents outlive a single updater instance and a single test.
     * JUnit runs this before every test, which keeps entries left by one test out of the next.
     * testBuildBentoNode also calls it directly between its scenarios.
     */
    @Before
    public void clearBentoCache() {
        RtgMovesEcn4Updater.BENTO_CACHE.invalidateAll();
    }

    @Before
    public void configureLogs() {
        // Raises logging for the updater, the client, and the test server so their trace and debug
        // output is captured. This setup does not depend on the cache being cleared first, so the
        // unspecified order between the two @Before methods does not matter.
        _loggers.setLevel(RtgMovesEcn4Updater.class, Level.TRACE);
        _loggers.setLevel(Ecn4BentoClient.class, Level.DEBUG);
        _loggers.setLevel(TestBentoServer.class, Level.DEBUG);
    }

    /**
     * No TestBentoServer is started in this test, so the sequencer's connection attempt is
     * expected to be refused.
     */
    @Test
    public void testErrorHandlingWhenEcn4Unavailable() {
        RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(1);
        // Marks the crane as not automated, as every sequencer-driven test here does for the
        // cranes it configures.
        builder.crane(0)
                .withProperty(RtgModelBuilder.IS_AUTO, Boolean.FALSE);
        // Persists the model, because runRtgSequencer receives only a lane name and must load the
        // model itself.
        harness().writeModel(builder);
        // We must log the error that TpcClient couldn't connect at ERROR level,
        // but we shall not throw/log a stack trace.
        Predicate<LoggingEvent> predicate = (e)->
                e.getThrowableInformation() == null &&
                        e.getLevel() == Level.ERROR &&
                        e.getMessage().toString().contains("Connection refused");
        // The expectation is registered before the sequencer runs so the ERROR event it logs can
        // be matched. All three conditions in the predicate must hold for one event: no throwable
        // attached, ERROR level, and the refused-connection text.
        _loggers.expect(TpcClient.class).withMessageMatching(predicate, "expecting 'Connection refused' logged at ERROR with no stack trace");
        runRtgSequencer(builder.getLaneName());
    }

    /**
     * Three scenarios share one updater: crane0 alone, crane1 alone, then both. crane0's workload
     * values are 2/1 and crane1's are 1/2. Swapping them lets the combined scenario tell
     * cheWorkload from cheWorkloadPredeck and one crane's group from the other's.
     */
    @Test
    public void testBuildBentoNode() {
        // crane A has two moves
        // create CHE 1 which has two moves
        // create CHE 2 which has no moves
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 2L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 1L);
        IRtgCrane crane1 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 1L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 2L);
        // This move is not kept in a variable. It is crane0's first assignment, so the test
        // expects it as job index 0 and checks move1 at index 1.
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(0));
        IRtgMove move1 = builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 2, 1))
                .to(builder.coordinate("A1", 5, 2, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(0));

        // CHE 1 test
        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(MAX_JOBS);

        // Clears the cache again even though @Before already ran, so each of the three builds in
        // this method starts from an empty cache.
        clearBentoCache();
        List<IRtgCrane> craneList = new ArrayList<>(Collections.singletonList(crane0));
        BentoNode rootNode = updater.buildBentoNode(craneList);

        TestCase.assertNotNull(rootNode);
        Assert.assertEquals("YardCraneJobListUpdate", rootNode.getName());

        // getOnlyElement throws unless the root has exactly one child, so this also asserts that a
        // single-crane list yields a single group.
        BentoNode groupNode = Iterables.getOnlyElement(rootNode.getNodes());
        Assert.assertEquals("yardCraneGroup", groupNode.getName());

        Assert.assertEquals("che natural key", crane0.getCheName(), groupNode.getString("cheNaturalKey"));
        Assert.assertEquals("unexpected number of assignments", 2L, groupNode.getNodesCount());

        // Index 1 is the second job; it is expected to be move1, the second move assigned to
        // crane0, so the job order follows assignment order.
        BentoNode jobNode = Iterables.get(groupNode.getNodes(), 1);
        Assert.assertEquals("wi natural key", (long) move1.findResource(IRtgMove.LIFT_WI_PKEY), jobNode.getLong("workInstructionPKey"));


        // CHE 2 test
        clearBentoCache();
        List<IRtgCrane> craneList1 = new ArrayList<>(Collections.singletonList(crane1));
        rootNode = updater.buildBentoNode(craneList1);

        TestCase.assertNotNull(rootNode);
        Assert.assertEquals("YardCraneJobListUpdate", rootNode.getName());

        groupNode = Iterables.getOnlyElement(rootNode.getNodes());
        Assert.assertEquals("" +
                "che natural key", crane1.getCheName(), groupNode.getString("cheNaturalKey"));
        Assert.assertEquals("yardCraneGroup", groupNode.getName());

        // A crane with no moves still gets a group, with zero job children. Compare the withheld
        // case below, where the crane is dropped from the root entirely.
        Assert.assertEquals("unexpected number of assignments", 0L, groupNode.getNodesCount());


        // CHE 1 & 2 test
        clearBentoCache();
        List<IRtgCrane> craneList2 = new ArrayList<>(Arrays.asList(crane0, crane1));
        rootNode = updater.buildBentoNode(craneList2);

        TestCase.assertNotNull(rootNode);
        Assert.assertEquals("YardCraneJobListUpdate", rootNode.getName());

        // Groups are read in sequence, so the assertions expect them in the same order as the
        // input list: crane0 first, then crane1.
        Iterator<BentoNode> assignmentGroupNodes = rootNode.getNodes().iterator();
        groupNode = assignmentGroupNodes.next();
        Assert.assertEquals("yardCraneGroup", groupNode.getName());

        Assert.assertEquals("che natural key", crane0.getCheName(), groupNode.getString("cheNaturalKey"));
        Assert.assertEquals("unexpected number of assignments", 2L, groupNode.getNodesCount());

        jobNode = Iterables.get(groupNode.getNodes(), 1);
        Assert.assertEquals("wi natural key", (long) move1.findResource(IRtgMove.LIFT_WI_PKEY), jobNode.getLong("workInstructionPKey"));
        // Workloads are only checked in this combined scenario. The expected values 2 and 1 are
        // exactly what crane0 was built with on its WORKLOAD and WORKLOAD_PREDECK properties.
        Assert.assertEquals("che0 workload", 2L, groupNode.getLong("cheWorkload"));
        Assert.assertEquals("che0 predeck workload", 1L, groupNode.getLong("cheWorkloadPredeck"));

        groupNode = assignmentGroupNodes.next();
        Assert.assertEquals("che natural key", crane1.getCheName(), groupNode.getString("cheNaturalKey"));
        Assert.assertEquals("yardCraneGroup", groupNode.getName());

        Assert.assertEquals("unexpected number of assignments", 0L, groupNode.getNodesCount());
        // crane1's workload values are the reverse of crane0's (1 and 2), so a group carrying the
        // other crane's values would fail here.
        Assert.assertEquals("che1 workload", 1L, groupNode.getLong("cheWorkload"));
        Assert.assertEquals("che1 predeck workload", 2L, groupNode.getLong("cheWorkloadPredeck"));
    }

    /**
     * When a crane's moves are withheld from ECN4, that crane is left out of the update.
     */
    @Test
    public void testBuildBentoNodeWithheldMoves() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);
        // Only this crane sets WITHHOLD_ASSIGNMENTS_FROM_ECN4. Each crane gets one move below, so
        // both would have something to report.
        IRtgCrane crane1 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L)
                .withProperty(IRtgCrane.WITHHOLD_ASSIGNMENTS_FROM_ECN4, true);

        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(0));
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 2, 1))
                .to(builder.coordinate("A1", 5, 2, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(1));

        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(MAX_JOBS);
        List<IRtgCrane> craneList = Arrays.asList(crane0, crane1);
        BentoNode rootNode = updater.buildBentoNode(craneList);

        // Only CHE0 is reported, since CHE1's assignments are withheld from ECN4.
        Assert.assertEquals(1L, rootNode.getNodesCount());
        // The check is on the only remaining group. With crane1 withheld, the root count asserted
        // above is 1 rather than 2.
        BentoNode crane0Node = Iterables.get(rootNode.getNodes(), 0);
        TestCase.assertNotNull("crane 0 node", crane0Node);
    }

    /**
     * When a crane's current move, the move currently driven, is provided, we should include that
     * move with the list of other moves assigned to that crane.
     */
    @Test
    public void testBuildBentoNodeIncludesCurrentMove() {
        // crane A has two moves
        // create CHE 1 which has two moves
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);
        // move0 is attached with asCurrentMoveForCrane instead of assignTo. The assertions below
        // expect it to be published alongside the assigned move, and ahead of it.
        IRtgMove move0 = builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .asCurrentMoveForCrane(crane0);

        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 2, 1))
                .to(builder.coordinate("A1", 5, 2, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(0));

        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(MAX_JOBS);
        List<IRtgCrane> craneList = new ArrayList<>(Collections.singletonList(crane0));

        BentoNode rootNode = updater.buildBentoNode(craneList);

        BentoNode groupNode = Iterables.getOnlyElement(rootNode.getNodes());
        Assert.assertEquals("yardCraneGroup", groupNode.getName());
        Assert.assertEquals("unexpected number of assignments", 2L, groupNode.getNodesCount());
        // findFirst takes the first job node. Its workInstructionPKey attribute object must equal
        // move0's stored value under Object equality, so the current move is expected first in the
        // list.
        Assert.assertEquals(move0.getValue(IRtgMove.LIFT_WI_PKEY), groupNode.getNodes().stream().findFirst().get().findAttribute("workInstructionPKey").getValueAsObject());
    }

    /**
     * Moves that are missing a value for the required workInstructionPKey must not be
     * included in the Bento tree.
     */
    @Test
    public void testBuildBentoNodeIgnoresMovesMissingWi() {
        // crane A has two moves
        // create CHE 1 which has two moves
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // Two moves are assigned to this crane below. Only the second carries LIFT_WI_PKEY.
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);
        // move0 has no WI
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .assignTo(crane0);

        // move1 has a WI
        IRtgMove move1 = builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 2, 1))
                .to(builder.coordinate("A1", 5, 2, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(0));

        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(MAX_JOBS);
        List<IRtgCrane> craneList = new ArrayList<>(Collections.singletonList(crane0));

        BentoNode rootNode = updater.buildBentoNode(craneList);

        BentoNode groupNode = Iterables.getOnlyElement(rootNode.getNodes());
        Assert.assertEquals("yardCraneGroup", groupNode.getName());
        // Two moves are assigned but one is expected, because the move without LIFT_WI_PKEY is
        // excluded.
        Assert.assertEquals("unexpected number of assignments", 1L, groupNode.getNodesCount());

        // We should have only one move in the CHE's array, and it should be move1
        BentoNode jobNode = Iterables.getOnlyElement(groupNode.getNodes());
        Assert.assertEquals("unexpected wi pkey", (long) move1.findResource(IRtgMove.LIFT_WI_PKEY), jobNode.getLong("workInstructionPKey"));
    }

    /**
     * An outbound YardShift move from yard row A1 to T1 with ready-to-execute set. The move is
     * expected to be published. Compare testBuildBentoNodeWithMoveIsNotMarkedForPriority, where
     * the same move with ready-to-execute false yields zero jobs.
     */
    @Test
    public void testBuildBentoNodeIncludesTransferOutRehandle() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("T1", 1, 1, 1))
                .withMoveKind(WiMoveKindEnum.YardShift)
                .withProperty(IRtgMove.LIFT_WI_PKEY, 1L)
                .withReadyToExecute(true)
                .assignTo(crane0);

        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(MAX_JOBS);
        BentoNode rootNode = updater.buildBentoNode(Collections.singletonList(crane0));
        BentoNode groupNode = Iterables.getOnlyElement(rootNode.getNodes());

        Assert.assertEquals("unexpected number of assignments", 1L, groupNode.getNodesCount());
    }

    /***
     * Move wi should not be included in ECN4 Schedule if wi is not ready for dispatch.
     */
    @Test
    public void testBuildBentoNodeIgnoresUndispatchedMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);

        // Built without a truck arrival setting, unlike the moves in the twin-move test, which set
        // one explicitly.
        IRtgMove move = builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(crane0);

        // A precondition check: the builder's default outbound move has a NOT_DISPATCHED truck
        // stage. This ties the zero-job result below to that stage.
        Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, move.getTruckArrivalStage());

        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(MAX_JOBS);
        List<IRtgCrane> craneList = new ArrayList<>(Collections.singletonList(crane0));

        BentoNode rootNode = updater.buildBentoNode(craneList);

        BentoNode groupNode = Iterables.getOnlyElement(rootNode.getNodes());
        Assert.assertEquals("yardCraneGroup", groupNode.getName());

        Assert.assertEquals("unexpected number of assignments", 0L, groupNode.getNodesCount());
    }

    /**
     * Ensure no more than the maximum number of jobs is published per crane.
     */
    @Test
    @SuppressWarnings("SameParameterValue")
    public void testBuildBentoNodeFilterTooManyMoves() {
        // Two cranes with two moves each, built with a cap of 1 instead of MAX_JOBS.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);
        IRtgCrane crane1 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);

        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 2, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(0));
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 3, 1, 1))
                .to(builder.coordinate("A1", 4, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(0));

        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 5, 1, 1))
                .to(builder.coordinate("A1", 6, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(1));
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 7, 1, 1))
                .to(builder.coordinate("A1", 8, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(builder.crane(1));

        // only publish 1 move per crane
        final int maxJobCount = 1;
        // With the cap at 1 and two assigned moves per crane, each group is expected to be trimmed
        // from 2 jobs to 1.
        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(maxJobCount);
        List<IRtgCrane> craneList = Arrays.asList(crane0, crane1);

        BentoNode rootNode = updater.buildBentoNode(craneList);

        // The assertion runs once for each group present under the root.
        rootNode.getNodes().forEach(g ->
                Assert.assertEquals("unexpected number of entries", 1L, g.getNodesCount()));
    }

    /**
     * The same YardShift move as the not-marked test, not ready to execute but marked for
     * priority. The expected one job shows that priority marking alone is enough for it to be
     * published.
     */
    @Test
    public void testBuildBentoNodeWithMoveIsMarkedForPriority() {
        //Move is Yard shift type
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("T1", 1, 1, 1))
                .withMoveKind(WiMoveKindEnum.YardShift)
                .withProperty(IRtgMove.LIFT_WI_PKEY, 1L)
                .withMarkedForPriority()
                .withReadyToExecute(false)
                .assignTo(crane0);

        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(MAX_JOBS);
        BentoNode rootNode = updater.buildBentoNode(Collections.singletonList(crane0));
        BentoNode groupNode = Iterables.getOnlyElement(rootNode.getNodes());
        Assert.assertEquals("unexpected number of assignments", 1L, groupNode.getNodesCount());
    }

    /**
     * Identical to the priority test except that withMarkedForPriority is not called, and zero
     * jobs are expected. The pair isolates the priority flag as the only difference.
     */
    @Test
    public void testBuildBentoNodeWithMoveIsNotMarkedForPriority() {
        //Move is Yard shift type
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.IS_AUTOMATED, false)
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("T1", 1, 1, 1))
                .withMoveKind(WiMoveKindEnum.YardShift)
                .withProperty(IRtgMove.LIFT_WI_PKEY, 1L)
                .withReadyToExecute(false)
                .assignTo(crane0);

        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(MAX_JOBS);
        BentoNode rootNode = updater.buildBentoNode(Collections.singletonList(crane0));
        BentoNode groupNode = Iterables.getOnlyElement(rootNode.getNodes());
        Assert.assertEquals("unexpected number of assignments", 0L, groupNode.getNodesCount());
    }

    /**
     * Test the logic that filters runs of BentoNode updates down to only the new ones.
     */
    @Test
    public void testCachedNewCraneNodedHash() {
        // The crane gets an explicit CHE gkey. The move created below is not assigned at first, so
        // schedule0 is the crane's schedule with no jobs.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.WORKLOAD, 0L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 0L);
        crane.setCheGkey(2222L);
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next());

        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(MAX_JOBS);

        List<IRtgCrane> craneList = new ArrayList<>(Collections.singletonList(crane));
        BentoNode schedule0 = updater.buildBentoNode(craneList);
        // For a given CHE name, the first call with a schedule returns true and an immediate
        // repeat with the same schedule returns false.
        Assert.assertTrue(updater.cachedNewCraneNodedHash(crane.getCheName(), schedule0));
        Assert.assertFalse(updater.cachedNewCraneNodedHash(crane.getCheName(), schedule0));

        // assign the move
        builder.move(0).assignTo(crane);
        // After the move is assigned, the rebuilt schedule differs from schedule0, so the sequence
        // starts over: true, then false.
        BentoNode schedule1 = updater.buildBentoNode(craneList);
        Assert.assertTrue(updater.cachedNewCraneNodedHash(crane.getCheName(), schedule1));
        Assert.assertFalse(updater.cachedNewCraneNodedHash(crane.getCheName(), schedule1));
        // Going back to schedule0 returns true again. A schedule counts as new whenever it differs
        // from the one recorded by the previous call for that name, even if it was seen earlier.
        Assert.assertTrue(updater.cachedNewCraneNodedHash(crane.getCheName(), schedule0));
    }

    /**
     * Run the sequencer twice on one lane; only the first run should send an update.
     *
     * 1. Run the logic
     * 2. Observe one message
     * 3. Run the logic
     * 4. Observe no messages
     */
    @Test
    public void testStatusHandlerSendsUpdatesOneLane() throws InterruptedException, TimeoutException {
        // Add 1 move to two blocks and add a CHE to each block. This way we'll have 2 bento root keys, but one of them
        // will have a child (assignment) while the other won't.
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
        // createIntrastackMoves(2) supplies the moves and crane 0. The extra crane covering block
        // A2 gives the second root key described in the comment above.
        builder.crane(0)
                .withProperty(RtgModelBuilder.IS_AUTO, Boolean.FALSE);
        builder.createCrane()
                .coveringEntireBlock("A2")
                .withProperty(RtgModelBuilder.IS_AUTO, Boolean.FALSE);
        harness().writeModel(builder);

        // start the server
        TestBentoServer server = startServer();

        // The finally block shuts the server down even when an assertion fails, because every
        // server test starts its server on the same fixed port.
        try {
            runRtgSequencer(builder.getLaneName());

            // observe one message
            List<Message> messages = server.awaitMessages(1, 100, TimeUnit.MILLISECONDS);
            // Every received message is expected to carry message ID 8.
            messages.forEach(m ->
                    Assert.assertEquals(8, m.getMessageID()));

            // now run the logic again.

            runRtgSequencer(builder.getLaneName());

            // now observe no message
            List<Message> messagesNone = null;
            // The expected path here is a TimeoutException, which leaves messagesNone null. If a
            // second message arrives within 100 ms, a list is returned and the assertNull below
            // fails.
            try {
                messagesNone = server.awaitMessages(1, 100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
            }
            Assert.assertNull("server should not receive any more messages", messagesNone);
        } finally {
            server.shutdown();
        }
    }

    /**
     * Similar to above, but add lane B to the model and see how it reacts from another setup.
     */
    @Test
    public void testStatusHandlerSendsUpdatesTwoLanes() throws InterruptedException, TimeoutException {

        // lane A has a single move
        RtgModelBuilder builderA = RtgModelFactory.createIntrastackMoves(1);
        // Lane A reuses the factory model with one move. Lane B gets its own crane and an
        // unassigned move, so its schedule has a group with no jobs.
        builderA.crane(0)
                .withProperty(RtgModelBuilder.IS_AUTO, Boolean.FALSE);

        // lane B also has a move
        RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
        // lane B has one crane; its move isn't assigned.
        builderB.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.IS_AUTO, Boolean.FALSE);
        builderB.createIntrastackMove()
                .from(builderB.coordinate("BB", 1, 1, 1))
                .to(builderB.coordinate("BB", 1, 2, 1));
        // Both lane models are written before any run, so each sequencer run can find its lane.
        harness().writeModels(builderA, builderB);

        // start the server
        TestBentoServer server = startServer();

        try {
            runRtgSequencer(builderA.getLaneName());
            // The sequencer works on one lane per call, so two runs are needed to produce the two
            // expected messages.
            runRtgSequencer(builderB.getLaneName());

            // observe two messages
            List<Message> messages = server.awaitMessages(2, 100, TimeUnit.MILLISECONDS);
            messages.forEach(m ->
                    Assert.assertEquals(8, m.getMessageID()));

            // now run the logic again.
            runRtgSequencer(builderA.getLaneName());
            // Second runs over both unchanged lanes. No new messages are expected.
            runRtgSequencer(builderB.getLaneName());

            // now observe no messages
            Assert.assertEquals("server should not receive any more messages",
                    0, server.getReceivedMessages().size());
        } finally {
            server.shutdown();
        }
    }

    /**
     * Two lanes with one non-automated crane each. One inbound discharge move is created per lane,
     * and both moves share a single truck.
     */
    @Test
    public void testStatusHandlerSendsUpdatesTwoLanesTwinMoves() throws InterruptedException, TimeoutException {

        // lane A has a single move & single crane
        RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
        builderA.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.IS_AUTO, Boolean.FALSE);

        // lane B has a single move & single crane
        RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
        builderB.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.IS_AUTO, Boolean.FALSE);

        // Create a twin set of moves
        IRtgMove move1 = builderA
                .createInboundMove()
                .withMoveKind(WiMoveKindEnum.VeslDisch)
                .to(builderA.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));

        // withTruck(move1.getTruck()) puts move2 on the same truck as move1, making the two moves
        // twins across lanes.
        IRtgMove move2 = builderB
                .createInboundMove()
                .withMoveKind(WiMoveKindEnum.VeslDisch)
                .to(builderB.coordinate("BB", 1, 1, 1))
                .withTruck(move1.getTruck());

        // Update the shared truck's slot positions on the carriage.
        move1.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
        // The twins are given different carriage slot values, "1" for move1 and "3" for move2.
        move2.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "3");

        harness().writeModels(builderA, builderB);

        updateTrkEcParameters("0", "0");

        // start the server
        TestBentoServer server = startServer();

        try {
            // Each lane is run separately. Two messages are expected, one per lane.
            runRtgSequencer(builderA.getLaneName());
            runRtgSequencer(builderB.getLaneName());

            // observe two messages
            List<Message> messages = server.awaitMessages(2, 100, TimeUnit.MILLISECONDS);
            messages.forEach(m ->
                    Assert.assertEquals(8, m.getMessageID()));

            // Each message should appear with exactly 1 move. This logic is not
            // picky about which move.
            messages.forEach(m -> {
                // Removing every non-alphanumeric character strips quotes, braces, separators and
                // whitespace from the serialized payload, so the count below does not depend on
                // how the message data is formatted.
                String messageStripped = m.getData().toString().replaceAll("[^a-zA-Z0-9]", "");

                // simply count the number of ".. workInstructionPKey" to determine the # of moves
                Assert.assertEquals(1, StringUtils.countMatches(messageStripped, "workInstructionPKey"));
            });

        } finally {
            server.shutdown();
        }
    }

    /**
     * Test case to ensure that the predeck ECN4 crane is notified if there's a predeck move and deckside CHE.
     * <p>
     * Make a deck-side crane working one move which is waiting for a predeck move. Send the ECN4 message. Investigate
     * the payload to ensure that the other crane is mentioned.
     */
    @Test
    public void testStatusHandlerSendsUpdatesWaitForCrane() throws InterruptedException, TimeoutException {
        // crane0 was last seen at bay 1 and crane1 at bay 4, and both have workload 1 and predeck
        // workload 1.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane()
                .withLastKnownPosition(builder.coordinate("A1", 1, 1, 1))
                .coveringEntireLane()
                .withProperty(RtgModelBuilder.IS_AUTO, Boolean.FALSE)
                .withProperty(IRtgCrane.WORKLOAD, 1L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 1L);

        IRtgCrane crane1 = builder.createCrane()
                .withLastKnownPosition(builder.coordinate("A1", 4, 1, 1))
                .coveringEntireLane()
                .withProperty(RtgModelBuilder.IS_AUTO, Boolean.FALSE)
                .withProperty(IRtgCrane.WORKLOAD, 1L)
                .withProperty(IRtgCrane.WORKLOAD_PREDECK, 1L);

        // Create a move on the deck side. This should be assigned to crane0.
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(crane0)
                .writeRtgMoveEntity();

        // Create a move on the deck side, that runs into the predeck. This should be assigned to crane1.
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 4, 1, 1))
                .to(builder.coordinate("A1", 9, 1, 1))
                .withProperty(IRtgMove.LIFT_WI_PKEY, UniquePkeys.next())
                .assignTo(crane1)
                .writeRtgMoveEntity();

        // The moves were already written with writeRtgMoveEntity. Writing the whole model here
        // stores the cranes as well before the sequencer run.
        harness().writeModel(builder);
        TestBentoServer server = startServer();

        try {
            runRtgSequencer(builder.getLaneName());

            // observe one message
            List<Message> messages = server.awaitMessages(1, 200, TimeUnit.MILLISECONDS);
            messages.forEach(m -> Assert.assertEquals(8, m.getMessageID()));

            // Inspect the message payload for WaitForCrane entries.
            Message message = messages.get(0);
            // After stripping, a label and the value that follows it become adjacent. That is why
            // the checks below can look for "WaitForCrane" directly followed by a CHE name.
            String messageStripped = message.getData().toString().replaceAll("[^a-zA-Z0-9]", "");
            // The payload is expected to name crane1, the crane with the move from bay 4 to bay 9,
            // as the crane to wait for, and never to name crane0 that way.
            Assert.assertTrue(messageStripped.contains("WaitForCrane" + crane1.getCheName()));
            Assert.assertFalse(messageStripped.contains("WaitForCrane" + crane0.getCheName()));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Every call creates and starts a server on fixed port 8888. start() returns the server, so
     * the started instance is what the caller receives. Each caller shuts it down in a finally
     * block before the next server test starts another.
     */
    TestBentoServer startServer() {
        return new TestBentoServer(8888).start();
    }
}
