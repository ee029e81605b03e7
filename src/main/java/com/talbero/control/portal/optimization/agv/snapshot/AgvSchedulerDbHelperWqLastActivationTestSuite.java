package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Checks that the AGV scheduler DB helper returns work instructions only for active work queues.
 * Instructions modified before the queue's last activation change are expected to be left out.
 * Each test runs against the yard model set in setUp.
 */
public class AgvSchedulerDbHelperWqLastActivationTestSuite extends BaseControlTestCase {

	public AgvSchedulerDbHelperWqLastActivationTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		changeModelForYard1111(YARD_MODEL_CODE);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Assigns the ITV pool to the points of work of all test moves and makes sure a YARD point of work exists with the given AGV pool.
	 */
	private void assignAgvPoolToPow(ChePool inAgvPool) {
		for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
			AgvTestUtils.assignItvPoolForPow(moveTestData);
		}
		for (BaseTwinCntrMoveTestData moveTestData : _allTwinMoveList) {
			AgvTestUtils.assignItvPoolForTwinMoves(moveTestData);
		}
		// Finds or creates the YARD point of work with the given pool, so it is listed along with
		// the moves' points of work.
		ControlTestUtils.findOrCreatePow("YARD", inAgvPool);
	}

	/**
	 * Just a util method to collect the Primary keys of PointOfWork List.
	 */
	private Serializable[] listPointOfWorkGKeys(List<PointOfWork> inPowList) {
		// An empty list gives an empty key array. Keys keep the list's order.
		Serializable[] gKeys = new Serializable[inPowList.size()];
		int i = 0;
		for (PointOfWork pow : inPowList) {
			gKeys[i++] = pow.getPointofworkGkey();
		}
		return gKeys;
	}

	public void testAgvDbHelperWqUpToDateLoad() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		/* 1. Arrange */
		setUpDataForTwoLoadMoves("AGVVESSEL", true);
		startHibernateAtYard1111();
		try {
			IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");

			// List of saved PointOfWorks -- assert that there is at least one
			List<PointOfWork> pows = dbHelper.listPointOfWorks(_agvPoolGkey);
			Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);

			// fail if pows is empty
			assertNotNull("PointOfWork list is empty!", pows);
			assertTrue("PointOfWork list is empty!", !pows.isEmpty());

			// AGV helper set up configuration
			AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
			configurationProvider.setUsePushRate(false);

			/* 2. Act */
			List<WorkInstruction> wiListOriginal = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect 2 work instructions", 2, wiListOriginal.size());
			// One minute (60000 ms) before now, so the timestamp falls before the work queue
			// deactivation and reactivation that follow. The test expects such work instructions
			// to count as out of date.
			Date testDate = new Date(ArgoUtils.timeNowMillis() - 60000);
			// Move both WI time modified into past
			// This should make them out of date
			WorkInstruction wi1 = wiListOriginal.get(0);
			wi1.setFieldValue(MovesField.WI_TIME_MODIFIED, testDate);
			_hibernateApi.saveOrUpdate(wi1);
			WorkInstruction wi2 = wiListOriginal.get(1);
			wi2.setFieldValue(MovesField.WI_TIME_MODIFIED, testDate);
			_hibernateApi.saveOrUpdate(wi2);
			// Set work queues to inactive
			List<WorkQueue> wqList = dbHelper.getActiveWqMatchingPows(powPrimaryKeys);
			for (WorkQueue wq : wqList) {
				wq.setActive(false);
				_hibernateApi.saveOrUpdate(wq);
			}
			/* 3. Assert */
			// now check for work instructions -- should be none Simulate out of date condition,
			// because active flag of WQ is false
			List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect no work instructions", 0, wiList.size());
			// Set work queues to active now
			for (WorkQueue wq : wqList) {
				wq.setActive(true);
				_hibernateApi.saveOrUpdate(wq);
			}
			// WQ is active now -- check for work instructions — Expect still none
			wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect no work instructions", 0, wiList.size());
			//Now make one WorkInstruction up-to-date.
			wi1.setFieldValue(MovesField.WI_TIME_MODIFIED, ArgoUtils.timeNow());
			_hibernateApi.saveOrUpdate(wi1);
			//Work instruction1 is up-to-date, but workInstruction2 is not. Expect only workInstruction1.
			wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect 1 work instruction because work queue should be up to date", 1, wiList.size());
			//Make workInstruction2 up-to-date.
			wi2.setFieldValue(MovesField.WI_TIME_MODIFIED, ArgoUtils.timeNow());
			_hibernateApi.saveOrUpdate(wi2);
			//Now all work instructions should be available
			wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect 2 work instructions, all work queues should be up to date", 2, wiList.size());
		} finally {
			endHibernate();
		}
	}

	public void testAgvDbHelperWqUpToDateForRailLoad() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		/* 1. Arrange */
		ControlTestUtils.setAhtPoolName("AGVRAIL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getRailLoadDataProvider(TEST_RAIL_LOAD_DATA_XML);
		_loadList = testdataProvider.getRailLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		startHibernateAtYard1111();
		// The pool comes from the first move's carry equipment. All moves in the data set are
		// assumed to share it.
		ChePool pool = _loadList.get(0).getCarryChe().getChePool();
		assertEquals("Expect 2 work instructions", 2, _loadList.size());
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow(pool);
		// Ends the session that assigned pools to points of work, so the helper queries in the
		// next session read the stored assignment.
		endHibernate();
		startHibernateAtYard1111();
		try {
			IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
			WorkQueue wiWq = _loadList.get(0).getCarryWi().getWiWorkQueue();
			// Gives the work queue a known activation time before the first listing, so the
			// initial two-instruction assertion runs with the field set.
			wiWq.setFieldValue(MovesField.WQ_LAST_ACTIVATION_CHANGE, new Date(System.currentTimeMillis()));
			_hibernateApi.saveOrUpdate(wiWq);
			// List of saved PointOfWorks -- assert that there is at least one
			List<PointOfWork> pows = dbHelper.listPointOfWorks(_agvPoolGkey);
			Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);

			// fail if pows is empty
			assertNotNull("PointOfWork list is empty!", pows);
			assertTrue("PointOfWork list is empty!", !pows.isEmpty());

			// AGV helper set up configuration
			AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
			configurationProvider.setUsePushRate(false);

			/* 2. Act */
			List<WorkInstruction> wiListOriginal = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect 2 work instructions", 2, wiListOriginal.size());
			// 160 s (160000 ms) ahead of now, so the modification time falls after any activation
			// time stamped earlier in this test.
			Date testDate = new Date(ArgoUtils.timeNowMillis() + 160000);
			// Move both WI time modified into the future
			WorkInstruction wi1 = wiListOriginal.get(0);
			wi1.setFieldValue(MovesField.WI_TIME_MODIFIED, testDate);
			_hibernateApi.saveOrUpdate(wi1);
			WorkInstruction wi2 = wiListOriginal.get(1);
			wi2.setFieldValue(MovesField.WI_TIME_MODIFIED, testDate);
			_hibernateApi.saveOrUpdate(wi2);
			// Clear the last activation change of the work queue
			wiWq.setFieldValue(MovesField.WQ_LAST_ACTIVATION_CHANGE, null);
			_hibernateApi.saveOrUpdate(wiWq);
			// Flushes so the helper's query sees the cleared activation time and the new
			// timestamps, not the values still pending in the session.
			_hibernateApi.flush();
			/* 3. Assert */
			// both work instructions are still expected without a last activation change on the WQ
			List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect no work instructions", 2, wiList.size());
		} finally {
			endHibernate();
		}
	}

	public void testAgvDbHelperWqUpToDateDischarge() throws BizViolation {
		/* 1. Arrange */
		setUpDataForTwoLoadMoves("AGVVESSEL", false);
		startHibernateAtYard1111();
		try {
			IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");

			// List of saved PointOfWorks -- assert that there is at least one
			List<PointOfWork> pows = dbHelper.listPointOfWorks(_agvPoolGkey);
			Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);

			// fail if pows is empty
			assertNotNull("PointOfWork list is empty!", pows);
			assertTrue("PointOfWork list is empty!", !pows.isEmpty());

			// AGV helper set up configuration
			AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
			configurationProvider.setUsePushRate(false);

			/* 2. Act */
			List<WorkInstruction> wiListOriginal = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect 2 work instructions", 2, wiListOriginal.size());
			Date testDate = new Date(ArgoUtils.timeNowMillis() - 60000);
			// Move both WI time modified into past
			// This should make them out of date
			WorkInstruction wi1 = wiListOriginal.get(0);
			wi1.setFieldValue(MovesField.WI_TIME_MODIFIED, testDate);
			_hibernateApi.saveOrUpdate(wi1);
			WorkInstruction wi2 = wiListOriginal.get(1);
			wi2.setFieldValue(MovesField.WI_TIME_MODIFIED, testDate);
			_hibernateApi.saveOrUpdate(wi2);
			// Set work queues to inactive now
			List<WorkQueue> wqList = dbHelper.getActiveWqMatchingPows(powPrimaryKeys);
			for (WorkQueue wq : wqList) {
				wq.setActive(false);
				_hibernateApi.saveOrUpdate(wq);
			}
			// Flushes the inactive flags before querying, so the helper's lookup reads them from
			// the database.
			_hibernateApi.flush();
			/* 3. Assert */
			// now check for work instructions -- should be none Simulate out of date condition, because active flag of WQ is false
			List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect no work instructions", 0, wiList.size());
			//Set work queues to active now
			for (WorkQueue wq : wqList) {
				wq.setActive(true);
				_hibernateApi.saveOrUpdate(wq);
			}
			// Same as above for the reactivated flags. The later flushes do the same for each
			// timestamp change.
			_hibernateApi.flush();
			// WQ is active now -- check for work instructions — Expect still none
			wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect no work instructions", 0, wiList.size());

			//Now make one WorkInstruction up-to-date.
			wi1.setFieldValue(MovesField.WI_TIME_MODIFIED, ArgoUtils.timeNow());
			_hibernateApi.saveOrUpdate(wi1);
			_hibernateApi.flush();
			//Work instruction1 is up-to-date, but workInstruction2 is not. Expect only workInstruction1.
			wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect 1 work instruction because work queue should be up to date", 1, wiList.size());
			//Make workInstruction2 up-to-date.
			wi2.setFieldValue(MovesField.WI_TIME_MODIFIED, ArgoUtils.timeNow());
			_hibernateApi.saveOrUpdate(wi2);
			_hibernateApi.flush();
			//Now all work instructions should be available
			wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
			assertEquals("Expect 2 work instructions, all work queues should be up to date", 2, wiList.size());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Loads either the two-move vessel load data or the discharge data and records the AGV pool
	 * key the tests query by. It opens and closes its own session, so callers must start a new one
	 * afterwards.
	 */
	private void setUpDataForTwoLoadMoves(String inPoolName, boolean inIsLoadCase) {
		// set defaults
		ControlTestUtils.setAhtPoolName(inPoolName);

		if (inIsLoadCase) {
			ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWO_MOVES_XML);
			List<BasicVesselLoadJobTestData> loadList = testdataProvider.getVesselLoadMoveList();
			_allMoveList = testdataProvider.getAllMoveList();
			startHibernateAtYard1111();
			ChePool pool = loadList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			// Every point of work of the loaded moves, plus YARD, is tied to this pool.
			// listPointOfWorks(_agvPoolGkey) then finds them.
			assignAgvPoolToPow(loadList.get(0).getCarryChe().getChePool());
			endHibernate();
		} else { // discharge case
			ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider(TEST_ADVANCED_SCHEDULER_DISCH_DATA_XML);
			List<BasicVesselDschOnAgvJobTestData> dischList = testdataProvider.getVesselDischargeMoveList();
			_allMoveList = testdataProvider.getAllMoveList();
			startHibernateAtYard1111();
			ChePool pool = dischList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(dischList.get(0).getCarryChe().getChePool());
			endHibernate();
		}
	}

	private List<? extends BaseSingleCntrMoveTestData>     _allMoveList     = new ArrayList<BaseSingleCntrMoveTestData>();
	private List<? extends BaseTwinCntrMoveTestData>       _allTwinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();
	private List<BasicRailLoadJobTestData>                 _loadList        = new ArrayList<BasicRailLoadJobTestData>();

	private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml";
	private static final String TEST_ADVANCED_SCHEDULER_DISCH_DATA_XML          = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoDschMoves.xml";
	private static final String TEST_RAIL_LOAD_DATA_XML                         = "testdata/integration/single/RailLoadTestData.xml";
	/**
	 * Set by the data setup before any test session starts; every listPointOfWorks call in the
	 * tests reads it.
	 */
	private Serializable _agvPoolGkey;
	private static final String YARD_MODEL_CODE = "AGV89125";
}
