/*
 * Sets up test data for a twinned vessel load: two containers in automated yard block A are
 * carried by one CHE, ASTR001 of kind SC, and put aboard by one quay crane, QC101.
 * populateWitDefaultValues copies the constants into the configurable names and positions.
 * resetImpl then persists the scenario: initYardAndChes prepares the CHEs, the block and the
 * crane's point of work, and initUnits creates both units and twins their load plans.
 * dispatchTwinnedCarryWi creates the carry work assignment, and the performCas methods send crane
 * web-service messages that assert on each reply.
 */
package com.talbero.control.data.dtls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Gkeys, unit ids, CHE names and container lengths live in the base class; this class adds the
 * block, visit, QC slot and ECI position settings and the crane message helpers.
 */
public class DtlsTwinVesselLoadTestData extends BaseTwinCntrMoveTestData {


    //Unit Information
    public static final String UNIT_1_ID = "TEST0000011";
    public static final String UNIT_2_ID = "TEST0000012";


	//Origin Information
    public static final String ORIGIN_1   	 	        = "A002003.1";  //Block A, Bay 002, Row 003, Tier 1
    public static final String ORIGIN_2   	 	        = "A002005.1";  //Block A, Bay 002, Row 005, Tier 1


	//Destination Information
	private static final String BAY1  	 	            = "01";
	private static final String BAY2  	 	            = "03";
	private static final String ROW   	 	            = "01";
	private static final String TIER          	        = "82";

    //Destination Information
    public static final PositionParts DESTINATION_1     = new PositionParts("%s%s%s" , new String[]{BAY1, ROW, TIER});
    /**
     * Both destinations use row 01 and tier 82 and differ only in bay, 01 versus 03. The %s%s%s
     * pattern lists bay, row and tier in that order, so destination 1 is built from 01, 01, 82.
     */
    public static final PositionParts DESTINATION_2     = new PositionParts("%s%s%s" , new String[]{BAY2, ROW, TIER});

    public static final String CENTER                   = "C";

    //CHE Information
    public static final String FETCH_CHE_NAME           = "ASTR001";
    /**
     * Fetch and carry share one CHE name, and initYardAndChes gives both the same gkey.
     */
    public static final String CARRY_CHE_NAME 	 	    = FETCH_CHE_NAME;
    /**
     * Both units go to this one crane, so put CHE 1 and put CHE 2 resolve to the same CHE.
     */
    public static final String PUT_CHE_NAME   	 	    = "QC101";

    public static final String CV_ID          	        = "C11";

    /**
     * Must match the first part of the origin stack positions, because initYardAndChes automates
     * the block with this name.
     */
    public static final String ORIGIN_BLOCK_NAME 	 	= "A";

    //Origin fixed Stack Position Information
    public static final String[] ORIGIN_FIXED_STACK_POS_1_PARTS = {ORIGIN_BLOCK_NAME, "002" , "003", "1"};
    public static final String[] ORIGIN_FIXED_STACK_POS_2_PARTS = {ORIGIN_BLOCK_NAME, "002" , "005", "1"};

    //Origin ECI Position Information
    public static final String ORIGIN_ECI_POS_1                 = "YARD." + ORIGIN_FIXED_STACK_POS_1_PARTS[0] + "." + ORIGIN_FIXED_STACK_POS_1_PARTS[1] + "." + ORIGIN_FIXED_STACK_POS_1_PARTS[2] + "." + ORIGIN_FIXED_STACK_POS_1_PARTS[3];
    /**
     * Each ECI position joins all four stack parts with dots after YARD, so position 1 is
     * YARD.A.002.003.1.
     */
    public static final String ORIGIN_ECI_POS_2                 = "YARD." + ORIGIN_FIXED_STACK_POS_2_PARTS[0] + "." + ORIGIN_FIXED_STACK_POS_2_PARTS[1] + "." + ORIGIN_FIXED_STACK_POS_2_PARTS[2] + "." + ORIGIN_FIXED_STACK_POS_2_PARTS[3];

    //ECS REF ID
    public static final String ECS_REF_ID_1                      = "EXISTING_" + UNIT_1_ID + "_REF";
    /**
     * For unit 1 this is EXISTING_TEST0000011_REF; initUnits writes it onto the unit's facility
     * visit.
     */
    public static final String ECS_REF_ID_2                      = "EXISTING_" + UNIT_2_ID + "_REF";

