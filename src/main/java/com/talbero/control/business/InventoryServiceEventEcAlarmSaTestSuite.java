/*
 * Checks how EC alarms are created and resolved for service events on CHEs, unit facility visits,
 * work instructions, work assignments and TBD units. Each test resets the shared vessel-discharge
 * fixture, records an event, builds its alarm with InventoryServicesUtils.createEventEcAlarm, then
 * ends and restarts the Hibernate session and hydrates the event by gkey, so the assertions read
 * persisted rows rather than session objects. Related entities are checked for alarm counts and
 * for their has-active-alarm flag, which is null before any alarm, true while an alarm is open and
 * false after resolution. A flag stays true while another unresolved alarm still points at the
 * same entity. Several tests end by deleting the carry work instruction in a session of its own.
 */
package com.talbero.control.business;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcAlarm;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.TbdUnit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventEcAlarm;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.ServiceTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test case calls the service agents methods to validate the handling of service events and EcAlarm
 */
@SuppressWarnings("JUnitTestMethodWithNoAssertions")
public class InventoryServiceEventEcAlarmSaTestSuite extends BaseControlTestCase {

	private static final Logger LOGGER = Logger.getLogger(InventoryServiceEventEcAlarmSaTestSuite.class);
	/**
	 * Fixture of the CHEs, UFV, work instructions and work assignments shared by every test; it is
	 * loaded again in each setUp and brought back to a known state by resetData.
	 */
	private BasicVesselDschOnAgvJobTestData _data;
	/**
	 * Logs the begin and end of each test at WARN level, so the boundaries show up even when debug
	 * output from the inventory packages floods the log.
	 */
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);
	/**
	 * Level held for the inventory business api logger, which tearDown pushes back after the test.
	 */
	private Level _preLevel;

	@Override
	protected void setUp() throws Exception {
		// The purge runs in its own yard session that is ended before anything else, so every test
		// starts with no notices, service events or alarms left by earlier runs.
		super.setUp();
		startHibernateAtYard1111();
		ServiceTestUtils.purgeAllNoticesServiceEventsAndAlarms();
		endHibernate();
		// Event distribution is switched off for the whole test, so recording a service event does
		// not also send it out on the event bus.
		EventBusTestUtils.setEventDistribution(false);
		_codeTimer.report("BEGIN test: " + getName());
		_data = BasicVesselDschOnAgvJobTestData.getDefaultData();
		// The returned level is kept so tearDown can push it back for the same logger category.
		_preLevel = LogUtils.pushLogLevel("com.talbero.inventory.business.api", Level.DEBUG);
		LogUtils.pushLogLevel("com.talbero.inventory.business", Level.DEBUG);
		LOGGER.setLevel(_preLevel);
	}

	@Override
	protected void tearDown() throws Exception {
		// The base class is torn down first, and the timer and log level are handled after it.
		super.tearDown();
		_codeTimer.report("END test: " + getName());
		LogUtils.pushLogLevel("com.talbero.inventory.business.api", _preLevel);
	}

	public InventoryServiceEventEcAlarmSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * - Create a CHE_ERROR_UNIT_HEAVY_FOR_CHE service event with the CHE and UFV an related entities resolve and create the
	 * EMULATION_SCHEDULED_EXCEPTION_UNIT service event with the WI and UFV as the related entities to resolve it, create it and
	 * resolve it
	 *
	 * @throws com.talbero.framework.util.BizViolation - thrown in case of unrecoverable error
	 */
	@SuppressWarnings({"AnonymousInnerClassMayBeStatic", "NonStaticInitializer"})
	public void testCreationOfCheAndUnitEventsWithUfvAndWiAsRelatedEntities() throws BizViolation {
		// start - fresh start
		resetData();
		// The unit id is read once and later compared with the unit id copied onto each alarm.
		String unitId = _data.getUnitId();
		startHibernateAtYard1111();
		// resetData set these flags to null, so a null here shows that no alarm from an earlier
		// test touches these entities.
		assertNull(_data.getUfv().getUfvHasActiveAlarm());
		assertNull(_data.getCarryChe().getCheHasActiveAlarm());
		assertNull(_data.getFetchChe().getCheHasActiveAlarm());
		// end - fresh start
		EventType unitHeavyCheEventType = EventType.resolveIEventType(EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE);
		// The carry CHE is the entity the event applies to and the UFV is passed as the related
		// entity, so the alarm should carry both the CHE and the UFV gkey.
		Event cheHeavyEvent = InventoryServicesUtils.recordServiceEventOnCheException(_data.getCarryChe(), _data.getUfv(), unitHeavyCheEventType, "Test Che exception with UFV as the related entity");
		assertNotNull(cheHeavyEvent);
		Long cheHeavyEventGkey = cheHeavyEvent.getEvntGkey();
		// The alarm is created in the same session as the event; it becomes visible through the
		// event's alarm set only after the session ends and the event is hydrated again.
		EventEcAlarm cheHeavyEcAlarm = InventoryServicesUtils.createEventEcAlarm(cheHeavyEvent);
		assertNotNull(cheHeavyEcAlarm);

		// Ending the session commits the event and alarm, and the new session makes the checks
		// below read what was written to the database.
		endHibernate();
		startHibernateAtYard1111();

		cheHeavyEvent = Event.hydrate(cheHeavyEventGkey);
		assertNotNull(cheHeavyEvent);
		Set<EventEcAlarm> eventEcAlarms = cheHeavyEvent.getEvntEventEcAlarmSet();
		assertEquals("Number of EcAlarms is not correct", 1, eventEcAlarms.size());

		cheHeavyEcAlarm = eventEcAlarms.iterator().next();
		Che ecalarmChe = cheHeavyEcAlarm.getEcalarmChe();
		assertEquals("Ches do not match", _data.getCarryCheGkey(), ecalarmChe.getPrimaryKey());
		// One alarm on the CHE: the unit-heavy alarm created above, since resetData left the CHE
		// with no active alarm.
		assertEquals("The size of Che alarms should be 1", 1, ecalarmChe.getCheAlarms().size());
		// toBooleanDefaultIfNull turns a flag that was never set into false, so this passes only
		// when the flag was actually set to true.
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(ecalarmChe.getCheHasActiveAlarm(), false));
		assertEquals("UFV gkeys do not match", _data.getUfvGkey(), cheHeavyEcAlarm.getEcalarmUfvGkey());
		assertEquals("The size of UFV alarms should be 1", 1, _data.getUfv().getUfvAlarms().size());
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false));
		assertEquals("Unit Ids do not match", unitId, cheHeavyEcAlarm.getEcalarmUnitId());

		// No work instruction is related to this alarm, so no carrier visit id is copied onto it.
		assertNull("Carrier visit Id should be null", cheHeavyEcAlarm.getEcalarmCarrierVisitId());

		//create and resolve unit exception

		EventType unitExceptionEventType = EventType.resolveIEventType(EventEnum.EMULATION_SCHEDULED_EXCEPTION_UNIT);

		assertNull(_data.getCarryWi().getWiHasActiveAlarm());
		// A unit exception with the carry WI as the related entity, located at the UFV's last
		// known position; the alarm should pick up the UFV, the WI and the WI's work queue, but no
		// CHE.
		Event unitEvent = InventoryServicesUtils.recordServiceEventForUnitException(_data.getUfv().getUfvUnit(), _data.getCarryWi(), unitExceptionEventType, _data.getUfv().getUfvLastKnownPosition(), "Test Unit exception with WI as the related entity");
		assertNotNull(unitEvent);
		Long unitExceptionEventGkey = unitEvent.getEvntGkey();
		EventEcAlarm unitExceptionEcAlarm = InventoryServicesUtils.createEventEcAlarm(unitEvent);
		assertNotNull(unitExceptionEcAlarm);

		endHibernate();
		startHibernateAtYard1111();

		unitEvent = Event.hydrate(unitExceptionEventGkey);
		assertNotNull(unitEvent);
		eventEcAlarms = unitEvent.getEvntEventEcAlarmSet();
		assertEquals("Number of EcAlarms is not correct", 1, eventEcAlarms.size());
		unitExceptionEcAlarm = eventEcAlarms.iterator().next();
		ecalarmChe = unitExceptionEcAlarm.getEcalarmChe();
		// Unit-based alarms do not name a CHE, even though the WI has one.
		assertNull("No Che should be associated with UFV/WI based alarm", ecalarmChe);
		// The CHE still has only the unit-heavy alarm and is still active, since the new alarm is
		// not linked to it.
		assertEquals("The size of Che alarms should be 1", 1, _data.getCarryChe().getCheAlarms().size());
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false));
		assertEquals("UFV gkeys do not match", _data.getUfvGkey(), unitExceptionEcAlarm.getEcalarmUfvGkey());
		// Two UFV alarms: the unit-heavy CHE alarm with the UFV as related entity, plus this unit
		// exception alarm.
		assertEquals("The size of UFV alarms should be 2", 2, _data.getUfv().getUfvAlarms().size());
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false));
		assertEquals("Unit Ids do not match", unitId, unitExceptionEcAlarm.getEcalarmUnitId());
		assertEquals("WI gkeys do not match", _data.getCarryWiGkey(), unitExceptionEcAlarm.getEcalarmWorkInstructionGkey());
		assertEquals("The size of WI alarms should be 1", 1, _data.getCarryWi().getWiAlarms().size());
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryWi().getWiHasActiveAlarm(), false));

		// The work queue gkey and name are copied from the WI's queue, and the alarm's carrier
		// visit id is the queue's position location id.
		assertEquals("Work Queue gkeys do not match", _data.getCarryWi().getWiWorkQueue().getPrimaryKey(), unitExceptionEcAlarm.getEcalarmWorkQueueGkey());
		assertEquals("Work Queue names do not match", _data.getCarryWi().getWiWorkQueue().getWqName(), unitExceptionEcAlarm.getEcalarmWorkQueueName());
		assertEquals("Carrier visit does not match", _data.getCarryWi().getWiWorkQueue().getWqPosLocId(), unitExceptionEcAlarm.getEcalarmCarrierVisitId());

		endHibernate();
		startHibernateAtYard1111();

		// Both flags are checked again in a fresh session to show they were committed and not only
		// set in memory.
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false));
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false));

		cheHeavyEvent = Event.hydrate(cheHeavyEventGkey);
		// The event is acknowledged before its alarm is resolved, in the same order the other
		// tests use.
		cheHeavyEvent.updateEventAcknowledged("Test User");
		InventoryServicesUtils.resolveEventEcAlarm(cheHeavyEvent);
		// The UFV stays active because the unit exception alarm still points at it; only the CHE
		// flag clears, going from 2 open UFV alarms to 1.
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false));
		assertFalse(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false));

		endHibernate();
		startHibernateAtYard1111();

		assertFalse(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false));

		// Resolving the same event a second time must leave the flags as they were: the CHE
		// inactive and the UFV still held active by the open unit alarm.
		cheHeavyEvent = Event.hydrate(cheHeavyEventGkey);
		cheHeavyEvent.updateEventAcknowledged("Test User");
		InventoryServicesUtils.resolveEventEcAlarm(cheHeavyEvent);
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false));
		assertFalse(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false));

		endHibernate();
		startHibernateAtYard1111();

		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false));
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryWi().getWiHasActiveAlarm(), false));

		unitEvent = Event.hydrate(unitExceptionEventGkey);
		unitEvent.updateEventAcknowledged("Test User");
		// This resolves the last open alarm on the UFV and the only one on the carry WI, so both
		// flags should be false after the commit.
		InventoryServicesUtils.resolveEventEcAlarm(unitEvent);

		endHibernate();
		startHibernateAtYard1111();

		// check hasActiveAlarm
		boolean ufvHasActiveAlarm = BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false);
		// The flag value is put in the message so a failure shows whether it was true or still
		// unset.
		assertFalse(String.format("Expected the UFV not to have active alarm, but(ufvHasActiveAlarm:%s)", ufvHasActiveAlarm),
				ufvHasActiveAlarm);
		boolean carryWiHasActiveAlarm = BooleanUtils.toBooleanDefaultIfNull(_data.getCarryWi().getWiHasActiveAlarm(), false);
		assertFalse(String.format("Expected the Carry WI not to have active alarm, but(carryWiHasActiveAlarm:%s)", carryWiHasActiveAlarm),
				carryWiHasActiveAlarm);

		endHibernate();

		startHibernateAtYard1111();
		UnitYardVisit wiUyv = _data.getCarryWi().getWiUyv();
		// The carry WI is removed from its yard visit in a separate session, after every alarm
		// check is done.
		wiUyv.deleteWis(ImmutableList.of(_data.getCarryWi()));
		endHibernate();


	}

	/**
	 * - Create a CHE_ERROR_UNIT_HEAVY_FOR_CHE service event with the CHE and WA related entities resolve and create the
	 * EMULATION_SCHEDULED_EXCEPTION_CHE service event with the CHE and WI as the related entities to resolve it, create it and
	 * resolve it
	 *
	 * @throws com.talbero.framework.util.BizViolation - thrown in case of unrecoverable error
	 */
	@SuppressWarnings({"AnonymousInnerClassMayBeStatic", "RedundantStringConstructorCall", "NonStaticInitializer"})
	public void testCreationOfCheEventsWithWiAndWaAsRelatedEntities() throws BizViolation {
		// start -  fresh start
		resetData();
		String unitId = _data.getUnitId();
		startHibernateAtYard1111();
		// dispatch carry wi and wa
		assertNull(_data.getUfv().getUfvHasActiveAlarm());
		// Dispatching the carry WI returns its work assignment; the gkey is kept because the
		// unit-heavy alarm below must carry it.
		WorkAssignment carryWa = _data.dispatchCarryWi();
		Che carryChe = _data.getCarryChe();
		assertNull(carryChe.getCheHasActiveAlarm());
		Long carryWaGkey = carryWa.getWorkassignmentGkey();

		// initiate move
		WorkAssignment fetchWa = _data.initiateQcMove();
		assertNotNull("fetchWa is null", fetchWa);
		assertNull(_data.getFetchChe().getCheHasActiveAlarm());
		// end fresh start
		EventType unitHeavyCheEventType = EventType.resolveIEventType(EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE);
		// This time the related entity is the carry WA rather than the UFV, so the alarm records a
		// work assignment gkey.
		Event cheHeavyEvent = InventoryServicesUtils.recordServiceEventOnCheException(_data.getCarryChe(), _data.getCarryWaFromWi(), unitHeavyCheEventType, "Test Che exception with WA as the related entity");
		assertNotNull(cheHeavyEvent);
		Long cheHeavyEventGkey = cheHeavyEvent.getEvntGkey();
		EventEcAlarm cheHeavyEcAlarm = InventoryServicesUtils.createEventEcAlarm(cheHeavyEvent);
		assertNotNull(cheHeavyEcAlarm);

		endHibernate();
		startHibernateAtYard1111();

		cheHeavyEvent = Event.hydrate(cheHeavyEventGkey);
		assertNotNull(cheHeavyEvent);
		Set<EventEcAlarm> eventEcAlarms = cheHeavyEvent.getEvntEventEcAlarmSet();
		assertEquals("Number of EcAlarms is not correct", 1, eventEcAlarms.size());

		cheHeavyEcAlarm = eventEcAlarms.iterator().next();
		Che ecalarmChe = cheHeavyEcAlarm.getEcalarmChe();
		assertEquals("Ches do not match", _data.getCarryCheGkey(), ecalarmChe.getPrimaryKey());
		assertEquals("The size of Che alarms should be 1", 1, ecalarmChe.getCheAlarms().size());
		assertTrue(ecalarmChe.getCheHasActiveAlarm());
		assertEquals("WA gkeys do not match", carryWaGkey, cheHeavyEcAlarm.getEcalarmWorkAssignmentGkey());
		// The WA is reached again through the carry WI to check that it has exactly one alarm and
		// that its flag is set.
		assertEquals("The size of WA alarms should be 1", 1, _data.getCarryWaFromWi().getWorkAssignmentAlarms().size());
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryWaFromWi().getWorkassignmentHasActiveAlarm(), false));

		endHibernate();
		startHibernateAtYard1111();

		//create and resolve unit exception

		EventType cheExceptionEventType = EventType.resolveIEventType(EventEnum.EMULATION_SCHEDULED_EXCEPTION_CHE);
		// The WI has no alarm yet, because the first alarm in this test was tied to the WA and not
		// to the WI.
		assertNull(_data.getCarryWi().getWiHasActiveAlarm());
		// A CHE exception with the WI as related entity; unlike the unit exception path, the CHE
		// is also stored on the alarm.
		Event cheExceptionEvent = InventoryServicesUtils.recordServiceEventOnCheException(_data.getCarryChe(), _data.getCarryWi(), cheExceptionEventType, "Test Che exception with WI as the related entity");
		assertNotNull(cheExceptionEvent);
		Long unitEventGkey = cheExceptionEvent.getEvntGkey();
		EventEcAlarm cheExceptionEcAlarm = InventoryServicesUtils.createEventEcAlarm(cheExceptionEvent);
		assertNotNull(cheExceptionEcAlarm);

		endHibernate();
		startHibernateAtYard1111();

		cheExceptionEvent = Event.hydrate(unitEventGkey);
		assertNotNull(cheExceptionEvent);
		eventEcAlarms = cheExceptionEvent.getEvntEventEcAlarmSet();
		assertEquals("Number of EcAlarms is not correct", 1, eventEcAlarms.size());
		cheExceptionEcAlarm = eventEcAlarms.iterator().next();
		ecalarmChe = cheExceptionEcAlarm.getEcalarmChe();
		assertNotNull("Che should be asociated with CHE/WI based alarm", ecalarmChe);
		// Two CHE alarms now: the unit-heavy alarm on the WA and this exception alarm on the WI.
		assertEquals("The size of Che alarms should be 2", 2, _data.getCarryChe().getCheAlarms().size());
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false));
		// The UFV gkey and unit id match the fixture, although only the CHE and WI were passed
		// when the event was recorded.
		assertEquals("UFV gkeys do not match", _data.getUfvGkey(), cheExceptionEcAlarm.getEcalarmUfvGkey());
		assertEquals("The size of UFV alarms should be 1", 1, _data.getUfv().getUfvAlarms().size());
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false));
		assertEquals("Unit Ids do not match", unitId, cheExceptionEcAlarm.getEcalarmUnitId());
		assertEquals("WI gkeys do not match", _data.getCarryWiGkey(), cheExceptionEcAlarm.getEcalarmWorkInstructionGkey());
		assertEquals("The size of WI alarms should be 1", 1, _data.getCarryWi().getWiAlarms().size());
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryWi().getWiHasActiveAlarm(), false));
		assertEquals("Work Queue gkeys do not match", _data.getCarryWi().getWiWorkQueue().getPrimaryKey(), cheExceptionEcAlarm.getEcalarmWorkQueueGkey());
		assertEquals("Work Queue names do not match", _data.getCarryWi().getWiWorkQueue().getWqName(), cheExceptionEcAlarm.getEcalarmWorkQueueName());
		assertEquals("Carrier visit does not match", _data.getCarryWi().getWiWorkQueue().getWqPosLocId(), cheExceptionEcAlarm.getEcalarmCarrierVisitId());

		PointOfWork ecalarmPow = cheExceptionEcAlarm.getEcalarmPointOfWork();
		// No point of work is set on the alarm, and the owner POW of the queue's first shift gets
		// no alarm and its flag stays null.
		assertNull("Pow should be asociated with Pow/WI based alarm", ecalarmPow);
		PointOfWork ownerPow = _data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftOwnerPow();
		assertEquals("The size of Pow alarms should be 0", 0, ownerPow.getPointofworkAlarms().size());
		assertNull(ownerPow.getPointofworkHasActiveAlarm());

		endHibernate();
		startHibernateAtYard1111();

		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryWaFromWi().getWorkassignmentHasActiveAlarm(), false));
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false));

		cheHeavyEvent = Event.hydrate(cheHeavyEventGkey);
		cheHeavyEvent.updateEventAcknowledged("Test User");
		InventoryServicesUtils.resolveEventEcAlarm(cheHeavyEvent);
		// Resolving the unit-heavy event clears the WA flag, but the CHE stays active because the
		// WI-based exception alarm is still open on it.
		assertFalse(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryWaFromWi().getWorkassignmentHasActiveAlarm(), false));
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false));

		endHibernate();
		startHibernateAtYard1111();

		ownerPow = _data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftOwnerPow();
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false));
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false));
		assertTrue(BooleanUtils.toBooleanDefaultIfNull(_data.getCarryWi().getWiHasActiveAlarm(), false));
		// The owner POW flag stays null all through, because no alarm in this test touches it.
		assertNull(ownerPow.getPointofworkHasActiveAlarm());

		cheExceptionEvent = Event.hydrate(unitEventGkey);
		cheExceptionEvent.updateEventAcknowledged("Test User");
		// This resolves the last open alarm, so the CHE, UFV and WI flags should all read false
		// after the commit.
		InventoryServicesUtils.resolveEventEcAlarm(cheExceptionEvent);

		endHibernate();
		startHibernateAtYard1111();

		// check hasActiveAlarm
		boolean carryCheHasActiveAlarm = BooleanUtils.toBooleanDefaultIfNull(_data.getCarryChe().getCheHasActiveAlarm(), false);
		assertFalse(String.format("Expected the CarryChe to not have active alarm, but(carryCheHasActiveAlarm: %s)", carryCheHasActiveAlarm),
				carryCheHasActiveAlarm);
		boolean ufvHasActiveAlarm = BooleanUtils.toBooleanDefaultIfNull(_data.getUfv().getUfvHasActiveAlarm(), false);
		assertFalse(String.format("Expected the UFV not to have active alarm, but (ufvHasActiveAlarm:%s)", ufvHasActiveAlarm),
				ufvHasActiveAlarm);
		boolean carryWiHasActiveAlarm = BooleanUtils.toBooleanDefaultIfNull(_data.getCarryWi().getWiHasActiveAlarm(), false);
		assertFalse(String.format("Expected the Carry WI not to have active alarm, but (carryWiHasActiveAlarm:%s)", carryWiHasActiveAlarm),
				carryWiHasActiveAlarm);
		assertNull(ownerPow.getPointofworkHasActiveAlarm());
		endHibernate();

		startHibernateAtYard1111();
		UnitYardVisit wiUyv = _data.getCarryWi().getWiUyv();
		// The carry WI is deleted in its own session once all alarm checks have passed.
		wiUyv.deleteWis(ImmutableList.of(_data.getCarryWi()));
		endHibernate();
	}

	/**
	 * - Test with multiple levels, but with no relation between
	 *
	 * @throws com.talbero.framework.util.BizViolation - thrown in case of recoverable error
	 */
	@SuppressWarnings("NonStaticInitializer")
	public void testCreationOfUnitEventWithNoRelatedEntityAtComplexLevel() throws BizViolation {
		// start - fresh start
		resetData();
		String unitId = _data.getUnitId();
		// The event is recorded while the session is scoped to the complex rather than the yard,
		// to check that an alarm can still be created there.
		startHibernateAtCpx11();
		// end - fresh start
		//create and resolve unit exception

		EventType unitExceptionEventType = EventType.resolveIEventType(EventEnum.EMULATION_SCHEDULED_EXCEPTION_UNIT);
		// No work instruction is passed as related entity, so the alarm can only be linked to the
		// unit and its UFV.
		Event unitEvent = InventoryServicesUtils.recordServiceEventForUnitException(_data.getUfv().getUfvUnit(), null, unitExceptionEventType, _data.getUfv().getUfvLastKnownPosition(), "Test Unit exception with WI as the related entity");
		assertNotNull(unitEvent);
		Long unitExceptionEventGkey = unitEvent.getEvntGkey();
		EventEcAlarm unitExceptionEcAlarm = InventoryServicesUtils.createEventEcAlarm(unitEvent);
		assertNotNull(unitExceptionEcAlarm);

		endHibernate();
		// The result is read back in a yard-scoped session, and the UFV still shows the alarm and
		// its active flag.
		startHibernateAtYard1111();

		unitEvent = Event.hydrate(unitExceptionEventGkey);
		assertNotNull(unitEvent);
		Set<EventEcAlarm> eventEcAlarms = unitEvent.getEvntEventEcAlarmSet();
		assertEquals("Number of EcAlarms is not correct", 1, eventEcAlarms.size());
		unitExceptionEcAlarm = eventEcAlarms.iterator().next();
		assertEquals("UFV gkeys do not match", _data.getUfvGkey(), unitExceptionEcAlarm.getEcalarmUfvGkey());
		assertEquals("The size of UFV alarms should be 1", 1, _data.getUfv().getUfvAlarms().size());
		assertTrue(_data.getUfv().getUfvHasActiveAlarm());
		assertEquals("Unit Ids do not match", unitId, unitExceptionEcAlarm.getEcalarmUnitId());

		endHibernate();
	}

	/**
	 * Records an event through the ServicesManager with the Unit as the applied entity
	 *
	 * @throws com.talbero.framework.util.BizViolation - thrown in case of recoverable error
	 */

	public void testCreationOfUnitEventCreatedExternally() throws BizViolation {
		// start - fresh start
		resetData();
		String unitId = _data.getUnitId();
		startHibernateAtYard1111();
		// end - fresh start
		//create and resolve unit exception test Unit
		EventType unitExceptionEventType = EventType.resolveIEventType(EventEnum.EMULATION_SCHEDULED_EXCEPTION_UNIT);
		// The event is recorded through the services manager with only the unit set and every
		// other argument null; the alarm is then created separately, as for an event raised
		// outside this code.
		Event unitEvent = (Event) getServicesManager().recordEvent(unitExceptionEventType, null, null, null, null, _data.getUfv().getUfvUnit(), null, null, null, null, null);
		assertNotNull(unitEvent);
		Long unitExceptionEventGkey = unitEvent.getEvntGkey();
		EventEcAlarm unitExceptionEcAlarm = InventoryServicesUtils.createEventEcAlarm(unitEvent);
		assertNotNull(unitExceptionEcAlarm);
		endHibernate();
		startHibernateAtYard1111();
		unitEvent = Event.hydrate(unitExceptionEventGkey);
		assertNotNull(unitEvent);
		Set<EventEcAlarm> eventEcAlarms = unitEvent.getEvntEventEcAlarmSet();
		assertEquals("Number of EcAlarms is not correct", 1, eventEcAlarms.size());
		unitExceptionEcAlarm = eventEcAlarms.iterator().next();
		assertEquals("UFV gkeys do not match", _data.getUfvGkey(), unitExceptionEcAlarm.getEcalarmUfvGkey());
		// The alarm is linked to the unit's UFV even though only the unit was given when the event
		// was recorded.
		assertEquals("The size of UFV alarms should be 1", 1, _data.getUfv().getUfvAlarms().size());
		assertTrue(_data.getUfv().getUfvHasActiveAlarm());
		assertEquals("Unit Ids do not match", unitId, unitExceptionEcAlarm.getEcalarmUnitId());

		endHibernate();
	}

	/**
	 * test creating an alarm for a TBD unit in yard
	 */
	public void testCreationOfTbdUnitEventAlarm() throws BizViolation {
		// start fresh start
		startHibernateAtYard1111();
		// The equipment type, line operator and generic railcar visit are the inputs
		// TbdUnit.createTbdEmpty needs; each is asserted so a missing reference fails here and not
		// later.
		EquipType equipType = EquipType.findEquipType("2200");
		assertNotNull(equipType);
		ScopedBizUnit lineOp = getTestLineOp1();
		assertNotNull(lineOp);
		CarrierVisit genRailCar = CarrierVisit.getGenericRailcarVisit(ContextHelper.getThreadComplex());
		// An empty export TBD unit on the complex's generic railcar visit at the thread facility,
		// saved so that the work instruction and event can refer to it.
		TbdUnit tbdu = TbdUnit.createTbdEmpty(ContextHelper.getThreadFacility(), genRailCar, equipType, lineOp, UnitCategoryEnum.EXPORT);
		assertNotNull(tbdu);
		HibernateApi.getInstance().save(tbdu);
		// end fresh start
		LocPosition yardPos = LocPosition.createYardPosition(getYrd1111(), "B221G.2", null, EquipBasicLengthEnum.BASIC20, false);
		// The rail transfer work queue for the yard is found or created by its standard name.
		WorkQueue railWq = WorkQueue.findOrCreateWorkQueue(getYrd1111().getLocGkey(), WorkQueue.getRailTransferWqName());
		WorkInstruction wi = WorkInstruction.createWorkInstruction(tbdu, 1.0D, WiMoveKindEnum.RailLoad, railWq, yardPos);
		// The new WI must be the TBD unit's next work instruction; the event below is tied to this
		// WI.
		assertEquals(tbdu.getNextWorkInstruction(), wi);
		// The TBD unit path uses the WI as related entity.
		Event unitEvent = InventoryServicesUtils.recordServiceEventForTbduException(tbdu, wi, EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK), yardPos, "TBDU failed to deck");
		assertNotNull(unitEvent);
		Long unitExceptionEventGkey = unitEvent.getEvntGkey();
		EventEcAlarm unitExceptionEcAlarm = InventoryServicesUtils.createEventEcAlarm(unitEvent);
		assertNotNull(unitExceptionEcAlarm);

		endHibernate();
		startHibernateAtYard1111();

		unitEvent = Event.hydrate(unitExceptionEventGkey);
		assertNotNull(unitEvent);
		Set<EventEcAlarm> eventEcAlarms = unitEvent.getEvntEventEcAlarmSet();
		assertEquals("Number of EcAlarms is not correct", 1, eventEcAlarms.size());
		unitExceptionEcAlarm = eventEcAlarms.iterator().next();
		// The WI is refreshed in the new session so its alarm set and flag come from the database.
		_hibernateApi.refresh(wi);
		assertEquals("WI gkeys do not match", wi.getWiGkey(), unitExceptionEcAlarm.getEcalarmWorkInstructionGkey());
		assertTrue(wi.getWiHasActiveAlarm());
		assertEquals("The size of alarms should be 1", 1, wi.getWiAlarms().size());
		// A TBD unit has no unit id of its own here, so both the alarm's unit id and subject name
		// must equal the container equipment id.
		assertEquals("Unit Ids do not match", tbdu.getContainerargoEquipmentId(), unitExceptionEcAlarm.getEcalarmUnitId());
		assertEquals("Unit Ids do not match", tbdu.getContainerargoEquipmentId(), unitExceptionEcAlarm.getEcalarmSubjectName());

		// Acknowledging and resolving happen in the same session that read the alarm, and the
		// result is checked after a commit.
		unitEvent.updateEventAcknowledged("Test User");
		InventoryServicesUtils.resolveEventEcAlarm(unitEvent);

		endHibernate();
		startHibernateAtYard1111();

		_hibernateApi.refresh(wi);
		// With its only alarm resolved, the WI flag is false rather than null.
		assertFalse(wi.getWiHasActiveAlarm());

		endHibernate();
	}

	/**
	 * An event acknowledged before any alarm is built for it must not get an alarm:
	 * createEventEcAlarm returns null.
	 */
	public void testEcAlarmNotCreatedForAcknowledgedEvent() throws BizViolation {
		resetData();
		// Only called for its effect on the fixture; the id itself is not used.
		_data.getUnitId();
		startHibernateAtYard1111();

		EventType ufvEventType = EventType.resolveIEventType(EventEnum.CHE_SCHEDULE_ERROR);
		assertNotNull("EventType not found", ufvEventType);
		Event cheEvent = InventoryServicesUtils.recordServiceEventOnCheException(_data.getCarryChe(), _data.getUfv(), ufvEventType, "Test Che exception with UFV as the related entity");
		assertNotNull("Event not found", cheEvent);
		Long cheEventGkey = cheEvent.getEvntGkey();
		// The event is acknowledged right away, before createEventEcAlarm is called.
		cheEvent.updateEventAcknowledged("test case");

		endHibernate();
		startHibernateAtYard1111();

		cheEvent = Event.hydrate(cheEventGkey);
		assertNotNull(cheEvent);
		// The acknowledgement must be committed before the alarm is attempted in the next session.
		assertNotNull("Event is not Acknowledged", cheEvent.getEvntAcknowledged());

		endHibernate();
		startHibernateAtYard1111();

		cheEvent = Event.hydrate(cheEventGkey);
		assertNotNull(cheEvent);
		EventEcAlarm cheEcAlarm = InventoryServicesUtils.createEventEcAlarm(cheEvent);
		assertNull(cheEcAlarm);

		endHibernate();
	}

	/**
	 * After a purge, the alarm on an old unit event must be gone while the event row is kept.
	 */
	public void testPurgeEcAlarmsRelatedToEventThatAppliesToUnit() throws BizViolation {
		resetData();
		// One-element arrays hold the keys, because the lambdas can only capture effectively final
		// locals but must hand the gkeys on to later sessions.
		Serializable[] eventKey = new Serializable[1];
		Serializable[] alarmKey = new Serializable[1];
		sessionForYard1111().invokeRunnable(() -> {
			EventType unitExceptionEventType = EventType.resolveIEventType(EventEnum.UNKNOWN_DOOR_DIRECTION_ENCOUNTERED);
			Event unitEvent = (Event) getServicesManager().recordEvent(unitExceptionEventType, null, null, null, null, _data.getUfv().getUfvUnit(), null, null, null, null, null);
			assertNotNull(unitEvent);
			// The applied date is moved 7 days back, so the purge sees the event and its alarm as
			// old.
			Date sevenDayBefore = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
			unitEvent.setFieldValue(ServicesField.EVNT_APPLIED_DATE, sevenDayBefore);
			eventKey[0] = unitEvent.getEvntGkey();
			EventEcAlarm unitExceptionEcAlarm = InventoryServicesUtils.createEventEcAlarm(unitEvent);
			assertNotNull(unitExceptionEcAlarm);
			alarmKey[0] = unitExceptionEcAlarm.getPrimaryKey();
		}).throwIfError();

		// The purge runs in a session of its own, between the session that creates the rows and
		// the one that checks them.
		sessionForYard1111().invokeRunnable(this::invokePurgeBean).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// get returns null when no row has the key, so a null shows that the alarm was
			// deleted.
			EcAlarm ecAlarm = (EcAlarm) HibernateApi.getInstance().get(EcAlarm.class, alarmKey[0]);
			assertNull("EcAlarm should be purged", ecAlarm);
			Event event = (Event) HibernateApi.getInstance().get(Event.class, eventKey[0]);
			// The event itself must still be there; only its alarm is purged.
			assertNotNull("EcAlarm created for the Event that applies to the Unit should not be purged", event);
		}).throwIfError();
	}

	// Private methods

	@SuppressWarnings("NonStaticInitializer")
	private void resetData() throws BizViolation {
		// The fixture is reset in one session and committed before the flags are cleared in a
		// second session.
		startHibernateAtYard1111();
		_data.reset();
		endHibernate();
		startHibernateAtYard1111();
		// Each flag is set to null so the tests can assert null at the start, and so alarms from
		// earlier tests do not leave a true or false value behind.
		_data.getUfv().updateHasActiveAlarm(null);
		_data.getFetchChe().updateHasActiveAlarm(null);
		_data.getCarryChe().updateHasActiveAlarm(null);
		_data.getCarryWi().updateHasActiveAlarm(null);
		// The owner POW of the carry WI queue's first shift is cleared too, because the second
		// test asserts that its flag is null.
		_data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftOwnerPow().updateHasActiveAlarm(null);
		endHibernate();
	}

	/**
	 * The services manager bean is looked up by name on each call; it is used to record events as
	 * they would arrive from outside the inventory utilities.
	 */
	private static ServicesManager getServicesManager() {
		return (ServicesManager) Roastery.getBean("servicesManager");
	}
}
