package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Test data and setup for QC job
 */
public class BasicQcJobTestData extends BaseCntrMoveTestData {

	@Override
	protected void resetImpl() throws BizViolation {
		// tests call this to initialized/refresh the units/ITVs created by this class
		initYardAndChes();
		// Runs after initYardAndChes because initUnits reads _qcChe to find the point of work, and
		// _qcChe is only set there.
		initUnits();
	}

	/**
	 * Tests call this to initialized/refresh the state of the ITV's.  Should not be used for ASCs, QCs
	 *
	 * @throws BizViolation
	 */
	@Override
	public void resetCheStates() throws BizViolation {
		// Re-initializes only the ITVs named in _itvCheMap. The ASC and QC Ches are left as they
		// are.
		for (String itvName : _itvCheMap.keySet()) {
			ControlTestUtils.initAhtChe(itvName, _itvCheMap.get(itvName).getCheKind());
		}
	}

	@Override
	public void initYardAndChes() throws BizViolation {
		// The superclass yard setup runs first. Then the fixed ASC and QC Ches and any known ITVs
		// are purged before they are recreated.
		super.initYardAndChes();
		// To handle leftover tasks from the previous Test, purge QC101 since it is specifically used only by this
		//  TestData.
		ControlTestUtils.purgeChes(ASC_CHE_NAME, QC_CHE_NAME);
		// Guards the purge only. An empty map purges nothing, and the loop below then adds no
		// ITVs.
		if (_itvCheMap != null && !_itvCheMap.isEmpty()) {
			ControlTestUtils.purgeChes(_itvCheMap.keySet().toArray(new String[_itvCheMap.keySet().size()]));
		}
		_ascChe = ControlTestUtils.initAscBlockAndChe(ASC_STOWAGE_BLOCK_NAME, ASC_WSTZ_BLOCK_NAME, ASC_LSTZ_BLOCK_NAME, ASC_CHE_NAME);
		_qcChe = ControlTestUtils.initQcChe(QC_CHE_NAME, LOC_SLOT_QC_TZ);

		for (String itvName : _itvCheMap.keySet()) {
			// Each call appends to _itvChes and nothing here clears it, so repeated resets add
			// further entries for the same ITV names.
			_itvChes.add(ControlTestUtils.initAhtChe(itvName, _itvCheMap.get(itvName).getCheKind()));
		}
	}

	@Override
	public void initUnits(final Serializable inQcCheGkey, final Serializable inAscCheGkey, final Serializable inItvCheGkey) throws BizViolation {
		// A null gkey keeps the Che already held. The ITV Che is appended to _itvChes, never
		// replacing earlier entries.
		if (inQcCheGkey != null) {
			_qcChe = (Che) HibernateApi.getInstance().get(Che.class, inQcCheGkey);
		}
		if (inAscCheGkey != null) {
			_ascChe = (Che) HibernateApi.getInstance().get(Che.class, inAscCheGkey);
		}
		if (inItvCheGkey != null) {
			_itvChes.add((Che) HibernateApi.getInstance().get(Che.class, inItvCheGkey));
		}
		initUnits();
	}

