/*
 * Checks the IRtgCrane.WORKLOAD and WORKLOAD_PREDECK values kept on the model cranes rather than
 * on the Ches. The first test calls updateCheWorkload directly on a six-crane model. The other
 * tests write a one-crane lane and read the counts from the model returned by runRtgSequencer.
 * Expected numbers follow the split in updateCheWorkload: a move counts as predeck when it is
 * neither truck-dispatched nor intrastack, and as standard otherwise.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class RtgWorkLoadUpdaterSingleWiSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {


    @Test
    public void testUpdateCheWorkload() {
        IRtgModel model = setupModel();

        model.getCranes();
        RtgWorkLoadUpdater workLoadUpdater = new RtgWorkLoadUpdater(model);
        // Only the update needs a session; the assertions after it read values held on the
        // in-memory model cranes.
        session().openAndRun(() -> workLoadUpdater.updateCheWorkload());

		// Crane k, for k from 1 to 5, holds k copies of an intrastack assignment, all standard, so
		// WORKLOAD is k. The sixth crane has no assignments and gets 0.
		Assert.assertEquals(Long.valueOf(1L), model.getCranes().get(0).findResource(IRtgCrane.WORKLOAD));
		Assert.assertEquals(Long.valueOf(2L), model.getCranes().get(1).findResource(IRtgCrane.WORKLOAD));
		Assert.assertEquals(Long.valueOf(3L), model.getCranes().get(2).findResource(IRtgCrane.WORKLOAD));
		Assert.assertEquals(Long.valueOf(4L), model.getCranes().get(3).findResource(IRtgCrane.WORKLOAD));
		Assert.assertEquals(Long.valueOf(5L), model.getCranes().get(4).findResource(IRtgCrane.WORKLOAD));
		Assert.assertEquals(Long.valueOf(0L), model.getCranes().get(5).findResource(IRtgCrane.WORKLOAD));
    }

    @Test
    public void testUpdateCheWorkloadPredeck() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // This vessel discharge has no truck in transit and is not intrastack, so it counts as
        // predeck.
        builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
                .to(builder.coordinate("A1", 1, 2, 1)).withEmt(builder.nowPlus(1L, TimeUnit.MINUTES));
        // The receival has its truck in transit, so it goes to the standard count.
        builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival)
                .to(builder.coordinate("A1", 1, 3, 1)).withTruckInTransit();
        // The vessel load also lacks a truck in transit, giving predeck 2 against standard 1 in
        // the assertions below.
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(builder.coordinate("A1", 1, 1, 1)).withEmt(builder.nowPlus(1L, TimeUnit.MINUTES));

        harness().writeModel(builder);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        Assert.assertEquals(Long.valueOf(2L), results.getModel().getCranes().get(0).findResource(IRtgCrane.WORKLOAD_PREDECK));
        Assert.assertEquals(Long.valueOf(1L), results.getModel().getCranes().get(0).findResource(IRtgCrane.WORKLOAD));
    }

    @Test
    public void testUpdateCheWorkloadPredeckNot() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // All three moves have a truck in transit, so none is predeck and all three land in the
        // standard count: 0 and 3.
        builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
                .to(builder.coordinate("A1", 1, 1, 1)).withTruckInTransit();
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
                .from(builder.coordinate("A1", 1, 2, 1)).withTruckInTransit();
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(builder.coordinate("A1", 1, 3, 1)).withTruckInTransit();
        harness().writeModel(builder);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        Assert.assertEquals(Long.valueOf(0L), results.getModel().getCranes().get(0).findResource(IRtgCrane.WORKLOAD_PREDECK));
        Assert.assertEquals(Long.valueOf(3L), results.getModel().getCranes().get(0).findResource(IRtgCrane.WORKLOAD));
    }

    @Test
    public void testUpdateCheWorkloadsMannedRtg() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        // The discharge has no truck in transit and is the single predeck move. The delivery and
        // the load, both with trucks in transit, make WORKLOAD 2.
        builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch).withEmt(new Date())
                .to(builder.coordinate("A1", 1, 1, 1));
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).withEmt(new Date())
                .from(builder.coordinate("A1", 1, 2, 1)).withTruckInTransit();
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(new Date())
                .from(builder.coordinate("A1", 1, 3, 1)).withTruckInTransit();

        harness().writeModel(builder);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        // The model-crane values are set whether or not the crane's Che is automated, so these
        // checks hold for a manned crane too.
        Assert.assertEquals(Long.valueOf(1L), results.getModel().getCranes().get(0).findResource(IRtgCrane.WORKLOAD_PREDECK));
        Assert.assertEquals(Long.valueOf(2L), results.getModel().getCranes().get(0).findResource(IRtgCrane.WORKLOAD));
    }

    private IRtgModel setupModel() {
        final RtgModelBuilder builder = newBuilderForLaneA();
        IRtgCrane crane1 = builder.createCrane().coveringEntireLane();
        IRtgCrane crane2 = builder.createCrane().coveringEntireLane();
        IRtgCrane crane3 = builder.createCrane().coveringEntireLane();
        IRtgCrane crane4 = builder.createCrane().coveringEntireLane();
        IRtgCrane crane5 = builder.createCrane().coveringEntireLane();
        builder.createCrane().coveringEntireLane();

        IRtgMove assigned = builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(
            builder.coordinate("A1", 5, 1, 1));

        // One assignment, bound to crane1 and to the move, is added k times to crane k. The
        // expected WORKLOAD of k relies on each call adding an entry.
        IRtgAssignment dummyAssignment = new BasicRtgAssignment(crane1, assigned, 1, 1);
        assigned.setAssignment(dummyAssignment);

        crane1.addAssignment(dummyAssignment);
        crane2.addAssignment(dummyAssignment);
        crane2.addAssignment(dummyAssignment);
        crane3.addAssignment(dummyAssignment);
        crane3.addAssignment(dummyAssignment);
        crane3.addAssignment(dummyAssignment);
        crane4.addAssignment(dummyAssignment);
        crane4.addAssignment(dummyAssignment);
        crane4.addAssignment(dummyAssignment);
        crane4.addAssignment(dummyAssignment);
        crane5.addAssignment(dummyAssignment);
        crane5.addAssignment(dummyAssignment);
        crane5.addAssignment(dummyAssignment);
        crane5.addAssignment(dummyAssignment);
        crane5.addAssignment(dummyAssignment);
        // The model must be written through the harness before the updater hydrates each crane's
        // Che by its gkey.
        harness().writeModel(builder);
        return builder;
    }
}
