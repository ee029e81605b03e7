/*
 * Tests the AGV scheduler database helper against yard 1111 test data: period durations and the
 * maximum time window, push-rate and time-window work instruction queries, their order and
 * handling of missing estimated move times, service-event gathering for work queues, and WIs
 * carried by idle AHTs. It also tests the work finder's earliest active queue. setUp clears move
 * data and seeds two move-creation-failure events tied to work queue gkeys 789 and 790. Most tests
 * load XML move data, give the moves' POWs to the carry CHE's pool in A4 mode, end the session,
 * then query in a new one.
 */
package com.talbero.control.business.agv;

import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.taskhandlers.qc.AhtTargetLockedHandler;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicLoadTestDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinDschJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Each public test method runs after setUp, so every test starts from purged moves and queues plus
 * the two seeded events. Tests that set _allMoveList share it with the pool and push-rate helpers
 * below.
 */
public class AgvSchedulerDbHelperSaTestSuite extends BaseAscDataTestCase {

	/**
	 * The string is the test name handed to the base test case.
	 */
	public AgvSchedulerDbHelperSaTestSuite(String inS) {
    super(inS);
}


	@Override
	public void setUp() throws Exception
	{
		super.setUp();
		// Purging runs inside a yard 1111 session so no moves, work queues, A4 shifts or
		// dispatched POWs from earlier tests leak into this one; throwIfError surfaces a failure
		// from inside the runnable so setUp stops instead of continuing on dirty data.
		sessionForYard1111().invokeRunnable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			ControlTestUtils.purgeAllA4WorkShifts();
			ControlTestUtils.purgeAllA4DispatchedPows();
		}).throwIfError();
		// The events are written in a separate session under the ASC user, and the finally block
		// ends that session even if a save throws.
		startHibernateWithAscUser();
		try
		{
			// e1 keeps the defaults from setRequiredFieldsOnEvent, so it is related to work queue
			// gkey 789 and was applied five hours ago.
			Event e1 = new Event();
			setRequiredFieldsOnEvent(e1, 1L);
			HibernateApi.getInstance().save(e1);

			// e2 differs from e1 only in its related gkey, 790, which lets the event tests tell a
			// two-key query from a one-key query.
			Event e2 = new Event();
			setRequiredFieldsOnEvent(e2, 2L);
			e2.updateEvntRelatedEntityGkey(790L);
			HibernateApi.getInstance().save(e2);
		}
		finally
		{
			endHibernate();
		}

		// Verbose logging stays on for the whole test and is switched off again in tearDown.
		AgvTestUtils.setMoreVerboseLogging(true);
		// The live positionable cache for the thread's yard is cleared so positions cached by an
		// earlier test are not reused by this one.
		sessionForYard1111().invokeRunnable(() -> {
			YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
		}).throwIfError();
	}

	@Override
	public void tearDown() throws Exception
	{
		// Logging is reset before the base teardown so the flag does not carry into the next test
		// even if the base teardown throws.
		AgvTestUtils.setMoreVerboseLogging(false);
		super.tearDown();
	}

	/**
	 * Points the POW of every carry WI in _allMoveList, and of the first carry WI of each twin
	 * move, at the given pool in A4 dispatch mode, then does the same for the YARD POW. It must
	 * run inside an open session because it changes persistent POWs. Unlike
	 * setPushRateForAllTesting it does not check for a null POW, so a move whose queue has no POW
	 * via its work shift makes it throw NullPointerException.
	 */
	private void assignAgvPoolToPow(ChePool inAgvPool)
	{
		for (BaseSingleCntrMoveTestData moveTestData : _allMoveList)
		{
			PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool(inAgvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}

		for (BaseTwinCntrMoveTestData moveTestData : _twinDschList)
		{
			PointOfWork pow = moveTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool(inAgvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}

		for (BaseTwinCntrMoveTestData moveTestData : _twinLoadList)
		{
			PointOfWork pow = moveTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool(inAgvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}

		// The YARD POW is found or created by name so the yard side of the moves is owned by the
		// same pool and dispatched in the same A4 mode as the quay side.
		PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
		ascPow.updatePointofworkOwnerPool(inAgvPool);
		ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
	}


	/**
	 * For each move in _allMoveList whose queue has a POW, sets the push rate and stamps the last
	 * quay or rail access with the current time. The sorting tests pass 60. Moves without a POW
	 * are skipped silently rather than failing.
	 */
	protected void setPushRateForAllTesting(Long inPushRate)
	{
		for (BaseSingleCntrMoveTestData moveTestData : _allMoveList)
		{
			PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null) {
				pow.setPointofworkPushRate(inPushRate);
				pow.setPointofworkLastQuayOrRailAccess(ArgoUtils.timeNow());
			}
		}
	}

	/**
	 * Sets the LOAD imminent and planned periods to 400 each and checks that the helper's maximum
	 * time window is their sum. With these values that is 400 + 400 = 800.
	 */
	public void testGetPeriodDurations()
	{
		AgvTestConfigurationProvider testConfigurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		final int imminentDuration = 400;
		final int plannedDuration = 400;
		testConfigurationProvider.setPeriodDuration("Imminent", "LOAD", imminentDuration);
		testConfigurationProvider.setPeriodDuration("Planned", "LOAD", plannedDuration);

		assertEquals("Expecting an imminent duration for load to be " + imminentDuration,
					 imminentDuration,
					 testConfigurationProvider.getPeriodDuration("Imminent", "LOAD"));

		assertEquals("Expecting an imminent duration for load to be " + plannedDuration, 
					 plannedDuration,  
					 testConfigurationProvider.getPeriodDuration("Imminent", "LOAD"));

		// The helper is created and called inside a yard 1111 session, and the assertion runs
		// there too, so a failed assertion is rethrown by throwIfError.
		sessionForYard1111().invokeRunnable(() -> {
			AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();

			assertEquals("Max time window expected to be " + (imminentDuration + plannedDuration),
						 imminentDuration + plannedDuration,
						 dbHelper.getMaxTimeWindowSecs(testConfigurationProvider));
		}).throwIfError();
	}

	/**
	 * Builds one load move, clears its push-rate offsets and its intended CHE, and expects the
	 * push-rate query for that move's POW to return an empty list.
	 */
	public void testGetWorkInstructionsViaPushRate()
	{
		sessionForYard1111().invokeRunnable(() -> {
			// The QC CHE is purged and the move time source switched to push-rate time before any
			// test data is loaded, so the data is created under that setting.
			ControlTestUtils.purgeChe(" QC");
			MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());
		}).throwIfError();
		// The pool name is set before the provider reads the single-move XML.
		ControlTestUtils.setAhtPoolName("AGVPUSHRATE");
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_LOAD_DATA_SINGLE_MOVE_XML, null, null, null, null, null, null, null);
		_allMoveList = testdataProvider.getAllMoveList();
		final AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();
		final AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);

		sessionForYard1111().invokeRunnable(() -> {
			ChePool chePool = _allMoveList.get(0).getCarryChe().getChePool();
			assignAgvPoolToPow(chePool);
			WorkInstruction wi = _allMoveList.get(0).getCarryWi();
			PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
			assertNotNull(pow);
			ControlTestUtils.initQcChe("QC", "TZ");
			// The POW's base offset is nulled and the WI's push-rate offset set to -1 with no
			// intended CHE; under these conditions the test expects the push-rate query to yield
			// no WIs.
			pow.setPointofworkBasePushrateOffset(null);
			wi.updateWiPushrateTimeOffset(-1L);
			wi.updateIntendedChe(null); //no intended CHE
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// The advanced configuration snapshot gets a configuration provider with push rate
			// turned on before it is passed to the query.
			AhtProblemSnapshot snapshot = (AhtProblemSnapshot) AgvModelHelper.readAgvModelAdvancedConfiguration();
			assertNotNull(snapshot);
			configProvider.setUsePushRate(true);
			snapshot.setConfigurationProvider(configProvider);
			WorkInstruction wi = _allMoveList.get(0).getCarryWi();
			PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
			assertNotNull(pow);
			// The key array holds just the one POW of this move, so the query covers that POW
			// alone.
			Serializable[] powPrimaryKeys = new Serializable[1];
			powPrimaryKeys[0] = pow.getPrimaryKey();
			List<WorkInstruction> wiList = dbHelper.getWorkInstructionsViaPushRate(powPrimaryKeys, snapshot);
			assertEquals("Expect returning an empty list", 0, wiList.size());
		}).throwIfError();
	}

	/**
	 * Loads ten discharge moves, gives their POWs to the carry CHE's pool with push rate 60, and
	 * checks that listWorkInstructions returns all ten in the order the test's own comparator
	 * produces.
	 */
	public void testDischWiListIsSortedCorrectly()
	{
		ControlTestUtils.setAhtPoolName("AGVPUSHRATE");
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_DISC_DATA_TEN_MOVES_XML, null, null, null, null, null, null);
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable(() -> {
			ChePool chePool = testdataProvider.getVesselDischargeMoveList().get(0).getCarryChe().getChePool();
			assignAgvPoolToPow(chePool);
			setPushRateForAllTesting(60L);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();

			ChePool chePool = testdataProvider.getVesselDischargeMoveList().get(0).getCarryChe().getChePool();
			// The helper finds the POWs owned by the pool by its gkey; their gkeys become the key
			// array for the WI query.
			List<PointOfWork> pows = dbHelper.listPointOfWorks(chePool.getPoolGkey());
			Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);
			assertNotNull("PointOfWork list is empty!", pows);
			assertTrue("PointOfWork list is empty!", !pows.isEmpty());

			final AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
			// This provider leaves push rate at its default, unlike the tests below that switch it
			// off.
			List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);

			assertEquals("Expect 10 work instructions", 10, wiList.size());

			// log WI order as returned
			int currentPow = 0, currentWqOrder = 0, currentWiSequence = 0;
			LOGGER.debug("WI list for " + pows.size() + " POWs of " + chePool.getPoolName() + " as returned by AgvSchedulerDbHelper:");
			for (WorkInstruction wi : wiList) {
				WorkQueue wq = wi.getWiWorkQueue();
				PointOfWork pow = wq.getWqPowViaWorkShift();
				LOGGER.debug("POW: " + pow + " WQ Name: " + wq.getWqName() + " WQ Order: " + wq.getWqOrder() + " WI Sequence: "+ wi.getWiSequence());
			}

			// sort list using tests's own comparator and check the result
			List<WorkInstruction> originalList = new ArrayList<WorkInstruction>(wiList);
			// originalList keeps the order the helper returned. wiList is then sorted in place,
			// which needs the helper to return a modifiable list; a read-only list would throw
			// UnsupportedOperationException here.
			Comparator<WorkInstruction> wiComparator = getWorkInstructionComparator();
			// WI gkey is the comparator's first key, so the WQ order and WI sequence keys only
			// break ties between equal gkeys.
			wiList.sort(wiComparator);
			int counter = 0;
			boolean orderMatches = true;
			LOGGER.debug("WI list sorted using tests's own WI comparator:");
			// Position i of the sorted list is compared with position i of the original by WI
			// gkey. Because of the && short-circuit, once one position differs the remaining
			// lookups are skipped and orderMatches stays false.
			for (WorkInstruction wi : wiList) {
				WorkQueue wq = wi.getWiWorkQueue();
				PointOfWork pow = wq.getWqPowViaWorkShift();
				LOGGER.debug("POW: " + pow + " WQ Name: " + wq.getWqName() + " WQ Order: " + wq.getWqOrder() + " WI Sequence: "+ wi.getWiSequence());
				// rough check
				orderMatches = orderMatches && wi.getWiGkey().equals(originalList.get(counter++).getWiGkey());
			}
			assertTrue("WI list not sorted as expected", orderMatches);
		}).throwIfError();
	}

	/**
	 * Same order check as the discharge test, but with ten load moves, and with the move time
	 * source set to the AHT scheduler's push-rate time before the query.
	 */
	public void testLoadWiListIsSortedCorrectly()
	{
		ControlTestUtils.setAhtPoolName("AGVPUSHRATE");

		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable(() -> {
			ChePool chePool = testdataProvider.getVesselLoadMoveList().get(0).getCarryChe().getChePool();
			assignAgvPoolToPow(chePool);
			setPushRateForAllTesting(60L);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// The move time source is changed inside the same session as the query, after push
			// rates were set in the previous session.
			MoveTimeTestUtils.setMoveTimeSourceToAhtSchedulerPushrateTime(ContextHelper.getThreadUserContext());
			AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();

			ChePool chePool = testdataProvider.getVesselLoadMoveList().get(0).getCarryChe().getChePool();
			List<PointOfWork> pows = dbHelper.listPointOfWorks(chePool.getPoolGkey()); // find the pool's POWs
			Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);
			assertNotNull("PointOfWork list is empty!", pows);
			assertTrue("PointOfWork list is empty!", !pows.isEmpty());

			final AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
			List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);

			assertEquals("Expect 10 work instructions", 10, wiList.size());

			// log WI order as returned
			int currentPow = 0, currentWqOrder = 0, currentWiSequence = 0;
			LOGGER.debug("WI list for " + pows.size() + " POWs of " + chePool.getPoolName() + " as returned by AgvSchedulerDbHelper:");
			for (WorkInstruction wi : wiList) {
				WorkQueue wq = wi.getWiWorkQueue();
				PointOfWork pow = wq.getWqPowViaWorkShift();
				LOGGER.debug("POW: " + pow + " WQ Name: " + wq.getWqName() + " WQ Order: " + wq.getWqOrder() + " WI Sequence: "+ wi.getWiSequence());
			}

			// sort list using tests's own comparator and check the result
			List<WorkInstruction> originalList = new ArrayList<WorkInstruction>(wiList);
			Comparator<WorkInstruction> wiComparator = getWorkInstructionComparator();
			wiList.sort(wiComparator);
			int counter = 0;
			boolean orderMatches = true;
			LOGGER.debug("WI list sorted using tests's own WI comparator:");
			for (WorkInstruction wi : wiList) {
				WorkQueue wq = wi.getWiWorkQueue();
				PointOfWork pow = wq.getWqPowViaWorkShift();
				LOGGER.debug("POW: " + pow + " WQ Name: " + wq.getWqName() + " WQ Order: " + wq.getWqOrder() + " WI Sequence: "+ wi.getWiSequence());
				// rough check
				orderMatches = orderMatches && wi.getWiGkey().equals(originalList.get(counter++).getWiGkey());
			}
			assertTrue("WI list not sorted as expected", orderMatches);
		}).throwIfError();
	}

	/**
	 * Calls gatherServiceEventsOnWqNotUpToDate to make sure all events are picked up
	 */
	public void testEventsInMultipleRelatedEntityGkeysPicked()
	{
		// Queries service events for both seeded work queue gkeys, 789 and 790, and expects one
		// map entry per seeded event.
		startHibernateWithAscUser();
		try
		{
			final String relatedEntityClass = WorkQueue.class.getSimpleName();

			final List<Serializable> relatedEntityGkeys = Lists.newArrayList(789L, 790L);
			// Only the move-creation-failure event type is asked for, which is the type
			// setRequiredFieldsOnEvent gives both seeded events.
			final EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
			final List<Serializable> eventTypeGkeys = Collections.singletonList(eventType.getEvnttypeGkey());
			DomainQuery queryAllEvents = QueryUtils.createDomainQuery("Event");
			// The total is counted before the helper is called, so the first assertion confirms
			// that exactly the two setUp events exist in the table.
			final int totalEventCount = HibernateApi.getInstance().findCountByDomainQuery(queryAllEvents);

			AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();
			Map<Serializable, Event> mapOfUnacknowledgedWqEvents = dbHelper.gatherServiceEventsOnWqNotUpToDate(relatedEntityClass,
																											   eventTypeGkeys,
																											   relatedEntityGkeys);

			assertEquals("a total of two events were written to the database", 2, totalEventCount);
			assertEquals("map should have two events", 2, mapOfUnacknowledgedWqEvents.size());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Calls gatherServiceEventsOnWqNotUpToDate to make sure only events for relatedEntityGkeys are picked up
	 */
	public void testOnlyEventsInRelatedEntityGkeysPicked()
	{
		// Same two seeded events, but only gkey 789 is asked for, so the event related to 790 must
		// be left out and the map holds one entry.
		startHibernateWithAscUser();
		try
		{
			final String relatedEntityClass = WorkQueue.class.getSimpleName();

			final List<Serializable> relatedEntityGkeys = Collections.singletonList(789L);
			DomainQuery queryAllEvents = QueryUtils.createDomainQuery("Event");
			final EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
			final List<Serializable> eventTypeGkeys = Collections.singletonList(eventType.getEvnttypeGkey());
			final int totalEventCount = HibernateApi.getInstance().findCountByDomainQuery(queryAllEvents);

			AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();

			Map<Serializable, Event> mapOfUnacknowledgedWqEvents = dbHelper.gatherServiceEventsOnWqNotUpToDate(relatedEntityClass,
																											   eventTypeGkeys,
																											   relatedEntityGkeys);

			assertEquals("a total of two events were written to the database", 2, totalEventCount);
			assertEquals("map should have one event", 1, mapOfUnacknowledgedWqEvents.size());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Ensure that old events don't get picked up
	 */
	public void testOldEventsNotPickedUp()
	{
		// Adds a third event for gkey 789 that was applied two days ago. The database then holds
		// three events, but the map is still expected to hold only the setUp event applied five
		// hours ago.
		startHibernateWithAscUser();

		try
		{
			final String relatedEntityClass = WorkQueue.class.getSimpleName();

			final List<Serializable> relatedEntityGkeys = Collections.singletonList(789L);

			AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();

			DomainQuery queryAllEvents = QueryUtils.createDomainQuery("Event");

			// The two-day offset puts this event well before the five-hour-old seeded events, so
			// the helper's time cutoff falls between them.
			Date twoDaysBefore = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
			Event oldEvent = new Event();
			setRequiredFieldsOnEvent(oldEvent, 3L);
			oldEvent.updateEvenApplied(twoDaysBefore);
			HibernateApi.getInstance().save(oldEvent);

			final EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
			final List<Serializable> eventTypeGkeys = Collections.singletonList(eventType.getEvnttypeGkey());

			final int totalEventCount = HibernateApi.getInstance().findCountByDomainQuery(queryAllEvents);

			Map<Serializable, Event> mapOfUnacknowledgedWqEvents = dbHelper.gatherServiceEventsOnWqNotUpToDate(relatedEntityClass,
																											   eventTypeGkeys,
																											   relatedEntityGkeys);

			assertEquals("a total of three events were written to the database", 3, totalEventCount);
			assertEquals("map should have one event", 1, mapOfUnacknowledgedWqEvents.size());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Ensure that acknowledged events don't get picked up
	 */
	public void testAcknowledgedEventsNotPickedUp()
	{
		// Adds a third event for gkey 789 that carries an acknowledgement. Three events are
		// stored, yet only the unacknowledged one from setUp is expected in the map.
		startHibernateWithAscUser();
		try
		{
			final String relatedEntityClass = WorkQueue.class.getSimpleName();

			final List<Serializable> relatedEntityGkeys = Collections.singletonList(789L);

			AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();

			Event acknowledgedEvent = new Event();
			setRequiredFieldsOnEvent(acknowledgedEvent, 3L);
			acknowledgedEvent.updateEventAcknowledged("acknowledgedByMe");
			HibernateApi.getInstance().save(acknowledgedEvent);

			final EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
			final List<Serializable> eventTypeGkeys = Collections.singletonList(eventType.getEvnttypeGkey());

			DomainQuery queryAllEvents = QueryUtils.createDomainQuery("Event");
			final int totalEventCount = HibernateApi.getInstance().findCountByDomainQuery(queryAllEvents);

			Map<Serializable, Event> mapOfUnacknowledgedWqEvents = dbHelper.gatherServiceEventsOnWqNotUpToDate(relatedEntityClass,
																											   eventTypeGkeys,
																											   relatedEntityGkeys);

			assertEquals("a total of three events were written to the database", 3, totalEventCount);
			assertEquals("map should have one event", 1, mapOfUnacknowledgedWqEvents.size());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Twin discharge where the second container goes to a different block: after the carry is dispatched,
	 * the work instructions of the AHT pool's POWs are still listed.
	 */
	public void testTwinsWithDifferentDestinations() throws BizViolation
	{
		AshTasks ashTasks = new AshTasks();

		// Event distribution is off while the scene is built and is switched back on only after
		// the dispatcher has run, just before the test waits for the DSPT event.
		EventBusTestUtils.setEventDistribution(false);

		changeModelForYard1111("653193");
		startHibernateAtYard1111();
        
		ControlTestUtils.purgeAllAhts();
		// The twin data is reset before use so state from an earlier test does not affect the
		// moves.
		TlsVesselTwinDschJobTestData twinDischDataToDiffBlock = setupTwinDischDataToDiffBlock();
		twinDischDataToDiffBlock.reset();


		// Two ASH CHEs are registered for the pool before the ITV pool is assigned.
		ControlTestUtils.initAhtChe("SH101", CheKindEnum.ASH);
		ControlTestUtils.initAhtChe("SH102", CheKindEnum.ASH);
        
		ControlTestUtils.layoutYardWithBollards();
        
		twinDischDataToDiffBlock.updateDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
													  DoorDirectionEnum.AFT);
		// The pool gkey is kept as a value because the pool entity belongs to this session, which
		// is ended on the next line.
		Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinDischDataToDiffBlock);
		// Ending and starting the session between steps makes each step's changes visible to the
		// next one before it reads them.
		endHibernate();
		startHibernateAtYard1111();

		// The receive WA's gkey is saved so the same assignment can be hydrated again in a later
		// session.
		WorkAssignment ahtWa = twinDischDataToDiffBlock.dispatchTwinnedCarryWi();
		Serializable receiveWaGkey = ahtWa.getWorkassignmentGkey();
		ashTasks.processAhtTravelToQcToLoad(ahtWa, new Date());
		ashTasks.processAhtExitedOrigin(ahtWa, new Date());

		endHibernate();
		startHibernateAtYard1111();
		twinDischDataToDiffBlock.completeQcMoveCtrFromVesselToQcLane(twinDischDataToDiffBlock.dispatchQcMove(), true);

		endHibernate();
		startHibernateAtYard1111();
		// The WA is hydrated again by gkey because the earlier instance belongs to a session that
		// has ended.
		ahtWa = WorkAssignment.hydrate(receiveWaGkey);
		// Target lock is signalled with both unit facility visits, since the AHT takes both twin
		// containers, before the AHT is reported at the QC.
		new AhtTargetLockedHandler(ahtWa, new Date(), Arrays.asList(twinDischDataToDiffBlock.getUfv1(), twinDischDataToDiffBlock.getUfv2())).handleAshTargetLocked();
		ashTasks.processAhtAtQcToLoad(ahtWa, getEciPositionFor(twinDischDataToDiffBlock.getOrigin1QcTp()), new Date());

		// The listener is set up before the session ends and before the dispatcher runs, so a DSPT
		// event raised during that run can still be waited on afterwards.
		ControlTestUtils.listenForCheEvent(twinDischDataToDiffBlock.getCarryCheName(), "DSPT",
										   ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
		endHibernate();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		EventBusTestUtils.setEventDistribution(true);

		Serializable deliverWaGkey = null;
		startHibernateAtYard1111();
		// The test waits up to the given timeout of 60 for the carry CHE's DSPT event before
		// looking for the deliver assignment.
		ControlTestUtils.waitForCheEvent(twinDischDataToDiffBlock.getCarryCheName(), "DSPT", 60L,
										 ControlTestUtils.WaitForEventClassEnum.EC_EVENT);

		// After dispatch the carry CHE must hold an active ITV_DELIVER assignment; without one the
		// queries below would run on an undispatched move.
		WorkAssignment deliverWa = getControlFinder().findActiveWorkAssignmentForChe(twinDischDataToDiffBlock.getCarryChe(), WaMovePurposeEnum.ITV_DELIVER);
		assertNotNull("No laden WA found", deliverWa);

		deliverWaGkey = deliverWa.getWorkassignmentGkey();
		endHibernate();
		startHibernateAtYard1111();

		// The helper is fetched as the agvDbHelper bean, not constructed directly, so the
		// configured instance is tested.
		IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
		final List<PointOfWork> pows = dbHelper.listPointOfWorks(ahtPoolGKey);
		final Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);
		assertNotNull("PointOfWork list is empty!", pows);
		assertTrue("PointOfWork list is empty!", !pows.isEmpty());

		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		// With push rate off, WIs are selected by time window.
		configProvider.setUsePushRate(false);
		final List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configProvider);
		assertNotNull("WorkInstruction list is empty!", wiList);
		assertTrue("WorkInstruction list is empty!", !wiList.isEmpty());
		endHibernate();
	}

    /**
     * Ten load moves with estimated move times left as loaded; the time-window query is expected
     * to return all ten, with an EMT on the last one.
     */
    public  void testLoadWiListWithValidEmtsIsQueriedCorrectly()
	{
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null,
																							  null, null);
		// This overload opens and ends its own session, so it is called before the test starts its
		// own.
		assignAgvPoolToPow(testdataProvider);
		startHibernateAtYard1111();

		final AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();
		Serializable[] powPrimaryKeys = getPowPrimaryKeysForLoadList(testdataProvider, dbHelper);

		final AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		// The provider's push-rate flag is saved, switched off for the query and then restored, so
		// only this one query uses the time window.
		final boolean usePushRate = configurationProvider.usePushRateForCraneEmt();
		configurationProvider.setUsePushRate(false);				// query WIs by time window, not push rate
		final List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
		configurationProvider.setUsePushRate(usePushRate);
		assertEquals("Expect 10 work instructions", 10, wiList.size());

		// Last WI should have an EMT set
		assertNotNull("Expected valid EMT", wiList.get(9).getWiEstimatedMoveTime());
		endHibernate();
	}

    /**
	 * Verify the WI list when the first WI has no EMT
	 */
    public  void testLoadWiListWithValidAndNullEmtsIsQueriedCorrectly()
	{
		// Clears the estimated move time of the first load WI only. The time-window query is then
		// expected to return nine WIs, so the WI without an EMT is dropped, and the last of them,
		// index 8, still has an EMT.
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null,
																							  null, null);
		assignAgvPoolToPow(testdataProvider);
		startHibernateAtYard1111();

		List<BasicVesselLoadJobTestData> allMoves = testdataProvider.getVesselLoadMoveList();
		final WorkInstruction firstWi = allMoves.get(0).getCarryWi();
		// The change is made in one session and the session ended before the query's session
		// starts, so the query reads the cleared EMT.
		firstWi.setEstimatedMoveTime(null);
		endHibernate();
		startHibernateAtYard1111();
		final AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();
		Serializable[] powPrimaryKeys = getPowPrimaryKeysForLoadList(testdataProvider, dbHelper);

		final AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		final boolean usePushRate = configurationProvider.usePushRateForCraneEmt();
		configurationProvider.setUsePushRate(false);				// query WIs by time window, not push rate

		final List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
		configurationProvider.setUsePushRate(usePushRate);

		// one WI had its EMT cleared, so one less
		assertEquals("Expect 9 work instructions", 9, wiList.size());

		// Last EMT should be not null for the last WI in the list
		assertNotNull("Expected valid EMT", wiList.get(8).getWiEstimatedMoveTime());

		endHibernate();
	}

    /**
     * Clears the estimated move time of every load WI. Unlike the single-null case, all ten WIs
     * are expected back, and the last one has no EMT.
     */
    public  void testLoadWiListWithAllNullEmtsIsQueriedCorrectly()
	{
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null,
																							  null, null);
		assignAgvPoolToPow(testdataProvider);
		startHibernateAtYard1111();

		List<BasicVesselLoadJobTestData> allMoves = testdataProvider.getVesselLoadMoveList();
		// Every carry WI of the load list is updated, not just the first.
		allMoves.stream().forEach(m -> m.getCarryWi().setEstimatedMoveTime(null));
		endHibernate();
		startHibernateAtYard1111();
		final AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();
		Serializable[] powPrimaryKeys = getPowPrimaryKeysForLoadList(testdataProvider, dbHelper);

		final AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		final boolean usePushRate = configurationProvider.usePushRateForCraneEmt();
		configurationProvider.setUsePushRate(false);				// query WIs by time window, not push rate
		final List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
		configurationProvider.setUsePushRate(usePushRate);

		// expect all (10) WIs returned
		assertEquals("Expect 10 work instructions", 10, wiList.size());
		// Last EMT should be null for all WIs
		assertNull("Expected null EMT", wiList.get(9).getWiEstimatedMoveTime());
		endHibernate();
	}

    /**
     * Discharge version of the single-null check: the first WI's EMT is cleared, but all ten
     * discharge WIs are still expected from the time-window query.
     */
    public  void testDischWiListWithValidAndNullEmtsIsQueriedCorrectly()
	{
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_DISC_DATA_TEN_MOVES_XML, null, null, null, null,
																							  null, null);
		startHibernateAtYard1111();
		final ChePool chePoolInit = testdataProvider.getVesselDischargeMoveList().get(0).getCarryChe().getChePool();
		// The discharge pool is assigned inline here instead of through the load-list helper,
		// because that helper takes its pool from the load moves.
		assignAgvPoolToPow(chePoolInit, testdataProvider.getAllMoveList());
		endHibernate();
		startHibernateAtYard1111();
		List<BasicVesselDschOnAgvJobTestData> allMoves = testdataProvider.getVesselDischargeMoveList();
		final WorkInstruction firstWi = allMoves.get(0).getCarryWi();
		firstWi.setEstimatedMoveTime(null);
		endHibernate();
		startHibernateAtYard1111();
		final AgvSchedulerDbHelper dbHelper = new AgvSchedulerDbHelper();

		ChePool chePool = testdataProvider.getVesselDischargeMoveList().get(0).getCarryChe().getChePool();
		final List<PointOfWork> pows = dbHelper.listPointOfWorks(chePool.getPoolGkey());
		assertNotNull("PointOfWork list is null!", pows);
		Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);

		final AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		final boolean usePushRate = configurationProvider.usePushRateForCraneEmt();
		configurationProvider.setUsePushRate(false);				// query WIs by time window, not push rate
		final List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
		configurationProvider.setUsePushRate(usePushRate);

		assertEquals("Expect 10 work instructions", 10, wiList.size());
		endHibernate();
	}

	/**
	 * Little helper to reduce code duplication
	 */
	private Serializable[] getPowPrimaryKeysForLoadList(ContainerMoveTestDataProvider inTestdataProvider, AgvSchedulerDbHelper inDbHelper)
	{
		// Takes the pool from the first load move's carry CHE, so it needs at least one load move
		// in the provider. The null check runs before the POW list is turned into keys.
		ChePool chePool = inTestdataProvider.getVesselLoadMoveList().get(0).getCarryChe().getChePool();
		final List<PointOfWork> pows = inDbHelper.listPointOfWorks(chePool.getPoolGkey());
		assertNotNull("PointOfWork list is null!", pows);
		return listPointOfWorkGKeys(pows);
	}

	/**
	 * Another little helper to reduce code duplication
	 */
	private void assignAgvPoolToPow(ContainerMoveTestDataProvider inTestdataProvider)
	{
		// Opens and ends its own session around the pool assignment, so callers invoke it while no
		// session of their own is open.
		startHibernateAtYard1111();
		final ChePool chePoolInit = inTestdataProvider.getVesselLoadMoveList().get(0).getCarryChe().getChePool();
		assignAgvPoolToPow(chePoolInit, inTestdataProvider.getAllMoveList());
		endHibernate();
	}

	/**
	 * Yet another little helper to reduce code duplication
	 */
	private void assignAgvPoolToPow(ChePool inAgvPool, Collection<BaseSingleCntrMoveTestData> inAllMoves)
	{
		for (BaseSingleCntrMoveTestData moveTestData : inAllMoves)
		{
			PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool(inAgvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}

		PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
		ascPow.updatePointofworkOwnerPool(inAgvPool);
		ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
	}


	public void testFindEarliestActiveWq () throws BizViolation {

		// Switches the yard model and builds one discharge job, then checks that the earliest
		// active work queue for its POW stays the first job's queue after the QC move completes
		// and after a second, later job is added.
		changeModelForYard1111("1080961");
		startHibernateAtYard1111();
		TlsVesselDischargeJobTestData dischData1 = TlsVesselDischargeJobTestData.getTestData();
		dischData1.reset();
		endHibernate();

		startHibernateAtYard1111();

		// The POW is found through the fetch CHE; its gkey is kept so the POW can be hydrated
		// again in later sessions.
		final PointOfWork pow = PointOfWork.findPowByChe(dischData1.getFetchChe());
		assertNotNull(pow);

		final Long powGkey = pow.getPointofworkGkey();

		WorkQueue wq = getWorkFinder().findEarliestActiveWorkQueueForPOW(pow);
		assertTrue("Wrong work queue", wq != null && dischData1.getCarryWi().getWiWorkQueue().equals(wq));
		// After this QC move, the carry WI is expected to be at CARRY_READY, meaning the container
		// has not yet reached the yard.
		dischData1.completeQcMoveKnownCtrFromVesselToQcLane(dischData1.dispatchQcMove());

		endHibernate();
		startHibernateAtYard1111();

		assertEquals("Container is not transferred to BR yet", WiMoveStageEnum.CARRY_READY, dischData1.getCarryWi().getWiMoveStage());
		wq = getWorkFinder().findEarliestActiveWorkQueueForPOW(PointOfWork.hydrate(powGkey));
		assertTrue("Wrong work queue", wq != null && dischData1.getCarryWi().getWiWorkQueue().equals(wq));
		endHibernate();

		startHibernateAtYard1111();
		// The second job reuses the first job's carry CHE and the same fetch, carry and put CHE
		// gkeys, so both jobs' queues compete for the same POW.
		TlsVesselDischargeJobTestData dischData2 = TlsVesselDischargeJobTestData.getDefaultDataWithOverrides("TEST4002421", "010124", "A09A04.A",
																											dischData1.getCarryCheName(), 200L);
		dischData2.initUnits(dischData1.getFetchCheGkey(), dischData1.getCarryCheGkey(), dischData1.getPutCheGkey());
		endHibernate();

		startHibernateAtYard1111();
		WorkQueue wq1 = dischData1.getCarryWi().getWiWorkQueue();
		WorkQueue wq2 = dischData2.getCarryWi().getWiWorkQueue();
		// The check relies on the first queue having the lower WQ order; the earliest-queue lookup
		// is then expected to keep returning the first queue.
		assertTrue("expected but failed to find order of " + wq1 + " to be lower than that of " + wq2 + ", they were " + wq1.getWqOrder() + " and "
				   + wq2.getWqOrder() + " respectively", wq1.getWqOrder().doubleValue() < wq2.getWqOrder().doubleValue());

		wq = getWorkFinder().findEarliestActiveWorkQueueForPOW(PointOfWork.hydrate(powGkey));
		assertTrue("Wrong work queue", wq != null && dischData1.getCarryWi().getWiWorkQueue().equals(wq));
		endHibernate();

	}

	/**
	 * Loads one move, dispatches its carry, lets the AGV arrive at the ASC and receive the
	 * container, and expects that WI to be the one returned for idle AHTs in the pool.
	 */
	public void testListMaxPmIncludableAgv() throws BizViolation
	{
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		final BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselLoadDataProvider(TEST_LOAD_DATA_SINGLE_MOVE_XML);
		// The pool gkey is copied out of the first session as a primitive long so it can be used
		// after that session ends.
		long agvPoolGkey = 0L;

		startHibernateAtYard1111();
		try
		{
			final ChePool pool = (testDataProvider.getAllMoveList().get(0)).getCarryChe().getChePool();
			// The cast unboxes the pool gkey, which would throw NullPointerException if the pool
			// had no gkey.
			agvPoolGkey = (long) pool.getPoolGkey();
			assertNotNull(pool);
			testDataProvider.assignAgvPoolToPow(pool);
		}
		finally
		{
			endHibernate();
		}

		startHibernateAtYard1111();
		try
		{
			final BaseSingleCntrMoveTestData testData = testDataProvider.getAllMoveList().get(0);
			final WorkAssignment carryWa = testData.dispatchCarryWi();
			testData.arriveAgvAtAscToLoad(carryWa);
			testData.completeAscLoadContainerOnAgv(carryWa);
			IAgvSchedulerDbHelper agvDbHelper = new AgvSchedulerDbHelper();
			// After the ASC has loaded the container on the AGV, the pool is expected to have
			// exactly one WI carried by an idle AHT.
			final List<WorkInstruction> listOfCheNotIncludedForScheduling = agvDbHelper.listWisCarriedByIdleAhts(agvPoolGkey);
			assertEquals("One che not included in agv scheduling should contribute towards Max Pm", 1, listOfCheNotIncludedForScheduling.size());
		}
		finally
		{
			endHibernate();
		}

	}

	/**
	 * Marks a load WI's unit as departed and expects the time-window query to return no WIs while
	 * recording exactly one unacknowledged schedule-error event against that WI.
	 */
	public void testServiceEventRecordedForMoveUnitDepartedState() throws Exception
	{
		startHibernateAtYard1111();
		// Service events, alarms and WIs are purged first so the event count at the end can only
		// come from this test's query.
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		ControlTestUtils.purgeAllWorkInstructions();
		endHibernate();
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		final BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselLoadDataProvider(TEST_LOAD_DATA_SINGLE_MOVE_XML);
		long agvPoolGkey = 0L;

		startHibernateAtYard1111();
		try
		{
			final ChePool pool = (testDataProvider.getAllMoveList().get(0)).getCarryChe().getChePool();
			agvPoolGkey = (long) pool.getPoolGkey();
			assertNotNull(pool);
			testDataProvider.assignAgvPoolToPow(pool);
		}
		finally
		{
			endHibernate();
		}
		startHibernateAtYard1111();
		ChePool pool = (testDataProvider.getAllMoveList().get(0)).getCarryChe().getChePool();
		IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
		final List<PointOfWork> pows = dbHelper.listPointOfWorks(agvPoolGkey);
		Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);
		assertNotNull("PointOfWork list is empty!", pows);
		assertTrue("PointOfWork list is empty!", !pows.isEmpty());
		WorkInstruction wi = (testDataProvider.getAllMoveList().get(0)).getCarryWi();

		//Set Unit intransitstate to departed
		UnitFacilityVisit wiUfv = wi.getWiUfv();

		// S70_DEPARTED is written straight to the unit facility visit and updated in the same
		// session that then runs the query.
		wiUfv.setFieldValue(InventoryField.UFV_TRANSIT_STATE, UfvTransitStateEnum.S70_DEPARTED);
		HibernateApi.getInstance().update(wiUfv);
		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configProvider.setUsePushRate(false);
		List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configProvider);
		assertTrue("WorkInstruction list is empty!", wiList.isEmpty());
		endHibernate();

		startHibernateAtYard1111();
		// The event lookup runs in a new session after the query's session has ended, keyed by the
		// WI's entity name, its primary key and the CHE_SCHEDULE_ERROR type.
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(wi.getEntityName(), wi.getPrimaryKey(),
																					   EventType.resolveIEventType(EventEnum.CHE_SCHEDULE_ERROR));
		assertFalse(events.isEmpty());

		assertEquals("Incorrect Number of Service events recorded", 1, events.size());
		endHibernate();
	}


    /**
	 * Twin discharge test data whose second container goes to a different block.
	 */
    private static TlsVesselTwinDschJobTestData setupTwinDischDataToDiffBlock()
	{
		// Only the second container's put CHE, block, transfer zone and destination are
		// overridden; the first container keeps the defaults of the standard twin discharge data.
		TlsVesselTwinDschJobTestData testData = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
		testData.setPutChe2Name("ASC09W");
		testData.setDest2AscBlockName("A09");
		testData.setDest2AscBlockTzName("W09");
		testData.setDestination2("A09A02.A");
		return testData;
	}

	/**
	 * Returns the POW gkeys in list order in an array of the same length; an empty list gives an
	 * empty array and a null list throws NullPointerException.
	 */
	private Serializable[] listPointOfWorkGKeys(List<PointOfWork> inPowList)
	{
		Serializable[] gKeys = new Serializable[inPowList.size()];
		int i = 0;
		for (PointOfWork pow : inPowList)
		{
			gKeys[i++] = pow.getPointofworkGkey();
		}
		return gKeys;
	}


	/**
	 * Fills every field these tests need: a CHE applied-to entity, the move-creation-failure event
	 * type, a WorkQueue related entity with gkey 789, and an applied time of now minus five hours.
	 * Callers then override the related gkey, applied time or acknowledgement as needed.
	 */
	private static void setRequiredFieldsOnEvent(Event inEvent, Long inGkey)
	{
		// TimeUnit.HOURS.toMillis(5) is 18,000,000 ms, so the event is applied five hours before
		// the current time. That is newer than the two-day-old event in testOldEventsNotPickedUp.
		Date tenHoursBefore = new Date(new Date().getTime() - TimeUnit.HOURS.toMillis(5));
		inEvent.updateEvntGkey(1L);
		inEvent.updateEvntAppliedBy("N4 user");
		inEvent.updateEvntAppliedToClass(LogicalEntityEnum.CHE);
		inEvent.updateEvntAppliedToPrimaryKey(100L);
		inEvent.updateEvntAppliedToNaturalKey("agv123");
		inEvent.updateEvntEventType(EventType.findEventType("AGV_SCHEDULER_MOVE_CREATION_FAILURE"));
		inEvent.updateEvntRelatedEntityClass(WorkQueue.class.getSimpleName());
		inEvent.updateEvntRelatedEntityGkey(789L);
		inEvent.updateEvenApplied(tenHoursBefore);
		inEvent.updateEvntComplex(ContextHelper.getThreadComplex());
	}

	/**
	 * Helper that creates a Comparator that orders work instructions by WI gkey, then WQ order, then WI sequence.
	 */
	private static Comparator<WorkInstruction> getWorkInstructionComparator()
	{
		// Each key uses natural order, so a null WQ order or WI sequence throws
		// NullPointerException when two WIs tie on the earlier keys. The explicit Function type
		// fixes the key as Long for the WorkInstructionHbr method reference.
		return Comparator.comparing((WorkInstruction inWi) -> inWi.getWiGkey())
						.thenComparing((WorkInstruction inWi) -> inWi.getWiWorkQueue().getWqOrder())
						.thenComparing((Function<WorkInstruction, Long>) WorkInstructionHbr::getWiSequence);
	}

	private static IWorkFinder getWorkFinder()
	{
		// The work finder bean is looked up on each call instead of being cached in a field.
		return (IWorkFinder) Roastery.getBean("workFinder");
	}


	private static final Logger LOGGER = Logger.getLogger(AgvSchedulerDbHelperSaTestSuite.class);
	private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
	private List<BasicVesselTwinDschJobTestData> _twinDschList = new ArrayList<BasicVesselTwinDschJobTestData>();
	private List<BasicVesselTwinLoadJobTestData> _twinLoadList = new ArrayList<BasicVesselTwinLoadJobTestData>();
	private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
	/**
	 * Replaced by tests that build their own data; assignAgvPoolToPow(ChePool) and
	 * setPushRateForAllTesting read whatever list it holds at that moment.
	 */
	private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
	/**
	 * Classpath-relative XML data files passed to the test data providers: one load move, ten load
	 * moves, and ten discharge moves.
	 */
	private static final String TEST_LOAD_DATA_SINGLE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
	private static final String TEST_LOAD_DATA_TEN_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_tenLoadMovesTwoQc.xml";
	private static final String TEST_DISC_DATA_TEN_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_TenMovesTwoQc.xml";
}
