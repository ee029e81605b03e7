package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * Dispatch validator scenarios; fixtures and helpers such as predispatchCarryWis and the validator
 * runners come from DispatchValidatorTestData.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

	private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);


	/* Two discharge moves are planned to the same transfer zone position and carried by two AGVs, the second
		one with a job step date two minutes later. CHE precedence validation for the second AGV is expected
		to report a violation.
	  */
	public void testChePrecedenceCheckedWithNoActiveClaimForNotBestAgv() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);

		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			// Discharge 2 containers to transfer zone

			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

			// Yard and transfer zone positions the scenario relies on are created up front. Only
			// S001001.1 is used directly, as the shared transfer target.
			LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null,
					EquipBasicLengthEnum.BASIC20, true);

			LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null,
					EquipBasicLengthEnum.BASIC20, true);

			//Carry both containers by AGV to S001
			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());

			// Both discharge WIs target the same transfer zone position, so the two AGVs compete
			// for one slot and precedence has to pick one.
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// The calendar uses the test user's yard time zone, so the two-minute offset is
			// relative to that context's clock.
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			// The second AGV's job step date is two minutes after the first AGV's date of now.
			// That makes AGV 2 the later one, which is the case the precedence check must reject.
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();

			predispatchCarryWisWithJspDate(Arrays.asList(dischWi1), agv1, new Date());
			WorkAssignment itvWa2 = predispatchCarryWisWithJspDate(Arrays.asList(dischWi2), agv2, dateAfter2Min);

			// A new context is assigned before either validator runs, so nothing recorded by
			// earlier checks carries over into this one.
			_compositeValidatorContext = new CompositeValidatorContext();
			// The transfer claim validator runs before the precedence validator on the same WI and
			// work assignment. Keep this order when adding steps.
			runTransferClaimValidator((Long) testData.getAgv2Gkey(), itvWa2.getWorkassignmentGkey(), (Long) testData.getDischWi2Gkey());
			BizViolation validation = runChePrecedenceValidator(
					(Long) testData.getAgv2Gkey(),
					(Long) testData.getDischWi2Gkey(), itvWa2);
			assertViolation(validation);
		} finally{
			endHibernate();
		}
	}

	public void testLoadWorkInstructionWithHoldToXray() throws BizViolation {
		startHibernateAtYard1111();

		BasicXrayJobTestData testData = BasicXrayJobTestData.getTestData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();

		LocPosition posXray = testData.getCarryWi().getWiToPosition();

		BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadData.reset();
		Unit unit = loadData.getUfv().getUfvUnit();

		WorkInstruction carryWi = loadData.getCarryWi();
		carryWi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, null);
		WorkQueue wq = ControlTestUtils.findOrCreateTransferQueue();

		//Create a prior yard move WI to pick up the Unit at the Xray Location
		Double priorMoveNumber = carryWi.calculateNewWiMoveNumberPrev();

		final WorkInstruction xrayWi = WorkInstruction.createWorkInstruction(carryWi.getWiUyv(), priorMoveNumber, wq, 1, posXray);

		assertNotNull("The prior yard move could not be created", xrayWi);
		endHibernate();
		startHibernateAtYard1111();

		try {
			//Add hold at Vessel Load Stage. Dispatch of the Xray Move should still pass
			ControlTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId());
			// Confirms the load-stage hold really exists. Otherwise the dispatches below could
			// pass only because no hold was applied.
			assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId()));
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		// Attempt dispatch Transfer Carry move to Xray should pass
		String agvGkey = loadData.getCarryChe().getCheGkey().toString();
		// The same X-ray WI is dispatched to two CHEs. The AGV must get ITV_RECEIVE and the ASC
		// must get TRANSFER_OUT.
		WorkAssignment agvWa = getControlDispatcher().dispatch(agvGkey, xrayWi);
		assertNotNull("Expected no error, AGV should be Dispatced for Xray Move", agvWa);
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, agvWa.getWorkassignmentMovePurposeEnum());
		endHibernate();

		// Attempt dispatch Transfer fetch move to Xray should pass
		startHibernateAtYard1111();
		String ascGkey = loadData.getFetchChe().getCheGkey().toString();
		WorkAssignment ascWa = getControlDispatcher().dispatch(ascGkey, xrayWi);
		assertNotNull("Expected no error, ASC should be Dispatced for Xray Move", ascWa);
		assertEquals(WaMovePurposeEnum.TRANSFER_OUT, ascWa.getWorkassignmentMovePurposeEnum());
		endHibernate();

	}

	public void testDispatchValidationFailsForSecondContainerInTwin() throws BizViolation {

		startHibernateAtYard1111();

		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		testData.reset();

		endHibernate();
		startHibernateAtYard1111();


		//Raise the second unit's weight so that the combined weight exceeds the CHE weight limit
		UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(testData.getUfv2().getUfvGkey());
		ufv2.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("60501.0"));

		endHibernate();
		startHibernateAtYard1111();

		// Weight limits are applied in their own session, after the weight change is committed.
		// The success twin test uses the same settings without the heavier unit, so only the
		// weight differs between the two tests.
		InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
		endHibernate();

		startHibernateAtYard1111();

		IWorkInstructionFact wi1 = new WorkInstructionFact(testData.getCarryWi1());
		IWorkInstructionFact wi2 = new WorkInstructionFact(testData.getCarryWi2());

		// Both WIs start with neither dispatch flag set, so the flags checked after dispatch
		// reflect only its outcome.
		assertFalse(wi1.getWiEcStateDispatch());
		assertFalse(wi1.getWiEcStateItvDispatch());
		assertFalse(wi2.getWiEcStateDispatch());
		assertFalse(wi2.getWiEcStateItvDispatch());

		WorkAssignment wa = predispatchCarryWis(Arrays.asList(testData.getCarryWi1(), testData.getCarryWi2()), testData.getCarryChe());

		assertNotNull("WorkAssignment is null", wa);

		try {
			getControlDispatcher().dispatchPendingWorkAssignment(wa);
		} catch (BizViolation bv) {
			WorkInstruction wi1Fortest = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1.getWiGkey());
			WorkInstruction wi2Fortest = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2.getWiGkey());
			// The limit is broken only when the second container is added, yet neither WI gets a
			// dispatch flag. The twin is rejected as a whole, not split.
			assertFalse(wi2Fortest.getWiEcStateDispatch());
			assertFalse(wi2Fortest.getWiEcStateItvDispatch());
			assertFalse(wi1Fortest.getWiEcStateDispatch());
			assertFalse(wi1Fortest.getWiEcStateItvDispatch());
			return;
		}
		// Reached only when dispatch throws no BizViolation, and that fails the test.
		assertTrue("testDispatchValidationFailsForSecondContainerInTwin failed - BizViolation is raised, so not able to assert the scenario", false);
		endHibernate();
	}

	public void testDispatchValidationSuccessForBothContainerInTwin() throws BizViolation {

		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		testData.reset();

		endHibernate();
		startHibernateAtYard1111();

		InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());

		endHibernate();

		startHibernateAtYard1111();

		IWorkInstructionFact wi1 = new WorkInstructionFact(testData.getCarryWi1());
		IWorkInstructionFact wi2 = new WorkInstructionFact(testData.getCarryWi2());

		assertFalse(wi1.getWiEcStateDispatch());
		assertFalse(wi1.getWiEcStateItvDispatch());
		assertFalse(wi2.getWiEcStateDispatch());
		assertFalse(wi2.getWiEcStateItvDispatch());

		WorkAssignment wa = predispatchCarryWis(Arrays.asList(testData.getCarryWi1(), testData.getCarryWi2()), testData.getCarryChe());

		assertNotNull("WorkAssignment is null", wa);

		try {
			getControlDispatcher().dispatchPendingWorkAssignment(wa);
		} catch (BizViolation bv) {
			assertNull("testDispatchValidationSuccessForBothContainerInTwin fails because - ", bv);
		}

		WorkInstruction wi1Fortest = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1.getWiGkey());
		WorkInstruction wi2Fortest = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2.getWiGkey());

		// On a successful twin dispatch, only the ITV dispatch flag is set on each carry WI. The
		// general dispatch flag stays false.
		assertFalse(wi2Fortest.getWiEcStateDispatch());
		assertTrue(wi2Fortest.getWiEcStateItvDispatch());
		assertFalse(wi1Fortest.getWiEcStateDispatch());
		assertTrue(wi1Fortest.getWiEcStateItvDispatch());

		endHibernate();
	}

	/*
	 * Checks the "DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED" validation for ITV_RECEIVE and
	 * ITV_DELIVER of a vessel load.
	*/
	public void testDispatchValidationPbRangeNotAllocatedForVesselLoadWq() throws BizViolation {

		startHibernateAtYard1111();
		BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadData.reset();

		// Carry work instruction setup with estimated move time 2 minute in the future
		loadData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 2));
		setWatersideDriveDataCacheForTesting();
		endHibernate();

		// Phase 1: Dispatching Vessel Load ITV_RECEIVE, which should pass validation, and completing the move.
		startHibernateAtYard1111();
		WorkAssignment itvReceiveWa = predispatchCarryWis(Arrays.asList(loadData.getCarryWi()), loadData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
		// The validator is taken from the bean registry by name, so the test runs the same
		// validator chain that is configured for automation.
		CompositeDispatchValidator compositeValidator = (CompositeDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
		BizViolation violation = compositeValidator.validateDispatch(new CompositeValidatorContext(), loadData.getCarryChe(), loadData.getCarryWi(), itvReceiveWa);
		assertNull("No violation expected for receiving vessel load", violation);
		// Completing the ASC-to-AGV load moves the same WI to its delivery step, so the next
		// predispatch yields ITV_DELIVER instead of another ITV_RECEIVE.
		loadData.completeAgvLoadedAtAsc(itvReceiveWa);
		endHibernate();

		// Phase 2: Dispatching Vessel Load (same WI) ITV_DELIVER. A violation is expected since
		// no PB range is allocated for the move.
		startHibernateAtYard1111();
		WorkAssignment itvDeliverWa = predispatchCarryWis(Arrays.asList(loadData.getCarryWi()), loadData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
		violation = compositeValidator.validateDispatch(new CompositeValidatorContext(), loadData.getCarryChe(), loadData.getCarryWi(), itvDeliverWa);
		// For a load, the missing PB range is reported only on ITV_DELIVER. In the discharge test
		// below, it is reported only on ITV_RECEIVE.
		assertEquals("No error reported though PB range is not yet allocated for a load move", ControlPropertyKeys.DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED, violation.getMessageKey());
		endHibernate();
	}

	/*
	 * Checks that ITV_DELIVER of an X-Ray move prior to a vessel load reports no
	 * "PB range not allocated" violation.
	*/
	public void testDispatchValidationPbRangeNotAllocatedForXrayMovePriorToVesselLoad() {
		final BasicXrayJobTestData testData = BasicXrayJobTestData.getTestData();
		sessionForYard1111().invokeRunnable(() -> {
			// The X-Ray position is needed for creating xray wi. Thus we are resetting test data here.
			testData.reset();
			setWatersideDriveDataCacheForTesting();
		}).throwIfError();

		final BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		// AtomicLong carries the gkeys out of the lambda, which can only capture effectively final
		// locals. Phase 2 runs in a new session and rehydrates entities from these keys.
		AtomicLong xrayWiGkey = new AtomicLong();
		AtomicLong itvDeliverWaGkey = new AtomicLong();
		// Phase 1: Create X-Ray work instruction, complete its ITV_RECEIVE and predispatch ITV_DELIVER.
		sessionForYard1111().invokeRunnable(() -> {
			final LocPosition xrayPos = testData.getCarryWi().getWiToPosition();
			loadData.reset();
			WorkQueue wq = ControlTestUtils.findOrCreateTransferQueue();

			// Link the transfer queue to the QC's point of work and a work shift
			PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(loadData.getPutChe().getCheId(), ContextHelper.getThreadYard());
			// An 8-hour shift (28,800,000 ms) named "TEST" starting now, so the queue has a
			// current shift on the QC's point of work.
			WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift("TEST", pow,
					ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
			wq.updateWqFirstRelatedShift(workShift);
			wq.updateWqPow(pow);

			WorkInstruction carryWi = loadData.getCarryWi();
			// An estimated move time two hours ahead. This contrasts with the two-minute offset
			// used in the plain vessel load test.
			carryWi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, DateUtils.addHours(ArgoUtils.timeNow(), 2));

			//Create a prior yard move WI to pick up the Unit at the Xray Location
			Double priorMoveNumber = carryWi.calculateNewWiMoveNumberPrev();
			WorkInstruction xrayWi = WorkInstruction.createWorkInstruction(carryWi.getWiUyv(), priorMoveNumber, wq, 1, xrayPos);
			assertNotNull("The X-Ray move could not be created", xrayWi);
			xrayWiGkey.set(xrayWi.getWiGkey());
			// Dispatch, arrival at the ASC and loading onto the AGV finish the X-ray ITV_RECEIVE.
			// The next predispatch of the X-ray WI then yields ITV_DELIVER.
			WorkAssignment itvReceiveWa = loadData.dispatchReplacementCarryWi(xrayWi);
			loadData.arriveAgvAtAscToLoad(itvReceiveWa);
			loadData.completeAscLoadContainerOnAgv(itvReceiveWa);

			assertNotNull("Expected no error, AGV should be dispatched for Xray Move", itvReceiveWa);
			assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
			WorkAssignment itvDeliverWa = predispatchCarryWis(Arrays.asList(xrayWi), loadData.getCarryChe());
			assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
			itvDeliverWaGkey.set(itvDeliverWa.getWorkassignmentGkey());
		}).throwIfError();


		// Phase 2: Validating ITV_DELIVER for X-Ray. Even if PB is not allocated we are expecting no violation here.
		sessionForYard1111().invokeRunnable(() -> {
			// Entities are reloaded by gkey because objects from the phase 1 session are not
			// reused in this one.
			WorkInstruction xrayWi = WorkInstruction.hydrate(xrayWiGkey.get());
			WorkAssignment itvDeliverWa =  WorkAssignment.hydrate(itvDeliverWaGkey.get());

			CompositeDispatchValidator compositeValidator = (CompositeDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
			BizViolation validationResult = compositeValidator.validateDispatch(new CompositeValidatorContext(), loadData.getCarryChe(), xrayWi, itvDeliverWa);
			assertNull("No violation should be reported", validationResult);
		}).throwIfError();
	}

	/*
	 * Checks the "DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED" validation for ITV_RECEIVE and
	 * ITV_DELIVER of a vessel discharge.
	 */
	public void testDispatchValidationPbRangeNotAllocatedForVesselDschWq() throws BizViolation {

		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dschData.reset();

		// Carry work instruction setup with estimated move time 2 minute in the future
		dschData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 2));
		setWatersideDriveDataCacheForTesting();
		endHibernate();

		// Phase 1: Dispatching Vessel Dsch ITV_RECEIVE, which should report the PB range violation,
		// and completing the move.
		startHibernateAtYard1111();
		WorkAssignment itvReceiveWa = predispatchCarryWis(Arrays.asList(dschData.getCarryWi()), dschData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
		CompositeDispatchValidator compositeValidator = (CompositeDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
		BizViolation violation = compositeValidator.validateDispatch(new CompositeValidatorContext(), dschData.getCarryChe(), dschData.getCarryWi(), itvReceiveWa);
		// For a discharge, the PB range violation is expected at ITV_RECEIVE, before the AGV
		// reaches the quay crane.
		assertEquals("No error reported though PB range is not yet allocated for a dsch move", ControlPropertyKeys.DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED, violation.getMessageKey());
		// The QC fetch is dispatched and completed onto the ITV before the AGV is marked laden.
		// The same carry WI then moves on to its ITV_DELIVER step.
		WorkAssignment fetchWa = dschData.dispatchQcMove();
		dschData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
		dschData.completeAgvLoadedAtQc(itvReceiveWa);
		endHibernate();

		// Phase 2: Dispatching Vessel Dsch (same WI) ITV_DELIVER, which should pass validation.
		startHibernateAtYard1111();
		WorkAssignment itvDeliverWa = predispatchCarryWis(Arrays.asList(dschData.getCarryWi()), dschData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
		violation = compositeValidator.validateDispatch(new CompositeValidatorContext(), dschData.getCarryChe(), dschData.getCarryWi(), itvDeliverWa);
		assertNull("No violation expected for delivering vessel discharge", violation);
		endHibernate();
	}
}
