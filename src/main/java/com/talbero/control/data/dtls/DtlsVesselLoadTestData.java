/*
 * Builds the fixture for a single-container vessel load test, in which one ASTR che does both the
 * fetch and the carry and a QC che puts the unit on the vessel. resetImpl runs initYardAndChes and
 * then initUnits; initUnits needs the put che gkey that initYardAndChes stores. The unit is
 * created in the yard and given a north door direction and an ECS reference, and a load work
 * instruction is planned at the QC point of work. dispatchCarryWi and dispatchQcMove then create
 * assignments from the stored gkeys. The CAS helpers send capture and position web service calls
 * that assert success.
 */
package com.talbero.control.data.dtls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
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
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;

import junit.framework.Assert;

/**
 * <p> Provides Default Values with getters.</p>
 *
 *
 */
public class DtlsVesselLoadTestData extends BaseSingleCntrMoveTestData {

    /**
     * The order is required: initUnits looks up the point of work through getPutChe(), which works
     * only after initYardAndChes has set _putCheGkey.
     */
    @Override
    protected void resetImpl() throws BizViolation {
             initYardAndChes();
             initUnits();
    }

    @Override
    public void initYardAndChes() throws BizViolation {

        //setup the base yard
        super.initYardAndChes();
        // These assertions require all three che gkeys to be null on entry, so a second call on
        // the same instance fails unless the base reset has cleared them.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);

        // The carry che name fills all three argument positions; with the defaults this is
        // "ASTR001", which is also the fetch che name.
        ControlTestUtils.purgeChes(getCarryCheName(), getCarryCheName(), getCarryCheName());

        // set up ASTR
        _carryCheGkey = ControlTestUtils.initAstrChe(getCarryCheName()).getCheGkey();
        // Fetch and carry are the same che, so both gkeys point at the ASTR that was just created.
        _fetchCheGkey = _carryCheGkey;

        // The origin block is turned to face south and marked automated, then saved so that
        // planning and dispatch see the changed block.
        StackBlock astrBlock = ControlTestUtils.initStradBlock(getOriginBlockName());
        Assert.assertNotNull(astrBlock);
        astrBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        DtlsControlTestUtils.setBlockAutomated(astrBlock, true);
        HibernateApi.getInstance().saveOrUpdate(astrBlock);

        // set up the QC
        Che qcChe = ControlTestUtils.initQcChe(getPutCheName(), getLocSlotQcTz(),
                TlsControlTestUtils.getQcTzBlockFieldChanges(), true);
        // The QC che becomes the put che, and its transfer-zone slot ("QC101T" by default) is also
        // marked automated.
        _putCheGkey = qcChe.getCheGkey();
        DtlsControlTestUtils.setBlockAutomated(getLocSlotQcTz(), true);

        // Sets the QC point of work to dispatch mode A4; initUnits later finds the same point of
        // work when it plans the load.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    }

    @Override
    public void resetCheStates() throws BizViolation {
        // Only the ASTR che is reinitialised here; the QC che and its point of work are left as
        // they are.
        ControlTestUtils.initAstrChe(getCarryCheName());
    }

    @Override
    public void initUnits() throws BizViolation {

        // Purges the unit and also the QC reference id, for example "QC101_TEST40FT001_REF". The
        // flush pushes those deletes to the database before a unit with the same id is created
        // again.
        ControlTestUtils.purgeUnitAndRef(getUnitId(), getQcRefId());
        HibernateApi.getInstance().flush();
        // Create the unit in the yard at stradBlock A
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), "4200", getOrigin());
        _uyvGkey = uyv.getUyvGkey();

        UnitFacilityVisit ufv = uyv.getUyvUfv();
        // The container length is taken from the nominal length of the new unit's facility visit.
        setContainerLength(getUnitNominalLength(ufv));

