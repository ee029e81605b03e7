/*
 * Checks that recording a CHE "unit heavy" service event with event distribution on leads to an
 * EcAlarm on the carry CHE, and that acknowledging the event leads to that alarm being resolved.
 * setUp purges service events and alarms and loads the shared discharge test data. The test resets
 * that data and installs a general notice that ties the event type to a Groovy recorder for CHE
 * entities. It then records the event through InventoryServicesUtils. Alarm creation and
 * resolution are checked asynchronously: each check runs in its own transaction and is retried up
 * to ten times, with sleep(2) before each try. The first check also acknowledges the event, which
 * is the state the second check waits for.
 */
package com.talbero.control.business;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.xps.model.EcAlarm;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventEcAlarm;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.ServiceTestUtils;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests to validate LIFECYCLE of EcAlarm created for Events (across modules) when event-bus is active.
 *
 */
public class InventoryEventEcAlarmIntegrationSaTestSuite extends BaseControlTestCase {

	/**
	 * Fetched again in every setUp through getDefaultData.
	 */
	private BasicVesselDschOnAgvJobTestData _data;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		// Both verify methods demand exactly one alarm for the carry CHE, so leftover alarms from
		// earlier runs must be gone.
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		endHibernate();
		_codeTimer.report("BEGIN test: " + getName());
		_data = BasicVesselDschOnAgvJobTestData.getDefaultData();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		// Reported after super.tearDown, so the END entry follows the base class cleanup.
		_codeTimer.report("END test: " + getName());
	}

	public InventoryEventEcAlarmIntegrationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testCheEventAndEcAlarmLifeCycleThroughEventBus() throws BizViolation {
		EventBusTestUtils.setEventDistribution(true);

		resetData();
		_data.getUnitId();

		createGeneralNoticeForUnitHeavyForCheEventType();

		Long cheHeavyEventGkey = createUnitHeavyEventForChe();

		// In event-bus implementation, purposefully give a timed retry, as verifying
		// EcAlarm creation for the event is an asynchronous process.
		int maxTries = 10;
		// With maxTries 10, a failure is declared only when i reaches 9. Any earlier false result
		// sleeps and retries.
		for (int i = 0; i < maxTries; i++) {
			sleep(2);
			if (verifyEcAlarmCreationForEventAndAcknowledgeEvent(cheHeavyEventGkey)) {
				break;
			} else if (i == maxTries - 1) {
				fail("Could verify EcAlarm creation in stipulated time");
			}
		}

		// Can only succeed after the acknowledgement made in the first loop's successful check.
		for (int i = 0; i < maxTries; i++) {
			sleep(2);
			if (verifyEcAlarmIsResolvedAndEventIsAcknowledged(cheHeavyEventGkey)) {
				break;
			} else if (i == maxTries - 1) {
				fail("Could verify EcAlarm resolution and Event acknowledgment in stipulated time");
			}
		}
	}

	private void createGeneralNoticeForUnitHeavyForCheEventType() {
		// Runs in a separate transaction; assertTrueResponseSuccess then checks the collected
		// messages.
		MessageCollector mc = sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				ServiceTestUtils.createEcAlarmGeneralNotice(CHE_ECALARM_RECORDER_GROOVY_PATH, EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE, CHE_ECALARM_GROOVY, LogicalEntityEnum.CHE);
			}
		});
		assertTrueResponseSuccess(mc);
	}

	private Long createUnitHeavyEventForChe() {
		// Create a sample CHE heavy event with the UFV as related entity
		final Long[] cheHeavyEventGkey = new Long[1];
		MessageCollector mc = sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				EventType unitHeavyCheEventType = EventType.resolveIEventType(EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE);
				Event cheHeavyEvent = null;
				try {
					cheHeavyEvent = InventoryServicesUtils.recordServiceEventOnCheException(_data.getCarryChe(), _data.getUfv(),
							unitHeavyCheEventType, "Test Che exception with UFV as the related entity");
				} catch (BizViolation inBizViolation) {
					// The BizViolation is rethrown wrapped as a BizFailure so it propagates out of
					// doInTransaction.
					throw BizFailure.wrap(inBizViolation);
				}
				assertNotNull(cheHeavyEvent);
				cheHeavyEventGkey[0] = cheHeavyEvent.getEvntGkey();

				List<Long> eventKeys = ServiceTestUtils.findEvents(EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE, _data.getCarryCheName());
				// Relies on the purge in setUp so that the first event found for the carry CHE
				// name is this one.
				assertEquals(cheHeavyEventGkey[0], eventKeys.get(0));
			}
		});
		assertTrueResponseSuccess(mc);

		return cheHeavyEventGkey[0];
	}

	/**
	 * Returns false when the carry CHE has zero alarms or more than one. When it has exactly one,
	 * it asserts that the alarm belongs to the event and acknowledges the event as the thread user
	 * in the same transaction.
	 */
	private boolean verifyEcAlarmCreationForEventAndAcknowledgeEvent(final Long inCheHeavyEventGkey) {
		final boolean[] verified = new boolean[]{false};
		MessageCollector mc = sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Assert that EcAlarm for the event is also created
				DomainQuery ecAlarmDq = QueryUtils
						.createDomainQuery("EcAlarm").addDqPredicate(PredicateFactory.eq(ArgoField.ECALARM_CHE, _data.getCarryChe().getCheGkey()));
				List<EcAlarm> alarms = HibernateApi.getInstance().findEntitiesByDomainQuery(ecAlarmDq);

				// For event bus approach, this will be asynchronously processed, and hence can tolerate 0 alarms
				if (alarms.size() == 1) {
					EventEcAlarm eventEcAlarm = EventEcAlarm.resolveEventEcAlarm(alarms.get(0));
					assertEquals(eventEcAlarm.getEventecalarmEvent().getEvntGkey(), inCheHeavyEventGkey);
					eventEcAlarm.acknowledgeAlarmEvent(ContextHelper.getThreadUserId());

					verified[0] = true;
				}
			}
		});
		assertTrueResponseSuccess(mc);

		return verified[0];
	}

	/**
	 * Counts only alarms with both a resolution time and a resolver set. When exactly one exists,
	 * it asserts that the alarm's event is this one and has been acknowledged, with both an
	 * acknowledgement value and who acknowledged it.
	 */
	private boolean verifyEcAlarmIsResolvedAndEventIsAcknowledged(final Long inCheHeavyEventGkey) {
		final boolean[] verified = new boolean[]{false};
		MessageCollector mc = sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Look for a resolved EcAlarm of the carry CHE
				DomainQuery resolvedAlarmDq = QueryUtils.createDomainQuery("EcAlarm")
						.addDqPredicate(PredicateFactory.eq(ArgoField.ECALARM_CHE, _data.getCarryChe().getCheGkey()))
						.addDqPredicate(PredicateFactory.isNotNull(ArgoField.ECALARM_RESOLUTION_TIME))
						.addDqPredicate(PredicateFactory.isNotNull(ArgoField.ECALARM_RESOLVED_BY));
				List<EcAlarm> resolvedAlarms = HibernateApi.getInstance().findEntitiesByDomainQuery(resolvedAlarmDq);

				// For event bus approach, this will be asynchronously processed, and hence can tolerate 0 alarms
				if (resolvedAlarms.size() == 1) {
					EventEcAlarm resolvedAlarm = EventEcAlarm.resolveEventEcAlarm(resolvedAlarms.get(0));
					Event ecAlarmEvent = resolvedAlarm.getEventecalarmEvent();
					assertEquals(ecAlarmEvent.getEvntGkey(), inCheHeavyEventGkey);
					assertNotNull(ecAlarmEvent.getEvntAcknowledged());
					assertNotNull(ecAlarmEvent.getEvntAcknowledgedBy());

					verified[0] = true;
				}
			}
		});
		assertTrueResponseSuccess(mc);

		return verified[0];
	}


	/**
	 * Resets the data in one session, then clears the active-alarm flag in a second session. The
	 * flag is cleared on the UFV, both CHEs and the carry work instruction, and on the POW that
	 * owns the first related shift of the work instruction's queue.
	 */
	private void resetData() throws BizViolation {
		startHibernateAtYard1111();
		_data.reset();
		endHibernate();
		startHibernateAtYard1111();
		_data.getUfv().updateHasActiveAlarm(null);
		_data.getFetchChe().updateHasActiveAlarm(null);
		_data.getCarryChe().updateHasActiveAlarm(null);
		_data.getCarryWi().updateHasActiveAlarm(null);
		_data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftOwnerPow().updateHasActiveAlarm(null);
		endHibernate();
	}

	private static ServicesManager getServicesManager() {
		return (ServicesManager)Roastery.getBean("servicesManager");
	}

	/**
	 * LOGGER is static, so it is initialized before this instance field even though it is declared
	 * later.
	 */
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);

	/**
	 * Script path and name passed to createEcAlarmGeneralNotice together with the event type and
	 * the CHE entity.
	 */
	private static final String CHE_ECALARM_RECORDER_GROOVY_PATH = "extension/system/CheEcAlarmRecorder.groovy";
	private static final String CHE_ECALARM_GROOVY = "CheEcAlarmRecorder";
	private static final Logger LOGGER = Logger.getLogger(InventoryEventEcAlarmIntegrationSaTestSuite.class);

}
