package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import org.apache.log4j.Logger;

public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

	private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);
		/**
		 * Prepares a twin-carry fixture in its own session, which it opens and closes. It clears
		 * the intended CHE on both carry instructions, gives each unit the passed
		 * goods-and-container weight, parks the carry CHE at the transfer zone of the first origin
		 * ASC block, and applies the test CHE weight-limit settings.
		 */
		private void setupTwinWithWeight(BaseTwinCntrMoveTestData inTwinLoad, Double inCtr1Weight, Double inCtr2Weight) throws BizViolation {
		startHibernateAtYard1111();
		inTwinLoad.reset();
		inTwinLoad.getCarryWi1().updateIntendedChe(null);
		inTwinLoad.getCarryWi2().updateIntendedChe(null);
		inTwinLoad.getUfv1().getUfvUnit().updateGoodsAndCtrWtKg(inCtr1Weight);
		inTwinLoad.getUfv2().getUfvUnit().updateGoodsAndCtrWtKg(inCtr2Weight);
		AgvTestUtils.positionAhtAtTz(inTwinLoad.getCarryChe(), inTwinLoad.getOrigin1AscBlockTzName());
		InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
		endHibernate();
	}
	/**
	 * Writes the stack status characters for a bin, creating the status row if none exists. This
	 * helper neither opens nor ends a session, so the caller must already hold one.
	 */
	private static void setStackStatusForBin(AbstractBin inBin, String inStackStatusString) {
		StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(inBin);
		binRackStatus.setStackstatusStatusChars(inStackStatusString);
		Roastery.getHibernateApi().saveOrUpdate(binRackStatus);
	}
	public void testBestAgvIsDispatchedToLane() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// The calendar uses the test user's yard time zone. Adding 2 minutes to a start of
			// 10:00 gives 10:02 for agv2.
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();
			WorkAssignment itvWa = predispatchCarryWisWithJspDate(
					Arrays.asList(dischWi1), agv1, new Date());
			WorkAssignment itvWa2 = predispatchCarryWisWithJspDate(
					Arrays.asList(dischWi2), agv2, dateAfter2Min);
			// A fresh composite context is used so no validator state from setup reaches these
			// runs. Both AGVs' validators then share this one context, in claim-then-precedence
			// order.
			_compositeValidatorContext = new CompositeValidatorContext();
			// The claim result is not asserted here. The call stays so the claim runs on the
			// shared context before the precedence check.
			runTransferClaimValidator((Long)testData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long)testData.getDischWi1Gkey());
			BizViolation violation1 = runChePrecedenceValidator((Long)testData.getAgv1Gkey(), (Long)testData.getDischWi1Gkey(), itvWa);
			assertNoViolation(violation1);
			runTransferClaimValidator((Long)testData.getAgv2Gkey(), itvWa2.getWorkassignmentGkey(), (Long)testData.getDischWi2Gkey());
			BizViolation violation2 = runChePrecedenceValidator((Long)testData.getAgv2Gkey(), (Long)testData.getDischWi2Gkey(), itvWa2);
			// Both instructions target S001001.1, but agv2's job start is two minutes after
			// agv1's. The later AGV must therefore lose precedence.
			assertViolation(violation2);
		} finally {
			endHibernate();
		}
	}
	public void testDoubleCyclingAgvInLane() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// Places agv1 in the lane as an active CHE already intended for dischWi1. This makes
			// the second AGV's claim on the same position conflict.
			agv1.setCheLastKnownLocPos(straddleTzPos1);
			agv1.setXpeCheLifeCycleState(LifeCycleStateEnum.ACTIVE);
			dischWi1.setFieldValue(MovesField.WI_INTENDED_CHE, agv1);
			dischWi1.setFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();
			WorkAssignment itvWa = predispatchCarryWisWithJspDate(
					Arrays.asList(dischWi1), agv1, new Date());
			WorkAssignment itvWa2 = predispatchCarryWisWithJspDate(
					Arrays.asList(dischWi2), agv2, dateAfter2Min);
			_compositeValidatorContext = new CompositeValidatorContext();
			BizViolation violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			violation = runChePrecedenceValidator((Long)testData.getAgv1Gkey(), (Long)testData.getDischWi1Gkey(), itvWa);
			assertNoViolation(violation);
			BizViolation violation2 = runTransferClaimValidator((Long)testData.getAgv2Gkey(), itvWa2.getWorkassignmentGkey(), (Long)testData.getDischWi2Gkey());
			assertViolation(violation2);
			violation2 = runChePrecedenceValidator((Long)testData.getAgv2Gkey(), (Long)testData.getDischWi2Gkey(), itvWa2);
			// agv2 fails the transfer claim but still passes precedence. This shows the two
			// validators reject independently.
			assertNoViolation(violation2);
		} finally {
			endHibernate();
		}
	}
	public void testAnotherAgvIsDispatchedToSameLane() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition straddleTzPos2 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition clTzPos1 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition clTzPos2 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition clTzPos3 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);
			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());
			Che asc1 = Che.hydrate(testData.getAsc1Gkey());
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, wheelTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// With only one instruction planned to WD0011.1 and no other AGV dispatched, agv1 has
			// nothing to conflict with.
			BizViolation violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			// Flushes so the pending transfer plan and stage change are written before the next
			// validator run.
			HibernateApi.getInstance().flush();
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, wheelTzPos1, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			WorkAssignment itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// Once agv2 is dispatched to the same wheel position WD0011.1, agv1's claim is
			// rejected.
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi2.updateWiPosition(wheelTzPos2);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// A different wheel position (WD0012.1) no longer conflicts.
			assertNoViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi1.updateWiPosition(straddleTzPos1);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			HibernateApi.getInstance().flush();
			dischWi2.updateWiPosition(straddleTzPos2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// Unlike the wheel case, straddle positions S001001.1 and S001003.1 still conflict
			// once agv2 is dispatched.
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi1.updateWiPosition(clTzPos1);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			HibernateApi.getInstance().flush();
			dischWi2.updateWiPosition(clTzPos1);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi2.updateWiPosition(clTzPos2);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// C0012.1 still conflicts with agv1 at C0011.1.
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi2.updateWiPosition(clTzPos3);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// C0013.1 does not conflict with C0011.1, so the boundary lies between the second and
			// third positions.
			assertNoViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			// Sets up a completed ASC-to-AGV handover of loadWi1 onto agv1 at S001001.1. It then
			// checks that agv2 cannot claim that position for dischWi2.
			dischWi1.updateWiMoveStage(WiMoveStageEnum.PLANNED);
			WorkInstruction transferWi1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(
				loadWi1, transferQueue, straddleTzPos1, true);
			WorkAssignment ascWa = dispatchFetchWi(transferWi1, asc1);
			itvWa = dispatchCarryWis(
					Arrays.asList(loadWi1), agv1);
			completeAscToAgvTransfer(ascWa, itvWa, straddleTzPos1);
			dischWi2.updateWiPosition(straddleTzPos1);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			violation = runUnladenDispatchValidator((Long)testData.getAgv2Gkey(), null, (Long)testData.getDischWi2Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv2Gkey(), null, (Long)testData.getDischWi2Gkey());
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv1, Arrays.asList(loadWi1));
			cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));
			transferWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.PLANNED);
			UnitFacilityVisit transferWiUfv = transferWi1.getWiUfv();
			// Moves the transferred unit into the yard at AD0251.1 so it stops occupying the
			// transfer zone. The unit's own basic length is kept.
			LocPosition yardPosition = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "AD0251.1", null, transferWiUfv.getBasicLength(), true);
			transferWiUfv.moveOrCorrectPosition(yardPosition, null);
			HibernateApi.getInstance().flush();
			dischWi1.updateWiPosition(straddleTzPos1);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi1), agv1);
			// agv1 is now standing at the ASC to unload at S001001.1. agv2's claim for S001003.1
			// must still be rejected.
			completeAgvArriveAtAscToUnload(itvWa);
			dischWi2.updateWiPosition(straddleTzPos2);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			violation = runUnladenDispatchValidator((Long)testData.getAgv2Gkey(), null, (Long)testData.getDischWi2Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv2Gkey(), null, (Long)testData.getDischWi2Gkey());
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv1, Arrays.asList(dischWi1));
			// Returns dischWi1's unit to its arrival position so the step below starts from the
			// original placement.
			dischWi1.getWiUfv().moveOrCorrectPosition(dischWi1.getWiUfv().getUfvArrivePosition(), null);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.PLANNED);
			transferWi1.updateWiMoveStage(WiMoveStageEnum.PLANNED);
			transferWi1.updateWiPosition(straddleTzPos1);
			itvWa = predispatchCarryWis(
					Arrays.asList(loadWi1), agv2);
			agv2.setCheLastKnownLocPos(straddleTzPos1);
			// Epoch times order the two dispatches. dischWi1 at 0 ms comes before loadWi1 at 1 ms.
			loadWi1.updateMvhsTimeDispatch(new Date(1L));
			dischWi1.updateMvhsTimeDispatch(new Date(0L));
			// The unladen result is replaced by the next call. Only agv1's claim for loadWi1 is
			// asserted, and it passes even though agv2 is predispatched and parked at S001001.1.
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getLoadWi1Gkey());
			assertNoViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(loadWi1));
			// Restores the transfer stage and clears both dispatch times so the fixed epoch values
			// are not left on the instructions.
			transferWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			dischWi1.updateMvhsTimeDispatch(null);
			loadWi1.updateMvhsTimeDispatch(null);
		} finally {
			endHibernate();
		}
	}

}