    //Destination QC Berth Slot Information
    public static final String LOC_SLOT_QC_TZ     	    = "QCH01";
    /**
     * The int 11 is appended as text, giving QCH0111.A.
     */
    public static final String LOC_SLOT_QC_TP     	    = LOC_SLOT_QC_TZ + 11 +  ".A";

    //Destination QC Transtainer work position information
    public static final String[] QC_TP_1_PARTS               = {PUT_CHE_NAME, "1", "12500", "A"};
    /**
     * The two crane work positions differ only at index 2, 12500 versus 12700.
     */
    public static final String[] QC_TP_2_PARTS               = {PUT_CHE_NAME, "1", "12700", "A"};

    //Destination QC ECI Position Information
    public static final String QC_TP_ECI_POS_1               = "QCLANE." + QC_TP_1_PARTS[0] + "." + QC_TP_1_PARTS[1] + "." + QC_TP_1_PARTS[3];
    /**
     * Index 2 is not part of the ECI string, so both positions come out as QCLANE.QC101.1.A.
     */
    public static final String QC_TP_ECI_POS_2               = "QCLANE." + QC_TP_2_PARTS[0] + "." + QC_TP_2_PARTS[1] + "." + QC_TP_2_PARTS[3];

    /**
     * These are filled by populateWitDefaultValues. The setters can replace them before resetImpl
     * runs, so the same flow can target another block, carrier visit or crane slot.
     */
    private String _originBlock;
    private String _cvId;
    private String _locSlotQcTz;
    private String _liftEciPos1;
    private String _liftEciPos2;
    private String _groundingEciPos1;
    private String _groundingEciPos2;

    /**
     * CHEs must exist before units, because initUnits looks up the point of work from the crane
     * set up in initYardAndChes.
     */
    @Override
    protected void resetImpl() throws BizViolation {
        initYardAndChes();
        initUnits();
    }

