/*
 * Builds and drives the test data for a vessel load of one container, in which an ASC fetches it,
 * an AGV carries it and a QC puts it. populateWitDefaultValues fills in names, slots and
 * ECS-format positions. resetImpl then creates the ASC block and the CHEs, creates the unit in the
 * yard and plans its load. Later calls step the laden AGV to the QC, dispatch the QC assignment
 * and report the QC lift and set events. Block and CHE gkeys and unit and work-instruction gkeys
 * are shared with the base class, so the defaults must be set before the reset and the CHEs must
 * exist before initUnits runs.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * A collection of names, sets, parts, and state.
 *
 * Besides basic container move stuff from the base class (BaseSingleCntrMoveTestData),
 * this class provides a single-container vessel load job: ASC fetch, AGV carry and QC put.
 */
public class BasicVesselLoadJobTestData extends BaseSingleCntrMoveTestData {

    public static final String UNIT_ID = "TEST0000001";

    /**
     * Default CHE names that populateWitDefaultValues applies; initYardAndChes purges and then
     * recreates CHEs under these names.
     */
    public static final String FETCH_CHE_NAME = "ASC01";
    public static final String PUT_CHE_NAME = "QC101";
    public static final String CARRY_CHE_NAME = "AGV01"; 

    /**
     * Carrier visit id that initUnits passes to planUnitLoad as the vessel the unit is loaded
     * onto.
     */
    public static final String CV_ID = "C11";
    /**
     * Yard slot where initUnits creates the unit; DESTINATION below is the planned load position.
     */
    public static final String ORIGIN = "010141.1";
    private static final String BAY = "01";
    private static final String ROW = "01";
    private static final String TIER = "82";
    public static final String DESTINATION = "010182";

    /**
     * The fetch CHE's stowage block and its transfer-zone block, both created by
     * initAscBlockAndChe.
     */
    public static final String ASC_STOWAGE_BLOCK_NAME = "01ASC";
    public static final String ASC_WSTZ_BLOCK_NAME = "01WS";
    public static final String ASC_WSTZ_SLOT = "010421.1";

    // There might be multiple LocSlots. Here are the named ones.
    public static final String LOC_SLOT_QC_PLATFORM = "QC101WC.1";
    /**
     * Default location slots for the QC main trolley and portal trolley.
     */
    public static final String LOC_SLOT_QC_MAIN_TROLLEY = "QC101";
	public static final String LOC_SLOT_QC_PORTAL_TROLLEY = "QC101";
    public static final String LOC_SLOT_AGV = "AGV01.C.F";
    /**
     * Location slot where initQcChe places the QC CHE.
     */
    public static final String LOC_SLOT_QC_TZ = "QC101T";

    //  Autodb position strings
    public static final String AUTODB_POS_ORIGIN = "YARD.01ASC.1.014.1";
    /**
     * ECS-format position strings that are turned into ECI positions through getEciPositionFor or
     * getEciPositionFromPos.
     */
    public static final String AUTODB_POS_DESTINATION = "VESSEL.C11.01.01.82";
    public static final String AUTODB_POS_WSTZ_SLOT = "WSTP.01WS.1";
    public static final String AUTODB_ASC_POS_WSTZ_SLOT = "WSTP.01WS.1";
    public static final String AUTODB_POS_VESSEL = "VESSEL.C11.01.01.82";
    public static final String AUTODB_POS_QC_TP = "QCTP.QC101";
    public static final String AUTODB_POS_QC_PLATFORM = "QCPLATFORM.QC101.WS.C";
    public static final String AUTODB_POS_QC_QCSTACK = "QCSTACK.QC101.C";
    public static final String AUTODB_POS_QC_MAIN_TROLLEY = "QCSPREADER.QC101.M.C.C";
	public static final String AUTODB_POS_QC_PORTAL_TROLLEY = "QCSPREADER.QC101.P.C.C";
    public static final String AUTODB_POS_AGV = "AGV.AGV01.C.F";

