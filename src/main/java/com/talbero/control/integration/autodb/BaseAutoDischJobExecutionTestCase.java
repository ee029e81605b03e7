/*
 * Base for integration tests that run one container discharge from a quay crane onto an AGV and
 * into the yard by an ASC, then check what was recorded. setUp installs the default test data,
 * setupTestSpecificEciEmulation builds the emulated crane steps, insertQcDschCommand starts the
 * workflow, and verifyTestOutcome runs the checks in a fixed order. The work assignment and put
 * work instruction keys are held in fields set through protected setters and read by nearly every
 * check. The unknown-AGV flag changes the emulated steps and relaxes several checks. Subclasses
 * supply the EC event and AGV order checks.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.services.ServicesField;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseAutoDischJobExecutionTestCase extends BaseAutoJobExecutionTestCase {
	/**
	 * Holds the sentinel -1L until setQcDschWaGkey is called; assertQcTimeFields casts it to Long,
	 * so the stored key must be a Long.
	 */
	private Serializable _qcDschWaGkey = -1L;
	private Serializable _unladenAgvDschWaGkey = -1L;
	private Serializable _ladenAgvDschWaGkey = -1L;
	private Serializable _putAscDschWaGkey = -1L;
	/**
	 * Starts as null, unlike the work assignment keys; checkWorkInstructions and
	 * assertWiMvhsCheIdFields hydrate it, so it must be set before verifyTestOutcome runs.
	 */
	private Serializable _putDischWiGkey;

	private BasicVesselDschOnAgvJobTestData _data;

	/**
	 * Fixed scope path, built once per instance and passed to the unit-capture web service call.
	 */
	private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11",
			"FCY111", "YRD1111");

	/**
	 * Stays null until setUpAutoDbCommandEmulationHelper runs; insertQcDschCommand builds it if it
	 * is still missing.
	 */
	private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

	/**
	 * Defaults to false and is returned by shouldStartVesselDischargeBentoJob.
	 */
	private boolean _runDischargeBentoBgndJob;
	/**
	 * Defaults to false; when true, the emulation sends the container to an unknown AGV and the
	 * checks expect the unladen AGV assignment to be rejected.
	 */
	private boolean _dischargeOnUnknownAgv;

	/**
	 * DOOR_DIRECTION_IN_YARD is the door direction expected on the ASC order, and
	 * DOOR_DIRECTION_HIGH the one expected on the QC order.
	 */
	protected static final String DOOR_DIRECTION_IN_YARD = "LOWROW";
	protected static final String DOOR_DIRECTION_HIGH = "HIGHBOLLARD";
	protected static final String DEST_DOOR_RECEIVE = "UNKNOWN";
	protected static final String DEST_DOOR_DELIVER = "LOWROW";
	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 180;

	protected BaseAutoDischJobExecutionTestCase(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Widens the parent filter. A WorkAssignment event the parent rejected matches only if an
	 * EcEvent exists for the fetch CHE, the test QC reference and that assignment key. The other
	 * branches are reached whenever the first test fails. For a QC container-identified event or
	 * any EcEvent entity, the answer becomes a comparison of the event's unit reference with the
	 * test QC reference, whatever the parent returned.
	 */
	@Override
	public boolean isEventForTestUnit(@NotNull BaseBusEvent inEvent, @NotNull Serializable... inUyvGkey) throws BizViolation {
		Boolean isForTestUnit = super.isEventForTestUnit(inEvent, inUyvGkey);
		Serializable waGkey = null;

		if (!isForTestUnit && "WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
			// A WorkAssignment event with no key value leaves the parent's false answer in place.
			if (waGkey != null) {
				final DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
						.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, getTestData().getFetchCheName()))
						.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, getTestData().getQcRefId()))
						.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, waGkey));

				BizResponse br = CrudDelegate.doDomainQuery(inEvent.getUserContext(), dq);
				// A null query result counts as no match, the same as zero rows.
				isForTestUnit = br.getQueryResult() != null && br.getQueryResult().getCurrentResultCount() > 0;
			}
		} else if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
			isForTestUnit = getTestData().getQcRefId().equals(inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
		} else if ("EcEvent".equals(inEvent.getPrimaryEntityName())) {
			isForTestUnit = getTestData().getQcRefId().equals(inEvent.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE));
		}
		return isForTestUnit;
	}

	/**
	 * The assertNull allows only one call per instance. Each call sets _standAlone to false, so
	 * verifyTestOutcome skips checkChes unless that flag is set true later. It also clears the
	 * checklist and starts the execution timer.
	 */
	public void setTestData(@NotNull BasicVesselDschOnAgvJobTestData inData) {
		assertNull(getTestData());
		this._data = inData;
		this._standAlone = false;
		this.resetCheckList();
		this._timer.reportInterval("Start Execution Timer", true);
	}


	public BasicVesselDschOnAgvJobTestData getTestData() {
		return _data;
	}


	/**
	 * Builds the emulation scenario in the shared ECI context. The QC reference maps to the given
	 * steps in collection order, and the QC TP handoff key maps back to the same reference.
	 */
	protected void createStandardEmulationScenario(Collection<EciEmulationQcStepData> inQcStepData) {
		EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
		EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
		eciEmulationContext.setEciEmulationScenario(
				eciEmulationTestHelper.createStandardEmulationScenario().setReferenceIdToQcSteps(getTestData().getQcRefId(),
						inQcStepData.toArray(new EciEmulationQcStepData[inQcStepData.size()])).setHandoffVisitKeyToReferenceIds(
						getTestData().getAutoDbPosQcTp(), getTestData().getQcRefId()));
	}

	/**
	 * Step order is the platform position, then the portal trolley position, then either one
	 * unknown-AGV step or two AGV steps, the second carrying the QC TP handoff key. The list is
	 * copied into a LinkedList because the list from Arrays.asList has a fixed size and the later
	 * add calls would throw.
	 */
	protected void setupTestSpecificEciEmulation() throws BizViolation {
		Collection<EciEmulationQcStepData> qcStepData = new LinkedList<EciEmulationQcStepData>(Arrays.asList(new EciEmulationQcStepData(getTestData().getAutoDbPosQcPlatform()), new EciEmulationQcStepData(getTestData()
				.getQcPortalTrolleyPositionEcsFormat())));
		if (isDischargeOnUnknownAgv()) {
			qcStepData.add(new EciEmulationQcStepData("AGV.UNKNOWN"));
		} else {
			qcStepData.addAll(Arrays.asList(
					new EciEmulationQcStepData(getTestData().getPosOnItvEcsFormat()),
					new EciEmulationQcStepData(getTestData().getPosOnItvEcsFormat(), getTestData().getAutoDbPosQcTp())));
		}
		// The scenario is installed before setUpEciEmulation, and the command helper is built last
		// from the context's ESB configuration type.
		createStandardEmulationScenario(qcStepData);
		setUpEciEmulation();
		setUpAutoDbCommandEmulationHelper();
	}

	/**
	 * Runs inside its own ECI-user Hibernate session. The unit's last known slot must equal the
	 * test destination and its door direction must be SOUTH. The yard transit state S40_YARD is
	 * only required when the AGV is known.
	 */
	protected void checkUnitFacilityVisit() {
		startHibernateWithEciUser();
		assertEquals(getTestData().getDestination(), getTestData().getUfv().getUfvLastKnownPosition().getPosSlot());
		if (!isDischargeOnUnknownAgv()) {
			assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S40_YARD, getTestData().getUfv()
					.getUfvTransitState());
		}
		DoorDirectionEnum ufvDoorDirection = getTestData().getUfv().getUfvDoorDirection();
		assertNotNull("null ufvDoorDirection", ufvDoorDirection);
		assertEquals(DoorDirectionEnum.SOUTH, ufvDoorDirection);
		endHibernate();
	}

	protected abstract void checkEcEvents();

	protected abstract void checkAutoDbAgvOrders() throws BizViolation;

	/**
	 * Asserts that the context has an ESB configuration type, then replaces any existing helper
	 * with one bound to that type and the ECI adapter id.
	 */
	protected void setUpAutoDbCommandEmulationHelper() {
		EciEmulationContext inEciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();
		EsbConfigurationTypeEnum esbConfigurationTypeEnum = inEciEmulationContext.getEsbConfigurationTypeEnum();
		assertNotNull(esbConfigurationTypeEnum);
		_autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
	}

	/**
	 * Emulates the QC command insert that starts the discharge workflow. It passes the origin
	 * position, the main trolley position, and the container length and measured weight, with null
	 * in the fourth argument.
	 */
	protected void insertQcDschCommand() {
		LOGGER.info("triggering workflow for " + getTestData().getQcRefId() + " at " + getTestData().getFetchCheName());
		if (getAutodbCommandEmulationHelper() == null) {
			setUpAutoDbCommandEmulationHelper();
		}
		assertNotNull(getAutodbCommandEmulationHelper());
		getAutodbCommandEmulationHelper().emulateQcCommandInsert(getTestData().getFetchCheName(), getTestData().getQcRefId(),
				getTestData().getQcTransId(), null, getTestData().getOriginPositionEcsFormat(), getTestData()
						.getAutoDbPosQcMainTrolley(), getTestData().getContainerLength(), getTestData().getContainerMeasuredWeightKg());
	}

	/**
	 * Hands the parent the full set of discharge checklist items below.
	 */
	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	/**
	 * Checklist items grouped by stage: unladen AGV, quay crane, laden AGV, then ASC, including
	 * the final completion acknowledgement.
	 */
	protected enum CheckListItem implements ICheckListItem {
		UNLADEN_AGV_DSCH_JOB_DISPATCHED, UNLADEN_AGV_DSCH_JOB_INITIALIZED, UNLADEN_AGV_DSCH_JOB_SENT, UNLADEN_AGV_DSCH_JOB_ACCEPTED,

		UNLADEN_AGV_ENTERED_PARALLEL_BUFFER, UNLADEN_AGV_EXITED_PARALLEL_BUFFER, UNLADEN_AGV_DSCH_JOB_ARRIVED, UNLADEN_AGV_DSCH_JOB_COMPLETED,

		QC_DSCH_JOB_STARTED, QC_DSCH_ON_PLATFORM, QC_DSCH_IMAGE_CAPATURED, QC_DSCH_IDENTIFIED, QC_DSCH_JOB_COMPLETED,

		LADEN_AGV_DSCH_JOB_DISPATCHED, LADEN_AGV_DSCH_JOB_INITIALIZED, LADEN_AGV_DSCH_JOB_SENT, LADEN_AGV_DSCH_JOB_ACCEPTED,

		LADEN_AGV_ENTERED_PARALLEL_BUFFER, LADEN_AGV_EXITED_PARALLEL_BUFFER, LADEN_AGV_DSCH_JOB_ARRIVED, LADEN_AGV_DSCH_JOB_COMPLETED,

		ASC_DSCH_JOB_DISPATCHED, ASC_DSCH_JOB_INITIALIZED, ASC_DSCH_JOB_SENT, ASC_DSCH_JOB_ACCEPTED, ASC_DSCH_JOB_LIFTED, ASC_DSCH_JOB_COMPLETED,

		ASC_DSCH_JOB_COMPLETED_ACK;

	}

	/**
	 * Calls the unit-capture web service as the admin user with empty scope coordinates. The
	 * operation string is sent in two argument positions, and "6000" is passed as a string value.
	 */
	protected void triggerDschUnitCapture(@NotNull String inUnitCaptureOperation) throws IOException {
		LOGGER.info("triggering capture ( operation = " + inUnitCaptureOperation + " : " + getTestData().getUnitId() + ") for " + getTestData().getQcRefId() + " at "
				+ getTestData().getFetchCheName());
		UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
		CasTestUtils.invokeWSForUnitCaptureAndVerify(getTestData().getCvId(),
				getTestData().getQcRefId(), String.valueOf(getTestData().getQcTransId()), getTestData()
						.getFetchCheName(), inUnitCaptureOperation, getTestData().getUnitId(),
				String.valueOf(6000), adminUserContext, getScopeCoordinatesWSType(), inUnitCaptureOperation);
	}

	/**
	 * Checks stored state first (work assignments, work instructions, unit visit), then CHE states
	 * only in standalone mode. After that it runs EC events and the AutoDB order and command
	 * checks for the ASC, AGV and QC, and finally the work instruction status. The first failed
	 * assertion stops the remaining checks.
	 */
	@Override
	protected void verifyTestOutcome() throws BizViolation {
		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();
		if (_standAlone) {
			checkChes();
		}
		checkEcEvents();
		checkAutoDbAscOrders();
		checkAutoDbAscCommands();
		checkAutoDbAgvOrders();
		checkAutoDbAgvCommands();
		checkAutoDbQcOrders();
		checkAutoDbQcCommands();
		checkAutoDbWorkInstructionStatus();

	}

	/**
	 * Returning false keeps the parent setup from starting ECI emulation; in this class
	 * setupTestSpecificEciEmulation is what calls setUpEciEmulation.
	 */
	@Override
	protected boolean startEciEmulationInTestSetup() {
		return false;
	}

	/**
	 * Raises UnitFacilityVisit logging to DEBUG. If the adapter types are not configured, it
	 * returns before installing test data or calling super.setUp. Otherwise the test data is set
	 * first so the parent setup can use it.
	 */
	@Override
	protected void setUp() throws Exception {
		Logger.getLogger(UnitFacilityVisit.class).setLevel(Level.DEBUG);
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(this.getCandidateEciAdapterTypes())) return;
		this.setTestData(BasicVesselDschOnAgvJobTestData.getDefaultData());
		super.setUp();
	}

	/**
	 * For the carry instruction, the move history must name the fetch, carry and put CHEs in turn.
	 * For the put instruction, the put CHE is expected in all three roles.
	 */
	protected void assertWiMvhsCheIdFields() {
		startHibernateWithEciUser();
		WorkInstruction putWi = WorkInstruction.hydrate(getPutDischWiGkey());
		WorkInstruction carryWi = getTestData().getCarryWi();
		assertMoveHistoryCheId(carryWi, getTestData().getFetchCheName(), getTestData().getCarryCheName(),
				getTestData().getPutCheName());
		assertMoveHistoryCheId(putWi, getTestData().getPutCheName(), getTestData().getPutCheName(),
				getTestData().getPutCheName());
		endHibernate();
	}

	/**
	 * Each discharge assignment must be complete. In the unknown-AGV case the unladen AGV
	 * assignment must instead have status REJECTED.
	 */
	protected void checkWorkAssignments() {
		startHibernateWithEciUser();
		assertWaComplete(getQcDschWaGkey());
		if (isDischargeOnUnknownAgv()) {
			WorkAssignment wa = WorkAssignment.hydrate(getUnladenAgvDschWaGkey());
			assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
		} else {
			assertWaComplete(getUnladenAgvDschWaGkey());
		}
		assertWaComplete(getLadenAgvDschWaGkey());
		assertWaComplete(getPutAscDschWaGkey());
		endHibernate();
	}

	/**
	 * The RECEIVE command has no unit and targets the QC TP position; it is skipped for an unknown
	 * AGV. The DELIVER command carries the unit to the WS TZ slot.
	 */
	protected void checkAutoDbAgvCommands() throws BizViolation {
		if (!isDischargeOnUnknownAgv()) {
			getEciAssertionHelper().assertAgvCommandCompleted(getUnladenAgvDschWaGkey(), getTestData().getCarryCheName(), "RECEIVE",
					null, null, getTestData().getAutoDbPosQcTp());
		}
		getEciAssertionHelper().assertAgvCommandCompleted(getLadenAgvDschWaGkey(), getTestData().getCarryCheName(), "DELIVER",
				getTestData().getUnitId(), null, getTestData().getAutoDbPosWsTzSlot());
	}

	protected Serializable getPutDischWiGkey() {
		return _putDischWiGkey;
	}

	protected void setPutDischWiGkey(@Nullable Serializable inPutDischWiGkey) {
		_putDischWiGkey = inPutDischWiGkey;
	}

	protected Serializable getQcDschWaGkey() {
		return _qcDschWaGkey;
	}

	protected void setQcDschWaGkey(@Nullable Serializable inQcDschWaGkey) {
		_qcDschWaGkey = inQcDschWaGkey;
	}

	protected Serializable getUnladenAgvDschWaGkey() {
		return _unladenAgvDschWaGkey;
	}

	protected void setUnladenAgvDschWaGkey(@Nullable Serializable inUnladenAgvDschWaGkey) {
		_unladenAgvDschWaGkey = inUnladenAgvDschWaGkey;
	}

	protected Serializable getLadenAgvDschWaGkey() {
		return _ladenAgvDschWaGkey;
	}

	protected void setLadenAgvDschWaGkey(@Nullable Serializable inLadenAgvDschWaGkey) {
		_ladenAgvDschWaGkey = inLadenAgvDschWaGkey;
	}

	protected Serializable getPutAscDschWaGkey() {
		return _putAscDschWaGkey;
	}

	protected void setPutAscDschWaGkey(@Nullable Serializable inPutAscDschWaGkey) {
		_putAscDschWaGkey = inPutAscDschWaGkey;
	}

	protected ScopeCoordinateIdsWsType getScopeCoordinatesWSType() {
		return _scopeCoordinatesWSType;
	}

	protected AutoDbCommandEmulationHelper getAutodbCommandEmulationHelper() {
		return _autodbCommandEmulationHelper;
	}

	protected boolean isDischargeOnUnknownAgv() {
		return _dischargeOnUnknownAgv;
	}

	protected void setDischargeOnUnknownAgv(boolean inDischargeOnUnknownAgv) {
		_dischargeOnUnknownAgv = inDischargeOnUnknownAgv;
	}

	protected void setRunDischargeBentoBgndJob(boolean inRunBgndJob) {
		_runDischargeBentoBgndJob = inRunBgndJob;
	}

	@Override
	protected boolean shouldStartVesselDischargeBentoJob() {
		return _runDischargeBentoBgndJob;
	}

	/**
	 * The fetch CHE dispatch time is checked against its move event. The fetch time is checked
	 * against the earliest QCFL EcEvent, and the put time against the latest QCPL EcEvent, both
	 * tied to the QC assignment key. The cast throws if that key is not a Long.
	 */
	private void assertQcTimeFields() {
		startHibernateWithEciUser();
		com.talbero.inventory.business.moves.WorkInstruction carryWi = getTestData().getCarryWi();
		String fetchChe = getTestData().getFetchCheName();
		assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH,
				ServicesMovesField.MVE_TIME_DISPATCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		EcEvent ecEvent = EcEvent.findEarliestEcEventOfType(fetchChe, "QCFL", (Long) getQcDschWaGkey());
		assertEcEventMvEventTimeField(ecEvent, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, ServicesMovesField.MVE_TIME_FETCH,
				Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		ecEvent = EcEvent.findLatestEcEventOfType(fetchChe, "QCPL", (Long) getQcDschWaGkey());
		assertEcEventMvEventTimeField(ecEvent, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, ServicesMovesField.MVE_TIME_PUT,
				Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		endHibernate();
	}

	/**
	 * Both instructions must be complete with AFT door direction, but only the carry instruction
	 * may have an actual sequence. The session is ended before the time and CHE-id helpers run,
	 * because each helper opens and closes its own session.
	 */
	private void checkWorkInstructions() {
		startHibernateWithEciUser();
		WorkInstruction carryWi = getTestData().getCarryWi();
		assertEquals(WiMoveStageEnum.COMPLETE, carryWi.getWiMoveStage());
		assertFalse(carryWi.isActualSequenceBlank());
		DoorDirectionEnum carryWiDoorDirection = carryWi.getWiDoorDirection();
		assertNotNull("null carryWiDoorDirection", carryWiDoorDirection);
		assertEquals(DoorDirectionEnum.AFT, carryWiDoorDirection);

		WorkInstruction putWi = WorkInstruction.hydrate(getPutDischWiGkey());
		assertEquals(WiMoveStageEnum.COMPLETE, putWi.getWiMoveStage());
		assertTrue(putWi.isActualSequenceBlank());
		DoorDirectionEnum putWiDoorDirection = putWi.getWiDoorDirection();
		assertNotNull("null putWiDoorDirection", putWiDoorDirection);
		assertEquals(DoorDirectionEnum.AFT, putWiDoorDirection);

		endHibernate();
		assertQcTimeFields();
		assertCarryCheTimeFields();
		assertPutCheTimeFields(getTestData().getPutCheName(), getPutDischWiGkey(), getPutAscDschWaGkey());
		assertWiMvhsCheIdFields();
	}

	/**
	 * Maps carry-CHE event types to move history fields. DSPT gives dispatch, AYDR gives arrival,
	 * put-ready and carry-complete, and CMPL gives the put time. The fetch and put CHE dispatch
	 * times come from DSPT under their own assignment keys.
	 */
	private void assertCarryCheTimeFields() {
		// Time fields for the carry che move
		startHibernateWithEciUser();
		com.talbero.inventory.business.moves.WorkInstruction carryWi = getTestData().getCarryWi();
		String fetchChe = getTestData().getFetchCheName();
		String carryChe = getTestData().getCarryCheName();
		String putChe = getTestData().getPutCheName();
		assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH,
				Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, carryChe, "DSPT", getLadenAgvDschWaGkey());
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, carryChe, "AYDR", getLadenAgvDschWaGkey());
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, carryChe, "AYDR", getLadenAgvDschWaGkey());
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_COMPLETE, carryChe, "AYDR", getLadenAgvDschWaGkey());
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT, carryChe, "CMPL", getLadenAgvDschWaGkey());
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, fetchChe, "DSPT", getQcDschWaGkey());
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, putChe, "DSPT", getPutAscDschWaGkey());
		assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT,
				Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		endHibernate();
	}

	/**
	 * Both the carry and the put CHE must be back at IDLE; this runs only in standalone mode.
	 */
	private void checkChes() {
		startHibernateWithEciUser();
		assertEquals(CheJobStepStateEnum.IDLE, getTestData().getCarryChe().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, getTestData().getPutChe().getCheJobStepStateEnum());
		endHibernate();
	}

	/**
	 * The ASC order must be complete for the unit, from the ASC WS TZ slot to the destination,
	 * with the in-yard door direction.
	 */
	private void checkAutoDbAscOrders() throws BizViolation {
		getEciAssertionHelper().assertAscOrderCompleted(getPutAscDschWaGkey(), getTestData().getPutCheName(), getTestData().getUnitId(),
				getTestData().getAutoDbAscPosWsTzSlot(), getTestData().getDestinationPositionEcsFormat(), DOOR_DIRECTION_IN_YARD);
	}

	private void checkAutoDbAscCommands() throws BizViolation {
		getEciAssertionHelper().assertAscCommandCompleted(getPutAscDschWaGkey(), getTestData().getPutCheName(), getTestData().getUnitId(),
				getTestData().getAutoDbAscPosWsTzSlot(), getTestData().getDestinationPositionEcsFormat());
	}

	/**
	 * The QC order must be complete with the high door direction and must be linked to the carry
	 * instruction key; the cast throws if that key is not a Long.
	 */
	private void checkAutoDbQcOrders() throws BizViolation {
		getEciAssertionHelper().assertQcOrderCompleted(getQcDschWaGkey(), getTestData().getFetchCheName(), getTestData().getUnitId(),
				getTestData().getQcRefId(), getTestData().getQcTransId(), DOOR_DIRECTION_HIGH, (Long) getTestData().getCarryWiGkey());
	}

	private void checkAutoDbQcCommands() throws BizViolation {
		getEciAssertionHelper().assertQcCommandCompleted(getQcDschWaGkey(), getTestData().getFetchCheName(), getTestData().getUnitId(),
				getTestData().getQcRefId(), getTestData().getQcTransId());
	}

	/**
	 * Both the carry and the put work instructions must have AutoDB status COMPLETE.
	 */
	private void checkAutoDbWorkInstructionStatus() throws BizViolation {
		getEciAssertionHelper().assertWorkInstructionStatus(getTestData().getCarryWiGkey(), "COMPLETE");
		getEciAssertionHelper().assertWorkInstructionStatus(getPutDischWiGkey(), "COMPLETE");
	}

	/**
	 * Declared as Category but obtained from Logger.getLogger, which returns a log4j Logger, a
	 * subclass of Category.
	 */
	private static final Category LOGGER = Logger.getLogger(BaseAutoDischJobExecutionTestCase.class);
}
