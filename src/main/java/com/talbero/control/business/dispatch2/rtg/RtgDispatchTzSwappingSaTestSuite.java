/*
 * Tests how the RTG dispatcher swaps trucks between two outbound moves that share one crane and a
 * T1 destination. Each test builds a lane-A model with a single crane covering the whole lane. It
 * writes that model together with a config that sets the TZ-arrival sequencer mode, runs the
 * dispatcher once and checks the outcome. A success check reads the first move's carry work
 * instruction inside a session and expects the second move's truck on it; a failure check expects
 * every request to fail, sometimes with a specific failure key. EC parameters and traffic
 * direction are set only after writeModels and before the dispatcher runs, and the teardown clears
 * those parameters.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The mixin supplies harness(), session(), runRtgDispatcher, setTrafficDirection and
 * updateTrkEcParameters; every test uses the first three, and state changed through the last two
 * must be reset between tests.
 */
public class RtgDispatchTzSwappingSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Only the twin tests set non-zero EC parameters ("1"/"0" and "2"), so resetting both to "0"
	 * here keeps later tests from inheriting them regardless of run order.
	 */
	@After
	public void tearDown() {
		updateTrkEcParameters("0", "0"); // Disable TRKSSQ and TRKDIR After every Test case.
	}

	/**
	 * The first move's truck is in transit and the second move's truck has arrived at the same T1
	 * slot, so the dispatcher should serve the first move with the arrived truck.
	 */
	@Test
	public void testSwapTransitToTruckInTp() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// Only this first move's chain ends in writeRtgMoveEntity; the test later reads this
		// move's carry work instruction by its gkey.
		IRtgMove moveOne = builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTransit().assignTo(builder.lastCrane()).writeRtgMoveEntity();
		// Same destination as the first move but a different source coordinate (second argument 2
		// instead of 1).
		IRtgMove moveTwo = builder.createOutboundMove().from(builder.coordinate("A1", 5, 2, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane());
		harness().writeModels(model, builder);

		// Exactly one successful request is required, and its ufv gkey must be the first move's,
		// not the second's.
		IDispatchRequest dispatch =	runRtgDispatcher().assertOneDispatchSuccess();

		Assert.assertEquals(moveOne.getUfvGkey(), dispatch.getUfvGkey());
		// Entities are read inside openAndRun because getEntity needs an open session. The swap is
		// proven when the carry work instruction's ITV short name equals the second move's truck
		// name.
		session().openAndRun(() -> {
			WorkInstruction carryWi = getEntity(WorkInstruction.class, moveOne.getCarryWiGkey());
			Che carryChe = carryWi.getWiItv();
			Assert.assertEquals(moveTwo.getTruck().getTruckName(), carryChe.getCheShortName());
		});
	}

	/**
	 * Both trucks are in the T1 transfer zone, but the second move's truck entered 5 seconds
	 * earlier (nowMinus(5, SECONDS) versus now()). The dispatcher is expected to hand that earlier
	 * truck to the first move.
	 */
	@Test
	public void testSwapToEarlierTzTruck() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove moveOne = builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"), builder.now()).assignTo(builder.lastCrane()).writeRtgMoveEntity();
		IRtgMove moveTwo = builder.createOutboundMove().from(builder.coordinate("A1", 5, 2, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"), builder.nowMinus(5, TimeUnit.SECONDS))
				.assignTo(builder.lastCrane());
		harness().writeModels(model, builder);

		IDispatchRequest dispatch =	runRtgDispatcher().assertOneDispatchSuccess();

		Assert.assertEquals(moveOne.getUfvGkey(), dispatch.getUfvGkey());
		session().openAndRun(() -> {
			WorkInstruction carryWi = getEntity(WorkInstruction.class, moveOne.getCarryWiGkey());
			Che carryChe = carryWi.getWiItv();
			Assert.assertEquals(moveTwo.getTruck().getTruckName(), carryChe.getCheShortName());
		});
	}

	/**
	 * Both moves share the same source and destination coordinates. The first move's truck is only
	 * somewhere in the T1 zone, while the second move's truck has arrived at the exact T1 slot.
	 */
	@Test
	public void testTzArrivedSwapToTpTruck() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove moveOne = builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane()).withTruckInTz(builder.findBlockByName("T1")).writeRtgMoveEntity();
		IRtgMove moveTwo = builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane()).withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));
		harness().writeModels(model, builder);

		// Only the success count and the truck on the carry work instruction are checked here, not
		// which ufv the request was for.
		runRtgDispatcher().assertOneDispatchSuccess();

		session().openAndRun(() -> {
			WorkInstruction carryWi = getEntity(WorkInstruction.class, moveOne.getCarryWiGkey());
			Che carryChe = carryWi.getWiItv();
			Assert.assertEquals(moveTwo.getTruck().getTruckName(), carryChe.getCheShortName());
		});
	}

	/**
	 * Same shape as the transit-to-arrived swap, but the two trucks are in different pools ("Swap"
	 * and "NoSwap"). The expected result is one request that fails, so the pools must match for a
	 * swap.
	 */
	@Test
	public void testTransitUnswappableBlocker() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane()).withTruckInTransit().withTruckPool("Swap").writeRtgMoveEntity();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane()).withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1)).withTruckPool("NoSwap");
		harness().writeModels(model, builder);

		// The request count is pinned to 1 before asserting failure, so an extra request for the
		// second move would also fail the test.
		runRtgDispatcher().assertDispatchRequestCount(1).assertAllFailed();
	}

	@Test
	public void testSwapToTruckInTz() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove moveOne = builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTransit().assignTo(builder.lastCrane()).writeRtgMoveEntity();
		IRtgMove moveTwo = builder.createOutboundMove().from(builder.coordinate("A1", 5, 2, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane());
		harness().writeModels(model, builder);

		IDispatchRequest dispatch =	runRtgDispatcher().assertOneDispatchSuccess();

		Assert.assertEquals(moveOne.getUfvGkey(), dispatch.getUfvGkey());
		session().openAndRun(() -> {
			WorkInstruction carryWi = getEntity(WorkInstruction.class, moveOne.getCarryWiGkey());
			Che carryChe = carryWi.getWiItv();
			Assert.assertEquals(moveTwo.getTruck().getTruckName(), carryChe.getCheShortName());
		});
	}

	/**
	 * The second move targets position 4 instead of 5 on T1. The decking row tolerance is raised
	 * to 2 after the models are written, and that change needs its own session.
	 */
	@Test
	public void testSwapIgnoresASCDRT() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane()).withTruckInTransit().writeRtgMoveEntity();
		builder.createOutboundMove().from(builder.coordinate("A1", 4, 1, 1)).to(builder.coordinate("T1", 4, 1, 1))
				.assignTo(builder.lastCrane()).withTruckArrivedAt(builder.coordinate("T1", 4, 1, 1));
		harness().writeModels(model, builder);
		session().openAndRun(() -> {
			ControlTestUtils.createOrUpdateDeckingRowTolerance(2);
		});

		RtgDispatcherResults results = runRtgDispatcher();
		results.assertAllFailed();
		List<IDispatchRequest> resultRequests = results.getDispatchRequests();
		// get(0) assumes at least one request exists; the key shows the dispatcher found no truck
		// close enough and no other truck to swap in, despite the tolerance.
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND,	resultRequests.get(0).getFailureKey());
	}

	/**
	 * Same layout as testSwapToTruckInTz but with the sequencer mode set to "TRANSFER_POINT". The
	 * TZ truck is then not offered, and the request fails with the not-close-enough key.
	 */
	@Test
	public void testNoTzSwapWhenDisabled() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTransit().assignTo(builder.lastCrane()).writeRtgMoveEntity();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 2, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane());
		harness().writeModels(model, builder);

		RtgDispatcherResults results = runRtgDispatcher();
		results.assertAllFailed();
		results.assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * Same layout as testTzArrivedSwapToTpTruck, which succeeds, but the dispatcher runs with a
	 * config provider whose truck swap flag is false.
	 */
	@Test
	public void testSwapDisabled() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane()).withTruckInTz(builder.findBlockByName("T1")).writeRtgMoveEntity();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane()).withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));
		harness().writeModels(model, builder);
		// The config provider is fetched and changed after writeModels and passed straight to
		// runRtgDispatcher, so only this run sees swapping turned off.
		RtgDispatchTestConfigProvider config = RtgTestUtils.getRtgDispatchConfigForTests();
		config.setTruckSwapEnabled(false);

		RtgDispatcherResults results = runRtgDispatcher(config);

		results.assertAllFailed();
		List<IDispatchRequest> resultRequests = results.getDispatchRequests();
		// With swapping off, the failure key is TRUCK_NOT_ARRIVED rather than the not-close-enough
		// key used when a swap search runs and finds nothing.
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED,
				resultRequests.get(0).getFailureKey());
	}

	/**
	 * Each outbound move is paired by createTwinCarryWithPrevious with a second carry from
	 * positions 10 and 9. The pair whose truck is in the TZ (5 and 9) is the candidate to give its
	 * truck to the in-transit pair (5 and 10). Unique bin codes keep this suite's yard data
	 * separate.
	 */
	@Test
	public void testTrkdirTwinSwapToTruckInTz() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.yard().useUniqueBinCodeForThisTestSuite();
		builder.createCrane().coveringEntireLane();
		IRtgMove moveOne = builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTransit().assignTo(builder.lastCrane()).writeRtgMoveEntity();
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("T1", 10, 1, 1))
				.assignTo(builder.lastCrane()).writeRtgMoveEntity();
		IRtgMove moveTwo = builder.createOutboundMove().from(builder.coordinate("A1", 5, 2, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane());
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 9, 1, 1)).to(builder.coordinate("T1", 9, 1, 1))
				.assignTo(builder.lastCrane());

		harness().writeModels(model, builder);
		// Traffic direction is set to ASCENDING after writeModels and before the EC parameters, so
		// both are in place when the dispatcher runs.
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");

		// getFirstSuccessfulDispatchRequest is used instead of assertOneDispatchSuccess, so the
		// total number of requests for the twin moves is not pinned.
		IDispatchRequest dispatch =	runRtgDispatcher().getFirstSuccessfulDispatchRequest();

		Assert.assertEquals(moveOne.getUfvGkey(), dispatch.getUfvGkey());
		session().openAndRun(() -> {
			WorkInstruction carryWi = getEntity(WorkInstruction.class, moveOne.getCarryWiGkey());
			Che carryChe = carryWi.getWiItv();
			Assert.assertEquals(moveTwo.getTruck().getTruckName(), carryChe.getCheShortName());
		});
	}

	/**
	 * Same as the TRKDIR swap test except the TZ pair uses positions 3 and 5 instead of 5 and 9.
	 * With ASCENDING traffic and parameters "1", "2", every request must fail.
	 */
	@Test
	public void testTrkdirTwinNoSwapToTruckInTz() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.yard().useUniqueBinCodeForThisTestSuite();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTransit().assignTo(builder.lastCrane()).writeRtgMoveEntity();
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("T1", 10, 1, 1))
				.assignTo(builder.lastCrane()).writeRtgMoveEntity();
		builder.createOutboundMove().from(builder.coordinate("A1", 3, 2, 1)).to(builder.coordinate("T1", 3, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane());
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane());

		harness().writeModels(model, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");

		runRtgDispatcher().assertAllFailed();
	}

	/**
	 * Twin layout identical to the TRKDIR swap test, but the parameters are "0", "2" and no
	 * traffic direction is set before dispatch.
	 */
	@Test
	public void testTrkssqTwinSwapToTruckInTz() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.yard().useUniqueBinCodeForThisTestSuite();
		builder.createCrane().coveringEntireLane();
		IRtgMove moveOne = builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTransit().assignTo(builder.lastCrane()).writeRtgMoveEntity();
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("T1", 10, 1, 1))
				.assignTo(builder.lastCrane()).writeRtgMoveEntity();
		IRtgMove moveTwo = builder.createOutboundMove().from(builder.coordinate("A1", 5, 2, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane());
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 9, 1, 1)).to(builder.coordinate("T1", 9, 1, 1))
				.assignTo(builder.lastCrane());

		harness().writeModels(model, builder);
		// The first argument is "0" here, unlike the "1" in the TRKDIR tests; the second stays
		// "2".
		updateTrkEcParameters("0", "2");

		IDispatchRequest dispatch =	runRtgDispatcher().getFirstSuccessfulDispatchRequest();

		Assert.assertEquals(moveOne.getUfvGkey(), dispatch.getUfvGkey());
		session().openAndRun(() -> {
			WorkInstruction carryWi = getEntity(WorkInstruction.class, moveOne.getCarryWiGkey());
			Che carryChe = carryWi.getWiItv();
			Assert.assertEquals(moveTwo.getTruck().getTruckName(), carryChe.getCheShortName());
		});
	}

	/**
	 * Pairs the "0", "2" parameters with the 3 and 5 TZ pair and an ASCENDING traffic direction,
	 * and expects every request to fail.
	 */
	@Test
	public void testTrkssqTwinNoSwapToTruckInTz() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.yard().useUniqueBinCodeForThisTestSuite();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTransit().assignTo(builder.lastCrane()).writeRtgMoveEntity();
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("T1", 10, 1, 1))
				.assignTo(builder.lastCrane()).writeRtgMoveEntity();
		builder.createOutboundMove().from(builder.coordinate("A1", 3, 2, 1)).to(builder.coordinate("T1", 3, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane());
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane());

		harness().writeModels(model, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("0", "2");

		runRtgDispatcher().assertAllFailed();
	}

	/**
	 * Same as testSwapTransitToTruckInTp except that the arrived truck is marked as an auto truck
	 * with useAutoTruck(true). The expected failure shows an auto truck is not swapped onto the
	 * in-transit move.
	 */
	@Test
	public void testNoSwapToAutoTruckInTp() {
		ConfigModel model = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTransit().assignTo(builder.lastCrane()).writeRtgMoveEntity();
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 2, 1)).to(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1)).useAutoTruck(true)
				.assignTo(builder.lastCrane());

		harness().writeModels(model, builder);

		runRtgDispatcher().assertAllFailed();
	}
}