	/**
	 * Initialize containers for the tests
	 *
	 * @throws BizViolation
	 */
	@Override
	public void initUnits() throws BizViolation {
		// Cleared on every unit init, so a test that wants an unknown AGV must call
		// setPresumedCntrIdIsAbsent(true) again after each reset.
		_presumedCntrIdIsAbsent = false;

		for (String unitId : _unitDataMap.keySet()) {
			// Removes units and refs left by an earlier run before the same ids are created again.
			// The ref comes from _unitRefMap and is null for any unit without a mapped ref.
			ControlTestUtils.purgeUnitAndRef(unitId, _unitRefMap.get(unitId));
			UnitYardVisit uyv = null;
			QcUnitTestData unitTestData = _unitDataMap.get(unitId);
			// Looked up for every unit but always for the same QC, so all units share one point of
			// work. This also refreshes the lazily cached value used by getPointOfWork.
			_pointOfWork = PointOfWork.findPointOfWorkByQCCheId(_qcChe.getCheId(), ContextHelper.getThreadYard());
			_powGkey = _pointOfWork.getPointofworkGkey();
			// Only LOAD and DISCH are planned. Any other move type stores no work instruction and
			// sets a null yard visit on the unit data.
			if (WqTypeEnum.LOAD.equals(unitTestData.getMoveType())) {
				// use YARD01ASC which has WSTZ
				uyv = ControlTestUtils.createUnitInYard(unitId, "4200", unitTestData.getOrigin());
				WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, unitTestData.getDestination(), _pointOfWork);
				_ctrWiMap.put(unitId, loadWi);
			} else if (WqTypeEnum.DISCH.equals(unitTestData.getMoveType())) {
				uyv = ControlTestUtils.createUnitOnVessel(unitId, "4200", CV_ID, unitTestData.getOrigin());
				WorkInstruction discWi = ControlTestUtils.planUnitDsch(uyv, unitTestData.getDestination(), _pointOfWork);
				_ctrWiMap.put(unitId, discWi);
			}
			unitTestData.setUnitYardVisit(uyv);
		}
		// Ensures the transfer queue exists once all units are planned, including when the unit
		// map is empty.
		ControlTestUtils.findOrCreateTransferQueue();
	}

	/**
	 * Returns logged in user context
	 *
	 * @return UserContext
	 */
	public UserContext getUserContext() {
		return _userContext;
	}

	/**
	 * Get the point of Work for the QC
	 *
	 * @return PointOfWork
	 */
	public PointOfWork getPointOfWork() {
		// Lazy lookup fills both _pointOfWork and _powGkey together, so _powGkey is set whenever
		// _pointOfWork is non-null. It needs _qcChe to be set first.
		if (_pointOfWork == null) {
			_pointOfWork = PointOfWork.findPointOfWorkByQCCheId(_qcChe.getCheId(), ContextHelper.getThreadYard());
			_powGkey = _pointOfWork.getPointofworkGkey();
		}
		return _pointOfWork;
	}

	/**
	 * Get the point of Work gkey for the QC
	 *
	 * @return Long
	 */
	public Long getPowGkey() {
		if (_pointOfWork == null) {
			_pointOfWork = PointOfWork.findPointOfWorkByQCCheId(_qcChe.getCheId(), ContextHelper.getThreadYard());
			_powGkey = _pointOfWork.getPointofworkGkey();
		}
		return _powGkey;
	}

	/**
	 * Returns true if the current work instruction is a load move.
	 *
	 * @return Boolean
	 */
	@SuppressWarnings("ConstantConditions")
	private Boolean isLoadMove() {
		// False when no work instruction is recorded for the tagged container.
		WorkInstruction wi = _ctrWiMap.get(getTaggedContainer());
		if (wi != null && WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the current work instruction is a discharge move.
	 *
	 * @return Boolean
	 */
	@SuppressWarnings("ConstantConditions")
	private Boolean isDischargeMove() {
		WorkInstruction wi = _ctrWiMap.get(getTaggedContainer());
		if (wi != null && WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create a Default QC Job based on test data
	 *
	 * @return BasicQcJobTestData
	 */
	public static BasicQcJobTestData getQcJobDefaultTestData() {
		BasicQcJobTestData testData = new BasicQcJobTestData();
		testData.populateWitDefaultValues();
		//create data for test data
		try {
			// A BizViolation is only logged, so the returned object may be partly initialized.
			// Callers get no exception.
			testData.reset();
		} catch (BizViolation inBizViolation) {
			LOGGER.error("Error initializing test data:" + inBizViolation.getMessage());
		}
		return testData;
	}

	/**
	 * Trigger a QC Move
	 *
	 * @throws BizViolation
	 */
	public WorkAssignment dispatchQcMove() throws BizViolation {
		String unitId = getUnitId();
		EciPosition eciPosition = null;
		// With no presumed container id, the move is dispatched from the unknown-AGV position, so
		// the crane gets a job without a known container.
		if (_presumedCntrIdIsAbsent) {
			unitId = null;
			eciPosition = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(),
					AUTODB_POS_UNKNOWN_AGV);
		} else {
			eciPosition = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(),
					AUTODB_POS_AGV);
		}
		// Checked after the AGV choice so a discharge always starts from the vessel origin
		// position, whatever _presumedCntrIdIsAbsent says.
		if(isDischargeMove()){
			eciPosition = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(),
					getOriginPositionEcsFormat());
		}
		// The position argument is null when no EciPosition was resolved. The transaction id goes
		// out as text, so the default 100 is sent as "100".
		return getControlDispatcher().dispatchQcAssignment(_qcChe, getQcRefId(), String.valueOf(getQcTransId()),
				null, null, eciPosition != null ? eciPosition.getLocPosition() : null, ArgoUtils.timeNow());
	}

	/**
	 * Send QC crane lift Offing command to lift from ITV to main trolley
	 *
	 * @throws BizViolation
	 */
	public void mainTrolleyLiftContainerOffAgv(WorkAssignment inWorkAssignment) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inWorkAssignment, getUnitId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getPosOnItvEcsFormat()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()), EciCraneLiftMode.SINGLE, null, new Date());
	}

	/**
	 * Send QC crane lift Setting command to lift from main trolley to automation DB position
	 *
	 * @throws BizViolation
	 */
	public void mainTrolleySetInPosition(WorkAssignment inWorkAssignment, String inAutoDbSetLocation) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inWorkAssignment, getUnitId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()),
				getEciPositionFor(inAutoDbSetLocation), EciCraneLiftMode.SINGLE, null, new Date());
	}

	/**
	 * Send QC crane lift offing command to lift container from 40slot VESSEL BAY to Automation DB Crane Trolley position.
	 *
	 * @param inFetchWa
	 * @throws BizViolation
	 */
	public void moveFromVesselToMainTrolley(WorkAssignment inFetchWa) throws BizViolation {
		_qcTasks.processQcUnknownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getOriginPositionEcsFormat()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()), EciCraneLiftMode.SINGLE, new Date());
	}

	/**
	 * Send QC crane lift Setting command to lift container from 40slot automation DB position to 40slot QC Platform position.
	 *
	 * @param inFetchWa
	 * @throws BizViolation
	 */
	public void moveFromMainTrolleyToQcPlatform(WorkAssignment inFetchWa)
			throws BizViolation {
		_qcTasks.processQcUnknownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()),
				getEciPositionFor(getAutoDbPosQcPlatform()), EciCraneLiftMode.SINGLE, new Date());
	}

	/**
	 * Send QC crane lift Setting command to lift container from 40slot automation DB position to APRON position.
	 * This is for Discharge Move when a new container arrives from Vessel at the 40slot Crane Trolley position.
	 *
	 * @param inFetchWa
	 * @throws BizViolation
	 */
	public void moveFromMainTrolleyToApron(WorkAssignment inFetchWa)
			throws BizViolation {
		// With no work instructions linked yet, the crane has not identified the container, so the
		// unknown-container handler is used. Once identification has linked a WI, the
		// known-container handler must be used instead.
		if (ControlUtils.listWisForWa(inFetchWa).isEmpty()) { // Container Identification hasn't happened so far
			_qcTasks.processQcUnknownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
					getEciPositionFor(getAutoDbPosQcMainTrolley()),
					getEciPositionFor(getAutoDbPosApron()), EciCraneLiftMode.SINGLE, new Date());
		} else { // Container Identification already done
			_qcTasks.processQcKnownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
					getEciPositionFor(getAutoDbPosQcMainTrolley()),
					getEciPositionFor(getAutoDbPosApron()), EciCraneLiftMode.SINGLE, null, new Date());
		}
	}

	/**
	 * Send QC crane lift Setting command to lift container from APRON position to 40slot Crane Trolley position.
	 *
	 * @param inFetchWa
	 * @throws BizViolation
	 */
	public void moveFromApronToMainTrolley(WorkAssignment inFetchWa)
			throws BizViolation {
		// TODO need to verify if this applies to actual cranes... probably not!
		_qcTasks.processQcUnknownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosApron()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()), EciCraneLiftMode.SINGLE, new Date());
	}

	/**
	 * Send QC crane lift Setting command to lift container from 40slot QC Platform position to QC Portal Trolley position.
	 *
	 * @param inFetchWa
	 * @throws BizViolation
	 */
	public void moveFromQcPlatformToQcPortalTrolley(
			WorkAssignment inFetchWa) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcPlatform()),
				getEciPositionFor(getQcPortalTrolleyPositionEcsFormat()), EciCraneLiftMode.SINGLE, null, new Date());
	}

	/**
	 * Transfer from 40' Apron to Itv
	 *
	 * @param inFetchWa
	 * @throws BizViolation
	 */
	public void moveFromApronToAgv(
			WorkAssignment inFetchWa) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosApron()),
				getEciPositionFor(getPosOnItvEcsFormat()), EciCraneLiftMode.SINGLE, null, new Date());
	}

	/**
	 * Handle explicit QC crane move update for completing the ongoing QC move for a container
	 *
	 * @throws BizViolation
	 */
	public void completeQcMove(WorkAssignment inFetchWa) throws BizViolation {
		Date commandsUpdateTime = Calendar.getInstance().getTime();
		_qcTasks.processQcKnownCntrOffQc(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()), commandsUpdateTime);
	}

	/**
	 * Reports the tagged unit id as the identified container, with the measured weight in kg
	 * (default 5000) passed as a Double.
	 */
	public void identifyContainer(WorkAssignment inFetchWa) throws BizViolation {
		_qcTasks.processQcUnknownCntrIdentified(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()), getUnitId(), null,
				new Double(getContainerMeasuredWeightKg()), EciCraneLiftMode.SINGLE);
	}

	/**
	 * Complete the move for the container moving from 40' Vessel to ITV
	 *
	 * @throws BizViolation
	 */
	@Override
	public void completeQcMoveCtrFromVesselToItv(WorkAssignment inFetchWa, boolean inIdentifyCtr) throws BizViolation {
		moveFromVesselToMainTrolley(inFetchWa);
		if (inIdentifyCtr) {
			identifyContainer(inFetchWa);
		}
		moveFromMainTrolleyToAgv(inFetchWa, getEciPositionFor(getPosOnItvEcsFormat()));
		completeQcMove(inFetchWa);
	}

	@Override
	public void completeQcMoveKnownCtrFromVesselToQcLane(final WorkAssignment inFetchWa) throws BizViolation {
		moveFromVesselToMainTrolley(inFetchWa);
		identifyContainer(inFetchWa);
		moveFromMainTrolleyToQcLane(inFetchWa, getEciPositionFor(getAutoDbPosQcTp()));
		completeQcMove(inFetchWa);
	}

	@Override
	public void completeQcMoveUnknownCtrFromVesselToQcLane(final WorkAssignment inFetchWa) throws BizViolation {
		moveFromVesselToMainTrolley(inFetchWa);
		moveUnknownFromMainTrolleyToQcLane(inFetchWa, getEciPositionFor(getAutoDbPosQcTp()));
	}

	public void moveFromMainTrolleyToAgv(WorkAssignment inFetchWa, EciPosition inAgvPosition) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inFetchWa,
				getQcRefId(),
				String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()),
				inAgvPosition,
				EciCraneLiftMode.SINGLE,
				null,
				new Date()
		);
	}

	public void moveFromMainTrolleyToQcLane(WorkAssignment inFetchWa, EciPosition inQcLanePosition) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inFetchWa,
				getQcRefId(), String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()),
				inQcLanePosition, EciCraneLiftMode.SINGLE,
				null,
				new Date()
		);
	}

	public void moveUnknownFromMainTrolleyToQcLane(WorkAssignment inFetchWa, EciPosition inQcLanePosition)
			throws BizViolation {
		_qcTasks.processQcUnknownCntrHandled(inFetchWa,
				getQcRefId(),
				String.valueOf(getQcTransId()),
				getEciPositionFor(getAutoDbPosQcMainTrolley()),
				inQcLanePosition,
				EciCraneLiftMode.SINGLE,
				new Date()
		);
	}

	private IQcMoveManager getQcMoveMgr() {
		return (IQcMoveManager) Roastery.getBean("qcMoveManager");
	}

	@Override
	@NotNull
	public WorkAssignment getCarryWaFromWi() {
		// Expects a work instruction recorded for the tagged container.
		// getCarryWiForTaggedContainer returns null when none is tagged or mapped.
		WorkInstruction wi = getCarryWiForTaggedContainer();
		if (wi.getWiItvWorkAssignment() != null) {
			return wi.getWiItvWorkAssignment();
		}
		return null;
	}

	protected WorkInstruction getCarryWiForTaggedContainer() {
		if (getTaggedContainer() != null) {
			return _ctrWiMap.get(getTaggedContainer());
		}
		return null;
	}

	@Override
	public void assertCarryWaWiCheStates(WaStatusEnum inExpectedWaStatus,
										 WiMoveStageEnum inExpectedWiMoveStage,
										 CheJobStepStateEnum inExpectedCheJobStepState) {
		// Delegates with no expected suspend state.
		assertCarryWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, null, inExpectedCheJobStepState);
	}


	@Override
	public void assertCarryWaWiCheStates(WaStatusEnum inExpectedWaStatus,
										 WiMoveStageEnum inExpectedWiMoveStage,
										 WiSuspendStateEnum inExpectedWiSuspendStateEnum,
										 CheJobStepStateEnum inExpectedCheJobStepState) {
	}

	@Override
	public void assertCarryWaCheStates(WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inExpectedCheJobStepState) {
	}

	@Override
	public WorkAssignment initiateQcMove() throws BizViolation {
		return dispatchQcMove();
	}

	@Override
	public String getUnitId() {
		// Every crane command acts on the tagged container, so a test switches containers with
		// setTaggedContainer.
		return getTaggedContainer();
	}

	@Override
	public void populateWitDefaultValues() {
		super.populateWitDefaultValues();
		// The tagged id matches the key used in addUnitTestData below, so _ctrWiMap lookups for
		// the tagged container find the WI planned in initUnits.
		setTaggedContainer(BasicQcJobTestData.UNIT_ID);
		// New structures for supporting multiple container moves and multiple ITVs.
		addUnitTestData(UNIT_ID, WqTypeEnum.LOAD, null, ORIGIN,
				DESTINATION, AUTODB_POS_ORIGIN, AUTODB_POS_DESTINATION);
		addItvTestData(AGV_CHE_NAME, CheKindEnum.AGV, AUTODB_POS_AGV);

		// Other variable values, whose purpose doesn't change based on unit ID
		setQcRefId(QC_REF_ID);
		setQcTransId(QC_TRANS_ID);
		setLocSlotQcPlatform(LOC_40SLOT_QC_PLATFORM);
		setAutoDbPosQcPlatform(AUTODB_POS_QC_PLATFORM);
		setLocSlotQcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);
		setAutoDbPosQcMainTrolley(AUTODB_40POS_QC_MAIN_TROLLEY);
		setLocSlotQcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);
		setAutoDbPosQcPortalTrolley(AUTODB_40POS_QC_PORTAL_TROLLEY);
		setLocSlotQcTz(LOC_SLOT_QC_TZ);
		setAutoDbPosQcTp(AUTODB_POS_QC_TP);
	}

	/**
	 * The automation DB origin and destination arguments are accepted, but only id, move type,
	 * yard visit, origin and destination are stored. A unit id already present is replaced.
	 */
	public void addUnitTestData(String inUnitId, WqTypeEnum inMoveType, UnitYardVisit inUyv, String inOrigin,
								String inDest, String inOriginAutoDb, String inDestAutoDb) {
		QcUnitTestData unitTestData = new QcUnitTestData();
		unitTestData.setUnitId(inUnitId);
		unitTestData.setMoveType(inMoveType);
		unitTestData.setUnitYardVisit(inUyv);
		unitTestData.setOrigin(inOrigin);
		unitTestData.setDestination(inDest);
		_unitDataMap.put(inUnitId, unitTestData);
	}

	/**
	 * Keyed by ITV name, so adding the same name twice replaces the earlier entry. initYardAndChes
	 * creates one Che per key.
	 */
	public void addItvTestData(String inItvName, CheKindEnum inCheKind, String inPositionAutoDb) {
		QcItvTestData itvTestData = new QcItvTestData();
		itvTestData.setItvName(inItvName);
		itvTestData.setCheKind(inCheKind);
		itvTestData.setPositionAutoDb(inPositionAutoDb);
		_itvCheMap.put(inItvName, itvTestData);
	}

	protected class QcUnitTestData {
		String _unitId;
		WqTypeEnum _moveType;
		UnitYardVisit _unitYardVisit;
		String _origin;
		String _destination;
		String _originAutoDb;
		String _destinationAutoDb;


		public String getUnitId() {
			return _unitId;
		}

		public void setUnitId(final String inUnitId) {
			_unitId = inUnitId;
		}

		public WqTypeEnum getMoveType() {
			return _moveType;
		}

		public void setMoveType(final WqTypeEnum inMoveType) {
			_moveType = inMoveType;
		}

		public UnitYardVisit getUnitYardVisit() {
			return _unitYardVisit;
		}

		public void setUnitYardVisit(final UnitYardVisit inUnitYardVisit) {
			_unitYardVisit = inUnitYardVisit;
		}

		public String getOrigin() {
			return _origin;
		}

		public void setOrigin(final String inOrigin) {
			_origin = inOrigin;
		}

		public String getDestination() {
			return _destination;
		}

		public void setDestination(final String inDestination) {
			_destination = inDestination;
		}

		public String getOriginAutoDb() {
			return _originAutoDb;
		}

		public void setOriginAutoDb(final String inOriginAutoDb) {
			_originAutoDb = inOriginAutoDb;
		}

		public String getDestinationAutoDb() {
			return _destinationAutoDb;
		}

		public void setDestinationAutoDb(final String inDestinationAutoDb) {
			_destinationAutoDb = inDestinationAutoDb;
		}
	}

	protected class QcItvTestData {
		String _itvName;
		CheKindEnum _cheKind;

		String _positionAutoDb;


		public String getItvName() {
			return _itvName;
		}

		public void setItvName(final String inItvName) {
			_itvName = inItvName;
		}

		public CheKindEnum getCheKind() {
			return _cheKind;
		}

		public void setCheKind(final CheKindEnum inCheKind) {
			_cheKind = inCheKind;
		}

		public String getPositionAutoDb() {
			return _positionAutoDb;
		}

		public void setPositionAutoDb(final String inPositionAutoDb) {
			_positionAutoDb = inPositionAutoDb;
		}
	}


	// TODO General rule: consider moving to BaseTestData all setter/getters and values that could apply to any test data object
	// TODO Consider moving all the position-related constants to a BaseMovePositions class

	public String getPosOnItvEcsFormat() {
		return getPosOnItvEcsFormat(false);
	}

	/**
	 * Only the ECI form is rewritten, for example "AGV.AGV01.C.F" becomes "AHT.AGV01.C.F". Without
	 * the flag the stored value is returned as is, and may be null.
	 */
	public String getPosOnItvEcsFormat(boolean inWantEciPositionFormat){
		if(inWantEciPositionFormat && _posOnItvEcsFormat != null){
			// TODO need to make this generic
			return _posOnItvEcsFormat.replace("AGV.", "AHT.");
		}
		return _posOnItvEcsFormat;
	}

	public void setPresumedCntrIdIsAbsent(boolean inIsLoadFromUnknownAgv) {
		this._presumedCntrIdIsAbsent = inIsLoadFromUnknownAgv;
	}

	public String getLocSlotQcPlatform() {
		return _locSlotQcPlatform;
	}

	public String getLocSlotQcMainTrolley() {
		return _locSlotQcMainTrolley;
	}
	public String getLocSlotQcTz() {
		return _locSlotQcTz;
	}

	public String getLocSlotQcPortalTrolley() {
		return _locSlotQcPortalTrolley;
	}

	public Long getQcTransId() {
		return _qcTransId;
	}

	public String getOriginAscBlockName() {
		return _originAscBlockName;
	}

	public String getOriginAscBlockTzName() {
		return _originAscBlockTzName;
	}

	public String getOriginTzName() {
		return getOriginAscBlockTzName();
	}

	public String getOriginTzPosition() {
		return _originTzPosition;
	}

	public String getOriginTzPosPart(int inDex) {
		// The assertion only runs with assertions enabled. Otherwise a null parts object fails on
		// getPart.
		assert _originTzPosParts != null : "originTzPos parts not set";
		return _originTzPosParts.getPart(inDex);
	}

	/**
	 * Keeps _originTzPosition in step with the parts it was formatted from.
	 */
	public void setOriginTzPosParts(@NotNull PositionParts inParts) {
		_originTzPosParts = inParts;
		setOriginTzPosition(inParts.format());
	}

	public String getAutoDbPosWsTzSlot() {
		return _autodbPosWsTzSlot;
	}

	public String getAutoDbAscPosWsTzSlot() {
		return _autodbAscPosWsTzSlot;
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

	public String getQcPortalTrolleyPositionEcsFormat() {
		return _autodbPosQcPortalTrolley;
	}

	public void setOriginAscBlockName(String inOriginAscBlockName) {
		_originAscBlockName = inOriginAscBlockName;
	}

	public void setOriginAscBlockTzName(String inOriginAscBlockTzName) {
		_originAscBlockTzName = inOriginAscBlockTzName;
	}

	public void setOriginTzPosition(String inOriginTzPosition) {
		_originTzPosition = inOriginTzPosition;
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

	public void setAutoDbPosWsTzSlot(String inAutoDbPosWsTzSlot) {
		_autodbPosWsTzSlot = inAutoDbPosWsTzSlot;
	}

	public void setAutoDbAscPosWsTzSlot(String inAutoDbAscPosWsTzSlot) {
		_autodbAscPosWsTzSlot = inAutoDbAscPosWsTzSlot;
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

	public void setQcTransId(final Long inQcTransId) {
		_qcTransId = inQcTransId;
	}

	public String getOriginPositionEcsFormat() {
		return _ecsPosOrigin;
	}

	public void setOriginPositionEcsFormat(final String inEcsPosOrigin) {
		this._ecsPosOrigin = inEcsPosOrigin;
	}

	public void setPosOnItvEcsFormat(final String inPosOnItvEcsFormat) {
		this._posOnItvEcsFormat = inPosOnItvEcsFormat;
	}

	public String getAutoDbPosApron() {
		return _autodbPosApron;
	}

	public void setAutoDbPosApron(String inAutoDbApronPosition) {
		 _autodbPosApron = inAutoDbApronPosition;
	}

	public void setContainerMeasuredWeight(final int inContainerMeasuredWeight) {
		this._containerWeight = inContainerMeasuredWeight;
	}

	public int getContainerMeasuredWeightKg() {
		return _containerWeight;
	}

	public String getOrigin() {
		return _origin;
	}

	public void setOrigin(final String inOrigin) {
		this._origin = inOrigin;
	}

	public String getDestination() {
		return _destination;
	}

	public void setDestination(final String inDestination) {
		this._destination = inDestination;
	}

	public String getQcRefId() {
		// Without an explicit id, it is derived from the tagged unit. For example, "TEST0000001"
		// gives "QC101_TEST0000001_REF", the same as QC_REF_ID.
		if (_qcRefId == null) {
			return "QC101_" + getUnitId() + "_REF";
		}
		return _qcRefId;
	}

	public void setQcRefId(final String inQcRefId) {
		this._qcRefId = inQcRefId;
	}

	public String getTaggedContainer() {
		return _taggedContainer;
	}

	public void setTaggedContainer(final String inTaggedContainer) {
		_taggedContainer = inTaggedContainer;
	}


///// Private data
	// Fields that can have only one value per ContainerId
	protected Map<String, WorkInstruction> _ctrWiMap = new HashMap<>();
	protected String _taggedContainer;

	/**
	 * Keyed by ITV name. The keys drive Che creation, purging and resetCheStates.
	 */
	protected Map<String, QcItvTestData> _itvCheMap = new HashMap<>();
	protected Map<String, QcUnitTestData> _unitDataMap = new HashMap<>();
	protected Map<String, String> _unitRefMap = new HashMap<>();

	// ITV Position (for Transfer) in a format that can be used by both ECS
	// and CTPS (automation DB)
	// e.g. AGV.TIB02.C.F (ECS format, as when sent to ITV in Transfer order
	//      AGV.TIB02.C.FL (as reported by ITV when at the QC/ASC, for discharge CTs; also before "setting" in QC Platform)

	// For ASC, to/from MAINTROLLEY refer to the ASC boom LANDSIDE position; TOP PICK refers to WSTZ/LSTZ

	// For QC, to/from AGV refers to the QC Waterside position; TOP PICK refers to the QC TZ
	// To/from MAINTROLLEY refer to the QC MAINTROLLEY position
	// To/from PORTALTROLLEY refers to the QC PORTALTROLLEY position

	protected String _posOnItvEcsFormat;

	private String _autodbPosApron;

	/**
	 * Measured weight in kg reported on identification, 5000 unless a test sets it.
	 */
	private int _containerWeight = 5000;

	private String _origin;

	private String _destination;

	private Long _powGkey;
	// The origin ASC block
	private String _originAscBlockName;
	// The origin TZ, which can be on WS/LS side
	private String _originAscBlockTzName;
	// Position on origin TZ, may be null for some tasks
	private String _originTzPosition;
	// Parsed parts of _originTzPos, may be null
	private PositionParts _originTzPosParts;


	// QC locations
	private String _locSlotQcPlatform;          // 40' locSlot string QC 40' platform
	private String _locSlotQcMainTrolley;       // 40' locSlot string QC Main Trolley
	private String _locSlotQcPortalTrolley;     // 40' locSlot string QC Portal Trolley
	private String _locSlotQcTz;                // locSlot string QC TZ

	// ASC Top Pick slot positions, in automation DB format (WSTP.block.bay)
	private String _autodbPosWsTzSlot;
	// ASC Longitudinal bus WS TZ slot position
	private String _autodbAscPosWsTzSlot;

	// QC Top Pick Position - special for QC
	private String _autodbPosQcTp;

	private String _autodbPosQcPlatform;
	private String _autodbPosQcMainTrolley;
	private String _autodbPosQcPortalTrolley;

	// Unique trans id of the current transfer/pick transaction.
	// Translates as "COMMANDS.SEQNUM"
	private Long _qcTransId;

	// The unique reference ID that identifies the QC job
	private String _qcRefId;

	// A flag that sees if the test will attempt to have AGVs that have no
	// namecards or refid
	// Examples are transfer to QC and discharge from QC
	// Set this in your test using
	// _containerTestData.setPresumedCntrIdIsAbsent(true);
	private boolean _presumedCntrIdIsAbsent;
	private String _ecsPosOrigin;

	protected Che _ascChe;
	protected Che _qcChe;
	protected List<Che> _itvChes = new ArrayList<>();

	/**
	 * Purged and recreated on every yard init, so no other test data may rely on QC101 state
	 * surviving a reset.
	 */
	public static final String QC_CHE_NAME = "QC101";
	public static final String ASC_CHE_NAME = "ASC01";
		public static final String ASC_STOWAGE_BLOCK_NAME = "01ASC";
		public static final String ASC_WSTZ_BLOCK_NAME = "01WS";
		public static final String ASC_LSTZ_BLOCK_NAME = "01LS";

	public static final String LOC_SLOT_QC_TZ = "QC101T";
	public static final Long QC_TRANS_ID = 100L; // arbitrary number, not real

	// Test data constants

	// TD1: Discharge WI. ITV Transfer from AGV TO QC, then to Apron, back to ITV
	public static final String UNIT_ID = "TEST0000001";
	public static final String AGV_CHE_NAME = "AGV01";
	public static final String CV_ID = "C11";
	public static final String ORIGIN = "010141.1";
	private static final String BAY = "01";
	private static final String TWIN_BAY = "01";
	private static final String ROW = "01";
	private static final String TIER = "82";
	public static final String DESTINATION = "010182";
	public static final String TWIN_DESTINATION = "010182";
	public static final String ASC_WSTZ_SLOT = "010421.1";
	public static final String LOC_40SLOT_QC_PLATFORM = "QC101WC.1";
	public static final String LOC_SLOT_QC_MAIN_TROLLEY = "QC101";
	public static final String LOC_SLOT_QC_PORTAL_TROLLEY = "QC101";
	public static final String LOC_SLOT_AGV = "AGV01.C.F";
	public static final String AUTODB_POS_ORIGIN = "YARD.01ASC.1.014.1";
	public static final String AUTODB_POS_DESTINATION = "VESSEL." + CV_ID + "." + BAY + "." + ROW + "." + TIER;
	public static final String AUTODB_POS_WSTZ_SLOT = "WSTP.01WS.1";        // automation DB format
	public static final String AUTODB_ASC_POS_WSTZ_SLOT = "WSTP.01WS.1";
	public static final String AUTODB_POS_VESSEL = "VESSEL.C11.01.01.82";
	public static final String AUTODB_POS_QC_TP = "QCTP.QC101";
	public static final String AUTODB_POS_QC_PLATFORM = "QCPLATFORM.QC101.WS.C";
	public static final String AUTODB_POS_QC_QCSTACK = "QCSTACK.QC101.C";
	public static final String AUTODB_40POS_QC_MAIN_TROLLEY = "QCSPREADER.QC101.M.C.C";        // C implied our CTPS simulator
	public static final String AUTODB_40POS_QC_PORTAL_TROLLEY = "QCSPREADER.QC101.P.C.C";
	public static final String AUTODB_POS_AGV = "AGV.AGV01.C.F";
	public static final String AUTODB_POS_UNKNOWN_AGV = "AGV.UNKNOWN";
	public static final String AUTODB_POS_QCSTACK = "QCSTACK.QC101.C";
	/**
	 * Equals the fallback built by getQcRefId for UNIT_ID.
	 */
	public static final String QC_REF_ID = "QC101_TEST0000001_REF";

	public static final String SHIP_FILE = "testdata/APL.C11.nsd";

	/**
	 * Captured once, from the thread that constructs this object.
	 */
	private final UserContext _userContext = ContextHelper.getThreadUserContext();
	private PointOfWork _pointOfWork;

	private final QcTasks _qcTasks = new QcTasks();
	private final AgvTasks _agvTasks = new AgvTasks();

}
