/*
 * Unit tests for QcTasks covering four checks: whether an automated hauler's work assignment is
 * valid for a target-locked event, whether a receive assignment is for a follow-on yard move,
 * whether an assignment is a discharge move, and whether an AGV or ITV can carry the unit weights.
 * Most tests build a partial EasyMock mock of QcTasks, so chosen helpers return scripted values
 * while the method under test runs for real. Collaborators are nice mocks with times(1)
 * expectations, and verify confirms each scripted call happened. The weight test instead calls a
 * real QcTasks after a first session stores CHE weight-limit settings for the second session to
 * read.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorImpl;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

import static com.talbero.inventory.business.units.InventoryTestUtils.getTestSettingsForCheWeightLimits;
import static com.talbero.inventory.business.units.InventoryTestUtils.setTestCheWeightLimitsSettingForTest;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QcTasksSaTestSuite extends BaseN4Test {

	@Test
	public void testIsAhtWaValidForTargetLockedEventForDeliverWa() {
		// No methods are mocked here, so every QcTasks method runs for real. The assertion expects
		// false for an ITV_DELIVER assignment on an auto-shuttle CHE, and verify requires the
		// purpose, CHE and auto-shuttle flag each to be read once.
		QcTasks qcTasks = createMockBuilder(QcTasks.class).createMock();
		Che itv = createNiceMock(Che.class);
		expect(itv.isAutoShuttle()).andReturn(Boolean.TRUE).times(1);
		WorkAssignment ahtWa = createNiceMock(WorkAssignment.class);
		expect(ahtWa.getWorkassignmentMovePurposeEnum()).andReturn(WaMovePurposeEnum.ITV_DELIVER).times(1);
		expect(ahtWa.getWorkassignmentChe()).andReturn(itv).times(1);
		WorkAssignment qcWa = createNiceMock(WorkAssignment.class);

		replay(itv, ahtWa, qcWa, qcTasks);
		assertFalse(qcTasks.isAhtWaValidForTargetLockedEvent(ahtWa, qcWa, "UNIT_REF_1"));
		verify(itv, ahtWa, qcWa, qcTasks);
	}

	@Test
	public void testIsAhtWaValidForTargetLockedEventForFollowOnReceiveWa() {
		// Only the two named helpers are replaced. The rest of QcTasks runs for real, so
		// isAhtWaValidForTargetLockedEvent calls into these scripted answers.
		QcTasks qcTasks = createMockBuilder(QcTasks.class)
				.addMockedMethod("isAshReceiveWaForFollowOnYardMove")
				.addMockedMethod("findWisLinkedToWaOrCarriedByChe")
				.createMock();
		Che itv = createNiceMock(Che.class);
		expect(itv.isAutoShuttle()).andReturn(Boolean.TRUE).times(1);
		WorkAssignment ahtWa = createNiceMock(WorkAssignment.class);
		expect(ahtWa.getWorkassignmentMovePurposeEnum()).andReturn(WaMovePurposeEnum.ITV_RECEIVE).times(1);
		expect(ahtWa.getWorkassignmentChe()).andReturn(itv).times(1);
		WorkAssignment qcWa = createNiceMock(WorkAssignment.class);
		WorkInstruction itvWi = createNiceMock(WorkInstruction.class);
		// The method under test reads the move kind of the linked instruction itself, once,
		// besides handing the list to the follow-on check.
		expect(itvWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).times(1);

		List<WorkInstruction> wiList = ImmutableList.of(itvWi);
		expect(qcTasks.findWisLinkedToWaOrCarriedByChe(ahtWa)).andReturn(wiList).times(1);
		// The follow-on check returns true, and the outcome is false. The next test differs only
		// in this answer and expects true, so this answer decides the result for a receive
		// assignment with a discharge instruction.
		expect(qcTasks.isAshReceiveWaForFollowOnYardMove(ahtWa, wiList)).andReturn(Boolean.TRUE).times(1);

		replay(itv, ahtWa, itvWi, qcWa, qcTasks);
		assertFalse(qcTasks.isAhtWaValidForTargetLockedEvent(ahtWa, qcWa, "UNIT_REF_1"));
		verify(itv, ahtWa, itvWi, qcWa, qcTasks);
	}

	@Test
	public void testIsAhtWaValidForTargetLockedEventForValidReceiveWa() {
		QcTasks qcTasks = createMockBuilder(QcTasks.class)
				.addMockedMethod("isAshReceiveWaForFollowOnYardMove")
				.addMockedMethod("findWisLinkedToWaOrCarriedByChe")
				.createMock();
		Che itv = createNiceMock(Che.class);
		expect(itv.isAutoShuttle()).andReturn(Boolean.TRUE).times(1);
		WorkAssignment ahtWa = createNiceMock(WorkAssignment.class);
		expect(ahtWa.getWorkassignmentMovePurposeEnum()).andReturn(WaMovePurposeEnum.ITV_RECEIVE).times(1);
		expect(ahtWa.getWorkassignmentChe()).andReturn(itv).times(1);
		WorkAssignment qcWa = createNiceMock(WorkAssignment.class);
		WorkInstruction itvWi = createNiceMock(WorkInstruction.class);
		expect(itvWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).times(1);
		List<WorkInstruction> wiList = ImmutableList.of(itvWi);
		expect(qcTasks.findWisLinkedToWaOrCarriedByChe(ahtWa)).andReturn(wiList).times(1);
		expect(qcTasks.isAshReceiveWaForFollowOnYardMove(ahtWa, wiList)).andReturn(Boolean.FALSE).times(1);

		replay(itv, ahtWa, itvWi, qcWa, qcTasks);
		assertTrue(qcTasks.isAhtWaValidForTargetLockedEvent(ahtWa, qcWa, "UNIT_REF_1"));
		verify(itv, ahtWa, itvWi, qcWa, qcTasks);
	}

	@Test
	public void testIsReceiveForFollowOnYardMove() {
		// findWisLinkedToWaOrCarriedByChe is mocked but given no expectation, so any call to it
		// would fail the strict partial mock. This proves isAshReceiveWaForFollowOnYardMove works
		// only from the list passed in.
		QcTasks qcTasks = createMockBuilder(QcTasks.class)
				.addMockedMethod("findWisLinkedToWaOrCarriedByChe")
				.createMock();
		WorkAssignment ahtWa = createNiceMock(WorkAssignment.class);
		LocPosition fromPos = createNiceMock(LocPosition.class);
		// A single discharge instruction whose from-position is a waterside transfer point is the
		// case expected to count as a follow-on yard move.
		expect(fromPos.isWatersideTransferPoint()).andReturn(Boolean.TRUE).times(1);
		WorkInstruction itvWi = createNiceMock(WorkInstruction.class);
		expect(itvWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).times(1);
		expect(itvWi.getWiFromPosition()).andReturn(fromPos).times(1);

		replay(ahtWa, fromPos, itvWi, qcTasks);
		assertTrue(qcTasks.isAshReceiveWaForFollowOnYardMove(ahtWa, ImmutableList.of(itvWi)));
		verify(ahtWa, fromPos, itvWi, qcTasks);
	}

	@Test
	public void testIsReceiveForFollowOnYardMoveForTwins() {
		QcTasks qcTasks = createMockBuilder(QcTasks.class)
				.addMockedMethod("findWisLinkedToWaOrCarriedByChe")
				.createMock();
		WorkAssignment ahtWa = createNiceMock(WorkAssignment.class);
		WorkInstruction itvWi1 = createNiceMock(WorkInstruction.class);
		// Neither instruction has scripted answers, so verify places no demand on them, and a
		// two-instruction list is expected to give false.
		WorkInstruction itvWi2 = createNiceMock(WorkInstruction.class);

		replay(ahtWa, itvWi1, itvWi2, qcTasks);
		assertFalse(qcTasks.isAshReceiveWaForFollowOnYardMove(ahtWa, ImmutableList.of(itvWi1, itvWi2)));
		verify(ahtWa, itvWi1, itvWi2, qcTasks);
	}

	@Test
	public void testCheckIfDischargeMoveForLoad() {
		QcTasks qcTasks = createMockBuilder(QcTasks.class)
				.addMockedMethod("findWisLinkedToWaOrCarriedByChe")
				.createMock();
		WorkAssignment ahtWa = createNiceMock(WorkAssignment.class);
		WorkAssignment qcWa = createNiceMock(WorkAssignment.class);
		WorkInstruction itvWi = createNiceMock(WorkInstruction.class);
		expect(itvWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).times(1);
		// checkIfDischargeMove takes its instructions from this helper. Its move kind decides the
		// answer: VeslLoad here gives false, YardMove in the next test also gives false, and only
		// VeslDisch gives true.
		expect(qcTasks.findWisLinkedToWaOrCarriedByChe(ahtWa)).andReturn(ImmutableList.of(itvWi)).times(1);

		replay(ahtWa, itvWi, qcTasks);
		assertFalse(qcTasks.checkIfDischargeMove(ahtWa, qcWa, ""));
		verify(ahtWa, itvWi, qcTasks);
	}

	@Test
	public void testCheckIfDischargeMoveForYard() {
		QcTasks qcTasks = createMockBuilder(QcTasks.class)
				.addMockedMethod("findWisLinkedToWaOrCarriedByChe")
				.createMock();
		WorkAssignment ahtWa = createNiceMock(WorkAssignment.class);
		WorkAssignment qcWa = createNiceMock(WorkAssignment.class);
		WorkInstruction itvWi = createNiceMock(WorkInstruction.class);
		expect(itvWi.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).times(1);
		expect(qcTasks.findWisLinkedToWaOrCarriedByChe(ahtWa)).andReturn(ImmutableList.of(itvWi)).times(1);

		replay(ahtWa, itvWi, qcTasks);
		assertFalse(qcTasks.checkIfDischargeMove(ahtWa, qcWa, ""));
		verify(ahtWa, itvWi, qcTasks);
	}

	@Test
	public void testCheckIfDischargeMove() {
		QcTasks qcTasks = createMockBuilder(QcTasks.class)
				.addMockedMethod("findWisLinkedToWaOrCarriedByChe")
				.createMock();
		WorkAssignment ahtWa = createNiceMock(WorkAssignment.class);
		WorkAssignment qcWa = createNiceMock(WorkAssignment.class);
		WorkInstruction itvWi = createNiceMock(WorkInstruction.class);
		expect(itvWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).times(1);
		expect(qcTasks.findWisLinkedToWaOrCarriedByChe(ahtWa)).andReturn(ImmutableList.of(itvWi)).times(1);

		replay(ahtWa, itvWi, qcTasks);
		assertTrue(qcTasks.checkIfDischargeMove(ahtWa, qcWa, ""));
		verify(ahtWa, itvWi, qcTasks);
	}

	@Test
	public void testUnitWeightValidationForAgvVsAutoTruck() {
		// The weight-limit settings are written in their own session so that they exist before the
		// validation session reads them.
		session().openAndRun(() -> setTestCheWeightLimitsSettingForTest(getTestSettingsForCheWeightLimits()));
		session().openAndRun(() -> {
			//Valid cases
			String testResultString = validateAhtCarryCapacity(CheKindEnum.ITV, 1500D, 1234D, null);
			assertTrue(testResultString.isEmpty());

			testResultString = validateAhtCarryCapacity(CheKindEnum.AGV, 1500D, 1234D, null);
			assertTrue(testResultString.isEmpty());

			//Overweight case
			testResultString = validateAhtCarryCapacity(CheKindEnum.ITV, 1000D, 1234D, null);
			assertFalse(testResultString.isEmpty());

			// 1234 kg exceeds the 1000 passed in, yet an AGV passes. The helper scripts a CHE
			// maximum weight only for ITV, so the AGV limit must come from the stored settings
			// rather than this argument.
			testResultString = validateAhtCarryCapacity(CheKindEnum.AGV, 1000D, 1234D, null);
			assertTrue(testResultString.isEmpty());

			//Weight passed out but no ITV limit
			testResultString = validateAhtCarryCapacity(CheKindEnum.AGV, 234567D, 123456D, null);
			assertFalse(testResultString.isEmpty());

			//Twin case
			//Valid case
			testResultString = validateAhtCarryCapacity(CheKindEnum.ITV, 4000D, 1234D, 2345D);
			// Twin weights add up to 1234 + 2345 = 3579 kg, which is within 4000 kg, so the result
			// is empty. The 3000 kg case below falls short of 3579 and returns a message.
			assertTrue(testResultString.isEmpty());

			//Overweight case
			testResultString = validateAhtCarryCapacity(CheKindEnum.ITV, 3000D, 1234D, 2345D);
			assertFalse(testResultString.isEmpty());

			testResultString = validateAhtCarryCapacity(CheKindEnum.AGV, 4000D, 1234D, 2345D);
			assertTrue(testResultString.isEmpty());

			testResultString = validateAhtCarryCapacity(CheKindEnum.AGV, 3000D, 1234D, 2345D);
			assertTrue(testResultString.isEmpty());

			//Weight passed out but no ITV limit
			testResultString = validateAhtCarryCapacity(CheKindEnum.AGV, 234567D, 1234D, 123456D);
			assertFalse(testResultString.isEmpty());
		});
	}

	private static String validateAhtCarryCapacity(CheKindEnum inAhtKind, Double inAhtCarryCapacity,
												   Double inUfv1Weight, Double inUfv2Weight) {
		getUfv(inUfv1Weight);
		// A second visit exists only for twin lifts. A null weight means a single lift and a null
		// second visit.
		UnitFacilityVisit ufv2 = (inUfv2Weight == null) ? null : getUfv(inUfv2Weight);
		Che itv = createNiceMock(Che.class);
		// atLeastOnce makes verify fail if the validation never asks whether the CHE is an AGV or
		// auto truck, or never reads its kind.
		expect(itv.isAgvOrAutoTruck()).andReturn(true).atLeastOnce();
		expect(itv.getCheKindEnum()).andReturn(inAhtKind).atLeastOnce();
		// The maximum weight is scripted only for ITV, and atLeastOnce requires an ITV check to
		// read it. For other kinds, the nice mock would answer null if asked.
		if (inAhtKind == CheKindEnum.ITV) {
			expect(itv.getCheMaximumWeightInKg()).andReturn(inAhtCarryCapacity).atLeastOnce();
		}
		replay(itv);

		// Unlike the other tests, this is a real QcTasks, so validateAgvCarryCapacity runs against
		// the stored settings.
		QcTasks qcTasks = new QcTasks();
		MessageCollector mc = new MessageCollectorImpl();

		// The lift mode is TWIN exactly when a second weight was supplied, matching the
		// null-or-not choice for ufv2.
		EciCraneLiftMode liftMode = ((inUfv2Weight == null) ? EciCraneLiftMode.SINGLE : EciCraneLiftMode.TWIN);
		String result = qcTasks.validateAgvCarryCapacity(itv, EquipNominalLengthEnum.NOM20, //Size to be same as primary/ only UFV nominal length
				inUfv1Weight,
				liftMode, ufv2, mc);
		verify(itv);
		return result;
	}

	/**
	 * This builds the mock chain visit → unit → primary equipment → equipment type. The chain
	 * reports the given gross weight and a NOM20 nominal length. The anyTimes expectations let the
	 * code under test read them freely without verify requiring any call.
	 */
	private static UnitFacilityVisit getUfv(Double inGrossWeight) {
		EquipType eqType = createNiceMock(EquipType.class);
		expect(eqType.getEqtypNominalLength()).andReturn(EquipNominalLengthEnum.NOM20).anyTimes();
		Equipment primaryEq = createNiceMock(Equipment.class);
		expect(primaryEq.getEqEquipType()).andReturn(eqType).anyTimes();
		Unit unit = createNiceMock(Unit.class);
		expect(unit.getUnitGoodsAndCtrWtKg()).andReturn(inGrossWeight).anyTimes();
		expect(unit.getPrimaryEq()).andReturn(primaryEq).anyTimes();
		UnitFacilityVisit ufv = createNiceMock(UnitFacilityVisit.class);
		expect(ufv.getUfvUnit()).andReturn(unit).anyTimes();
		replay(eqType, primaryEq, unit, ufv);
		return ufv;
	}

	private static final Logger LOGGER = Logger.getLogger(QcTasksSaTestSuite.class);
}
