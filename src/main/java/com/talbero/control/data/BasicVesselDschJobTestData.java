/*
 * Test fixture that drives one container's discharge from a vessel by quay crane QC102 through the
 * control layer's QC task handling. A populate method fills the string settings, then resetImpl
 * purges and recreates the QC CHE and a unit on the vessel with a planned discharge work
 * instruction. dispatchQcMove gets a WorkAssignment from the control dispatcher. The move,
 * identify and complete methods then report crane events to one QcTasks instance for that
 * assignment, each tagged with the same ref id and transaction id. Callers therefore need
 * populate, then reset, then dispatch, then the crane events in the order the crane performs them.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class BasicVesselDschJobTestData extends BaseSingleCntrMoveTestData {

	/**
	 * Carrier visit id the unit is created on; the defaults set it equal to the origin.
	 */
	private String _cvId;

	/**
	 * Slot names; the TZ slot is what initYardAndChes gives the QC CHE, and the others feed the
	 * private LocPosition resolvers.
	 */
	private String _locSlotQcPlatform;
	private String _locSlotQcMainTrolley;
	private String _locSlotQcPortalTrolley;
	private String _locSlotQcTz;

	/**
	 * ECS-format position strings, turned into EciPositions through getEciPositionFor before each
	 * crane event.
	 */
	private String _autodbPosQcTp;
	private String _autodbPosQcPlatform;
	private String _autodbPosQcMainTrolley;
	private String _autodbPosQcPortalTrolley;
	private String _autodbPosApron;
	/**
	 * Sent as a string in every QcTasks event that takes a transaction id, so all events of one
	 * move share it.
	 */
	private Long   _qcTransId;
	/**
	 * When left null, getQcRefId builds the id on demand instead.
	 */
	private String _qcRefId;

	public BasicVesselDschJobTestData() {
		super();
	}

	@Override
	protected void resetImpl() throws BizViolation {
		// Order matters: initUnits looks up the point of work through getFetchChe, which needs the
		// CHE that initYardAndChes creates.
		initYardAndChes();
		initUnits();
	}

	@Override
	public void initYardAndChes() throws BizViolation {
		super.initYardAndChes();

		// These asserts require that no CHE gkeys are held yet when this runs, so the instance
		// must not already hold CHEs.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);

		// CHEs with these names are purged first so each run recreates the crane from a known
		// state.
		ControlTestUtils.purgeChes(getFetchCheName(), getCarryCheName(), getPutCheName());

		// Only the fetch CHE is created; carry and put gkeys stay null, matching the no-op
		// resetCheStates.
		Che qcChe = ControlTestUtils.initQcChe(getFetchCheName(), getLocSlotQcTz());
		_fetchCheGkey = qcChe.getCheGkey();
	}

	@Override
	public void resetCheStates() throws BizViolation {
		// do nothing.this test data simulates dispatch qc move only
	}

	@Override
	@Nullable
	public WorkAssignment initiateQcMove() throws BizViolation {
		// May return null, as the Nullable annotation allows.
		return dispatchQcMove();
	}

	@Override
	public void initUnits() throws BizViolation {
		// Removing the unit and its ref id first lets repeated runs reuse the same unit id.
		ControlTestUtils.purgeUnitAndRef(getUnitId(), getQcRefId());

		// Equipment type falls back to "4200" when none is set; the unit is placed on carrier
		// visit cvId at the origin.
		UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(getUnitId(), getUnitEquipTypeId() != null ? getUnitEquipTypeId() : "4200",
				getCvId(), getOrigin());
		_uyvGkey = uyv.getUyvGkey();
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		// Container length comes from the facility visit's nominal length, so it follows the
		// equipment type chosen above.
		setContainerLength(getUnitNominalLength(ufv));
		_ufvGkey = ufv.getUfvGkey();

		// The discharge is planned against the point of work of the fetch QC; the resulting work
		// instruction gkey is stored as the carry WI, and the carry WA is cleared because nothing
		// is dispatched yet.
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(getFetchChe().getCheId(), ContextHelper.getThreadYard());
		_carryWiGkey = ControlTestUtils.planUnitDsch(uyv, getDestination(), pow).getWiGkey();
		_carryWaGkey = null;

		ControlTestUtils.findOrCreateTransferQueue();
	}

	@Override
	public WorkAssignment dispatchQcMove() throws BizViolation {
		// init QC move
		UserContext userContext = ContextHelper.getThreadUserContext();
		// The user context is needed to turn the ECS origin string into an EciPosition.
		Assert.assertNotNull(userContext);

		// If the origin string cannot be converted, a null location is passed to the dispatcher
		// rather than failing here.
		EciPosition origEciPos = ControlTestUtils.getEciPositionFromPos(userContext, getOriginPositionEcsFormat());
		// The transaction id goes as text, e.g. 500L becomes "500", matching the form later crane
		// events send.
		return getControlDispatcher().dispatchQcAssignment(
				getFetchChe(), getQcRefId(), String.valueOf(getQcTransId()), null, null,
				origEciPos != null ? origEciPos.getLocPosition() : null, ArgoUtils.timeNow());
	}

	/**
	 * Reported as an unknown-container event because at this point the container has not been
	 * identified; only the target position is asserted non-null.
	 */
	public void moveFromVesselToMainTrolley(WorkAssignment inFetchWa) throws BizViolation {
		EciPosition trolleyPos = getEciPositionFor(getAutoDbPosQcMainTrolley());
		Assert.assertNotNull(trolleyPos);
		_qcTasks.processQcUnknownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getOriginPositionEcsFormat()), trolleyPos, EciCraneLiftMode.SINGLE, new Date());
	}

	public void moveFromMainTrolleyToQcPlatform(WorkAssignment inFetchWa) throws BizViolation {
		EciPosition platformPos = getEciPositionFor(getAutoDbPosQcPlatform());
		Assert.assertNotNull(platformPos);
		_qcTasks.processQcUnknownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()), platformPos, EciCraneLiftMode.SINGLE, new Date());
	}

	public void moveFromMainTrolleyToApron(WorkAssignment inFetchWa) throws BizViolation {
		// With no work instructions on the assignment the lift is reported as unknown; otherwise
		// it is a known-container event carrying a null extra argument.
		if (ControlUtils.listWisForWa(inFetchWa).isEmpty()) {
			EciPosition apronPos = getEciPositionFor(getAutoDbPosApron());
			Assert.assertNotNull(apronPos);
			_qcTasks.processQcUnknownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
					getEciPositionFor(getAutoDbPosQcMainTrolley()), apronPos, EciCraneLiftMode.SINGLE, new Date());
		}
		else {
			_qcTasks.processQcKnownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
					getEciPositionFor(getAutoDbPosQcMainTrolley()), getEciPositionFor(getAutoDbPosApron()),
					EciCraneLiftMode.SINGLE, null, new Date());
		}
	}

	public void moveFromApronToMainTrolley(WorkAssignment inFetchWa) throws BizViolation {
		EciPosition trolleyPos = getEciPositionFor(getAutoDbPosQcMainTrolley());
		Assert.assertNotNull(trolleyPos);

		_qcTasks.processQcUnknownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosApron()), trolleyPos, EciCraneLiftMode.SINGLE, new Date());
	}

	/**
	 * Neither position is asserted here, so an unset platform or portal trolley string passes
	 * through getEciPositionFor unchecked.
	 */
	public void moveFromQcPlatformToQcPortalTrolley(WorkAssignment inFetchWa) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcPlatform()),getEciPositionFor(getQcPortalTrolleyPositionEcsFormat()),
				EciCraneLiftMode.SINGLE, null,new Date());
	}

	public void moveFromApronToAgv(WorkAssignment inFetchWa) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosApron()),getEciPositionFor(getPosOnItvEcsFormat()),
				EciCraneLiftMode.SINGLE, null,new Date());
	}

	public void completeQcMove(WorkAssignment inFetchWa) throws BizViolation {
		// Calendar.getInstance().getTime() gives the current time, the same moment the other
		// methods take with new Date().
		Date commandsUpdateTime = Calendar.getInstance().getTime();
		_qcTasks.processQcKnownCntrOffQc(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()), commandsUpdateTime);
	}

	public void identifyContainer(WorkAssignment inFetchWa) throws BizViolation {
		// Reports the unit id and measured weight as a Double for a single lift, which is what
		// turns later steps into known-container events.
		_qcTasks.processQcUnknownCntrIdentified(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getUnitId(), null, new Double(getContainerMeasuredWeightKg()), EciCraneLiftMode.SINGLE);
	}

	@Override
	public void completeQcMoveCtrFromVesselToItv(WorkAssignment inFetchWa, boolean inIdentifyCtr)
			throws BizViolation {
		//Vessel to QC
		moveFromVesselToMainTrolley(inFetchWa);

		if (inIdentifyCtr) {
			identifyContainer(inFetchWa);
		}

		moveFromMainTrolleyToAgv(inFetchWa, getEciPositionFor(getPosOnItvEcsFormat()));
		completeQcMove(inFetchWa);
	}

	@Override
	public void completeQcMoveKnownCtrFromVesselToQcLane(WorkAssignment inFetchWa) throws BizViolation {
		//Vessel to QC
		moveFromVesselToMainTrolley(inFetchWa);
		// Unlike the ITV path, identification always happens here before the known set-down in the
		// QC lane.
		identifyContainer(inFetchWa);
		moveFromMainTrolleyToQcLane(inFetchWa, getEciPositionFor(getAutoDbPosQcTp()));
		completeQcMove(inFetchWa);
	}

	@Override
	public void completeQcMoveUnknownCtrFromVesselToQcLane(WorkAssignment inFetchWa) throws BizViolation {
		// Stops after the unknown set-down in the lane and sends no off-QC event; the populate
		// methods never set the TP position, so without setAutoDbPosQcTp a null string reaches
		// getEciPositionFor.
		moveFromVesselToMainTrolley(inFetchWa);
		moveUnknownFromMainTrolleyToQcLane(inFetchWa, getEciPositionFor(getAutoDbPosQcTp()));
	}

	public void moveFromMainTrolleyToAgv(WorkAssignment inFetchWa, EciPosition inAgvPosition) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()), inAgvPosition, EciCraneLiftMode.SINGLE, null,new Date());
	}

	public void moveFromMainTrolleyToQcLane(WorkAssignment inFetchWa, EciPosition inQcLanePosition) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()), inQcLanePosition, EciCraneLiftMode.SINGLE, null, new Date());
	}

	public void moveUnknownFromMainTrolleyToQcLane (WorkAssignment inFetchWa, EciPosition inQcLanePosition) throws BizViolation {
		_qcTasks.processQcUnknownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()), inQcLanePosition, EciCraneLiftMode.SINGLE, new Date());
	}

	public void unknownCntrLiftedByChe(WorkAssignment inFetchWa, String inCheId) throws  BizViolation {
		// Carries the ref id and the yard CHE id but no transaction id.
		_qcTasks.processUnknownCntrLiftedByYardChe(inFetchWa, getQcRefId(), inCheId, new Date());
	}

	public static BasicVesselDschJobTestData getVesselDischargeToApronTestData() {
		// Only settings are filled; the caller still runs reset to create the CHE and unit.
		BasicVesselDschJobTestData testData = new BasicVesselDschJobTestData();
		testData.populateWitDefaultValues();
		return testData;
	}

	public static BasicVesselDschJobTestData getVesselDischargeToApronTestData(String inCtrId) {
		BasicVesselDschJobTestData testData = new BasicVesselDschJobTestData();
		// A null container id falls back to getDefaultUnitId.
		testData.populateWitDefaultValuesForContainer(inCtrId);
		return testData;
	}

	@Override
	public void populateWitDefaultValues() {
		super.populateWitDefaultValues();

		// The unit id is set before the ref id because the ref id is built from it.
		setUnitId(getDefaultUnitId());
		setFetchCheName("QC102");
		setOrigin("CLAD01");
		setOriginPositionEcsFormat("VESSEL.CLAD01.01.02.82");
		setDestination("APRN");
		setAutoDbPosApron("QCSTACK.QC102.C");
		setCvId("CLAD01"); // same as origin
		// With defaults this gives "QC102_TEST0000003_REF" when no non-blank default unit id is
		// configured.
		setQcRefId(getFetchCheName() + "_" + getUnitId() + "_REF");
		setQcTransId(500L);

		// The platform slot differs from its ECS string; main and portal trolley share slot
		// "QC102" and differ only by the M and P in their ECS strings.
		setLocSlotQcPlatform("QC102WC.1");
		setAutoDbPosQcPlatform("QCPLATFORM.QC102.WS.C");

		setLocSlotQcMainTrolley("QC102");
		setAutoDbPosQcMainTrolley("QCSPREADER.QC102.M.C.C");

		setLocSlotQcPortalTrolley("QC102");
		setAutoDbPosQcPortalTrolley("QCSPREADER.QC102.P.C.C");

		// Used by initYardAndChes when creating the QC CHE.
		setLocSlotQcTz("QC102T");
	}

	public void populateWitDefaultValuesForContainer(String inCtrId) {
		// Calls the base defaults directly, then sets the same values as populateWitDefaultValues,
		// differing only in the unit id.
		super.populateWitDefaultValues();
		if(inCtrId != null) {
			setUnitId(inCtrId);
		} else {
			setUnitId(getDefaultUnitId());
		}
		setFetchCheName("QC102");
		setOrigin("CLAD01");
		setOriginPositionEcsFormat("VESSEL.CLAD01.01.02.82");
		setDestination("APRN");
		setAutoDbPosApron("QCSTACK.QC102.C");
		setCvId("CLAD01"); // same as origin
		setQcRefId(getFetchCheName() + "_" + getUnitId() + "_REF");
		setQcTransId(500L);

		setLocSlotQcPlatform("QC102WC.1");
		setAutoDbPosQcPlatform("QCPLATFORM.QC102.WS.C");

		setLocSlotQcMainTrolley("QC102");
		setAutoDbPosQcMainTrolley("QCSPREADER.QC102.M.C.C");

		setLocSlotQcPortalTrolley("QC102");
		setAutoDbPosQcPortalTrolley("QCSPREADER.QC102.P.C.C");

		setLocSlotQcTz("QC102T");
	}

	private LocPosition getVesselPosition() {
		// Resolves a 20-foot position on carrier visit cvId at the origin slot in the thread
		// facility.
		return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, getCvId(), getOrigin(),
				null, EquipBasicLengthEnum.BASIC20);
	}

	private LocPosition getMainTrolleyPosition() {
		// Yard position for the main trolley slot under the yard location id, also sized as
		// 20-foot.
		return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, getYardLocId(), getLocSlotQcMainTrolley(),
				null, EquipBasicLengthEnum.BASIC20);
	}

	private LocPosition getQcPlatformPosition() {
		return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, getYardLocId(), getLocSlotQcPlatform(),
				null, EquipBasicLengthEnum.BASIC20);
	}

	// ------------------------------------------------------------
	// Getters
	// ------------------------------------------------------------

	public String getCvId() {
		return _cvId;
	}

	public String getLocSlotQcPlatform() {
		return _locSlotQcPlatform;
	}

	public String getLocSlotQcMainTrolley() {
		return _locSlotQcMainTrolley;
	}

	@Override
	public String getLocSlotQcPortalTrolley() {
		return _locSlotQcPortalTrolley;
	}

	public String getLocSlotQcTz() {
		return _locSlotQcTz;
	}

	public String getQcRefId() {
		// The fallback is rebuilt on every call, so it follows later changes to CHE name or unit
		// id until a value is stored.
		if (_qcRefId == null) {
			return getFetchCheName() + "_" + getUnitId() + "_REF";
		}
		return _qcRefId;
	}

	public void setQcRefId(String inQcRefId) {
		_qcRefId = inQcRefId;
	}

	public Long getQcTransId() {
		return _qcTransId;
	}

	public String getAutoDbPosQcTp() {
		return _autodbPosQcTp;
	}

	public String getAutoDbPosQcPlatform() {
		return _autodbPosQcPlatform;
	}

	public String getAutoDbPosQcMainTrolley() {
		return _autodbPosQcMainTrolley;
	}

	@Override
	public String getQcPortalTrolleyPositionEcsFormat() {
		// Overrides the base getter and returns the portal trolley ECS string held in the AutoDb
		// field.
		return _autodbPosQcPortalTrolley;
	}

	// ------------------------------------------------------------
	// Setters
	// ------------------------------------------------------------

	public void setCvId(String inCvId) {
		_cvId = inCvId;
	}

	public void setLocSlotQcPlatform(String inLocSlotQcPlatform) {
		_locSlotQcPlatform = inLocSlotQcPlatform;
	}

	public void setLocSlotQcMainTrolley(String inLocSlotQcMainTrolley) {
		_locSlotQcMainTrolley = inLocSlotQcMainTrolley;
	}

	public void setLocSlotQcPortalTrolley(String inLocSlotQcPortalTrolley) {
		_locSlotQcPortalTrolley = inLocSlotQcPortalTrolley;
	}

	public void setLocSlotQcTz(String inLocSlotQcTz) {
		_locSlotQcTz = inLocSlotQcTz;
	}

	public void setAutoDbPosQcTp(String inAutoDbPosQcTp) {
		_autodbPosQcTp = inAutoDbPosQcTp;
	}

	public void setAutoDbPosQcPlatform(String inAutoDbPosQcPlatform) {
		_autodbPosQcPlatform = inAutoDbPosQcPlatform;
	}

	public void setAutoDbPosQcMainTrolley(String inAutoDbPosQcMainTrolley) {
		_autodbPosQcMainTrolley = inAutoDbPosQcMainTrolley;
	}

	public void setAutoDbPosQcPortalTrolley(String inAutoDbPosQcPortalTrolley) {
		_autodbPosQcPortalTrolley = inAutoDbPosQcPortalTrolley;
	}

	public void setQcTransId(Long inQcTransId) {
		_qcTransId = inQcTransId;
	}

	public String getAutoDbPosApron() {
		return _autodbPosApron;
	}

	public void setAutoDbPosApron(String inAutoDbApronPosition) {
		_autodbPosApron = inAutoDbApronPosition;
	}

	public static String getDefaultUnitId() {
		// A non-blank static _defaultUnitId wins; otherwise "TEST0000003" is used.
		return (StringUtils.isNotBlank(_defaultUnitId)) ? _defaultUnitId: "TEST0000003";
	}
	// ------------------------------------------------------------
	// Members
	// ------------------------------------------------------------

	private final QcTasks _qcTasks = new QcTasks();

	// TEAMS positions: the same ECS-format strings as the AutoDb positions.

	/** TEAMS form of {@link #getAutoDbPosQcTp()}. */
	public String getTeamsPosQcTp() {
		return getAutoDbPosQcTp();
	}

	/** TEAMS form of {@link #getAutoDbPosQcPlatform()}. */
	public String getTeamsPosQcPlatform() {
		return getAutoDbPosQcPlatform();
	}

	/** Sets the TEAMS form, held as {@link #setAutoDbPosQcPlatform(String)}. */
	public void setTeamsPosQcPlatform(String inTeamsPosQcPlatform) {
		// TEAMS and AutoDb names share one field, so setting either changes what both getters
		// return.
		setAutoDbPosQcPlatform(inTeamsPosQcPlatform);
	}

	/** TEAMS form of {@link #getAutoDbPosQcMainTrolley()}. */
	public String getTeamsPosQcMainTrolley() {
		return getAutoDbPosQcMainTrolley();
	}

	/** TEAMS form of {@link #getQcPortalTrolleyPositionEcsFormat()}. */
	public String getTeamsPosQcPortalTrolley() {
		return getQcPortalTrolleyPositionEcsFormat();
	}
}
