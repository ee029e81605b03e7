/*
 * Integration tests checking that transfer-zone decking raises and later clears unacknowledged
 * monitoring events: TZ_DECKER_FAIL_TO_DECK against a work instruction or TZ block, and
 * TZ_NO_DIRECT_INTERCHANGE_TPS against a TZ block. Each test builds or reuses an ASC block and its
 * TZ block, sets stack statuses and allowed move kinds, creates work instructions and CHEs, and
 * runs a dispatch or transfer-instruction request. It then queries the service finder for events.
 * Steps run in separate sessions opened by startHibernateAtYard1111 and closed by endHibernate, so
 * primary keys are kept and entities re-hydrated across sessions. The one-second sleeps come
 * before event queries in a fresh session.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinNameTable;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

public class TerminalMonitoringDeckingSaTestSuite extends BaseTzDeckingTestCase {
	/**
	 * Passes the test method name to the base test case, as JUnit 3 suites name each instance
	 * after the method it runs.
	 */
	public TerminalMonitoringDeckingSaTestSuite(final String inS) {
		super(inS);
	}

	/**
	 * JUnit's TestSuite collects every public test* method of this class by reflection, so a new
	 * scenario only needs a public method starting with "test".
	 */
	public static Test suite() {
		return new TestSuite(TerminalMonitoringDeckingSaTestSuite.class);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		// Raises this class's logger to DEBUG so the sleep and status-reset messages logged by the
		// tests are emitted.
		Logger.getLogger(TerminalMonitoringDeckingSaTestSuite.class).setLevel(Level.DEBUG);
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		InventoryTestUtils.purgeUnitsByEqId(EQID_ATTP1);
		InventoryTestUtils.purgeUnitsByEqId(EQID_ATTP2);
		endHibernate();
	}

	/**
	 * Checks the fail-to-deck alarm on both sides of a TZ move: a load dispatch that finds no
	 * usable TZ must throw TZWI_NO_SOLUTIONS_FOUND and leave one event on the load work
	 * instruction, a later successful dispatch must clear it, and a discharge that falls back to
	 * the FDEC logical block must still record one event.
	 */
	public void testECAlarmCreatedWhenNoTzWithCorrectTPUsage() throws BizViolation {
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1 + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1, getBlockFieldChangesForAgvTz());
		// Disallows the work moves on the TZ and marks the first stack (minimum row and column) as
		// men working, so no transfer point is usable for the first dispatch.
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, false);
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair1._tzBlock.getMinColumn());
		StackStatus stackStatusStr = YardTestUtils.findOrCreateStackStatus(stack);
		stackStatusStr.setStackstatusStatusChars(STACK_STATUS_MEN_WORKING);
		StackStatusUtils.updateRackStatus(stackStatusStr, true);

		// Re-finds both blocks with an EAST direction; the AGV TZ field changes default to SOUTH,
		// so the direction is overridden here after the helper builds them.
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1 + "CMP", fieldChanges);
		fieldChanges = getBlockFieldChangesForAgvTz();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1, fieldChanges);
		endHibernate();
		startHibernateAtYard1111();
		// Resets the TZ block's stack statuses in its own session; the same call elsewhere is
		// followed by the log line "Removed stack status restrictions".
		YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
		endHibernate();
		startHibernateAtYard1111();
		// The AGV's known position is tier-less slot "" in the TZ block with a 20-foot basic
		// length, so the dispatcher sees the carrier at the transfer zone.
		LocPosition locForAgv1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
				blTzPair1._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);
		endHibernate();
		startHibernateAtYard1111();
		// Both AGVs start from the same position; only their keys survive the session end and are
		// re-hydrated later.
		Che theAgv1 = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
		theAgv1.setCheLastKnownLocPos(locForAgv1);
		Serializable agv1Key = theAgv1.getPrimaryKey();
		Che theAgv2 = ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);
		theAgv2.setCheLastKnownLocPos(locForAgv1);
		Serializable agv2Key = theAgv2.getPrimaryKey();
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIX1, false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		Container.findOrCreateContainer(equipmentId1, DataSourceEnum.TESTING);
		// The discharge work instruction is moved to CARRY_READY and saved now so it can be
		// pre-dispatched to the second AGV in the last phase.
		WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId2, null, BLOCK_PREFIX1, false);
		Serializable dischWi2Key = dischWi2.getPrimaryKey();
		dischWi2.getWiUyv().getPrimaryKey();
		dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		_hibernateApi.update(dischWi2);
		Container.findOrCreateContainer(equipmentId1, DataSourceEnum.TESTING);
		endHibernate();

		startHibernateAtYard1111();
		// One unit assignment targets the load WI's to-position with a synchronous transfer type
		// and is wrapped in an ITV_RECEIVE assignment for the first AGV; the same CheAssignment is
		// dispatched twice below.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key,loadWi1.getWiToPosition(), QueueServerClass.getSynchronousTransferType());
		CheAssignment cheAssignment = new CheAssignment(agv1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher(false, true);
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
		EventType eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
		// Baseline before dispatch: no unacknowledged fail-to-deck event exists for the unit's
		// facility visit.
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(ufv1.getEntityName(), ufv1.getUfvGkey(), eventType);
		assertTrue(events.isEmpty());
		// The flag proves the BizViolation was actually thrown; without it a dispatch that
		// succeeded would pass silently because the assertion sits inside the catch.
		boolean caughtBizViol = false;
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		assertTrue(caughtBizViol);

		// Pauses one second before closing the session so the event raised by the failed dispatch
		// is recorded before the next session queries it; an interrupt only logs and the test
		// continues.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.debug("Error on SLEEP");
		}
		endHibernate();

		startHibernateAtYard1111();
		// Exactly one event must now be attached to the load work instruction itself, found by its
		// entity name and gkey.
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(loadWi1.getEntityName(), loadWi1.getWiGkey(), eventType);
		assertEquals(1, events.size());
		// Re-allows the TZ moves and resets stack statuses, removing both reasons for the earlier
		// failure.
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
		YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
		endHibernate();
		// Checks through the base helper that one service event of this kind exists for equipment
		// TEST0101.
		assertServiceEventExists(EventEnum.TZ_DECKER_FAIL_TO_DECK, "TEST0101", 1);
		startHibernateAtYard1111();
		caughtBizViol = false;
		// The same assignment is dispatched again; this time no violation may be thrown, so
		// caughtBizViol must stay false.
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		assertFalse(caughtBizViol);
		// A successful dispatch must remove the earlier alarm, so the unacknowledged list for the
		// load WI is empty again.
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(loadWi1.getEntityName(), loadWi1.getWiGkey(), eventType);
		assertTrue(events.isEmpty());
		endHibernate();
		startHibernateAtYard1111();
		// Rebuilds the blocked situation (moves disallowed, statuses reset, first stack men
		// working) before the discharge phase.
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, false);
		YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
		section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow());
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair1._tzBlock.getMinColumn());
		stackStatusStr = YardTestUtils.findOrCreateStackStatus(stack);
		stackStatusStr.setStackstatusStatusChars(STACK_STATUS_MEN_WORKING);
		StackStatusUtils.updateRackStatus(stackStatusStr, true);

		endHibernate();
		startHibernateAtYard1111();
		dischWi2 = WorkInstruction.hydrate(dischWi2Key);
		theAgv2 = Che.hydrate(agv2Key);
		dischWi2.getWiUfv();
		eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(dischWi2.getEntityName(), dischWi2.getWiGkey(), eventType);
		assertTrue(events.isEmpty());
		// Creates a pending ITV_RECEIVE work assignment for the second AGV and pre-dispatches the
		// discharge move to it with SINGLE order and undefined transfer locations and types.
		WorkAssignment waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAgv2, WaMovePurposeEnum.ITV_RECEIVE);
		_controlManager.preDispatchUnitMoveToPendingAssignment(dischWi2, waPend, JobExecutionOrderEnum.SINGLE, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
		caughtBizViol = false;
		try {
			// Unlike the load dispatch, finding the work assignment for the discharge must not
			// throw even though no TZ is usable.
			findOrCreateWorkAssignment(theAgv2, dischWi2);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());

			caughtBizViol = true;
		}
		assertFalse(caughtBizViol);
		// Without a TZ the discharge is sent to the position of the FDEC logical block instead,
		// which is what the not-throwing path delivers.
		assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), dischWi2.getWiToPosition());
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.debug("Error on SLEEP");
		}
		endHibernate();
		startHibernateAtYard1111();
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(dischWi2.getEntityName(), dischWi2.getWiGkey(), eventType);
		// The fallback still records exactly one fail-to-deck event against the discharge work
		// instruction.
		assertEquals(1, events.size());
		endHibernate();
	}

	/**
	 * Shows that marking every stack of an otherwise usable TZ as men working makes the load
	 * dispatch fail with one event, and that resetting the statuses lets it succeed and clears the
	 * event.
	 */
	public void testAlarmCreatedWhenNoTzDueToMenWorking() throws BizViolation {
		String equipmentId1 = "TEST0101";
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1 + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1, getBlockFieldChangesForAgvTz());
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1 + "CMP", fieldChanges);
		fieldChanges = getBlockFieldChangesForAgvTz();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1, fieldChanges);
		endHibernate();
		startHibernateAtYard1111();
		// Statuses are reset before the men-working status is applied; in the reverse order the
		// reset would remove the restriction this test relies on.
		YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
		setMenWorkingStatusForTZ(blTzPair1._tzBlock);
		endHibernate();

		startHibernateAtYard1111();
		LocPosition locForAgv1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
				blTzPair1._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);
		endHibernate();
		startHibernateAtYard1111();
		Che theAgv1 = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
		theAgv1.setCheLastKnownLocPos(locForAgv1);
		Serializable agv1Key = theAgv1.getPrimaryKey();
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIX1, false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		Container.findOrCreateContainer(equipmentId1, DataSourceEnum.TESTING);
		endHibernate();

		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key,loadWi1.getWiToPosition(), QueueServerClass.getSynchronousTransferType());
		CheAssignment cheAssignment = new CheAssignment(agv1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher(false, true);
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
		EventType eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(ufv1.getEntityName(), ufv1.getUfvGkey(), eventType);
		// Baseline: no fail-to-deck event yet for the unit facility visit.
		assertTrue(events.isEmpty());
		boolean caughtBizViol = false;
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		// The assertion outside the catch fails the test if the dispatch did not throw.
		assertTrue(caughtBizViol);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.debug("Error on SLEEP");
		}
		endHibernate();
		startHibernateAtYard1111();
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(loadWi1.getEntityName(), loadWi1.getWiGkey(), eventType);
		// One event must exist on the load work instruction after the failed dispatch.
		assertEquals(1, events.size());
		endHibernate();

		startHibernateAtYard1111();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.debug("Error on SLEEP");
		}
		// Clearing the whole-block status is the only change between the failing and the
		// succeeding dispatch, so it is what the test attributes the recovery to.
		YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
		LOGGER.debug("Removed stack status restrictions");
		endHibernate();
		startHibernateAtYard1111();
		caughtBizViol = false;
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		// With the restriction removed the dispatch must complete without a violation.
		assertFalse(caughtBizViol);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.debug("Error on SLEEP");
		}
		endHibernate();

		startHibernateAtYard1111();
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(loadWi1.getEntityName(), loadWi1.getWiGkey(), eventType);
		// The successful dispatch must have cleared the alarm on the load work instruction.
		assertTrue(events.isEmpty());
		endHibernate();
	}

	/**
	 * Same sequence as the men-working test, but the whole TZ block is temp blocked; the alarm
	 * must appear on failure and disappear after the statuses are reset and the dispatch succeeds.
	 */
	public void testAlarmCreatedWhenNoTzDueToTempBlock() throws BizViolation {
		String equipmentId1 = "TEST0101";
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1 + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1, getBlockFieldChangesForAgvTz());
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1 + "CMP", fieldChanges);
		fieldChanges = getBlockFieldChangesForAgvTz();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1, fieldChanges);
		endHibernate();
		startHibernateAtYard1111();
		YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
		// The temp-blocked status is set after the reset and before the moves are allowed, so the
		// only blocker is the stack status.
		setTempBlockStatusForTZ(blTzPair1._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();
		LocPosition locForAgv1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
				blTzPair1._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);
		endHibernate();
		startHibernateAtYard1111();
		Che theAgv1 = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
		theAgv1.setCheLastKnownLocPos(locForAgv1);
		Serializable agv1Key = theAgv1.getPrimaryKey();
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIX1, false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		Container.findOrCreateContainer(equipmentId1, DataSourceEnum.TESTING);
		endHibernate();

		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key,loadWi1.getWiToPosition(), QueueServerClass.getSynchronousTransferType());
		CheAssignment cheAssignment = new CheAssignment(agv1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher(false, true);
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
		EventType eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(ufv1.getEntityName(), ufv1.getUfvGkey(), eventType);
		assertTrue(events.isEmpty());
		boolean caughtBizViol = false;
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		// The thrown violation must carry key TZWI_NO_SOLUTIONS_FOUND and the flag confirms it was
		// raised.
		assertTrue(caughtBizViol);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.debug("Error on SLEEP");
		}
		endHibernate();
		startHibernateAtYard1111();
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(loadWi1.getEntityName(), loadWi1.getWiGkey(), eventType);
		// One event against the load work instruction after the failed dispatch.
		assertEquals(1, events.size());
		endHibernate();

		startHibernateAtYard1111();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.debug("Error on SLEEP");
		}
		// Removes the temp-blocked status for every stack of the TZ block before the second
		// dispatch.
		YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
		LOGGER.debug("Removed stack status restrictions");

		endHibernate();
		startHibernateAtYard1111();
		caughtBizViol = false;
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		// The second dispatch must not throw once the block is no longer temp blocked.
		assertFalse(caughtBizViol);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.debug("Error on SLEEP");
		}
		endHibernate();

		startHibernateAtYard1111();
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(loadWi1.getEntityName(), loadWi1.getWiGkey(), eventType);
		// The alarm must be gone after the successful dispatch.
		assertTrue(events.isEmpty());
		endHibernate();
	}

	/**
	 * Checks the diagnostic text built by TransferZoneDeckerUtils.getTZContext for each
	 * combination of work instruction, block, preferred transfer points and flag, including null
	 * inputs and whole-block statuses.
	 */
	public void testGetTzContext() throws BizViolation {
		String equipmentId1 = "TEST0101";
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1 + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1, getBlockFieldChangesForAgvTz());
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1 + "CMP", fieldChanges);
		fieldChanges = getBlockFieldChangesForAgvTz();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1, fieldChanges);
		// The load work instruction is created and re-hydrated in the same session as block setup
		// so it can be passed to getTZContext later.
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIX1, false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		endHibernate();
		startHibernateAtYard1111();
		List<AbstractBin> preferredTZandTps = new ArrayList();
		// Collects stacks for rows 0 to 1 and columns 0 to 2 of the TZ block, at most six; lookups
		// that return null are skipped so only existing stacks are added.
		for (long i = 0L; i <= 1L; i++) {
			YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair1._tzBlock, i);
			for (long col = 0L; col <= 2L; col++) {
				YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, col);
				if (stack != null) {
					preferredTZandTps.add(stack);
				}
			}
		}
		// At least one stack must exist, otherwise the context checks below would run with an
		// empty preferred list.
		assertTrue(!preferredTZandTps.isEmpty());
		// With the list and flag true the text reports a business requirement for specific TZ or
		// TPs and counts two TPs with the relevant move kind; with the flag false it reports that
		// all TPs of the block could be considered.
		String context1 = TransferZoneDeckerUtils.getTZContext(loadWi1, blTzPair1._tzBlock, preferredTZandTps, true);
		String context2 = TransferZoneDeckerUtils.getTZContext(loadWi1, blTzPair1._tzBlock, preferredTZandTps, false);
		// A null work instruction or a null block each yields the "undetermined" context.
		String context3 = TransferZoneDeckerUtils.getTZContext(null, blTzPair1._tzBlock, preferredTZandTps, false);
		String context4 = TransferZoneDeckerUtils.getTZContext(loadWi1, null, preferredTZandTps, false);
		// A null list with the flag true yields the "No Tps or TZ passed" message, while a null
		// list with the flag false (context6 and context7) still yields block-wide counts.
		String context5 = TransferZoneDeckerUtils.getTZContext(loadWi1, blTzPair1._tzBlock, null, true);
		endHibernate();
		// The strings are plain text, so they are checked after the session is closed.
		assertTrue(context1.contains("There is a business requirement to deck this move in specific TZ or TPs"));
		assertTrue(context1.contains("TPs with relevant Move Kind : 2"));
		assertTrue(context2.contains("All relevant TPs or TZ of the block could be considered "));
		assertTrue(context3.contains("TZ FTD context undetermined."));
		assertTrue(context4.contains("TZ FTD context undetermined."));
		assertTrue(context5.contains("No Tps or TZ passed to build context. It cannot be retrieved. "));
		startHibernateAtYard1111();
		// After marking the whole block men working, the block-wide context must report four
		// men-working TPs.
		setMenWorkingStatusForTZ(blTzPair1._tzBlock);
		String context6 = TransferZoneDeckerUtils.getTZContext(loadWi1, blTzPair1._tzBlock, null, false);
		endHibernate();
		assertTrue(context6.contains("TPs men working : 4"));
		startHibernateAtYard1111();
		// Applying the temp-blocked status to the whole block must make the context report four
		// temp-blocked TPs.
		setTempBlockStatusForTZ(blTzPair1._tzBlock);
		String context7 = TransferZoneDeckerUtils.getTZContext(loadWi1, blTzPair1._tzBlock, null, false);
		endHibernate();
		assertTrue(context7.contains("TPs temp blocked : 4"));
	}

	/**
	 * Writes the men-working status characters from StackStatusUtils (built from a null base) to
	 * every stack of the given TZ block; callers must have a session open.
	 */
	private void setMenWorkingStatusForTZ(StackBlock inTZBlock) {
		YardTestUtils.findOrCreateStackStatusForWholeBlock(inTZBlock, StackStatusUtils.getStatusCharsForMenWorking(null, true));
	}

	/**
	 * Writes the temp-blocked status characters to every stack of the given block, the same way as
	 * the men-working helper.
	 */
	private void setTempBlockStatusForTZ(StackBlock inTZBlock) {
		YardTestUtils.findOrCreateStackStatusForWholeBlock(inTZBlock, StackStatusUtils.getStatusCharsForTempBlocked(null, true));
	}

	/**
	 * Adds this suite's blocks after the base ones: ASC block "01CMP" with TZ "W1" using the AGV
	 * TZ field changes, and ASC block "1VCMP" with TZ "VV" whose end TZ rows start at
	 * END_TZ_ROWS_START_AT, both associated at ROWHIGH.
	 */
	@Override
	protected void createAllBlocksForTZDeckingTests() {
		//Create the blocks set up in the super class
		super.createAllBlocksForTZDeckingTests();
		DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIX1 + "CMP", TZ_WS_NAME1, 3, 3, 2, 2, 2, 1, false, TZBlockAssociationEnum.ROWHIGH, true,
				getBlockFieldChangesForAgvTz(), false);
		DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIX1V + "CMP", TZ_WS_NAME1V, 3, 5, 2, 5, END_TZ_ROWS_START_AT, false,
				TZBlockAssociationEnum.ROWHIGH, false);

		// A layout BizViolation is only logged, so block creation finishes and tests may still run
		// against a yard without bollards.
		try {
			//layout the yard with the blocks for testing
			ControlTestUtils.layoutYardWithBollards();
		} catch (BizViolation e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Supplies the yard model code the base case uses for this suite's yard.
	 */
	@Override
	protected String getYardModelCode() {
		return YARD_MODEL_CODE;
	}

	/**
	 * Reads a static field, so the answer is shared by every instance of this class; JUnit builds
	 * one instance per test method and an instance field would reset each time.
	 */
	@Override
	protected boolean isSetupInvoked() {
		return _setupInvokedForAgvTest;
	}

	/**
	 * Records the setup state in the static field for later test instances.
	 */
	@Override
	protected void setSetupInvoked(boolean inSetupInvoked) {
		_setupInvokedForAgvTest = inSetupInvoked;
	}

	/**
	 * Starts from the default straddle TZ block settings and adds the label formats, the alpha
	 * bin-name table for both standard and alternate row naming, a SOUTH direction and tiers 1 to
	 * 2; tests that need EAST override the direction on the returned changes.
	 */
	private FieldChanges getBlockFieldChangesForAgvTz() {

		// Looks up or creates the alpha bin-name table so its gkey can be stored as the row naming
		// for both conventions.
		BinNameTable alphaBinNameTable = YardTestUtils.findOrCreateAlphaBinNameTable();
		FieldChanges tzBlockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
		tzBlockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, TEST_WSTZ_FULL_POS_FORMAT);
		tzBlockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, TEST_WSTZ_POSITION_FORMAT);
		tzBlockFieldChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, alphaBinNameTable.getBntGkey());
		tzBlockFieldChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, alphaBinNameTable.getBntGkey());
		tzBlockFieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);
		tzBlockFieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MIN, 1);
		tzBlockFieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX, 2);
		return tzBlockFieldChanges;
	}

	/**
	 * Verifies that restricting the whole TZ block to discharge moves does not raise the
	 * no-direct-interchange alarm for a load move: the transfer request runs and the TZ block has
	 * no such event afterwards.
	 */
	public void testECAlarmNotCreatedWhenTZMoveAllowedIsDschForLoadMove() throws BizViolation {
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1V + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1V, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

		// Sets rack statuses for the whole end TZ row "04" of block VV; the stacks adjusted next
		// share that "04" prefix, e.g. TZ_WS_NAME1V + "0415" gives "VV0415".
		setTPRackStatusesForWholeEndTZRow(TZ_WS_NAME1V, "04");

		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		String stackName = TZ_WS_NAME1V + "0415";
		// VV0415 gets the men-working characters and is saved with updateRackStatus(..., true),
		// while the two following stacks use false.
		StackStatus stackStatusStr = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		stackStatusStr.setStackstatusStatusChars(STACK_STATUS_MEN_WORKING);
		StackStatusUtils.updateRackStatus(stackStatusStr,true);

		stackName = TZ_WS_NAME1V + "0435";
		stackStatusStr = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		stackStatusStr.setStackstatusStatusChars("X     ");
		StackStatusUtils.updateRackStatus(stackStatusStr,false);

		stackName = TZ_WS_NAME1V + "0434";
		stackStatusStr = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackStatusStr,false);

		// The allowed move kinds are set on the TZ block's own bin and contain only VeslDisch, so
		// a load move is not among them.
		MoveKindAllowed moveKindAllowed = YardTestUtils.findOrCreateMoveKindAllowed(getYardBinFromBinName(blTzPair._tzBlock.getAbnName()));
		String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
		moveKindAllowed.setMovekindallowedMoveKinds(moveKindsAllowedString);
		endHibernate();

		startHibernateAtYard1111();
		String equipmentId1 = "TST0102";
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIX1V, false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		// A lift AGV is created and passed to the transfer request as the carrier.
		Che theAGV = ControlTestUtils.initLiftAgvChe("AGV_ECA");
		endHibernate();

		startHibernateAtYard1111();
		EventType eventType = EventType.resolveIEventType(EventEnum.TZ_NO_DIRECT_INTERCHANGE_TPS);
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(StackBlock.class.getSimpleName(), blTzPair._tzBlock.getAbnGkey(), eventType);
		assertTrue(events.isEmpty());
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
		wiList.add(loadWi1);
		Collection<QueueJob> updatedReservations = new ArrayList();
		// Requests the transfer instruction for the single load WI; no exception is expected here,
		// so any BizViolation fails the test through the throws clause.
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
				QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
		endHibernate();

		startHibernateAtYard1111();
		// Work instructions are purged in a separate session before the event check.
		ControlTestUtils.purgeAllWorkInstructions();
		endHibernate();

		startHibernateAtYard1111();
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(StackBlock.class.getSimpleName(), blTzPair._tzBlock.getAbnGkey(), eventType);
		// No no-direct-interchange event may exist on the TZ block.
		assertEquals(0, events.size());
		endHibernate();
	}

	/**
	 * With TZ moves disallowed, a transfer request for a load without a carrier must throw
	 * TZWI_NO_SOLUTIONS_FOUND and leave exactly one fail-to-deck event on the work instruction.
	 */
	public void testEcAlarmTzFtdForAscDispatch() throws BizViolation {
		String equipmentId1 = "TEST1V01";
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1V + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1V, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

		setTPRackStatusesForWholeEndTZRow(TZ_WS_NAME1V, "04");

		// Disallowing the work moves on the TZ leaves the decker no transfer point for the load.
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, false);
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIX1V, false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		ControlTestUtils.initLiftAgvChe("AGV_ECA");
		endHibernate();

		startHibernateAtYard1111();
		EventType eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(loadWi1.getEntityName(), loadWi1.getWiGkey(), eventType);
		// Baseline: no fail-to-deck event on the new load work instruction.
		assertTrue(events.isEmpty());
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
		wiList.add(loadWi1);

		Collection<QueueJob> updatedReservations = new ArrayList();
		boolean caughtBizViol = false;
		try {
			// The carrier argument is null here, unlike the other transfer requests in this suite,
			// which pass the lift AGV.
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
					QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		// The test fails if the transfer request did not throw.
		assertTrue(caughtBizViol);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.debug("Error on SLEEP");
		}
		endHibernate();

		startHibernateAtYard1111();
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(loadWi1.getEntityName(), loadWi1.getWiGkey(), eventType);
		// Exactly one event must be attached to the load work instruction.
		assertEquals(1, events.size());
		endHibernate();
	}

	/**
	 * Checks that the no-direct-interchange alarm is raised on the TZ block by a transfer request,
	 * survives purging and re-creating the work instruction, and is cleared by a later request
	 * once more row-04 stacks are updated.
	 */
	public void testEcAlarmTzNoDirectExchangeTPs() throws BizViolation {
		String equipmentId1 = "TEST1V01";
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIX1V + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1V, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

		setTPRackStatusesForWholeEndTZRow(TZ_WS_NAME1V, "04");

		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		// VV0415 gets the men-working characters, VV0435 temp-blocked characters built from
		// another status string, and VV0434 is saved with its current status.
		String stackName = TZ_WS_NAME1V + "0415";
		StackStatus stackStatusStr = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		stackStatusStr.setStackstatusStatusChars(STACK_STATUS_MEN_WORKING);
		StackStatusUtils.updateRackStatus(stackStatusStr,false);
		stackName = TZ_WS_NAME1V + "0435";
		stackStatusStr = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		stackStatusStr.setStackstatusStatusChars(StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
		StackStatusUtils.updateRackStatus(stackStatusStr,false);
		stackName = TZ_WS_NAME1V + "0434";
		stackStatusStr = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackStatusStr,false);
		MoveKindAllowed moveKindAllowed = YardTestUtils.findOrCreateMoveKindAllowed(getYardBinFromBinName(stackName));
		moveKindAllowed.setMovekindallowedMoveKinds("");
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIX1V, false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Che theAGV = ControlTestUtils.initLiftAgvChe("AGV_ECA");
		endHibernate();

		startHibernateAtYard1111();
		EventType eventType = EventType.resolveIEventType(EventEnum.TZ_NO_DIRECT_INTERCHANGE_TPS);
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(StackBlock.class.getSimpleName(), blTzPair._tzBlock.getAbnGkey(), eventType);
		// Baseline: no alarm on the TZ block before the first request.
		assertTrue(events.isEmpty());
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
		wiList.add(loadWi1);
		Collection<QueueJob> updatedReservations = new ArrayList();

		// The first request runs with the lift AGV; its effect is only checked after later
		// sessions.
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
				QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
		endHibernate();

		startHibernateAtYard1111();
		// Updates the rack statuses of VV0412 and VV0432, the only change to the yard before the
		// second request.
		stackName = TZ_WS_NAME1V + "0412";
		stackStatusStr = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackStatusStr,false);
		stackName = TZ_WS_NAME1V + "0432";
		stackStatusStr = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackStatusStr,false);
		endHibernate();

		startHibernateAtYard1111();
		ControlTestUtils.purgeAllWorkInstructions();
		endHibernate();

		startHibernateAtYard1111();
		// A new load work instruction replaces the purged one; its key is reused for hydration
		// below.
		loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIX1V, false);
		loadWi1Key = loadWi1.getPrimaryKey();
		endHibernate();

		startHibernateAtYard1111();
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(StackBlock.class.getSimpleName(), blTzPair._tzBlock.getAbnGkey(), eventType);
		// The alarm from the first request must still be present, exactly once, on the TZ block.
		assertEquals(1, events.size());
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);

		// The list and reservation collection are reused, so both are cleared before the second
		// request.
		wiList.clear();
		wiList.add(loadWi1);
		updatedReservations.clear();
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
				QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
		// Queried in the same session with no pause: the second request must have removed the
		// alarm.
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(StackBlock.class.getSimpleName(), blTzPair._tzBlock.getAbnGkey(), eventType);
		assertTrue(events.isEmpty());
		endHibernate();
	}

	/**
	 * Checks a maintenance service move: while the only MAINTENANCE TZ is rack-blocked no work
	 * assignment is created and a fail-to-deck event is raised on that block; after unblocking, a
	 * work assignment is created and no event remains.
	 */
	public void testEcAlarmNoMaintenanceTPsAvailable() throws BizViolation {
		startHibernateAtYard1111();
		// The AGV is purged in its own session before being created again, so an AGV55 left by
		// another run cannot interfere.
		ControlTestUtils.purgeChe("AGV55");
		endHibernate();
		startHibernateAtYard1111();
		Che agv = ControlTestUtils.initAgvChe("AGV55");
		Serializable agvGkey = agv.getCheGkey();
		endHibernate();
		// Creates TZ block MAINT1 in group MAINTENANCE for ASC block 01ASC; the helper opens its
		// own session, so it is called between sessions.
		createTzBlocksWithGroupName("01ASC", "MAINT1", "MAINTENANCE");

		startHibernateAtYard1111();
		ControlTestUtils.purgeAllDriveInstructions();
		ControlTestUtils.layoutYard();
		agv = Che.hydrate(agvGkey);
		// Setting the AGV's position to unknown means the request does not start from a known yard
		// location.
		agv.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
		endHibernate();
		startHibernateAtYard1111();
		StackBlock tz = YardTestUtils.findOrCreateStackBlock("MAINT1", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
		// Sets the rack status of the TZ block to blocked (true) before the service move is
		// requested.
		ControlTestUtils.updateTzBlockRackStatus(tz, true);
		endHibernate();

		startHibernateAtYard1111();
		// The request is made by AGV gkey and group name, and it must return null while the TZ is
		// blocked.
		WorkAssignment wa = getControlDispatcher().preDispatchItvServiceMove(agvGkey, "MAINTENANCE");
		assertNull("Not Expecting a work assignment for the ITV service move", wa);
		EventType eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
		// The event is looked up against the TZ block, not a work instruction, because a service
		// move has no unit.
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(StackBlock.class.getSimpleName(), tz.getAbnGkey(), eventType);
		assertTrue(!events.isEmpty());
		endHibernate();

		startHibernateAtYard1111();
		StackBlock tz1 = YardTestUtils.findOrCreateStackBlock("MAINT1", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
		// Unblocks the TZ and flushes before closing the session so the change is written before
		// the next request reads it.
		ControlTestUtils.updateTzBlockRackStatus(tz1, false);
		HibernateApi.getInstance().flush();
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment wa1 = getControlDispatcher().preDispatchItvServiceMove(agvGkey, "MAINTENANCE");
		// With the TZ unblocked the same request must now return a work assignment.
		assertNotNull("Expecting a work assignment for the ITV service move", wa1);
		eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
		events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(StackBlock.class.getSimpleName(), tz1.getAbnGkey(), eventType);
		// No unacknowledged fail-to-deck event may remain on the block after the successful
		// request.
		assertTrue(events.isEmpty());
		endHibernate();
	}

	/**
	 * Creates or finds the ASC block and a TZ block with the given name and group inside its own
	 * session; calling it while a session is open would start a second one.
	 */
	private void createTzBlocksWithGroupName(String inAscBlock, String inTzBlockName, String inGroupName) {
		startHibernateAtYard1111();
		StackBlock ascBlock = ControlTestUtils.initAscBlock(inAscBlock);
		ControlTestUtils.initWsTz(ascBlock, inTzBlockName, inGroupName);
		endHibernate();
	}

	/**
	 * Static so the setup state outlives each per-method test instance; read and written only
	 * through isSetupInvoked and setSetupInvoked.
	 */
	private static boolean _setupInvokedForAgvTest = false;

	/**
	 * Returned by getYardModelCode for the base case's yard.
	 */
	private static final String YARD_MODEL_CODE = "75858";
	private static final String UFV_PREFIX = "TEST";
	/**
	 * Block name prefixes: with the "CMP" suffix used in this suite, BLOCK_PREFIX1 gives "01CMP"
	 * and BLOCK_PREFIX1V gives "1VCMP".
	 */
	private static final String BLOCK_PREFIX1 = "01";
	private static final String BLOCK_PREFIX1V = "1V";
	/**
	 * TZ block names: W1 is built with the AGV TZ field changes and VV with the default wheeled TZ
	 * settings; VV stack names append four characters, as in "VV0415".
	 */
	private static final String TZ_WS_NAME1 = "W1";
	private static final String TZ_WS_NAME1V = "VV";
	private static final String TZ_WS_MAINT1 = "MAINT1";
	private static final int NUM_TZ_TIERS = 2;
	/**
	 * Label formats written into the AGV TZ block's host and full-position label fields.
	 */
	private static final String TEST_WSTZ_POSITION_FORMAT = "B2R2C3";
	private static final String TEST_WSTZ_FULL_POS_FORMAT = "B2R2C3.T1";
	/**
	 * Status characters applied to single stacks as the men-working state in the dispatch and
	 * VV-row tests.
	 */
	private static final String STACK_STATUS_MEN_WORKING = "   M  ";
	/**
	 * Equipment ids whose units are purged in setUp.
	 */
	private static final String EQID_ATTP1 = "TEST_ATTP01";
	private static final String EQID_ATTP2 = "TEST_ATTP02";
	/**
	 * Shared logger; its level is raised to DEBUG in setUp.
	 */
	private static final Logger LOGGER = Logger.getLogger(TerminalMonitoringDeckingSaTestSuite.class);
}