    @Override
    public void initYardAndChes() throws BizViolation {
        super.initYardAndChes();
        // Requires that the base setup leaves every CHE gkey unset; a fixture that was already
        // initialized fails here.
        Assert.assertNull(_fetchChe1Gkey);
        Assert.assertNull(_fetchChe2Gkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putChe1Gkey);
        Assert.assertNull(_putChe1Gkey);
        //Purge any CHEs left in the test system.
        ControlTestUtils.purgeChes(getCarryCheName(), getCarryCheName(), getCarryCheName());

        //Initialize ASTR001.
        _carryCheGkey = ControlTestUtils.initAstrChe(getCarryCheName()).getCheGkey();
        // One CHE both fetches and carries, so the fetch gkey reuses the carry gkey.
        _fetchChe1Gkey = _carryCheGkey;

        //DTLS
        //Make block A in full automation
        StackBlock astrBlock = ControlTestUtils.initStradBlock(getOriginBlockName());
        Assert.assertNotNull(astrBlock);
        // Update the stack block direction to SOUTH
        astrBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        // The block direction set just above and the automation flag are saved together on the
        // next line.
        DtlsControlTestUtils.setBlockAutomated(astrBlock , true);
        HibernateApi.getInstance().saveOrUpdate(astrBlock);

        //Initialize QC101 to current position
        Che qcChe = ControlTestUtils.initQcChe(getPutChe1Name() , getLocSlotQcTz(), TlsControlTestUtils.getQcTzBlockFieldChanges() , true);
        _putChe1Gkey = qcChe.getCheGkey();
        // Both units are put by the same crane, so put CHE 2 reuses the gkey of put CHE 1.
        _putChe2Gkey = _putChe1Gkey;

        //Also make QCH01 automated
        DtlsControlTestUtils.setBlockAutomated(getLocSlotQcTz(), true);

        // The point of work is found by the crane's CHE id within the thread's current yard, and
        // its dispatch mode is then set to A4.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    }

    /**
     * Reinitializes only the carrying CHE; the crane and the block keep their state.
     */
    @Override
    public void resetCheStates() throws BizViolation {
        //Initialize ASTR001.
        ControlTestUtils.initAstrChe(getCarryCheName());
    }

    @Override
    public void initUnits() throws BizViolation {

        // Removes any units left from an earlier run, so creating units with the same ids does not
        // collide.
        ControlTestUtils.purgeUnit(getUnit1Id());
        ControlTestUtils.purgeUnit(getUnit2Id());

        //Unit Information
        UnitYardVisit uyv1   = ControlTestUtils.createUnitInYard(getUnit1Id(), "2200", getOrigin1());
        _uyv1Gkey              = uyv1.getUyvGkey();
        UnitFacilityVisit ufv1 = uyv1.getUyvUfv();
        // The container length in the base data follows the unit's nominal length, so it matches
        // whatever equipment the unit was created with.
        setContainer1Length(getUnitNominalLength(ufv1));
        ufv1.updateEcsUnitReference(ECS_REF_ID_1);
        _ufv1Gkey              = ufv1.getUfvGkey();

        //Unit Information
        UnitYardVisit uyv2   = ControlTestUtils.createUnitInYard(getUnit2Id(), "2200", getOrigin2());
        _uyv2Gkey              = uyv2.getUyvGkey();
        UnitFacilityVisit ufv2 = uyv2.getUyvUfv();
        setContainer2Length(getUnitNominalLength(ufv2));
        ufv2.updateEcsUnitReference(ECS_REF_ID_2);
        _ufv2Gkey              = ufv2.getUfvGkey();

        //LocPosition with Door Direction Set to North
        LocPosition ufv1Position = ufv1.getUfvLastKnownPosition();
        // Rebuilds the last known position with the same location type, id, gkey and slot,
        // changing only the orientation to the NORTH door key. The block faces SOUTH, so every
        // unit's door direction is set explicitly.
        LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufv1Position.getPosLocType(),
                ufv1Position.getPosLocId(),
                ufv1Position.getPosLocGkey(),
                ufv1Position.getPosSlot(),
                DoorDirectionEnum.NORTH.getKey());
        //correct the unit
        ufv1.correctPosition(ufvPositionWithPosOrientation, true);
        ufv1.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        // Both the corrected position and the current door direction must be saved before load
        // planning reads the unit.
        HibernateApi.getInstance().saveOrUpdate(ufv1);

        //LocPosition with Door Direction Set to North
        LocPosition ufv2Position = ufv2.getUfvLastKnownPosition();
        LocPosition ufvPositionWithPosOrientation2 = LocPosition.createLocPosition(ufv2Position.getPosLocType(),
                ufv2Position.getPosLocId(),
                ufv2Position.getPosLocGkey(),
                ufv2Position.getPosSlot(),
                DoorDirectionEnum.NORTH.getKey());
        //correct the unit
        ufv2.correctPosition(ufvPositionWithPosOrientation2, true);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        HibernateApi.getInstance().saveOrUpdate(ufv2);

        //Carry WI, WA
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(getPutChe1().getCheId(), ContextHelper.getThreadYard());
        // Each unit is planned onto the carrier visit at its own destination and under the crane's
        // point of work; the work instruction gkeys are kept so the instructions can be reloaded
        // later.
        WorkInstruction wi1  = ControlTestUtils.planUnitLoad(uyv1, getCvId(), getDestination1(), pow, true);
        _carryWi1Gkey      = wi1.getWiGkey();
        WorkInstruction wi2 = ControlTestUtils.planUnitLoad(uyv2, getCvId(), getDestination2(), pow, true);
        _carryWi2Gkey      = wi2.getWiGkey();

        // Pairing the two instructions makes them one twin move, and the flush writes the pairing
        // before anything dispatches against it.
        ControlTestUtils.twinUpPlans(wi1 ,wi2);
        HibernateApi.getInstance().flush();
        //Since we are not actually dispatching the WA. Reset the Carry WA Gkey to null.
        _carryWaGkey = null;
    }

