/*
 * Runs the push-rate scheduler suite against the advanced AGV scheduler type, reading its snapshot
 * from the advanced AGV model configuration. Push-rate time is switched on and the yard model is
 * set to PUSHOFF in setUp, and push-rate time is switched off in tearDown. Most inherited tests
 * are overridden with empty bodies, so they pass without running anything here. One twin-load test
 * is redefined for two work queues on the same QC.
 */
package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvPushRateOffsetSaTestSuite extends AgvPushRateSaTestSuite {

	public AgvPushRateOffsetSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Base setUp runs first, so the push-rate flag and the model change apply on top of its
		// state.
		ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), Boolean.TRUE);
		changeModelForYard1111(YARD_MODEL_CODE);
	}

	@Override
	protected void tearDown() throws Exception {
		// Only the push-rate flag is turned back off; the yard model change is not reverted here.
		super.tearDown();
		ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), Boolean.FALSE);
	}

	@Override
	protected AhtSchedulerTypeEnum getSchedulerType() {
		return AhtSchedulerTypeEnum.AGV_ADVANCED;
	}

	@Override
	protected String getProblemSolutionDesc() {
		return "Advanced AGV";
	}

	@Override
	protected IAhtProblemSnapshot initSnapshotFromSchedulerModelConfiguration() throws BizViolation {
		return AgvModelHelper.readAgvModelAdvancedConfiguration();
	}

	/**
	 * An empty override makes the inherited test a no-op for this scheduler type.
	 */
	@Override
	public void testPushRateToggle() {
		// Override empty move time unit test
	}

	@Override
	public void testZeroPushRateDischargesYieldNoMoves() {
		// Override empty move time unit test
	}

	@Override
	public void testMovesNotInPlannedStateNotIncludedInUpdate() throws Exception {
		// Override empty move time unit test
	}

	@Override
	public void testEmtWhenFirstFewWiAreBypassed() throws BizViolation {
		// Override empty move time unit test
	}

	@Override
	public void testAgvMoveEmtUpdateForDispatchedMoves() throws BizViolation {
		// Override empty move time unit test
	}

	@Override
	public void testQuadDischargesYieldSameEmt() throws Exception {
		// Override empty move time unit test
	}

	@Override
	public void testTandemDischargesYieldSameEmt() throws Exception {
		// Override empty move time unit test
	}

	@Override
	public void testLoadPushRateWithLateSequencedContainerIsCarried() throws Exception {
		// Override empty move time unit test
	}

	/**
	 * Four loads are split into two twin pairs on two work queues of one QC, and only 2 moves may
	 * be registered.
	 */
	@Override
	public void testTwinLoadsFromDiffWqNotIncludedMovesAfterLimit() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_fourLoadMovesTwoWqsSameQC01.xml",
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		_allTwinMoveList = testdataProvider.getAllTwinMoveList();
		new HashSet<>();

		// Push rate 2 is applied to all points of work and passed again to the offset preparation.
		long pushRate = 2L;
		//Update two TWUIFS
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {

			// assign agv pool
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());

			// A max PM of 10 is high enough not to be the factor that limits the move count.
			setMaxPmForAllTesting(10L);

			getDbHelper();

			setPushRateForAllTesting(pushRate);

			// update first queue
			WorkInstruction wi0 = (_loadList.get(0).getCarryWi());
			WorkInstruction wi1 = (_loadList.get(1).getCarryWi());
			// Queue order 1.0 puts the first queue ahead; wi1 joins wi0's queue, is twinned with
			// it, then bypassed.
			wi0.getWiWorkQueue().updateWqOrder(1.0);
			wi1.updateWiWorkQueue(wi0.getWiWorkQueue());
			ControlTestUtils.twinUpPlans(wi0, wi1);
			wi1.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			// update second queue
			WorkInstruction wi2 = (_loadList.get(2).getCarryWi());
			WorkInstruction wi3 = (_loadList.get(3).getCarryWi());
			// Second queue with order 2.0; its twin pair stays unsuspended.
			wi2.getWiWorkQueue().updateWqOrder(2.0);
			wi3.updateWiWorkQueue(wi2.getWiWorkQueue());
			ControlTestUtils.twinUpPlans(wi2, wi3);
		}).throwIfError();

		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);

		sessionForYard1111().invokeRunnable(() -> {

			Collection<IAhtMove> registeredMoves = null;

			IAhtSchedulerConfigurationProvider configProvider =
					getConfigProvider(true);
			try {
				// A BizViolation is turned into a test failure with its message rather than
				// propagated.
				registeredMoves =
						getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			assertEquals("There should be 2 moves registered", 2, registeredMoves.size());
		}).throwIfError();
	}

	private static final Logger LOGGER = Logger.getLogger(AgvPushRateOffsetSaTestSuite.class);

	/**
	 * Yard model code applied to yard 1111 in setUp.
	 */
	protected static final String YARD_MODEL_CODE = "PUSHOFF";
}
