package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FlagPurposeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.CheFact;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.autodb.AutoDbEciPositionAdapter;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.FlagType;
import com.talbero.services.business.rules.ServiceRule;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import org.apache.log4j.Logger;

/**
 * Dispatch validator scenarios for automated carriers. Most tests build state across several
 * Hibernate sessions, committing each step before the validator runs in a session of its own.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

	private Che _agv4;

	private final AgvTasks _agvTasks = new AgvTasks();
	private final ServicesManager _srvMgr = (ServicesManager) Roastery.getBean("servicesManager");

	private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);

	/**
	 * An AGV takes a container from a TZ slot to the QC and its dispatch is aborted there. A
	 * second AGV is then planned to discharge to that same TZ position. No laden dispatch
	 * violation is expected.
	 */
	public void testAgvDispatchToATpPrevMoveFromThisTpOnAnAbortedAgv() throws BizViolation {
		startHibernateAtYard1111();
		String dischCtr = "TEST0000023";
		BasicVesselLoadJobTestData loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		// The shared load job data is reset and the discharge unit purged first, so
		// createUnitOnVessel below starts from a clean state on every run.
		loadJobTestData.reset();
		ControlTestUtils.purgeUnit(dischCtr);
		endHibernate();


		startHibernateAtYard1111();
		// Complete the first ITV recv and load moves
		WorkAssignment itvRecievalWa = loadJobTestData.dispatchCarryWi();
		LocPosition tzPos = loadJobTestData.getCarryWi().getWiFromPosition();
		loadJobTestData.completeAscLoadContainerOnAgv(itvRecievalWa);

		// Deliver the container laden to the QC, then abort the dispatch
		WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(loadJobTestData.getCarryChe());
		// The AGV reaches the QC before the abort. This is what sets this test apart from the
		// same-TP case below.
		_agvTasks.processAhtAtQcToUnload(itvDeliverWa, loadJobTestData.getEciPositionFor(loadJobTestData.getAutoDbPosQcTp()), ArgoUtils.timeNow());
		getControlDispatcher().abortDispatch(itvDeliverWa, null, "ABORTED");
		endHibernate();


		startHibernateAtYard1111();
		// Add the new import for the AGV
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

		Che agv2 = ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);

		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(loadJobTestData.getPutChe().getCheId(), ContextHelper.getThreadYard());
		UnitYardVisit unitYardVisit = ControlTestUtils.createUnitOnVessel(dischCtr, "2200", loadJobTestData.getCvId(), "050182");
		WorkInstruction dischWi = ControlTestUtils.planUnitDsch(unitYardVisit, "010321.1", pow);
		// The transfer plan uses tzPos, the position the aborted AGV's carry WI was fetched from.
		// That is the conflict the test sets up.
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi, transferQueue, tzPos, false);
		getControlDispatcher().correctWiOnItv(agv2, dischWi, CarryPositionEnum.FWD, DoorDirectionEnum.ANY);

		endHibernate();


		startHibernateAtYard1111();
		// No work assignment gkey is passed: the validator checks the WI against the CHE alone.
		BizViolation violation = runLadenDispatchValidator(agv2.getCheGkey(), null, dischWi.getWiGkey());
		assertNull(violation);
		endHibernate();
	}

	/**
	 * Like the test above, except the aborted AGV only arrived at the TZ slot and was loaded
	 * there. It never reached the QC before the abort.
	 */
	public void testAgvDispatchToATpPrevMoveOnAnAbortedAgvAtSameTp() throws BizViolation {
		startHibernateAtYard1111();
		String dischCtr = "TEST0000023";
		BasicVesselLoadJobTestData loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadJobTestData.reset();
		ControlTestUtils.purgeUnit(dischCtr);
		endHibernate();


		startHibernateAtYard1111();
		// Complete the first ITV recv and load moves
		WorkAssignment itvRecievalWa = loadJobTestData.dispatchCarryWi();
		LocPosition tzPos = loadJobTestData.getCarryWi().getWiFromPosition();

		// Arrive at the TZ slot to get a container loaded on the AGV
		UserContext userContext = ContextHelper.getThreadUserContext();
		// The ECI position is built for the workstation TZ slot as a 20-foot basic length, to
		// match the arrival at the ASC.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(userContext, loadJobTestData.getAutoDbPosWsTzSlot());
		EciPosition eciPosition = new EciPosition(userContext, adapter, EquipBasicLengthEnum.BASIC20);
		loadJobTestData.arriveAgvAtAscToLoad(itvRecievalWa, eciPosition);

		// Load the container
		loadJobTestData.completeAscLoadContainerOnAgv(itvRecievalWa);

		// Dispatch the laden AGV to the QC, then abort the dispatch
		WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(loadJobTestData.getCarryChe());
		getControlDispatcher().abortDispatch(itvDeliverWa, null, "ABORTED");
		endHibernate();


		startHibernateAtYard1111();
		// Add the new import for the AGV
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

		Che agv2 = ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);

		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(loadJobTestData.getPutChe().getCheId(), ContextHelper.getThreadYard());
		UnitYardVisit unitYardVisit = ControlTestUtils.createUnitOnVessel(dischCtr, "2200", loadJobTestData.getCvId(), "050182");
		WorkInstruction dischWi = ControlTestUtils.planUnitDsch(unitYardVisit, "010321.1", pow);
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi, transferQueue, tzPos, false);
		getControlDispatcher().correctWiOnItv(agv2, dischWi, CarryPositionEnum.FWD, DoorDirectionEnum.ANY);

		endHibernate();


		startHibernateAtYard1111();
		BizViolation violation = runLadenDispatchValidator(agv2.getCheGkey(), null, dischWi.getWiGkey());
		// Only the transfer claim result is asserted. It must fail here, while the same setup
		// passed in the test above.
		violation = runTransferClaimValidator(agv2.getCheGkey(), null, dischWi.getWiGkey());
		assertNotNull(violation);
		endHibernate();
	}

	/**
	 * Works on mock CHE and WI objects only, so no Hibernate session is opened. Every suspend
	 * state other than none must block both unladen and laden dispatch for the carrier.
	 */
	public void testRejectDispatchSuspendedOrBypassedWi() {
		MockChe che = new MockChe(_agv4);
		MockWorkInstruction wi = new MockWorkInstruction();

		wi.setWiSuspendState(WiSuspendStateEnum.SUSPEND);
		validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);
		validateLadenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);

		wi.setWiSuspendState(WiSuspendStateEnum.BYPASS);
		validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);
		validateLadenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);

		wi.setWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);
		validateLadenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);

		// Once the kind is QC, the same three suspend states must let unladen dispatch through.
		// Only the unladen path is checked for the QC.
		che.setCheKindEnum(CheKindEnum.QC);
		wi.setWiSuspendState(WiSuspendStateEnum.SUSPEND);
		validateUnladenDispatchSuccess(che, wi);

		wi.setWiSuspendState(WiSuspendStateEnum.BYPASS);
		validateUnladenDispatchSuccess(che, wi);

		wi.setWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		validateUnladenDispatchSuccess(che, wi);


	}

	/**
	 * A load hold on the unit must block the AGV and the ASC from being dispatched to the carry
	 * WI, while the QC may still be dispatched.
	 */
	public void testDispatchQCOrderWithHold() throws BizViolation {
		startHibernateAtYard1111();

		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();

		// findOrCreate keeps reruns from failing on a flag type or service rule left by an earlier
		// run.
		FlagType flagType = FlagType.findOrCreateFlagType(
				"HOLD_LOAD", "test unit transfer allowed", FlagPurposeEnum.HOLD, false, LogicalEntityEnum.UNIT);

		EventType eventType = EventType.findEventType(EventEnum.UNIT_LOAD.getKey());
		ServiceRule.findOrCreateServiceRule("LOAD_HOLD_RULE", ServiceRuleTypeEnum.SIMPLE_HOLD, null, null, eventType, flagType, null);

		Unit unit = testData.getUfv().getUfvUnit();
		// The hold is applied through the services manager so the UNIT_LOAD rule above governs the
		// unit.
		_srvMgr.applyHold(flagType.getFlgtypId(), unit, null, null, true);
		Che qc = testData.getPutChe();
		// Facts are captured inside the session because only their gkeys are used after
		// endHibernate.
		CheFact qcFact = new CheFact(qc);
		Che agv = testData.getCarryChe();
		CheFact agvFact = new CheFact(agv);
		Che asc = testData.getFetchChe();
		CheFact ascFact = new CheFact(asc);
		WorkInstructionFact wi = new WorkInstructionFact(testData.getCarryWi());
		endHibernate();


		validateUnladenDispatchSuccess(qcFact.getCheGkey(), wi.getWiGkey());

		validateUnladenDispatchFailure(agvFact.getCheGkey(), wi.getWiGkey());
		validateUnladenDispatchFailure(ascFact.getCheGkey(), wi.getWiGkey());
	}

	/**
	 * Both discharge WIs are planned to the same wheeled TZ position and agv2 is dispatched for
	 * the second. agv1's transfer claim on the first must fail. The CHE precedence check must then
	 * raise nothing for agv1, since another AGV holds the active claim.
	 */
	public void testChePrecedenceNotCheckedWithActiveClaim() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);

		try {
			startHibernateAtYard1111();
			// All updates in this session are made under the AUTOMATION data source.
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);

			LocPosition cmk1Pos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, wheelTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// Flushing after each WI writes its plan and move stage to the database before the
			// next WI is planned to the same position.
			HibernateApi.getInstance().flush();
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, wheelTzPos1, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();

			WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(dischWi2), agv2);

			BizViolation claimBv = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, (Long) testData.getDischWi1Gkey());
			assertViolation(claimBv);

			BizViolation bestAgvBv = runChePrecedenceValidator((Long) testData.getAgv1Gkey(), (Long) testData.getDischWi1Gkey(), itvWa);
			assertNoViolation(bestAgvBv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * agv2 already sits at the TP with the second WI intended for it, and agv1 is dispatched for
	 * the first WI. CHE precedence is then expected to reject agv1.
	 */
	public void doNotTestChePrecedenceForAnotherAgvInTp() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		Serializable dischWi2Gkey = null;
		Serializable agv2Gkey = null;
		// Declared outside the try so the work assignment from the setup session can be passed to
		// the validator in the second session.
		WorkAssignment itvWa = null;
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);

			LocPosition cmk1Pos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, wheelTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, wheelTzPos1, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// Puts agv2 at wheelTzPos1 and makes it the intended CHE for the second WI, with the
			// ITV dispatch flag cleared.
			agv2.setCheLastKnownLocPos(wheelTzPos1);
			dischWi2.updateWiEcStateItvDispatch(false);
			dischWi2.updateIntendedChe(agv2);
			// Saved explicitly before the flush so these changes are committed with the session.
			HibernateApi.getInstance().save(dischWi2);
			HibernateApi.getInstance().flush();

			itvWa = dispatchCarryWis(Arrays.asList(dischWi1), agv1);
		} finally {
			endHibernate();
		}

		try {
			startHibernateAtYard1111();
			BizViolation bestAgvBv = runChePrecedenceValidator((Long) testData.getAgv1Gkey(), (Long) testData.getDischWi1Gkey(), itvWa);
			assertViolation(bestAgvBv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Only agv1 is predispatched, with the current time as the JSP date, and no AGV holds an
	 * active claim. CHE precedence must still run and must find agv1 acceptable.
	 */
	public void testChePrecedenceCheckedWithNoActiveClaimForBestAgv() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);

			LocPosition cmk1Pos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, wheelTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, wheelTzPos1, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			WorkAssignment itvWa = predispatchCarryWisWithJspDate(Arrays.asList(dischWi1), agv1, new Date());

			// A fresh context, so the claim and precedence validators below start with nothing
			// carried over from earlier runs on this fixture.
			_compositeValidatorContext = new CompositeValidatorContext();
			BizViolation claimBv = runTransferClaimValidator((Long) testData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long) testData.getDischWi1Gkey());
			// Unlike the tests above, this call gets a work assignment from predispatch rather
			// than from a full dispatch.
			BizViolation bestAgvBv = runChePrecedenceValidator((Long) testData.getAgv1Gkey(), (Long) testData.getDischWi1Gkey(), itvWa);
			assertNoViolation(bestAgvBv);
		} finally {
			endHibernate();
		}
	}
}