        // correct position with orientation
        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        // Rebuilds the last known position with the same type, id, gkey and slot but a NORTH
        // orientation. correctPosition applies it, and the current door direction is then set to
        // match.
        LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(),
                ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(), DoorDirectionEnum.NORTH.getKey());
        ufv.correctPosition(ufvPositionWithPosOrientation, true);
        ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        // Gives the unit the fixed ECS reference "EXISTING_TEST40FT001_REF".
        ufv.updateEcsUnitReference(ECS_REF_ID);
        HibernateApi.getInstance().saveOrUpdate(ufv);
        _ufvGkey = ufv.getUfvGkey();

        // The vessel class and bin model for the carrier visit ("C11" by default) are created and
        // flushed before the load is planned against that visit.
        ControlTestUtils.setUpVesselClassWithBinModel(getCvId());
        HibernateApi.getInstance().flush();

        //create workinstruction.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(getPutChe().getCheId(), ContextHelper.getThreadYard());
        // Plans the load from the yard visit to the destination parts at the QC point of work.
        // Setting the work assignment gkey to null keeps the precondition of dispatchCarryWi.
        _carryWiGkey = ControlTestUtils.planUnitLoad(uyv, getCvId(), getDestination(), pow).getWiGkey();
        _carryWaGkey = null;

        HibernateApi.getInstance().flush();
    }

    @Override
    public WorkAssignment dispatchCarryWi() throws BizViolation {
        // Requires that no work assignment exists yet and that the work instruction has been
        // planned. The carry che is reset, and the assignment is then created as if ECS dispatched
        // it now. Storing the gkey means a second call fails the first assertion.
        Assert.assertNull(getCarryWaGkey());
        Assert.assertNotNull(getCarryWi());
        resetCarryChe();

        WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(getCarryCheName(), new Date(), (Long)getCarryWiGkey(), getUnitId(), null, null);
        setCarryWaGkey(wa.getWorkassignmentGkey());
        return wa;
    }

    @Override
    public WorkAssignment dispatchQcMove() throws BizViolation {
        // Converts the grounding ECI position (default "QCLANE.QC101.1.A") to a LocPosition. The
        // QC ref id and the transaction id "100" identify the crane move.
        EciPosition eciPosition = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(), getGroundingEciPos());
        return getControlDispatcher().dispatchQcAssignment(getPutChe(), getQcRefId(), String.valueOf(getQcTransId()), null, null, eciPosition.getLocPosition(), ArgoUtils.timeNow());
    }

    public void performCasImageIdentify() {
        sendCasUnitCaptureAction("Identify");
    }

    public void performCasImageCapture() {
        sendCasUnitCaptureAction("Image");
    }

    public void performCasMoveToMainTrolley() {
        // Lift onto the main trolley: location type "S", id "YRD1111", the put che name in the
        // block field, "C"/"C" for row and column, and an empty tier.
        sendCasUnitPositionUpdate("Lift", "S", "YRD1111", getPutCheName(), "C", "C", "", false);
    }

    public void performCasMoveToVessel() {
        // Set onto the vessel: location type "V", the CV_ID constant, and bay "01", row "01", tier
        // "82".
        sendCasUnitPositionUpdate("Set", "V", CV_ID, getPutCheName(), BAY, ROW, TIER, false);
    }

    /**
     * Both CAS helpers authenticate as admin with empty scope coordinates and build the same scope
     * ids. Here the capture operation is passed twice: once as the operation and again as the
     * final argument.
     */
    private void sendCasUnitCaptureAction(String inUnitCaptureOperation) {
        UserContext uc =
                AuthenticationUtils.getAuthenticatedUserContext("admin",
                        "admin", new ScopeCoordinates(new Serializable[0]));
        ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

        CasTestUtils.invokeWSForUnitCaptureAndVerify(
                getCvId(),
                getQcRefId(),
                String.valueOf(getQcTransId()),
                getPutCheName(),
                inUnitCaptureOperation,
                getUnitId(),
                String.valueOf(getContainerMeasuredWeightKg()),
                uc,
                wsType,
                inUnitCaptureOperation);
    }

    /**
     * The tier is sent twice, and the unit id only when inIncludeUnitId is true; both callers pass
     * false. The assertion fails the test unless the reply contains the success text.
     */
    private void sendCasUnitPositionUpdate(String inAction, String inCasLocType, String inCasLocId, String inBlock,
            String inRow, String inColumn, String inTier, boolean inIncludeUnitId) {
        UserContext uc =
            AuthenticationUtils.getAuthenticatedUserContext("admin",
                    "admin", new ScopeCoordinates(new Serializable[0]));
        ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

        String result = CasTestUtils.invokeWSForUnitPositionUpdate(
                "VESSEL",
                getCvId(),
                getPutCheName(),
                inAction,
                getQcRefId(),
                String.valueOf(getQcTransId()),
                inIncludeUnitId ? getUnitId(): null,
                inCasLocType,
                inCasLocId,
                inBlock,
                inRow,
                inColumn,
                inTier,
                "", "", "", "", "",
                inTier,
                uc,
                wsType);
        org.junit.Assert.assertTrue(result.contains("Unit position update handled successfully"));
    }

    public String getOriginBlockName() {
        return _originBlock;
    }

    public void setOriginBlockName(String inOriginBlockName) {
        _originBlock = inOriginBlockName;
    }

    public String getLiftEciPos() {
        return _liftEciPos;
    }

    public void setLiftEciPos(String inLiftEciPos) {
        _liftEciPos = inLiftEciPos;
    }

    public String getGroundingEciPos() {
        return _groundingEciPos;
    }

    public void setGroundingEciPos(String inGroundingEciPos) {
        _groundingEciPos = inGroundingEciPos;
    }

    public void setQcMainTrolleyEciPos(String inQcMainTrolleyEciPos) {
        _qcMainTrolleyEciPos = inQcMainTrolleyEciPos;
    }

    public String getQcMainTrolleyEciPos() {
        return _qcMainTrolleyEciPos;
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
     * Derived from the put che name and the unit id; with the defaults this gives
     * "QC101_TEST40FT001_REF", the same id that initUnits purges.
     */
    public String getQcRefId() {
        return getPutCheName() + "_" + getUnitId() + "_REF";
    }

    public Long getQcTransId() {
        return 100L;
    }

    /**
     * Returns a new instance already filled with the default constants; gkeys stay unset until
     * reset.
     */
    public static DtlsVesselLoadTestData getTestData() {
        DtlsVesselLoadTestData testData = new DtlsVesselLoadTestData();
        testData.populateWitDefaultValues();
        return testData;
    }


    /**
     * The destination is set only as parts, built from the "%s%s%s" format with bay, row and tier.
     * Grounding uses the QC lane ECI position.
     */
    @Override
    public void populateWitDefaultValues() {
        setUnitId(UNIT_ID);
        setFetchCheName(FETCH_CHE_NAME);
        setCarryCheName(CARRY_CHE_NAME);
        setPutCheName(PUT_CHE_NAME);
        setCarryCheKind(CheKindEnum.SC);
        setOriginBlockName(ORIGIN_BLOCK_NAME);
        setOrigin(ORIGIN);
        setDestinationParts(DESTINATION);
        setOriginParts(new PositionParts(ORIGIN_FIXED_STACK_POS_PARTS));
        setLiftEciPos(ORIGIN_ECI_POS);
        setGroundingEciPos(QC_TP_ECI_POS);
        setCvId(CV_ID);
        setLocSlotQcTz(LOC_SLOT_QC_TZ);
        setQcMainTrolleyEciPos(QC_MAIN_TROLLEY_ECI_POS);
    }

    /**
     * Fetch and carry share the name "ASTR001"; the put che is "QC101".
     */
    public static final String UNIT_ID = "TEST40FT001";
    public static final String FETCH_CHE_NAME = "ASTR001";
    public static final String CARRY_CHE_NAME = "ASTR001";
    public static final String PUT_CHE_NAME = "QC101";
    public static final String CV_ID = "C11";
    public static final String LOC_SLOT_QC_TZ = "QC101T";
    public static final String LOC_SLOT_QC_TP = "QC10111.A";
    public static final String ORIGIN = "A002006.1";
    public static final String ORIGIN_BLOCK_NAME = "A";
    /**
     * ORIGIN "A002006.1" split into block, two numbered fields and tier.
     */
    public static final String[] ORIGIN_FIXED_STACK_POS_PARTS = {"A", "002", "006", "1"};

    public static final String ORIGIN_ECI_POS = "YARD.A.002.006.1";
    public static final String QC_MAIN_TROLLEY_ECI_POS = "QCSPREADER.QC101.M.C.C";
    public static final String[] QC_TP_POS_PARTS = {"QC101", "1", "12500", "A"};
    public static final String QC_TP_ECI_POS = "QCLANE.QC101.1.A";

    private static final String BAY  = "01";
    private static final String ROW  = "01";
    private static final String TIER = "82";
    public static final PositionParts DESTINATION = new PositionParts("%s%s%s", new String[] {BAY, ROW, TIER});
    public static final String ECS_REF_ID = "EXISTING_TEST40FT001_REF";

    public static final String LANE_1 = "1";
    public static final String CENTER = "C";
    public static final String WATERSIDE = "WS";

    /**
     * Instance values set by populateWitDefaultValues or by the setters, and read during setup and
     * dispatch.
     */
    private String _originBlock;
    private String _cvId;
    private String _locSlotQcTz;
    private String _liftEciPos;
    private String _groundingEciPos;
    private String _qcMainTrolleyEciPos;
}