    /**
     * Position that dispatchQcMove uses when no presumed container id is sent.
     */
    public static final String AUTODB_POS_UNKNOWN_AGV = "AGV.UNKNOWN";
    public static final String AUTODB_POS_QCSTACK = "QCSTACK.QC101.C";

	// Default QC ref id (job execution id) for the QC move.
    // Depending on what the test is doing, it may be appropriate to overwrite the default qcRefId.
    public static final String QC_REF_ID = "QC101_TEST0000001_REF";

    /**
     * CHEs come first because initUnits looks up the put CHE's point of work and sets the carry
     * CHE on the work instruction.
     */
    @Override
    protected void resetImpl() throws BizViolation {
        initYardAndChes();
        initUnits();
    }

	@Override
    public void initYardAndChes() throws BizViolation {
        // After the base setup the CHE gkeys must still be null, so a second call without clearing
        // them fails these assertions.
        super.initYardAndChes();
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);
        // Purging before creating stops CHEs left from an earlier run from clashing with the new
        // ones.
        ControlTestUtils.purgeChes(getFetchCheName(), getCarryCheName(), getPutCheName());
        _fetchCheGkey = ControlTestUtils.initAscBlockAndChe(
            getOriginAscBlockName(), getOriginAscBlockTzName(), null, getFetchCheName()).getCheGkey();
        // Read after initAscBlockAndChe, because that call creates the transfer-zone block.
        _originTzBlockGkey = getBlockGkey(getOriginAscBlockTzName());
        _carryCheGkey = ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV).getCheGkey();
		// The QC CHE starts at the QC transfer-zone slot.
		Che qcChe = ControlTestUtils.initQcChe(getPutCheName(), getLocSlotQcTz());
		_putCheGkey = qcChe.getCheGkey();
    }

    @Override
    public void resetCheStates() throws BizViolation {

        // set che states about as needed
        ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV);

        // Only the AGV and ASC states are reset here; the QC CHE is left as it is.
        ControlTestUtils.initAscChe(getFetchCheName());
    }

    @Override
    public void initUnits() throws BizViolation {

        // Cleared on every init, so dispatchQcMove sends the unit id unless a test calls
        // setPresumedCntrIdIsAbsent after initUnits.
        _presumedCntrIdIsAbsent = false;

        // Removes any earlier unit and QC reference with the same ids so that creating them again
        // does not collide.
        ControlTestUtils.purgeUnitAndRef(getUnitId(), getQcRefId());

		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), getUnitEquipTypeId(), getOrigin());
		_uyvGkey = uyv.getUyvGkey();
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		// Container length comes from the nominal length of the new facility visit.
		setContainerLength(getUnitNominalLength(ufv));
		_ufvGkey = ufv.getUfvGkey();

        // Needs the put CHE to exist, so initYardAndChes or the overload that takes gkeys must run
        // first.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(getPutChe().getCheId(), ContextHelper.getThreadYard());

        // Only the work instruction exists so far; the carry work assignment stays null, and
        // getCarryWaFromWi later finds it from the instruction once one is dispatched.
        _carryWiGkey = ControlTestUtils.planUnitLoad(uyv, getCvId(), getDestination(), pow).getWiGkey();
        _carryWaGkey = null;

        // The carry WI is intended for the carry CHE
        getCarryWi().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());

        // Makes sure a transfer queue exists before any dispatching.
        ControlTestUtils.findOrCreateTransferQueue();
    }

    @Override
    public void initUnits(Serializable inFetchCheGkey, Serializable inCarryCheGkey, Serializable inPutCheGkey) throws BizViolation {
        // Overload for CHEs created elsewhere; the assertions stop it from overwriting gkeys that
        // are already set.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);
        _fetchCheGkey = inFetchCheGkey;
        _carryCheGkey = inCarryCheGkey;
        _putCheGkey = inPutCheGkey;
        initUnits();
    }

    /**
     * Arrives the laden AGV at the QC and dispatches the QC move.
     */
    @Override
    public WorkAssignment initiateQcMove() throws BizViolation {

        LOGGER.info("initiateQcMove(" + getPutChe().getCheShortName() + ", " + ControlUtils.describeWi(getCarryWi()) + ")");

        // Now the AGV has arrived at the QC, with a payload.
    	arriveAgvAtQcToUnload();

        return dispatchQcMove();
    }

    /**
     * Runs the laden AGV through travel, exit from origin and arrival at the QC to unload.
     */
    public void arriveAgvAtQcToUnload() throws BizViolation {

        // Takes the AGV work assignment from the carry instruction; the assertion fails if the
        // carry move was never dispatched to the AGV.
        WorkAssignment ladenAhtWa = getCarryWaFromWi();
        Assert.assertNotNull("Laden Work assignment null", ladenAhtWa);

		// Events are sent in travel order: travel to QC, exit from origin, then arrival at the QC
		// transfer point.
		_agvTasks.processAhtTravelToQcToUnload( ladenAhtWa, new Date());
		_agvTasks.processAhtExitedOrigin( ladenAhtWa, new Date());
		_agvTasks.processAhtAtQcToUnload( ladenAhtWa, getEciPositionFor(getAutoDbPosQcTp()), new Date());
        // Flushing writes the arrival to the session so that a following QC dispatch sees it.
        HibernateApi.getInstance().flush();
    }

    /**
     * Same path as arriveAgvAtQcToUnload up to the exit from origin, then entry into the buffer
     * and placement at inPbSlot instead of arrival at the QC; nothing is flushed here.
     */
    public void arriveAgvAtPbToUnload(@NotNull String inPbSlot) throws BizViolation {

        WorkAssignment ladenAhtWa = getCarryWaFromWi();
        Assert.assertNotNull("Laden Work assignment null", ladenAhtWa);

        _agvTasks.processAhtTravelToQcToUnload( ladenAhtWa, new Date());
        _agvTasks.processAhtExitedOrigin( ladenAhtWa, new Date());
        _agvTasks.processAgvEnteredPBuffer( ladenAhtWa, new Date());

        DriveTimeTestUtils.placeAgvInPosition(getCarryChe(), inPbSlot);
    }

    /**
     * Sends only the arrival at the QC, for tests that have already reported travel and exit from
     * origin.
     */
    public void arriveAhtAtQcToUnload() throws BizViolation {
        // Now the AGV has arrived at the QC, with a payload.
        WorkAssignment ladenAhtWa = getCarryWaFromWi();
        Assert.assertNotNull("Laden Work assignment null", ladenAhtWa);
        _agvTasks.processAhtAtQcToUnload(ladenAhtWa, getEciPositionFor(getAutoDbPosQcTp()), new Date());
        HibernateApi.getInstance().flush();
    }

    /**
     * Arrives the laden AGV at the QC and dispatches the unit to the QC against the pending QC assignment,
     * using the AGV position as the unit's position.
     */
    public void dispatchPendingQcMove( WorkAssignment inPendingQcWa) throws BizViolation {

        // Unlike dispatchQcMove, this dispatches against an existing QC assignment given by the
        // caller.
        LOGGER.info("dispatchPendingQcMove(" + getPutChe().getCheShortName() + ", " + ControlUtils.describeWi(getCarryWi()) + ")");

        // Now the AGV has arrived at the QC, with a payload.
        arriveAgvAtQcToUnload();

        // The AGV's ECS-format position stands in as the unit's position for the dispatch.
        EciPosition eciPosition = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(),
				getPosOnItvEcsFormat());
        ControlDispatcherPea docd = new ControlDispatcherPea();
        // Dispatches one unit assignment, the unit yard visit paired with the instruction's
        // to-position, as a QC move against the pending assignment's gkey.
        docd.dispatch(
                Arrays.asList(new CheUnitAssignment(getUyvGkey(), getCarryWi().getWiToPosition())),
                getPutCheGkey(), WaMovePurposeEnum.QC_MOVE, inPendingQcWa.getWorkassignmentGkey(),
                getQcRefId(), eciPosition.getLocPosition(), ArgoUtils.timeNow());
    }

    /**
     * Creates a fresh QC assignment; the flag chooses both the position and whether the unit id
     * goes along as presumed container id.
     */
    @Override
    public WorkAssignment dispatchQcMove() throws BizViolation {

		// Without a presumed container id, the QC assignment is dispatched from the unknown AGV position.
        if (_presumedCntrIdIsAbsent) {

            // If no ECI position is found, a null location is passed rather than failing.
            EciPosition eciPosition = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(),
                AUTODB_POS_UNKNOWN_AGV);

            // Note that the presumedCntrId is absent here.
            return getControlDispatcher().dispatchQcAssignment( getPutChe(), getQcRefId(), String.valueOf(getQcTransId()),
                null, null, eciPosition != null ? eciPosition.getLocPosition() : null, ArgoUtils.timeNow());

        } else {
	        EciPosition eciPosition = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(),
                    AUTODB_POS_AGV);
            // Here the unit id is sent as the presumed container id and the AGV position is used.
            return getControlDispatcher().dispatchQcAssignment( getPutChe(), getQcRefId(), String.valueOf(getQcTransId()),
                getUnitId(), null, eciPosition != null ? eciPosition.getLocPosition() : null, ArgoUtils.timeNow());
        }

    }

    /**
     * Reports a single-mode lift from the AGV position onto the main trolley spreader, under the
     * QC transaction id as a string.
     */
    public void mainTrolleyLiftContainerOffAgv(WorkAssignment inWorkAssignment) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inWorkAssignment,
            getUnitId(), String.valueOf(getQcTransId()),
            getEciPositionFor(getPosOnItvEcsFormat()), getEciPositionFor(getAutoDbPosQcMainTrolley()),
            EciCraneLiftMode.SINGLE, null, new Date());
    }

    /**
     * Reports the main trolley setting the container from its spreader position down at the
     * ECS-format location given.
     */
    public void mainTrolleySetInPosition(WorkAssignment inWorkAssignment, String inAutoDbSetLocation) throws BizViolation {
		_qcTasks.processQcKnownCntrHandled(inWorkAssignment,
            getUnitId(), String.valueOf(getQcTransId()),
			getEciPositionFor(getAutoDbPosQcMainTrolley()), getEciPositionFor(inAutoDbSetLocation),
			EciCraneLiftMode.SINGLE, null, new Date());
    }

    /**
     * Reports the QC identifying the container under the current ref and transaction ids, in
     * single lift mode.
     */
    public void identifyContainer(WorkAssignment inPutWa) throws BizViolation {
		_qcTasks.processQcKnownCntrIdentified(inPutWa,
            getQcRefId(), String.valueOf(getQcTransId()),
            getUnitId(), null, null,
			EciCraneLiftMode.SINGLE, null);
    }

    //----------------------------------------
    // Setters & Getters
    
    public void setPresumedCntrIdIsAbsent(boolean inIsLoadFromUnknownAgv) {
		// True makes dispatchQcMove send no presumed container id and use the unknown-AGV
		// position.
		_presumedCntrIdIsAbsent = inIsLoadFromUnknownAgv;
    }

	// CV
    public String getCvId() {
        return _cvId;
    }

	// Locations
    public String getLocSlotQcPlatform() {
        return _locSlotQcPlatform;
    }

    public String getLocSlotQcMainTrolley() {
        return _locSlotQcMainTrolley;
    }

    public String getLocSlotQcTz() {
        return _locSlotQcTz;
    }

	@Override
	public String getLocSlotQcPortalTrolley() {
		return _locSlotQcPortalTrolley;
	}

    // QC transaction
    public String getQcRefId() {
        // Falls back to a name built from the put CHE and unit. With put CHE QC101 and unit
        // TEST0000001 it gives "QC101_TEST0000001_REF", the same as QC_REF_ID.
        if (_qcRefId == null) {
            return getPutCheName() + "_" + getUnitId() + "_REF";
        } else {
            return _qcRefId;
        }
    }

    public void setQcRefId(String inQcRefId) {
        _qcRefId = inQcRefId;
    }

    public Long getQcTransId() {
        return _qcTransId;
    }

    // origin
    public String getOriginAscBlockName() {
        return _originAscBlockName;
    }

    public String getOriginAscBlockTzName() {
        return _originAscBlockTzName;
    }

    @Override
    public String getOriginTzName() {
        // The origin transfer zone is the ASC transfer-zone block.
        return getOriginAscBlockTzName();
    }

    @Override
    public String getOriginTzPosition() {
        return _originTzPosition;
    }

    public String getOriginTzPosPart(int inDex) {
        // Parts must be set through setOriginTzPosParts first; the assert is checked only when
        // assertions are enabled, otherwise a null parts value throws on getPart.
        assert _originTzPosParts != null : "originTzPos parts not set";
        return _originTzPosParts.getPart(inDex);
    }

    public void setOriginTzPosParts(@NotNull PositionParts inParts) {
        // Also sets the position string from the formatted parts, so the two stay in step.
        _originTzPosParts = inParts;
        setOriginTzPosition(inParts.format());
    }

    // Autodb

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

	@Override
	public String getQcPortalTrolleyPositionEcsFormat() {
		// Answers the ECS-format portal trolley position held in the autodb field.
		return _autodbPosQcPortalTrolley;
	}

	@NotNull
	@Override
	public String getUnitEquipTypeId() {
		// Set from the field initializer; populateWitDefaultValues leaves it unchanged.
		return _unitEquipTypeId;
	}

    // Setters

    public void setOriginAscBlockName(String inOriginAscBlockName) {
        _originAscBlockName = inOriginAscBlockName;
    }

    public void setOriginAscBlockTzName(String inOriginAscBlockTzName) {
        _originAscBlockTzName = inOriginAscBlockTzName;
    }
    
    public void setOriginTzPosition(String inOriginTzPosition) {
        _originTzPosition = inOriginTzPosition;
    }

	// CV
    public void setCvId(String inCvId) {
        _cvId = inCvId;
    }

	// QC Locations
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

    // Autodb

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

    // QC transaction
    public void setQcTransId(Long inQcTransId) {
        _qcTransId = inQcTransId;
    }

	@Override
	public void setUnitEquipTypeId(@NotNull final String inEquipTypeId) {
		this._unitEquipTypeId = inEquipTypeId;
	}

    /**
     * Factory that gives an instance with all defaults; the reset still has to run before CHEs and
     * units exist.
     */
    public static BasicVesselLoadJobTestData getVesselLoadJobTestData() {
        BasicVesselLoadJobTestData testData = new BasicVesselLoadJobTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        // Base defaults go first so the values set below override them.
        super.populateWitDefaultValues();

        // Unit
        setUnitId(getDefaultUnitId());

        // CHE
        setFetchCheName(FETCH_CHE_NAME);
        setCarryCheName(CARRY_CHE_NAME);
        setPutCheName(PUT_CHE_NAME);

        // ITV Locations
        setLocSlotItv(LOC_SLOT_AGV);
        setPosOnItvEcsFormat(AUTODB_POS_AGV);

        // WI positions
        setOrigin(ORIGIN);
        setOriginPositionEcsFormat(AUTODB_POS_ORIGIN);
        setDestination(DESTINATION);
        setDestinationPositionEcsFormat(AUTODB_POS_DESTINATION);

        // Stowage
        setOriginAscBlockName(ASC_STOWAGE_BLOCK_NAME);
        setOriginAscBlockTzName(ASC_WSTZ_BLOCK_NAME);

        // Autodb
        setOriginTzPosition(ASC_WSTZ_SLOT);
        setAutoDbPosWsTzSlot(AUTODB_POS_WSTZ_SLOT);
        setAutoDbAscPosWsTzSlot(AUTODB_ASC_POS_WSTZ_SLOT);

        // QC base data
        setCvId(CV_ID);
        // With a ref id set explicitly, getQcRefId does not use its fallback unless a test sets it
        // back to null.
        setQcRefId(QC_REF_ID);
        setQcTransId(QC_TRANS_ID);

        setLocSlotQcPlatform(LOC_SLOT_QC_PLATFORM);

        setAutoDbPosQcPlatform(AUTODB_POS_QC_PLATFORM);
        setLocSlotQcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);
        setAutoDbPosQcMainTrolley(AUTODB_POS_QC_MAIN_TROLLEY);
        setLocSlotQcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);
        setAutoDbPosQcPortalTrolley(AUTODB_POS_QC_PORTAL_TROLLEY);

        setLocSlotQcTz(LOC_SLOT_QC_TZ);
        setAutoDbPosQcTp(AUTODB_POS_QC_TP);
    }

    //----------------------------------------
    // Fields

    // Test stuff
    public static final Long QC_TRANS_ID = 100L;
    public static final Long QC_TRANS_REF = 150L;
    public static final String SHIP_FILE = "testdata/APL.C11.nsd";

    // Tracking sets
    private String _originAscBlockName;
    private String _originAscBlockTzName;
    private String _originTzPosition;
    /**
     * Stays null until setOriginTzPosParts is called, and getOriginTzPosPart needs it.
     */
    private PositionParts _originTzPosParts;

    private String _cvId;

    // QC names and locations
    private String _locSlotQcPlatform;
    private String _locSlotQcMainTrolley;
    private String _locSlotQcPortalTrolley;
    private String _locSlotQcTz;
    private String _autodbPosWsTzSlot;
    private String _autodbAscPosWsTzSlot;

    private String _autodbPosQcTp;
    private String _autodbPosQcPlatform;
    private String _autodbPosQcMainTrolley;
    private String _autodbPosQcPortalTrolley;

    private Long _qcTransId;
    private String _qcRefId;

    /**
     * Read by dispatchQcMove; reset to false by initUnits.
     */
    private boolean _presumedCntrIdIsAbsent;

    /**
     * Equipment type id that initUnits passes to createUnitInYard.
     */
    private String _unitEquipTypeId = "4200";

    /**
     * Handlers that turn the test's AGV and QC events into task processing, one pair per test data
     * instance.
     */
    private final QcTasks _qcTasks = new QcTasks();
    private final AgvTasks _agvTasks = new AgvTasks();

    // TEAMS positions: the same ECS-format strings as the AutoDb positions.

    /** TEAMS form of {@link #getAutoDbPosQcTp()}. */
    public String getTeamsPosQcTp() {
        // The TEAMS getters return the same ECS-format strings as their autodb counterparts.
        return getAutoDbPosQcTp();
    }

    /** TEAMS form of {@link #getAutoDbPosQcPlatform()}. */
    public String getTeamsPosQcPlatform() {
        return getAutoDbPosQcPlatform();
    }

    /** TEAMS form of {@link #getAutoDbPosQcMainTrolley()}. */
    public String getTeamsPosQcMainTrolley() {
        return getAutoDbPosQcMainTrolley();
    }

    /** TEAMS form of {@link #getQcPortalTrolleyPositionEcsFormat()}. */
    public String getTeamsPosQcPortalTrolley() {
        return getQcPortalTrolleyPositionEcsFormat();
    }

    /** TEAMS form of {@link #getAutoDbPosWsTzSlot()}. */
    public String getTeamsPosWsTzSlot() {
        return getAutoDbPosWsTzSlot();
    }

    /** TEAMS form of {@link #getAutoDbAscPosWsTzSlot()}. */
    public String getTeamsAscPosWsTzSlot() {
        return getAutoDbAscPosWsTzSlot();
    }
}
