package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardStack;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatch validation scenarios run against yard 1111. Each phase runs in its own Hibernate
 * session, and later phases re-read entities by gkey.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {


	private final AscTasks _ascTasks = new AscTasks();

	private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);

	public void testDispatchValidationPbRangeNotAllocatedForXrayMoveAfterVesselDsch() {
		final BasicXrayJobTestData xrayTestData = BasicXrayJobTestData.getTestData();
		sessionForYard1111().invokeRunnable(() -> {
			xrayTestData.reset();

			setWatersideDriveDataCacheForTesting();
		}).throwIfError();

		final BasicVesselDschOnAgvJobTestData vesselDschTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();

		// Lambdas can only capture effectively final locals, so these holders carry the gkeys out
		// of one session and into the next, where they are hydrated again.
		final AtomicLong carryWiGkey = new AtomicLong();
		final AtomicLong itvDeliverWaGkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			LocPosition xrayPos = xrayTestData.getCarryWi().getWiToPosition();

			vesselDschTestData.reset();

			// get the vessel discharge wi
			WorkInstruction carryWi = vesselDschTestData.getCarryWi();
			carryWi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, ArgoUtils.timeNow());
			String agvId = vesselDschTestData.getCarryChe().getCheGkey().toString();
			WorkAssignment itvReceiveWa = getControlDispatcher().dispatch(agvId, carryWi);

			vesselDschTestData.arriveAgvAtAscToLoad(itvReceiveWa);
			vesselDschTestData.processAgvTravelToQcToLoad();

			// qc moves the container from the vessel onto the agv
			WorkAssignment fetchWa = vesselDschTestData.dispatchQcMove();
			vesselDschTestData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
			vesselDschTestData.completeAgvLoadedAtQc(itvReceiveWa);

			assertNotNull("Expected no error, AGV should be dispatced for the X-Ray Move", itvReceiveWa);
			assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());

			//Set the position of the wi to be from the xray buffer
			carryWi.updateWiPosition(xrayPos);

			//Now pre-dispatch the xray wi
			WorkAssignment itvDeliverWa = predispatchCarryWis(Arrays.asList(carryWi), vesselDschTestData.getCarryChe());
			assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
			carryWiGkey.set(carryWi.getWiGkey());
			itvDeliverWaGkey.set(itvDeliverWa.getWorkassignmentGkey());

		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction carryWi = WorkInstruction.hydrate(carryWiGkey.get());
			WorkAssignment itvDeliverWa = WorkAssignment.hydrate(itvDeliverWaGkey.get());

			// The full automation validator chain is run on the deliver assignment. A null result
			// means no validator, including the PB range check, rejects the X-ray move.
			CompositeDispatchValidator compositeValidator = (CompositeDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
			CompositeValidatorContext compositeValidatorContext = new CompositeValidatorContext();
			BizViolation bizViolation = compositeValidator.validateDispatch(compositeValidatorContext, vesselDschTestData.getCarryChe(), carryWi, itvDeliverWa);
			assertNull("No violation should be reported", bizViolation);

		}).throwIfError();
	}

	public void testBestAgvIsDispatchedToLaneWithTwinWi() throws BizViolation {
		DispatchValidatorTestDataWithThirdDisch inData = setupDoubleDeckingValidationTestDataWithThirdDischarge();
		LOGGER.debug("test data created");
		assertNotNull(inData);
		try {
			startHibernateAtYard1111();
			// The thread data source is set to AUTOMATION before any WI or WA is touched, so the
			// updates below are made under that source.
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

			WorkInstruction dischWi1 = WorkInstruction.hydrate(inData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(inData.getDischWi2Gkey());
			WorkInstruction dischWi3 = WorkInstruction.hydrate(inData.getDischWi3Gkey());

			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			// All three WIs get transfer plans to this same TZ slot, which makes them compete for
			// the lane.
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);

			//Fish out the Che
			Che agv1 = Che.hydrate(inData.getAgv1Gkey());
			Che agv2 = Che.hydrate(inData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi3, transferQueue, straddleTzPos1, false);

			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			//Date to set after few min
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();

			WorkAssignment itvWa = predispatchCarryWisWithJspDate(Arrays.asList(dischWi1), agv1, new Date());
			//Now track next wi against this ITV WA
			dischWi2.updateWiItvWorkAssignment(itvWa);
			WorkAssignment itvWa3 = predispatchCarryWisWithJspDate(Arrays.asList(dischWi3), agv2, dateAfter2Min);

			// Each scenario starts with a fresh context, so no state is left over from an earlier
			// validation.
			_compositeValidatorContext = new CompositeValidatorContext();
			// For each AGV the transfer claim validator runs before the precedence validator, and
			// both use the context just reset.
			runTransferClaimValidator((Long) inData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long) inData.getDischWi1Gkey());
			BizViolation violation1 = runChePrecedenceValidator((Long) inData.getAgv1Gkey(), (Long) inData.getDischWi1Gkey(), itvWa);
			assertNoViolation(violation1);

			runTransferClaimValidator((Long) inData.getAgv2Gkey(), itvWa3.getWorkassignmentGkey(), (Long) inData.getDischWi3Gkey());
			BizViolation violation2 = runChePrecedenceValidator((Long) inData.getAgv2Gkey(), (Long) inData.getDischWi3Gkey(), itvWa3);
			// AGV2 must be rejected, because WI3 is ranked behind WIs that AGV1 already holds.
			assertViolation(violation2);

			//Now ensure that 2 WIs were reported in violation msg param
			String firstBizViolationParam = (String) violation2.getParms()[0];
			//Check number of Wis
			int totalWIsInBizViolationMsg = StringUtils.countMatches(firstBizViolationParam, "WorkInstruction");
			assertEquals("There should be two WIs reported in BizViolation param 1", 2, totalWIsInBizViolationMsg);


		} finally {
			endHibernate();
		}
	}


	public void testDispatchValidationForQcCheKind() throws BizViolation {
		final BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

		startHibernateAtYard1111();
		testData.reset();

		// Ending and restarting the session commits the reset before dispatch starts. The same
		// pattern separates the later phases.
		endHibernate();
		startHibernateAtYard1111();
		testData.dispatchCarryWi();

		testData.completeAscLoadContainerOnAgv(testData.getCarryWaFromWi());

		getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);

		endHibernate();

		startHibernateAtYard1111();
		Che putChe = testData.getPutChe();
		// The put CHE is set to IDLE so it can take the QC_MOVE assignment built below.
		putChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		WorkInstruction workInstruction = testData.getCarryWi();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(workInstruction.getWiUyv().getUyvGkey(), workInstruction.getWiPosition());
		CheAssignment cheAssignment = new CheAssignment(testData.getPutChe().getCheGkey(), Collections.singletonList(cheUnitAssignment), WaMovePurposeEnum.QC_MOVE);

		try {
			// This dispatcher's validation accepts only QC CHEs. A BizViolation here means
			// validation ran for a non-QC CHE, or the dispatch itself failed.
			getControlDispatcher(true).dispatch(cheAssignment);
		} catch (BizViolation bv) {
			// This is only reached when a violation was thrown, and then it always fails with the
			// violation as its message.
			assertNull("testDispatchValidationForQcCheKind fails because ", bv);
		}

		endHibernate();
	}

	/** Verify that if ASC already processed/dispatched the one of CarryWi for "itv pickup" Wa for AGV,
	 *  user should be stop dispatching other CarryWi.
	 * @throws BizViolation
	 */
	public void testDispatchValidationManualDispatchOfAscCarryWiToAgv() throws BizViolation {

		// Dispatcher logging is raised to INFO so the validation outcome shows up in the test log.
		LogUtils.forceLogAtInfo(LOGGER, "log level set to info");
		LogUtils.setLogLevel(ControlDispatcherPea.class, Level.INFO);
		startHibernateAtYard1111();

		BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();

		data.reset();
		Che che = ControlTestUtils.initAgvChe("AGV02");

		endHibernate();
		startHibernateAtYard1111();

		data.dispatchCarryWi();
		data.arriveAgvAtAscToLoad();

		endHibernate();
		startHibernateAtYard1111();

		// ASC lifts the container and arrives laden at the TZ
		WorkInstruction moveTo1stTz = data.getMoveTo1stTz();
		Date date = Calendar.getInstance().getTime();
		WorkAssignment ascWa = moveTo1stTz.getWiCheWorkAssignment();
		// The ASC lifting the container and arriving laden at the TZ counts as having already
		// taken the ITV pickup, so a manual AGV dispatch of this WI has to be refused.
		_ascTasks.processAscContainerLifted(ascWa, null, null, date);
		_ascTasks.processAscAtTzLaden(ascWa, date);

		endHibernate();
		startHibernateAtYard1111();

		try {
			WorkInstruction ascWi = getControlFinder().findOngoingAscWorkInstructionForUnit(data.getUfvGkey());
			assertNotNull("Asc WorkInstruction is null", ascWi);
			WorkAssignment waForAgv = ControlTestUtils.getControlDispatcher().dispatch(che.getCheGkey().toString(), ascWi);
			// Passes only if dispatch returns null without throwing. The expected path is the
			// BizViolation below.
			assertNull("WorkAssignment creation expected to fail, but was successfully created", waForAgv);
		} catch (BizViolation inBizViolation) {
			assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE__ALREADY_DISPATCHED_ITV, inBizViolation.getMessageKey());
		}
		endHibernate();

	}

	private static IControlDispatcher getControlDispatcher(boolean inSuppressValidation) {
		if (inSuppressValidation) {
			// When validation is suppressed, only QC CHEs pass. Any other CHE kind that reaches
			// validation raises a BizViolation, so a wrong CHE fails the test.
			return new ControlDispatcherPea() {
				@Override
				@Nullable
				public BizViolation performDispatchValidations(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) throws BizViolation {
					if (CheKindEnum.QC.equals(inChe.getCheKindEnum())) {
						return null;
					}
					throw BizViolation.create(BizFailure.create("dispatch validation is called for QC."));
				}
			};
		} else {
			return getControlDispatcher();
		}
	}

	public void testBestAgvIsDispatchedToLaneWithTwinWiBestAborted() throws BizViolation {
		DispatchValidatorTestDataWithThirdDisch inData = setupDoubleDeckingValidationTestDataWithThirdDischarge();
		LOGGER.debug("test data created");
		assertNotNull(inData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

			WorkInstruction dischWi1 = WorkInstruction.hydrate(inData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(inData.getDischWi2Gkey());
			WorkInstruction dischWi3 = WorkInstruction.hydrate(inData.getDischWi3Gkey());

			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);

			//Fish out the Che
			Che agv1 = Che.hydrate(inData.getAgv1Gkey());
			Che agv2 = Che.hydrate(inData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi3, transferQueue, straddleTzPos1, false);

			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			//Date to set after few min
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();

			WorkAssignment itvWa = predispatchCarryWisWithJspDate(Arrays.asList(dischWi1), agv1, new Date());
			//Now track next wi against this ITV WA
			dischWi2.updateWiItvWorkAssignment(itvWa);
			WorkAssignment itvWa3 = predispatchCarryWisWithJspDate(Arrays.asList(dischWi3), agv2, dateAfter2Min);

			_compositeValidatorContext = new CompositeValidatorContext();
			//Abort the first WA
			getControlDispatcher().abortDispatch(itvWa, null, "ABORTED");
			runTransferClaimValidator((Long) inData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long) inData.getDischWi1Gkey());
			BizViolation violation1 = runChePrecedenceValidator((Long) inData.getAgv1Gkey(), (Long) inData.getDischWi1Gkey(), itvWa);
			assertNoViolation(violation1);

			runTransferClaimValidator((Long) inData.getAgv2Gkey(), itvWa3.getWorkassignmentGkey(), (Long) inData.getDischWi3Gkey());
			//We'd be able to assign this WI further as there is no WA for Prior WI
			BizViolation violation2 = runChePrecedenceValidator((Long) inData.getAgv2Gkey(), (Long) inData.getDischWi3Gkey(), itvWa3);
			// Unlike the non-aborted case, AGV2 may now take WI3.
			assertNoViolation(violation2);

		} finally {
			endHibernate();
		}
	}

	/**
	 * Verify that if user tries manual dispatch even after auto suspension for an ASC, driver is allowed to perform assigned moves for that ASC.
	 *
	 * @throws BizViolation
	 *
	 */
	public void testManualDispatchOfAscForSuspendAutoDispatch() throws BizViolation {
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData data = BasicVesselDschOnAgvJobTestData.getDefaultData();
		data.reset();
		startHibernateAtYard1111();
		WorkAssignment itvWa = data.dispatchCarryWi();

		data.processAgvTravelToQcToLoad();

		WorkAssignment fetchWa = data.dispatchQcMove();
		data.completeQcMoveCtrFromVesselToItv(fetchWa, true);

		data.completeAgvLoadedAtQc(itvWa);

		endHibernate();
		startHibernateAtYard1111();
		// A replacement carry WI is dispatched for the laden unit. The put CHE is then dispatched
		// by hand against it.
		data.dispatchReplacementCarryWi(data.getCarryWi());

		endHibernate();
		startHibernateAtYard1111();

		try {
			WorkAssignment dispatchWa = getControlDispatcher().dispatch(data.getPutChe().getCheGkey().toString(), data.getCarryWi());
			assertNotNull("WorkAssignemnt is not created....", dispatchWa);
		} catch (BizViolation inBizViolation) {
			// Only NO_VALID_WI_FOUND_TO_DISPATCH fails the test. Any other violation is swallowed.
			if (ControlPropertyKeys.NO_VALID_WI_FOUND_TO_DISPATCH.equals(inBizViolation.getMessageKey())) {
				assertFalse("Exception occurred while manually dispatching for the auto suspend ASC ...", ControlPropertyKeys.NO_VALID_WI_FOUND_TO_DISPATCH.equals(inBizViolation.getMessageKey()));
			}
		} finally {
			endHibernate();
		}
	}

	public void testTransferTypeConflictValidationForAgvDispatch() throws BizViolation {
		changeModelForYard1111("725591");

		final BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		sessionForYard1111().invokeRunnable(() -> {
			testData.reset();
			ControlTestUtils.setupRacks(testData.getOrigin1AscBlockTzName());
			ContextHelper.getThreadYardKey();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment itvWa = predispatchCarryWis(Arrays.asList(testData.getCarryWi1()), testData.getCarryChe());
			itvWa.getWorkassignmentGkey();

			// Both units require direct transfer, while WI1 is planned to a rack below. That
			// mismatch is what the conflict check must report.
			testData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);
			testData.getUfv2().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);


		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Update Transfer Plan for wi1
			YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(testData.getOrigin1AscBlockTzName());
			assertNotNull("Should setup racks for TZ", rackStack);
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition rackPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), rackStack.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);

			// WI1 is replanned into a rack stack. The true flag is the only difference from the
			// transfer plans made in the double-decking tests.
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(testData.getCarryWi1(), transferQueue, rackPosition, true);
		});

		sessionForYard1111().invokeRunnable(() -> {
			BizViolation violation = runTransferTypeConflictValidator(testData.getCarryChe(), testData.getCarryWi1Gkey(), testData.getCarryWaGkey());
			// The violation must be the origin transfer-type conflict, not some other rejection.
			assertEquals("Transfer type conflict error not reported - container is planned to Rack but scheduler prefers Direct"
					, ControlPropertyKeys.DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN, violation.getMessageKey());

		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// The unit is offered with the asynchronous transfer type, which conflicts with the
			// direct stowage set above.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyv1Gkey(), testData.getCarryWi1().getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
			WorkAssignment itvWa = getAutoControlDispatcher().dispatch(Arrays.asList(cheUnitAssignment), testData.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, testData.getCarryWaGkey());
			// A null return confirms the auto dispatcher refuses the ITV_RECEIVE assignment when
			// transfer types conflict.
			assertNull("Expected the ITV_RECEIVE WA should not be dispatched ", itvWa);
		});

	}

}
