package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch2.rtg.handlers.BaseRtgAutoTruckSwapTestCase;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;

import org.apache.log4j.Level;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static com.talbero.control.ControlConfig.CONTROL_AHT_SWAP_AT_YC;
import static com.talbero.control.ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED;
import static com.talbero.control.ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH;
import static com.talbero.control.ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND;

/**
 * Each run uses a swap strategy from the base class parameters. getDefaultConfig writes it to
 * CONTROL_AHT_SWAP_AT_YC.
 */
@RunWith(Parameterized.class)
public class RtgAutoTruckDispatchSaTestSuite extends BaseRtgAutoTruckSwapTestCase {

	/**
	 * Prepare yard model with a crane covering the entire lane.
	 */
	@Before
	public void setup() {
		// A builder set earlier is kept. The three-block lane model is only the fallback when none
		// exists.
		if (_modelBuilder == null) {
			//default yard model, 1 lane, 3 blocks
			_modelBuilder = RtgModelFactory.newBuilderForLaneAWithThreeBlocks();
		}
		// Unique bin codes keep this suite's yard data from clashing with models written by other
		// suites.
		_modelBuilder.yard().useUniqueBinCodeForThisTestSuite();
		// The crane is added in setup, so createInboundMove can assign moves to lastCrane.
		_modelBuilder.createCrane().coveringEntireLane();
	}

	@Before
	public void configureLoggers() {
		// Dispatch and swap logging is raised so that failing cases show the handler decisions.
		_loggers.setLevel("com.talbero.control.business.dispatchRequest", Level.DEBUG);
		_loggers.setLevel("com.talbero.control.business.swap.itvatyc", Level.TRACE);
		_loggers.setLevel("com.talbero.control.business.dispatch2.rtg.handlers", Level.DEBUG);
	}

	/**
	 * Scenario: single inbound auto truck move, truck still in transit.
	 * <p>
	 * Expected: dispatch fails because the truck has not arrived.
	 */
	@Test
	public void testInboundTruckInTransit() {
		createInboundMove()
				.withTruckInTransit();

		harness().writeModels(getDefaultConfig(), _modelBuilder);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_TRUCK_NOT_ARRIVED);
	}

	/**
	 * Scenario: single inbound auto truck move, truck waiting in the transfer zone.
	 * <p>
	 * Expected: dispatch fails because the truck has not arrived.
	 */
	@Test
	public void testInboundTruckInTz() {
		createInboundMove()
				.withTruckInTz(_modelBuilder.findBlockByName("T1"));

		harness().writeModels(getDefaultConfig(), _modelBuilder);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_TRUCK_NOT_ARRIVED);
	}


	/**
	 * Scenario: single inbound auto truck move, truck arrived at the move's transfer point.
	 * <p>
	 * Expected: the move is dispatched.
	 */
	@Test
	public void testInboundTruckAtTp() {
		createInboundMove()
				.withTruckArrivedAt(_modelBuilder.coordinate("T1", 1, 1, 1));

		harness().writeModels(getDefaultConfig(), _modelBuilder);
		runRtgDispatcher().assertOneDispatchSuccess();
	}

	/**
	 * Scenario: single inbound auto truck move, truck arrived at a different transfer point.
	 * <p>
	 * Expected: dispatch fails because the truck is not close enough.
	 */
	@Test
	public void testInboundTruckAtDifferentTp() {
		createInboundMove()
				.withTruckArrivedAt(_modelBuilder.coordinate("T1", 3, 1, 1));

		harness().writeModels(getDefaultConfig(), _modelBuilder);
		//set decking row decking tolerance to 0 to make sure that only 1 decking tp is valid for given truck service
		session().openAndRun(() -> ControlTestUtils.createOrUpdateDeckingRowTolerance(0));
		// The truck is at T1 row 3 while the move starts at T1 row 1. With zero tolerance that
		// transfer point does not match.
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH);
	}


	/**
	 * Scenario: single outbound auto truck move, truck still in transit.
	 * <p>
	 * Expected: dispatch fails; the failure reason depends on the swap strategy.
	 */
	@Test
	public void testOutboundTruckInTransit() {
		RtgModelBuilder.RtgMoveBuilder tbr = createOutboundMoveWithTruckInTransit()
				.writeRtgMoveEntity();

		harness().writeModels(getDefaultConfig(), _modelBuilder);

		//mark the carry wa as accepted
		updateWaStatus(tbr.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		// Only REUSE_CURRENT_AHT_WA reports that no other truck was found. Every other strategy
		// fails on distance alone.
		if ("REUSE_CURRENT_AHT_WA".equals(_swapStrategy)) {
			runRtgDispatcher().assertFailure(RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND); //failed to dispatch since there's no backup truck to switch to
		} else {
			runRtgDispatcher().assertFailure(RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH);//truck is not close enough to the tp
		}
	}

	/**
	 * Scenario: single outbound auto truck move, truck waiting in the transfer zone.
	 * <p>
	 * Expected: dispatch fails; the failure reason depends on the swap strategy.
	 */
	@Test
	public void testOutboundTruckInTz() {
		RtgModelBuilder.RtgMoveBuilder tbr = createOutboundMoveWithTruckInTz()
				.writeRtgMoveEntity();

		harness().writeModels(getDefaultConfig(), _modelBuilder);

		//mark the carry wa as accepted
		updateWaStatus(tbr.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		if ("REUSE_CURRENT_AHT_WA".equals(_swapStrategy)) {
			runRtgDispatcher().assertFailure(RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);//failed to dispatch since there's no backup truck to switch to
		} else {
			runRtgDispatcher().assertFailure(RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH);//truck is not close enough to the tp
		}
	}


	/**
	 * Scenario: single outbound auto truck move, truck at the transfer point.
	 * <p>
	 * Expected: the move is dispatched.
	 */
	@Test
	public void testOutboundTruckAtTp() {
		RtgModelBuilder.RtgMoveBuilder tbr = createOutboundMoveWithTruckAtTp().writeRtgMoveEntity();

		harness().writeModels(getDefaultConfig(), _modelBuilder);

		//mark the carry wa as accepted
		updateWaStatus(tbr.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		runRtgDispatcher().assertOneDispatchSuccess();
	}

	@Override
	protected ConfigModel getDefaultConfig() {
		// Every config written by this suite carries the strategy under test, so each parameter
		// row dispatches under a different swap setting.
		return super.getDefaultConfig().withConfig(CONTROL_AHT_SWAP_AT_YC, _swapStrategy);
	}

	/**
	 * An inbound auto-truck yard move goes from T1 into A1 with EMT now. It is assigned to the
	 * setup crane and written before callers add truck state.
	 */
	protected RtgModelBuilder.RtgMoveBuilder createInboundMove() {
		return _modelBuilder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.YardMove)
				.withEmt(_modelBuilder.now())
				.to(_modelBuilder.coordinate("A1", 1, 1, 1))
				.from(_modelBuilder.coordinate("T1", 1, 1, 1))
				.useAutoTruck(true)
				.assignTo(_modelBuilder.lastCrane())
				.writeRtgMoveEntity();
	}

}