    /**
     * Requires that no carry assignment exists yet and that both instructions are planned, so a
     * second call without resetting the fixture fails the first assertion.
     */
    @Override
    @NotNull
    public WorkAssignment dispatchTwinnedCarryWi() throws BizViolation {
        Assert.assertNull(getCarryWaGkey());
        Assert.assertNotNull(getCarryWi1());
        Assert.assertNotNull(getCarryWi2());

        //Reset the CHE
        resetCarryChe();
        //Create the carry WA
        WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(getCarryCheName() , new Date(), (Long)getCarryWi1Gkey(), getUnit1Id(), (Long)getCarryWi2Gkey(), getUnit2Id());
        // The stored gkey lets later steps load the assignment, and it also blocks a second
        // dispatch.
        setCarryWaGkey(wa.getWorkassignmentGkey());
        return wa;
    }

    /**
     * Identify is sent for both units, so the crane can identify each twin separately.
     */
    public void performCasImageIdentify(){
        sendCasUnit1CaptureAction("Identify");
        sendCasUnit2CaptureAction("Identify");
    }

    /**
     * Only unit 1 gets an image capture.
     */
    public void performCasImageCapture(){
        sendCasUnit1CaptureAction("Image");
    }

    /**
     * Lift reports each unit at location type S in yard YRD1111, with the crane name as block, C
     * for row and column and an empty tier.
     */
    public void performCasMoveToMainTrolley(){
        sendCasUnit1PositionUpdate("Lift", "S", "YRD1111", getPutChe1Name(), "C", "C", "", false);
        sendCasUnit2PositionUpdate("Lift", "S", "YRD1111", getPutChe2Name(), "C", "C", "", false);
    }

    /**
     * Set places each unit on location type V with the CV_ID constant as location id. The crane
     * name is the block, the bay goes in the row slot, the destination row in the column slot, and
     * tier 82 as tier.
     */
    public void performCasMoveToVessel(){
        sendCasUnit1PositionUpdate("Set", "V", CV_ID, getPutChe1Name(), BAY1, ROW, TIER, false);
        sendCasUnit2PositionUpdate("Set", "V", CV_ID, getPutChe2Name(), BAY2, ROW, TIER, false);
    }

    /**
     * Each call authenticates a user context and builds web-service scope coordinates for OPR1,
     * CPX11, FCY111 and YRD1111. The operation name is passed twice, and the crane transaction id
     * and the measured weight are sent as strings.
     */
    private void sendCasUnit1CaptureAction(String inUnitCaptureOperation){
        UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
        ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
        CasTestUtils.invokeWSForUnitCaptureAndVerify(getCvId() , getQc1RefId(),  String.valueOf(getDest1QcTransId()), getPutChe1Name() , inUnitCaptureOperation,
                getUnit1Id(), String.valueOf(getContainer1MeasuredWeightKg()) , uc,
                wsType, inUnitCaptureOperation);
    }

    private void sendCasUnit2CaptureAction(String inUnitCaptureOperation){
        UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
        ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
        CasTestUtils.invokeWSForUnitCaptureAndVerify(getCvId() , getQc2RefId(),  String.valueOf(getDest2QcTransId()), getPutChe2Name() , inUnitCaptureOperation,
                getUnit2Id(), String.valueOf(getContainer2MeasuredWeightKg()) , uc,
                wsType, inUnitCaptureOperation);
    }

    /**
     * The unit id is sent only when inIncludeUnitId is true, otherwise null; every call in this
     * class passes false. inTier fills two argument slots of the web-service call.
     */
    private void sendCasUnit1PositionUpdate(String inAction, String inCasLocType, String inCasLocId, String inBlock, String inRow, String inColumn, String inTier, boolean inIncludeUnitId){
        UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
        ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
        String result = CasTestUtils.invokeWSForUnitPositionUpdate("VESSEL", getCvId(),
                getPutChe1Name(), inAction, getQc1RefId() , String.valueOf(getDest1QcTransId()), inIncludeUnitId ? getUnit1Id() : null, inCasLocType, inCasLocId,
                inBlock, inRow, inColumn, inTier, "", "",
                "", "", "", inTier, uc, wsType);
        // Any reply without the success text fails the test at this point instead of leaving a
        // later step to fail.
        org.junit.Assert.assertTrue(result.contains("Unit position update handled successfully"));
    }

