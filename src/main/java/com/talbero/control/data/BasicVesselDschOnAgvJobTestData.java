/*
 * Test fixture for a vessel discharge in which an AGV carries the container from the quay crane to
 * an ASC transfer zone. It adds an AGV carry CHE and an ASC block, TZ block and put CHE, then
 * forces the carry work instruction and its unit to an AFT door direction. Step methods replay the
 * job's events in order through the QC and AGV task helpers: AGV travel to the QC transfer point,
 * the crane moves from vessel through platform to AGV, AGV loaded, travel to the ASC, arrival and
 * unload. Shared state is the inherited CHE, block and work assignment gkeys, which
 * `initYardAndChes` or the three-argument `initUnits` must set before the unit steps run.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;
import org.testng.AssertJUnit;

public class BasicVesselDschOnAgvJobTestData extends BasicVesselDschToYardJobTestData {

    /**
     * Stateless-looking helpers, one per fixture, that send the QC crane events; every crane step
     * in this class goes through this instance.
     */
    private final QcTasks _qcTasks = new QcTasks();
    /**
     * Sends the AGV (AHT) events; every AGV step below uses it with the carry work assignment.
     */
    private final AgvTasks _agvTasks = new AgvTasks();

    public BasicVesselDschOnAgvJobTestData() {
    }

    @Override
    protected void resetImpl() throws BizViolation {
        // Yard and CHEs come first because `initUnits` assigns the carry CHE to the work
        // instruction and needs its gkey.
        initYardAndChes();
        initUnits();
    }

    @Override
    public void initYardAndChes() throws BizViolation {
        super.initYardAndChes();
        // The carry CHE is built by the AHT helper with kind AGV; only its gkey is kept in the
        // inherited field.
        _carryCheGkey = ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV).getCheGkey();
        // Creates the destination ASC block, its TZ block and the put CHE in one call; the third
        // argument is passed as null.
        _putCheGkey = ControlTestUtils.initAscBlockAndChe(getDestinationAscBlockName(), getDestinationAscBlockTzName(),
                                                          null, getPutCheName()).getCheGkey();
        _destinationBlockGkey = getBlockGkey(getDestinationAscBlockName());
        _destinationTzBlockGkey = getBlockGkey(getDestinationAscBlockTzName());
        // Door direction is set on the blocks just created, so it must follow their creation.
        setDoorDirectionForAscBlockAndTz(getDestinationAscBlockName(), getDestinationAscBlockTzName());
        ControlTestUtils.layoutYardWithBollards(false);
    }

    @Override
    public void resetCheStates() throws BizViolation {
        ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV);
        ControlTestUtils.initAscChe(getPutCheName());
    }

    @Override
    public void initUnits() throws BizViolation {
        // The superclass creates the unit and its work instructions; the steps below then change
        // the carry instruction in place.
        super.initUnits();

        // Assume processing single move
        final WorkInstruction carryWi = getCarryWi();
        // Fails the test at once if the superclass set up no carry work instruction.
        Assert.assertNotNull(carryWi);
        carryWi.setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
        // Force the orientation to AFT
        carryWi.updateWiDoorDirection(DoorDirectionEnum.AFT);
        // Saved so later lookups of the carry instruction see the intended CHE and AFT direction.
        HibernateApi.getInstance().saveOrUpdate(carryWi);

        // Keep the current position of the unit, but with AFT orientation
        UnitFacilityVisit ufv = carryWi.getWiUfv();
        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        // Builds a new position that copies location type, id, gkey and slot from the last known
        // position and swaps only the orientation for the AFT key.
        LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(),
                ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(),
                DoorDirectionEnum.AFT.getKey());
        ufv.correctPosition(ufvPositionWithPosOrientation, true);
        // Both the position and the unit's current door direction are set to AFT so the two agree.
        ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
        HibernateApi.getInstance().saveOrUpdate(ufv);
    }

    @Override
    public void initUnits(Serializable inFetchCheGkey, Serializable inCarryCheGkey, Serializable inPutCheGkey) throws BizViolation {
        // This overload is valid only on a fixture whose CHE gkeys are still unset; after
        // `initYardAndChes` the carry and put asserts fail.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);

        _fetchCheGkey = inFetchCheGkey;
        _carryCheGkey = inCarryCheGkey;
        _putCheGkey = inPutCheGkey;

        // Calls `initUnits()` but not `initYardAndChes`, so the gkeys passed in are used instead
        // of newly created CHEs.
        initUnits();
    }

    /**
     * Performs the sequence of AGV travel to the QC transfer point.
     */
    public void processAgvTravelToQcToLoad() throws BizViolation {
        // Order matters: travel to the QC, leave the origin, then arrive at the QC transfer point;
        // each event gets its own current timestamp.
        processAgvTravelToQcLoad();
        _agvTasks.processAhtExitedOrigin(getCarryWaFromWi(), new Date());
        _agvTasks.processAhtAtQcToLoad(getCarryWaFromWi(), getEciPositionFor(getAutoDbPosQcTp()), new Date());
        // Flushes the session so the events just processed are written before the next step
        // queries them.
        HibernateApi.getInstance().flush();
    }

    /**
     * Sends only the travel event, without the exit and arrival that `processAgvTravelToQcToLoad`
     * adds.
     */
    public void processAgvTravelToQcLoad() throws BizViolation {
        _agvTasks.processAhtTravelToQcToLoad(getCarryWaFromWi(), new Date());
    }

    /**
     * Performs the sequence of AHT travel to QC TP automatically and then calls the super initiateQcMove
     */
    @Override
    public WorkAssignment initiateQcMove() throws BizViolation {
        LOGGER.info("initiateQcMove(" + getFetchChe().getCheShortName() + ", <unknown unit> )");

        // The AGV must already stand at the QC transfer point before the superclass starts the
        // crane move.
        processAgvTravelToQcToLoad();
        return super.initiateQcMove();
    }


    /**
     * Triggers the underlying transaction events to complete from vessel pick to agv drop via platform, identifying configured container
     */
    public void completeQcMoveCtrFromVesselToAgvViaPlatform(WorkAssignment inFetchWa) throws BizViolation {
        // Defaults to identifying the container on the platform.
        completeQcMoveCtrFromVesselToAgvViaPlatform(inFetchWa, true);
    }

    /**
     * Performs the underlying transaction events to complete from vessel pick to agv drop via platform.
     */
    public void completeQcMoveCtrFromVesselToAgvViaPlatform(WorkAssignment inFetchWa, boolean inIdentifyCtr) throws BizViolation {
        // Steps run in handling order: vessel to main trolley, trolley to platform, optional
        // identify, platform to portal trolley, portal trolley to AGV, then completion.
        moveFromVesselToMainTrolley(inFetchWa);
        moveFromMainTrolleyToQcPlatform(inFetchWa);
        // With false the container reaches the AGV unidentified, which lets a test cover that
        // path.
        if (inIdentifyCtr) {
            identifyContainer(inFetchWa);
        }
        moveFromQcPlatformToQcPortalTrolley(inFetchWa);
        moveFromQcPortalTrolleyToAgv(inFetchWa);
        completeQcMove(inFetchWa);
    }

    public void completeAgvLoadedAtQc() throws BizViolation {
        // update commands processed on ahtLoadedAtQc
        Date commandsUpdatedTime = Calendar.getInstance().getTime();
        // Uses the carry work assignment derived from the current carry work instruction, the
        // current time and a single lift.
        _agvTasks.processAhtLoadedAtQc(getCarryWaFromWi(), commandsUpdatedTime, EciCraneLiftMode.SINGLE);
    }

    public void completeAgvLoadedAtQc(WorkAssignment inCarryWa) throws BizViolation {
        // update commands processed on ahtLoadedAtQc
        Date commandsUpdatedTime = Calendar.getInstance().getTime();
        // Same event as the no-argument version, but for a work assignment chosen by the caller.
        _agvTasks.processAhtLoadedAtQc(inCarryWa, commandsUpdatedTime, EciCraneLiftMode.SINGLE);
    }

    public void moveFromQcPortalTrolleyToAgv(WorkAssignment inFetchWa) throws BizViolation {
        // From position is the portal trolley and to position is the AGV slot, both converted from
        // ECS format; QC transaction id is sent as a string.
        _qcTasks.processQcKnownCntrHandled(inFetchWa, getQcRefId(), String.valueOf(getQcTransId()),
                                           getEciPositionFor(getQcPortalTrolleyPositionEcsFormat()),
                                           getEciPositionFor(getPosOnItvEcsFormat()),
                                           EciCraneLiftMode.SINGLE, null, new Date());
    }

    public void moveFromMainTrolleyToAgv(WorkAssignment inFetchWa) throws BizViolation {
        // Goes straight from main trolley to the AGV slot, skipping platform and portal trolley.
        moveFromMainTrolleyToAgv(inFetchWa, getEciPositionFor(getPosOnItvEcsFormat()));
    }

    /**
     * Triggers the underlying transaction events to handle the AGV arriving at the ASC to unload
     */
    public void arriveAgvAtAscToUnload() throws BizViolation {
        // The carry work assignment is resolved from the carry work instruction at call time.
        WorkAssignment carryWa = getCarryWaFromWi();
        arriveAgvAtAscToUnload(carryWa);
    }

    /**
     * Performs the underlying transaction events to complete ITV unload the container at ASC
     */
    public void completeAscUnloadContainerFromAgv() throws BizViolation {
        completeAscUnloadContainerFromAgv(getCarryWaFromWi());
    }

    public void arriveAgvAtAscToUnload(WorkAssignment inWorkAssignment) throws BizViolation {
        // Sends travel to the ASC, exit from origin, then arrival at the ASC's WS TZ slot, in that
        // order; the exit event uses the carry work assignment from the work instruction rather
        // than the argument.
        Assert.assertNotNull(inWorkAssignment);
        // first update travel to ascToUnload
        _agvTasks.processAhtTravelToAscToUnload(inWorkAssignment, new Date());
        //itvExitedOrigin commands processed on travelToAsc
        _agvTasks.processAhtExitedOrigin(getCarryWaFromWi(), new Date());
        //unload at ASC
        _agvTasks.processAhtAtAscToUnload(inWorkAssignment, getEciPositionFor(getAutoDbPosWsTzSlot()), new Date());
    }

    public void completeAscUnloadContainerFromAgv(WorkAssignment inWorkAssignment) throws BizViolation {
        // Defaults to running the ASC's TZ move before reporting the unload.
        completeAscUnloadContainerFromAgv(inWorkAssignment, true);
    }

    public void completeAscUnloadContainerFromAgv(WorkAssignment inWorkAssignment, boolean inPerformAscMove) throws BizViolation {
        if (inPerformAscMove) {
            // The ASC move runs before the AGV unloaded event is sent.
            performMoveFromTz();
        }

        // update commands processed on ahtUnloadedAtAsc (once ASC finishes its job)
        Date commandsUpdatedTime = Calendar.getInstance().getTime();
        // The WS TZ slot position is passed as both position arguments of the unloaded event.
        EciPosition arrivalPosition = getEciPositionFor(getAutoDbPosWsTzSlot());
        _agvTasks.processAhtUnloadedAtAsc(inWorkAssignment, commandsUpdatedTime, arrivalPosition, getUnitId(),
                                          arrivalPosition);

    }

    /**
     * Send a drive instruction to the carry Che
     */
    public void dispatchDriveInstructionToQc() {
        // `BizViolation` is turned into a test failure here, so callers need not handle it.
        try {
            final WorkQueue wq = getCarryWi().getWiWorkQueue();
            final CarrierVisit cv = wq.getOwnerFromLocation();
            // Vessel position on the carrier visit that owns the work queue, with the remaining
            // parts left null.
            LocPosition pos = LocPosition.createVesselPosition(cv, null, null);

            // Asks the dispatcher for an ITV_RECEIVE drive instruction for the carry CHE, tied to
            // the carry work instruction's work queue.
            WorkAssignment wa = getControlDispatcher().dispatchDriveInstruction(getCarryChe(),
                                                                            new CheDriveAssignment(pos, DriveInstructionTypeEnum.ITV_RECEIVE,
                                                                                                   wq));
            Assert.assertNotNull("Expecting a work assignment to be created ", wa);
            AssertJUnit.assertEquals("Expecting the work assignment WaMovePurposeEnum to be ", WaMovePurposeEnum.ITV_RECEIVE, wa.getWorkassignmentMovePurposeEnum());
            // Stores the new work assignment gkey so later steps use this assignment.
            _carryWaGkey = wa.getWorkassignmentGkey();
        } catch (BizViolation inBizViolation) {
            Assert.fail("Failed to dipatch a drive instruction " + inBizViolation.getLocalizedMessage());
        }
    }

    /**
     * Returns the same inherited field as the superclass getter.
     */
    @Override
    public String getDestinationAscBlockName() {
        return _destinationAscBlockName;
    }

    @Override
    public String getDestinationAscBlockTzName() {
        return _destinationAscBlockTzName;
    }

    @Override
    public String getDestinationTzPosition() {
        return _destinationTzPosition;
    }

    /**
     * AutoDb-format WS TZ slot; converted to an ECI position for the AGV's arrival and unload at
     * the ASC.
     */
    public String getAutoDbPosWsTzSlot() {
        return _autodbPosWsTzSlot;
    }

    public String getAutoDbAscPosWsTzSlot() {
        return _autodbAscPosWsTzSlot;
    }

    //### UTILITY METHODS ###

    public void setAutoDbPosWsTzSlot(final String inAutoDbPosWsTzSlot) {
        _autodbPosWsTzSlot = inAutoDbPosWsTzSlot;
    }

    public void setAutoDbAscPosWsTzSlot(final String inAutoDbAscPosWsTzSlot) {
        _autodbAscPosWsTzSlot = inAutoDbAscPosWsTzSlot;
    }


    //### MEMBERS ###
    private String _autodbPosWsTzSlot;
    /**
     * Both AutoDb TZ slot fields stay null until `populateWitDefaultValues` or their setters run.
     */
    private String _autodbAscPosWsTzSlot;

    //### STATICS ###
    public static BasicVesselDschOnAgvJobTestData getDefaultData() {
        // A fresh fixture filled with this class's default values; nothing is created in the
        // database here.
        final BasicVesselDschOnAgvJobTestData testData = new BasicVesselDschOnAgvJobTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    public static BasicVesselDschOnAgvJobTestData getDefaultDataWithOverrides(final String inUnitId,
                                                                              final String inOrigin,
                                                                              final String inDestination,
                                                                              final String inCarryCheName,
                                                                              final String inPutCheName,
                                                                              final String inAscStowageBlockName,
                                                                              final String inAscWsTzBlockName,
                                                                              final String inAscWsTzSlot,
                                                                              final String inAutoDbPosAgv) {
        // Starts from defaults and replaces only the given fields; fetch CHE name and the AutoDb
        // TZ slots keep their defaults.
        final BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData.setUnitId(inUnitId);
        testData.setCarryCheName(inCarryCheName);
        testData.setPutCheName(inPutCheName);
        testData.setOrigin(inOrigin);
        testData.setDestination(inDestination);
        testData.setDestinationAscBlockName(inAscStowageBlockName);
        testData.setDestinationAscBlockTzName(inAscWsTzBlockName);
        // The WS TZ slot argument becomes the destination TZ position, and the AGV AutoDb position
        // becomes the ITV position.
        testData.setDestinationTzPosition(inAscWsTzSlot);
        testData.setPosOnItvEcsFormat(inAutoDbPosAgv);
        // QC reference id is cleared to null rather than kept at its default.
        testData.setQcRefId(null);
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        // Superclass values are set first so the values below overwrite them.
        super.populateWitDefaultValues();
        setUnitId(getDefaultUnitId());
        setFetchCheName(FETCH_CHE_NAME);
        setCarryCheName(CARRY_CHE_NAME);
        setPutCheName(PUT_CHE_NAME);
        setLocSlotItv(LOC_SLOT_AGV);
        setPosOnItvEcsFormat(AUTODB_POS_AGV);
        setOrigin(ORIGIN);
        setOriginPositionEcsFormat("VESSEL.CLAD01.01.02.82");
        setDestination(DESTINATION);
        setDestinationPositionEcsFormat(AUTODB_POS_DESTINATION);
        setDestinationAscBlockName(ASC_STOWAGE_BLOCK_NAME);
        setDestinationAscBlockTzName(ASC_WSTZ_BLOCK_NAME);
        setDestinationTzPosition(ASC_WSTZ_SLOT);
        setAutoDbPosWsTzSlot(AUTODB_POS_WSTZ_SLOT);
        setAutoDbAscPosWsTzSlot(AUTODB_ASC_POS_WSTZ_SLOT);
        setCvId(CV_ID);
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

    public static String getDefaultUnitId() {
        // Null, empty or whitespace-only `_defaultUnitId` falls back to `UNIT_ID`.
        return StringUtils.isNotBlank(_defaultUnitId) ? _defaultUnitId : UNIT_ID;
    }

    // Operator names
    public static final String FETCH_CHE_NAME = "QC102";
    /**
     * These constants hide the superclass's constants of the same name; unqualified uses in this
     * class pick up these values.
     */
    public static final String PUT_CHE_NAME = "ASC02";
    public static final String CARRY_CHE_NAME = "AGV01";

    // Origin / destination
    public static final String ORIGIN = "010282";
    public static final String DESTINATION = "020202.1";
    public static final String ASC_STOWAGE_BLOCK_NAME = "02ASC";
    public static final String ASC_WSTZ_BLOCK_NAME = "02WS";
    public static final String ASC_WSTZ_SLOT = "020421.1";

    // CV Ids
    public static final String CV_ID = "CLAD01";

    // QC TZ Locations
    public static final String LOC_SLOT_QC_PLATFORM = "QC102WC.1";
    public static final String LOC_SLOT_QC_MAIN_TROLLEY = "QC102";
    public static final String LOC_SLOT_QC_PORTAL_TROLLEY = "QC102";
    /**
     * Differs from the superclass's `LOC_SLOT_QC_TZ` ("QC1021"), so `populateWitDefaultValues`
     * here sets "QC102T".
     */
    public static final String LOC_SLOT_QC_TZ = "QC102T";
    public static final String LOC_SLOT_UNKNOWN = "UNKNOWN";

    // QC transaction identities
    public static final String QC_REF_ID = "QC102_TEST0000002_REF";

    // AGV Locations
    public static final String LOC_SLOT_AGV = "AGV01.C.F";


    /**
     * AutoDb positions are dotted strings that `getEciPositionFor` turns into ECI positions.
     */
    public static final String AUTODB_POS_DESTINATION = "YARD.02ASC.2.020.1";
    public static final String AUTODB_POS_ORIGIN = "VESSEL.CLAD01";

    public static final String AUTODB_POS_WSTZ_SLOT = "WSTP.02WS.1";
    /**
     * ASC form of the WS TZ slot, with more dotted parts than `AUTODB_POS_WSTZ_SLOT`.
     */
    public static final String AUTODB_ASC_POS_WSTZ_SLOT = "WSTP.02WS.1.042.1";

    // ItV Positions
    public static final String AUTODB_POS_VESSEL = "VESSEL.CLAD01";
    public static final String AUTODB_POS_UNIDENTIFIED_VESSEL = "VESSEL";
    /**
     * Default QC transfer point where `processAgvTravelToQcToLoad` reports the AGV's arrival.
     */
    public static final String AUTODB_POS_QC_TP = "QCTP.QC102";
    public static final String AUTODB_POS_QC_ASSIGNED_TP = "QC1021";
    public static final String AUTODB_POS_UNKNOWN = "UNKNOWN";

    public static final String AUTODB_POS_QC_PLATFORM = "QCPLATFORM.QC102.WS.C";
    public static final String AUTODB_POS_QC_MAIN_TROLLEY = "QCSPREADER.QC102.M.C.C";
    public static final String AUTODB_POS_QC_PORTAL_TROLLEY = "QCSPREADER.QC102.P.C.C";
    /**
     * Default AGV position used as the crane's drop target and as the ITV position.
     */
    public static final String AUTODB_POS_AGV = "AGV.AGV01.C.F";

    public static final String AUTODB_POS_UNKNOWN_AGV = "AGV.UNKNOWN";
    public static final String AUTODB_POS_QCSTACK = "QCSTACK.QC102.C";

    // For Eci position Conversion -- for testing
    public static final String ECI_POS_QCLANE = "QCLANE.QC102.1";

    // QC Transaction IDs
    public static final Long QC_TRANS_ID = Long.valueOf(200);

    // TEAMS positions: the same ECS-format strings as the AutoDb positions.

    /** TEAMS form of {@link #getAutoDbPosWsTzSlot()}. */
    public String getTeamsPosWsTzSlot() {
        // TEAMS and AutoDb forms are the same string, so this returns the AutoDb value unchanged.
        return getAutoDbPosWsTzSlot();
    }

    /** TEAMS form of {@link #getAutoDbAscPosWsTzSlot()}. */
    public String getTeamsAscPosWsTzSlot() {
        return getAutoDbAscPosWsTzSlot();
    }

    /** Yard slot of the AGV (LOC_SLOT_AGV by default), held as {@link #getLocSlotItv()}. */
    public String getLocSlotAgv() {
        // Defaults to `LOC_SLOT_AGV` because `populateWitDefaultValues` sets the ITV slot to it.
        return getLocSlotItv();
    }
}
