/*
 * Checks the preferred sequences that the yard crane problem data derives from an ASC block model.
 * Each test builds a block with one crane covering the whole lane and last known at stack B 5 1,
 * then adds moves of a single kind that carry emt times or truck states. It turns the builder into
 * YardCraneProblemData through createTestShell and fetches one PreferredSequence by name. It then
 * asserts which moves the sequence includes and how compare ranks pairs, reading moves back with
 * builder.move(i) as the i-th move created.
 */
package com.talbero.control.business.asc;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Assert;
import org.junit.Test;

public class AscPreferredSequenceSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    /**
     * The assertions read compare as -1 when the first move ranks ahead, 1 when it ranks behind
     * and 0 for a tie.
     */
    @Test public void testPreferredSequenceOrderLoadMovesByEmt() {
        RtgModelBuilder builder = RtgModelFactory.newAscBlock();

        builder.createCrane()
            .coveringEntireLane()
            .withLastKnownPosition(builder.stack("B", 5, 1));

        // create three vessel loads for the crane
        Date timeNow = ArgoUtils.timeNow();
        builder.createOutboundMove().from(builder.coordinate("B",4,1,1)).to(builder.coordinate("L", 1, 1,1))
        .withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(timeNow);

        builder.createOutboundMove().from(builder.coordinate("B",4,1,1)).to(builder.coordinate("L", 1, 1,1))
            .withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(DateUtils.addSeconds(timeNow,20));

        builder.createOutboundMove().from(builder.coordinate("B",4,1,1)).to(builder.coordinate("L", 1, 1,1))
            .withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(DateUtils.addSeconds(timeNow,25));

        // The cast expects createTestShell to yield YardCraneProblemData, and the string key must
        // equal the name the sequence is registered under, so renaming a sequence means changing
        // these keys.
        YardCraneProblemData problemData = (YardCraneProblemData) createTestShell(builder).getProblemData();
        PreferredSequence seq = problemData.getPreferredSequences().get("order vessel loads by emt");

        Assert.assertEquals(3, seq.getIncludedJobs().length);
        // Move 0 has an emt 20 s and 25 s earlier than moves 1 and 2, so it is expected to rank
        // first against both.
        Assert.assertEquals(-1, seq.compare(builder.move(0), builder.move(1)));
        Assert.assertEquals(-1, seq.compare(builder.move(0), builder.move(2)));
        // Only 5 s separate moves 1 and 2, and the test expects them to compare as a tie.
        Assert.assertEquals( 0, seq.compare(builder.move(1), builder.move(2)));
    }

    /**
     * Same checks for vessel discharges, with much larger emt gaps: t, t+200 s and t+380 s.
     */
    @Test public void testPreferredSequenceOrderDischargeMovesByEmt() {
        RtgModelBuilder builder = RtgModelFactory.newAscBlock();

        builder.createCrane()
            .coveringEntireLane()
            .withLastKnownPosition(builder.stack("B", 5, 1));

        // create three vessel discharges for the crane
        Date timeNow = ArgoUtils.timeNow();
        builder.createInboundMove().from(builder.coordinate("H", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.VeslDisch).withEmt(timeNow);

        builder.createInboundMove().from(builder.coordinate("H", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.VeslDisch).withEmt(DateUtils.addSeconds(timeNow,200));

        builder.createInboundMove().from(builder.coordinate("H", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.VeslDisch).withEmt(DateUtils.addSeconds(timeNow,380));

        YardCraneProblemData problemData = (YardCraneProblemData) createTestShell(builder).getProblemData();
        PreferredSequence seq = problemData.getPreferredSequences()
                .get("order vessel discharges by emt");

        Assert.assertEquals(3, seq.getIncludedJobs().length);
        // Move 0 is 200 s ahead of move 1 and 380 s ahead of move 2, so it ranks first.
        Assert.assertEquals(-1, seq.compare(builder.move(0), builder.move(1)));
        Assert.assertEquals(-1, seq.compare(builder.move(0), builder.move(2)));
        // The 180 s gap between moves 1 and 2 is expected to tie here, whereas in the load test a
        // 20 s gap was already ordered.
        Assert.assertEquals( 0, seq.compare(builder.move(1), builder.move(2)));
    }

    /**
     * Intrastack yard moves from coordinate B 4 1 1 to B 1 1 1, with emt at t, t+10 s and t+15 s.
     */
    @Test public void testPreferredSequenceOrderYardMovesByEmt() {
        RtgModelBuilder builder = RtgModelFactory.newAscBlock();

        builder.createCrane()
                .coveringEntireLane()
                .withLastKnownPosition(builder.stack("B", 5, 1));

        // create three yard moves for the crane
        Date timeNow = ArgoUtils.timeNow();
        builder.createIntrastackMove().from(builder.coordinate("B",4,1,1)).to(builder.coordinate("B", 1, 1,1))
                .withMoveKind(WiMoveKindEnum.YardMove).withEmt(timeNow);

        builder.createIntrastackMove().from(builder.coordinate("B",4,1,1)).to(builder.coordinate("B", 1, 1,1))
                .withMoveKind(WiMoveKindEnum.YardMove).withEmt(DateUtils.addSeconds(timeNow,10));

        builder.createIntrastackMove().from(builder.coordinate("B",4,1,1)).to(builder.coordinate("B", 1, 1,1))
                .withMoveKind(WiMoveKindEnum.YardMove).withEmt(DateUtils.addSeconds(timeNow,15));

        YardCraneProblemData problemData = (YardCraneProblemData) createTestShell(builder).getProblemData();
        PreferredSequence seq = problemData.getPreferredSequences().get("order yard moves by emt");

        Assert.assertEquals(3, seq.getIncludedJobs().length);
        // Being 10 s and 15 s ahead, move 0 ranks first.
        Assert.assertEquals(-1, seq.compare(builder.move(0), builder.move(1)));
        Assert.assertEquals(-1, seq.compare(builder.move(0), builder.move(2)));
        // The 5 s gap between moves 1 and 2 is again expected to compare as 0.
        Assert.assertEquals( 0, seq.compare(builder.move(1), builder.move(2)));
    }

    /**
     * Receivals ranked by truck state and arrival. Move 0 has no truck and move 1 a truck in
     * transit. Move 2's truck arrived at H 4 1 1 five minutes before now, and move 3's arrived 5 s
     * after that.
     */
    @Test public void testPreferredSequenceOrderRoadTruck() {
        RtgModelBuilder builder = RtgModelFactory.newAscBlock();

        builder.createCrane()
            .coveringEntireLane()
            .withLastKnownPosition(builder.stack("B", 5, 1));

        // create four receivals for the crane

        Date timeAgo = org.apache.commons.lang.time.DateUtils.addMinutes(ArgoUtils.timeNow(),-5);

        // One move without a truck, one move with its truck in transit
        builder.createInboundMove().from(builder.coordinate("H", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.Receival);

        builder.createInboundMove().from(builder.coordinate("H", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.Receival).withTruckInTransit();

        // Two moves whose trucks have arrived
        builder.createInboundMove().from(builder.coordinate("H", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.Receival).withTruckArrivedAt(builder.coordinate("H", 4, 1, 1), timeAgo);

        builder.createInboundMove().from(builder.coordinate("H", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.Receival).withTruckArrivedAt(builder.coordinate("H", 4, 1, 1),
                                                                      DateUtils.addSeconds(timeAgo, 5));

        YardCraneProblemData problemData = (YardCraneProblemData) createTestShell(builder).getProblemData();
        PreferredSequence seq = problemData.getPreferredSequences()
                .get("order road moves by truck arrival");

        // Only three of the four receivals are included, and move 0, the one without a truck, is
        // the one left out.
        Assert.assertEquals(3, seq.getIncludedJobs().length);
        Assert.assertFalse(seq.isIncluded(builder.move(0)));

        // Moves that are ready are ahead of moves that aren't ready
        Assert.assertEquals( 1, seq.compare(builder.move(1), builder.move(2)));
        // Move 1's truck is still in transit, so it ranks behind both arrived trucks and compares
        // as 1. Between arrived trucks, even a 5 s difference is expected to put move 2 ahead of
        // move 3, unlike the emt ties above.
        Assert.assertEquals( 1, seq.compare(builder.move(1), builder.move(3)));

        // The move that arrived first is ahead
        Assert.assertEquals(-1, seq.compare(builder.move(2), builder.move(3)));
    }

    /**
     * Internal discharges from L 4 1 1. Move 0 has no truck, and moves 1 and 2 have trucks in
     * transit projected to arrive at t+20 s and t+40 s. Move 3's truck is ready for transfer and
     * has arrived.
     */
    @Test public void testPreferredSequenceOrderItv() {
        RtgModelBuilder builder = RtgModelFactory.newAscBlock();

        builder.createCrane()
            .coveringEntireLane()
            .withLastKnownPosition(builder.stack("B", 5, 1));

        Date timeNow = ArgoUtils.timeNow();
        // One discharge without a truck, two ITV estimate discharges, one ITV confirmed discharge
        builder.createInboundMove().from(builder.coordinate("L", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
           .withMoveKind(WiMoveKindEnum.VeslDisch);

        IRtgMove move1 = builder.createInboundMove().from(builder.coordinate("L", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
           .withMoveKind(WiMoveKindEnum.VeslDisch)
           .withTruckInTransit();
        // The projected arrival goes under the ITV_PROJECTED_TP_ARRIVAL_TIME key as epoch
        // milliseconds from Date.getTime(), not as a Date.
        move1.getTruck().putValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME, DateUtils.addSeconds(timeNow, 20).getTime());

        IRtgMove move2 = builder.createInboundMove().from(builder.coordinate("L", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
           .withMoveKind(WiMoveKindEnum.VeslDisch)
           .withTruckInTransit();
        move2.getTruck().putValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME, DateUtils.addSeconds(timeNow, 40).getTime());

        builder.createInboundMove().from(builder.coordinate("L", 4, 1, 1)).to(builder.coordinate("B", 1, 1, 1))
           .withMoveKind(WiMoveKindEnum.VeslDisch).withTruckReadyForTransfer().withTruckArrivedAt(builder.coordinate("L",4,1,1));

        YardCraneProblemData problemData = (YardCraneProblemData) createTestShell(builder).getProblemData();
        PreferredSequence seq = problemData.getPreferredSequences()
                .get("order internal moves by truck arrival");

        // Move 0, lacking a truck, is the one move of four outside the sequence.
        Assert.assertEquals(3, seq.getIncludedJobs().length);
        Assert.assertFalse(seq.isIncluded(builder.move(0)));

        // Earlier estimate is ahead of later estimate
        Assert.assertEquals(-1, seq.compare(builder.move(1), builder.move(2)));

        // Confirmed move is ahead of estimated moves
        Assert.assertEquals( 1, seq.compare(builder.move(1), builder.move(3)));
        // Move 3's confirmed arrival puts it ahead of both estimates, so each estimated move
        // compares as 1 against it. Between the estimates, move 1's 20 s earlier projection ranked
        // first.
        Assert.assertEquals( 1, seq.compare(builder.move(2), builder.move(3)));
    }
}