    private void sendCasUnit2PositionUpdate(String inAction, String inCasLocType, String inCasLocId, String inBlock, String inRow, String inColumn, String inTier, boolean inIncludeUnitId){
        UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
        ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
        String result = CasTestUtils.invokeWSForUnitPositionUpdate("VESSEL", getCvId(),
                getPutChe2Name(), inAction, getQc2RefId() , String.valueOf(getDest2QcTransId()), inIncludeUnitId ? getUnit2Id() : null, inCasLocType, inCasLocId,
                inBlock, inRow, inColumn, inTier, "", "",
                "", "", "", inTier, uc, wsType);
        org.junit.Assert.assertTrue(result.contains("Unit position update handled successfully"));
    }

    /**
     * initYardAndChes uses this name to choose the block it automates and turns to face SOUTH.
     */
    public String getOriginBlockName(){
        return _originBlock;
    }

    public void setOriginBlockName(String inOriginBlockName){
        _originBlock = inOriginBlockName;
    }

    public String getLiftEciPos1() {
        return _liftEciPos1;
    }

    public void setLiftEciPos1(String inLiftEciPos) {
        this._liftEciPos1 = inLiftEciPos;
    }

    public String getLiftEciPos2() {
        return _liftEciPos2;
    }

    public void setLiftEciPos2(String inLiftEciPos) {
        this._liftEciPos2 = inLiftEciPos;
    }

    public String getGroundingEciPos1() {
        return _groundingEciPos1;
    }

    public void setGroundingEciPos1(String inGroundingEciPos) {
        this._groundingEciPos1 = inGroundingEciPos;
    }

    public String getGroundingEciPos2() {
        return _groundingEciPos2;
    }

    public void setGroundingEciPos2(String inGroundingEciPos) {
        this._groundingEciPos2 = inGroundingEciPos;
    }

    public void setCvId(String inCvId) {
        _cvId = inCvId;
    }

    public String getCvId() {
        return _cvId;
    }

    public void setLocSlotQcTz(String inLocSlotQcTz) {
        _locSlotQcTz = inLocSlotQcTz;
    }

    public String getLocSlotQcTz() {
        return _locSlotQcTz;
    }

    /**
     * With the defaults this is QC101_TEST0000011_REF, the same value populateWitDefaultValues
     * stores as the destination 1 QC reference id.
     */
    public String getQc1RefId() {
        return getPutChe1Name() + "_" + getUnit1Id() + "_REF";
    }

    public String getQc2RefId() {
        return getPutChe2Name() + "_" + getUnit2Id() + "_REF";
    }

    /**
     * Returns data that is populated but not persisted; resetImpl must still run before the yard,
     * CHEs or units exist.
     */
    public static DtlsTwinVesselLoadTestData getTestData() {
        DtlsTwinVesselLoadTestData testData = new DtlsTwinVesselLoadTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        // Unit ids and put CHE names must be set before the last two lines, which build the QC
        // reference ids from them.
        setUnit1Id(UNIT_1_ID);
        setUnit2Id(UNIT_2_ID);
        setFetchChe1Name(FETCH_CHE_NAME);
        setFetchChe2Name(FETCH_CHE_NAME);
        setCarryCheName(CARRY_CHE_NAME);
        setPutChe1Name(PUT_CHE_NAME);
        setPutChe2Name(PUT_CHE_NAME);
        setCarryCheKind(CheKindEnum.SC);

        setOriginBlockName(ORIGIN_BLOCK_NAME);
        setOrigin1PosParts(new PositionParts(ORIGIN_FIXED_STACK_POS_1_PARTS));
        setOrigin2PosParts(new PositionParts(ORIGIN_FIXED_STACK_POS_2_PARTS));
        setOrigin1(ORIGIN_1);
        setOrigin2(ORIGIN_2);
        setLiftEciPos1(ORIGIN_ECI_POS_1);
        setLiftEciPos2(ORIGIN_ECI_POS_2);

        setDest1PosParts(DESTINATION_1);
        setDest2PosParts(DESTINATION_2);

        setGroundingEciPos1(QC_TP_ECI_POS_1);
        setGroundingEciPos2(QC_TP_ECI_POS_2);

        setCvId(CV_ID);
        setLocSlotQcTz(LOC_SLOT_QC_TZ);

        setDest1QcRefId(getPutChe1Name() + "_" + getUnit1Id() + "_REF");
        setDest2QcRefId(getPutChe2Name() + "_" + getUnit2Id() + "_REF");
    }
}
