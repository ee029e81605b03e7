/*
 * Checks how the RTG dispatcher treats transfer-point occupancy when the TZ arrival setting is
 * "TRANSFER_ZONE". Every test builds lane A with a single crane covering the whole lane and adds
 * outbound and inbound moves between A and T blocks, with trucks placed in a zone or at a
 * coordinate. It then writes the config and model through the harness and runs the dispatcher.
 * Passing cases expect every request, or a single dispatch, to succeed. Blocked cases expect all
 * requests to fail and compare the first request's failure key with the TP-blocked key. The last
 * two tests null the truck transaction's appointed exchange lane before dispatching.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class RtgDispatchTpOccupancyValidationSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testUnblockedDispatch() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// T1 is OK because there are no inbound moves
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckInTz(builder.findBlockByName("T1"))
				.writeRtgMoveEntity();

		// There is an inbound move on track A but not in front of trucks
		builder.createInboundMove()
				.from(builder.coordinate("T1", 6, 1, 1))
				.to(builder.coordinate("A1", 6, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 6, 1, 1));


		harness().writeModels(configModel, builder);

		// The inbound truck waits at T1 (6,1,1), while the outbound move targets T1 (5,1,1). The
		// coordinates differ in the second argument, so the slot is not taken and every request is
		// expected to succeed.
		RtgDispatcherResults results = runRtgDispatcher();
		results.assertAllSuccess();
	}

	/**
	 * Two outbound moves aim at the same slot, T1 (5,1,1). The first has its truck in the T1 zone
	 * and is marked for priority, and the second's truck has arrived at that slot. Both must
	 * succeed, so here one outbound truck does not block another at the same slot. Compare
	 * testDispatchBlockedByOutboundTruck, where the pools differ and dispatch is blocked.
	 */
	@Test
	public void testSwappableDispatch() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckInTz(builder.findBlockByName("T1"))
				.withMarkedForPriority()
				.writeRtgMoveEntity();

		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));


		harness().writeModels(configModel, builder);

		RtgDispatcherResults results = runRtgDispatcher();
		results.assertAllSuccess();
	}

	/**
	 * Blocking follows where the inbound truck actually stands. Its move is planned from T2
	 * (5,1,1), but the truck has arrived at T1 (5,1,1), the slot the outbound move targets, so all
	 * requests must fail with the TP-blocked key.
	 */
	@Test
	public void testDispatchBlockedByInboundTruckInWrongTP() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckInTz(builder.findBlockByName("T1"))
				.writeRtgMoveEntity();

		// The inbound move is planned from T2 but its truck arrived at T1
		builder.createInboundMove()
				.from(builder.coordinate("T2", 5, 1, 1))
				.to(builder.coordinate("A2", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));

		harness().writeModels(configModel, builder);

		RtgDispatcherResults results = runRtgDispatcher();
		results.assertAllFailed();

		List<IDispatchRequest> resultRequests = results.getDispatchRequests();
		// Only the first request's failure key is checked, and get(0) throws if the dispatcher
		// produced no requests.
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED, resultRequests.get(0).getFailureKey());
	}

	/**
	 * T1 (5,1,1) is both the inbound move's origin and its truck's arrival point, and the outbound
	 * move delivers to that same slot, so dispatch must fail as TP-blocked.
	 */
	@Test
	public void testDispatchBlockedByInboundTruck() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// T1 is occupied by inbound truck
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckInTz(builder.findBlockByName("T1"))
				.writeRtgMoveEntity();

		// There is an inbound move on track A in front of T1
		builder.createInboundMove()
				.from(builder.coordinate("T1", 5, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));

		harness().writeModels(configModel, builder);

		RtgDispatcherResults results = runRtgDispatcher();
		results.assertAllFailed();

		List<IDispatchRequest> resultRequests = results.getDispatchRequests();
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED, resultRequests.get(0).getFailureKey());
	}

	@Test
	public void testDispatchBlockedByOutboundTruck() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// T1 is occupied with swap, so nothing can be placed
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckInTz(builder.findBlockByName("T1"))
				.withTruckPool("Swap")
				.writeRtgMoveEntity();

		// Do not allow dispatching the outbound move
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 2, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.withTruckPool("NoSwap");


		harness().writeModels(configModel, builder);

		RtgDispatcherResults results = runRtgDispatcher();
		// The first outbound move's truck is in pool "Swap". The second move, from A1 (5,2,1), has
		// its truck arrived at T1 (5,1,1) in pool "NoSwap". With the slot already held, every
		// request must fail with the TP-blocked key.
		results.assertAllFailed();

		List<IDispatchRequest> resultRequests = results.getDispatchRequests();
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED, resultRequests.get(0).getFailureKey());
	}

	@Test
	public void testDispatchBlockedByRoadMove() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckInTz(builder.findBlockByName("T1"))
				.writeRtgMoveEntity();

		// Do not allow dispatching road outbound move
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));


		harness().writeModels(configModel, builder);

		RtgDispatcherResults results = runRtgDispatcher();
		// A Delivery move whose truck has arrived at T1 (5,1,1) blocks the outbound move into that
		// slot. testRoadMoveAtTP shows the same Delivery move is dispatched when it is alone.
		results.assertAllFailed();

		List<IDispatchRequest> resultRequests = results.getDispatchRequests();
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED, resultRequests.get(0).getFailureKey());
	}

	@Test
	public void testRoadMoveAtTP() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// A single delivery move at the TP is dispatched
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);

		RtgDispatcherResults results = runRtgDispatcher();
		// With no other move competing for T1 (5,1,1), the road delivery is expected to produce
		// one successful dispatch.
		results.assertOneDispatchSuccess();
	}

	@Test
	public void testUtrMoveAtTP() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// A single move at the TP is dispatched
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);

		RtgDispatcherResults results = runRtgDispatcher();
		// Same setup as testRoadMoveAtTP, but the move kind is not set to Delivery.
		results.assertOneDispatchSuccess();
	}

	/**
	 * Checks that a Delivery move still dispatches when its truck transaction has no appointed
	 * exchange lane.
	 */
	@Test
	public void testOutboundRoadMoveNullPointerException() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);

		// Clear the appointed exchange lane of the truck transaction
		session().openAndRun(() -> {
			// get(0) assumes the written model created at least one active truck visit. The lane
			// is cleared after writeModels and before the dispatcher runs, inside a harness
			// session.
			List<TruckVisitDetails> tvds = TruckVisitDetails.findTVActive();
			TruckTransaction tt = tvds.get(0).getLastHandledTransaction();
			tt.setTranAppointedExchangeLane(null);
		});

		RtgDispatcherResults results = runRtgDispatcher();
		results.assertOneDispatchSuccess();
	}

	/**
	 * Mirror of the outbound case for a Receival move from T1 to A1: with the appointed exchange
	 * lane nulled, the dispatch must still succeed.
	 */
	@Test
	public void testInboundRoadMoveNullPointerException() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.from(builder.coordinate("T1", 5, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);

		// Clear the appointed exchange lane of the truck transaction
		session().openAndRun(() -> {
			List<TruckVisitDetails> tvds = TruckVisitDetails.findTVActive();
			TruckTransaction tt = tvds.get(0).getLastHandledTransaction();
			tt.setTranAppointedExchangeLane(null);
		});

		RtgDispatcherResults results = runRtgDispatcher();
		results.assertOneDispatchSuccess();
	}
}
