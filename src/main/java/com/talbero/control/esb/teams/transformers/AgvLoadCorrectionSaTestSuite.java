/*
 * Checks that recording a load or unload correction event for an AGV produces exactly one TEAMS
 * agv_container_update row with the expected CHE, container, state and AGV location. Each test
 * returns early when ECI is not initialized; otherwise it calls the shared assert method with its
 * own AGV and unit names and a load flag. That method subscribes a callback to the TEAMS
 * update-available test component and purges the CHE and records the event in separate Hibernate
 * sessions. It then blocks on a future that the callback completes, unsubscribes, and queries the
 * ECI database. The callback is registered before any database work so the notification caused by
 * the registration reaches it.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.teams.N4EciPositionOnCheAdapter;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.teams.emulation.TeamsEmulationTestHelper;
import com.talbero.control.integration.BaseTeamsEciEmulationTestCase;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

public class AgvLoadCorrectionSaTestSuite extends BaseTeamsEciEmulationTestCase {

	public AgvLoadCorrectionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
		CODE_TIMER.report("construction finished");
	}

	/**
	 * Each test uses a different AGV and unit pair, so the che_id filter in the database check
	 * never counts rows written by the other test.
	 */
	public void testTestAgvContainerLoad() throws BizViolation {
		// Returning here makes the test pass without checking anything when ECI is not available,
		// rather than failing it.
		if (!isEciInitialized()) {
			LogUtils.forceLogAtInfo(LOGGER, "test skipped because ECI not enabled / initialized");
			return;
		}

		assertAgvContainerLoadOrUnload("AGV68", "TEST00068", true);
	}

	public void testTestAgvContainerUnload() throws BizViolation {
		if (!isEciInitialized()) {
			LogUtils.forceLogAtInfo(LOGGER, "test skipped because ECI not enabled / initialized");
			return;
		}

		assertAgvContainerLoadOrUnload("AGV69", "TEST00069", false);
	}

	@Override
	protected void setUp() throws Exception {
		CODE_TIMER.report("setup started");
		super.setUp();
		CODE_TIMER.report("setup complete");
	}

	/**
	 * Throws BizViolation only from the final database query; a missed notification shows up while
	 * waiting on the future, before the query runs.
	 */
	private void assertAgvContainerLoadOrUnload(@NotNull String inAgvName, @NotNull String inUnitName, boolean inLoadFlag) throws BizViolation {
		CODE_TIMER.report(String.format("test(%s) started", getName()));

		// thru the use of this Future, we will determine if the CHE/Unit combination
		// has properly been reported to the TEAMS event table corresponding to updates
		// to the AGV state.
		final SimpleFuture<Void> agvContainerUpdateReady = new SimpleFuture<>();

		// subscribe to be informed on event delivery
		TeamsEmulationTestHelper teamsEmulationTestHelper = (TeamsEmulationTestHelper) getEciEmulationTestHelper();
		MuleTestComponent teamsUpdateAvailableTestComponent = teamsEmulationTestHelper.getTeamsUpdateAvailableTestComponent();

		// Runs for every message the test component delivers while active; events whose name lacks
		// the prefix are ignored, so unrelated TEAMS traffic does not complete the future.
		EventCallback eventCallback = new EventCallback() {
			@Override
			public void eventReceived(@NotNull MuleEventContext context, @Nullable Object component) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("eventCallback received(%s)", context.getMessage()));
				}

				// The payload is cast to a raw Map, so a message with any other payload type
				// throws a ClassCastException inside the callback.
				EciMessageAccessor eciMessageAccessor = new EciMessageAccessor((Map) context.getMessage().getPayload());
				String eventName = eciMessageAccessor.getEciMessageFieldValue(String.class, "EVENT");

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("eventName(%s)", eventName));
				}
				assert eventName != null : "null event name";

				// A prefix match rather than an exact name, so any event name beginning with
				// table_agv_container completes the future.
				if (eventName.startsWith("table_agv_container")) {
					if (LOGGER.isDebugEnabled()) {
						LogUtils.forceLogAtInfo(LOGGER, String.format("observed(%s); setting agvContainerUpdateReady", eventName));
					}
					// The future is typed Void, so only its completion matters and null is the
					// only value it can carry.
					agvContainerUpdateReady.setValue(null);
				}
			}
		};

		if (LOGGER.isDebugEnabled()) {
			LogUtils.forceLogAtInfo(LOGGER, "subscribing to TEAMS update available events");
		}
		// Added and activated before the purge and registration below, so the update caused by
		// registering the EcEvent cannot arrive before anyone is listening.
		teamsUpdateAvailableTestComponent.addEventCallback(eventCallback);
		teamsUpdateAvailableTestComponent.setActive(true);

		try {
			// The purge runs in its own session, which is ended before a fresh session is opened
			// for the registration; the inner finally ends whichever session is open even if the
			// purge or registration throws.
			startHibernateAtYard1111();
			try {
				CODE_TIMER.report(String.format("purging test CHE(%s)", inAgvName));
				ControlTestUtils.purgeChe(inAgvName);

				endHibernate();
				startHibernateAtYard1111();

				CODE_TIMER.report(String.format("registering EcEvent for CHE(%s), UNIT(%s), for(%s)", inAgvName, inUnitName, inLoadFlag ? "load" : "unload"));
				registerTestLoadCorrectionEcEvent(inAgvName, inUnitName, inLoadFlag);
			} finally {
				endHibernate();
			}

			CODE_TIMER.report("waiting for TRIGGER_EVENT_STATUS entry indicating AGV_CONTAINER_UPDATE message was generated");
			// Blocks for up to TESTWAITTIMEOUT_MSEC, that is 60000 ms or 60 seconds, for the
			// callback to complete the future.
			agvContainerUpdateReady.getValue(TESTWAITTIMEOUT_MSEC, TimeUnit.MILLISECONDS);
			CODE_TIMER.report("detected generation of AGV_CONTAINER_UPDATE message");
		} finally {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("unsubscribing TEAMS update available events");
			}
			teamsUpdateAvailableTestComponent.setActive(false);
			teamsUpdateAvailableTestComponent.removeEventCallback(eventCallback);
		}

		// pause briefly to ensure the event table entry is up to date
		sleep(1);

		CODE_TIMER.report("checking TEAMS AGV_CONTAINER_UPDATE database entry");
		assertTeamsDbEntry(inAgvName, inUnitName, inLoadFlag);

		CODE_TIMER.report(String.format("test(%s) complete", getName()));
	}

	/**
	 * Needs the facility, yard and user context already on the thread, so it must run inside a
	 * session opened by startHibernateAtYard1111; each is asserted non-null before use.
	 */
	private void registerTestLoadCorrectionEcEvent(@NotNull String inAgvName, @NotNull String inUnitName, boolean inLoadFlag) {
		Facility facility = ContextHelper.getThreadFacility();
		assertNotNull(facility);

		Yard yard = ContextHelper.getThreadYard();
		assertNotNull(yard);
		String yardId = yard.getYrdId();
		assertNotNull(yardId);

		UserContext userContext = ContextHelper.getThreadUserContext();
		assertNotNull(userContext);

		Che che = ControlTestUtils.initAgvChe(inAgvName);

		// The adapter describes a slot on this AGV, with the AFT carry position and AFT door
		// direction.
		N4EciPositionOnCheAdapter n4EciPositionOnCheAdapter = new N4EciPositionOnCheAdapter(userContext, che.getCheGkey(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);

		// Resolves the fixed yard slot "010421.1" as a 20-foot position in the current facility
		// and yard.
		LocPosition locPosition = LocPosition.resolvePosition(
				facility,
				LocTypeEnum.YARD,
				yardId,
				"010421.1",
				null,
				EquipBasicLengthEnum.BASIC20);

		// Replaces the slot's operational position id with the AGV-carry position, which is why
		// the database check expects a LOCATION starting with AGV.<name>.
		locPosition.updatePosOperationalPosId(n4EciPositionOnCheAdapter.getPosition());

		// The event type code is chosen by the load flag, and the unit name is passed as the unit;
		// the remaining arguments are empty strings, false or null.
		EcEvent.create(inLoadFlag ? "UC1C" : "UC0C", che, inUnitName, "", "", false, null, null, null, null, locPosition);
	}

	/**
	 * Column keys are read in upper case, and each check names the field that differs. For
	 * inAgvName AGV68 the query selects rows with che_id AGV68 and the location must begin with
	 * "AGV.AGV68".
	 */
	private void assertTeamsDbEntry(@NotNull String inAgvName, @NotNull String inUnitName, boolean inLoadFlag) throws BizViolation {
		DatabaseHelper databaseHelper = getEciDbHelper();

		String entryQuery = String.format("select * from agv_container_update where che_id in('%s')", inAgvName);

		LogUtils.forceLogAtInfo(LOGGER, String.format("issuing query(%s)", entryQuery));
		List<Map<String, Object>> resultSet = databaseHelper.queryForList(entryQuery);
		LogUtils.forceLogAtInfo(LOGGER, String.format("results(%s)", resultSet));

		// there should be a single entry in the result set; which should be equal to the inUnitName, and the appropriate container state
		assertEquals(String.format("wrong size of result set returned by(%s)", entryQuery), 1, resultSet.size());
		Map<String, Object> dbEntryMap = resultSet.get(0);
		assertEquals("wrong value for CHE_ID", inAgvName, dbEntryMap.get("CHE_ID"));
		assertEquals("wrong value for CONTAINER_ID", inUnitName, dbEntryMap.get("CONTAINER_ID"));
		assertEquals("wrong container state", inLoadFlag ? "LOADED" : "UNLOADED", dbEntryMap.get("CONTAINER_STATE"));
		String dbLocation = (String) dbEntryMap.get("LOCATION");
		assertNotNull("missing location value", dbLocation);
		assertTrue("wrong location value", dbLocation.startsWith(String.format("AGV.%s", inAgvName)));
	}

	private static final Logger LOGGER = Logger.getLogger(AgvLoadCorrectionSaTestSuite.class);
	private static final CodeTimer CODE_TIMER = new CodeTimer(LOGGER);

	/**
	 * The wait limit for the TEAMS notification, in milliseconds.
	 */
	private static final long TESTWAITTIMEOUT_MSEC = 60000;
}
