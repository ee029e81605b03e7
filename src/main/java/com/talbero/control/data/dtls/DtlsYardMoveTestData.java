/*
 * Builds the fixture for a yard-to-yard move in which a single ASTR che serves as fetch, carry and
 * put che. resetImpl sets up the che and the automated origin block, then initUnits creates the
 * unit at the origin with a north door direction and an ECS reference. It plans a yard move to the
 * destination and sets dispatch mode A4 on the point of work of that work instruction.
 * dispatchCarryWi then records the ECS-dispatched work assignment gkey.
 */
package com.talbero.control.data.dtls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * <p> Provides Default Values with getters.</p>
 *
 *
 */
public class DtlsYardMoveTestData extends BaseSingleCntrMoveTestData {
    @Override
    protected void resetImpl() throws BizViolation {
        // initUnits plans the move after the ASTR and its block exist, so the order matters.
        initYardAndChes();
        initUnits();
    }

    @Override
    public void initYardAndChes() throws BizViolation {

        //setup the base yard
        super.initYardAndChes();
        // All three gkeys must be null on entry, so the instance must be fresh or reset.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);

        ControlTestUtils.purgeChes(getCarryCheName(), getCarryCheName(), getCarryCheName());

        // set up ASTR
        Che astr = ControlTestUtils.initAstrChe(getCarryCheName());
        _carryCheGkey = astr.getCheGkey();
        _fetchCheGkey = _carryCheGkey;
        // All three roles share one che, so the fetch, carry and put gkeys are equal.
        _putCheGkey = _carryCheGkey;

        // Set ASTR PowDispatchMode to A4
        astr.getChePointOfWork().setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

        StackBlock astrBlock = ControlTestUtils.initStradBlock(getOriginBlockName());
        Assert.assertNotNull(astrBlock);
        astrBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        DtlsControlTestUtils.setBlockAutomated(astrBlock, true);
        HibernateApi.getInstance().saveOrUpdate(astrBlock);
    }

    @Override
    public void resetCheStates() throws BizViolation {
        ControlTestUtils.initAstrChe(getCarryCheName());
    }

    @Override
    public void initUnits() throws BizViolation {

        // Only the unit is purged, since this move uses no QC reference id; the flush runs before
        // the unit is recreated.
        ControlTestUtils.purgeUnit(getUnitId());
        HibernateApi.getInstance().flush();
        // Create the unit in the yard at stradBlock A
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), "4200", getOrigin());
        _uyvGkey = uyv.getUyvGkey();

        UnitFacilityVisit ufv = uyv.getUyvUfv();
        setContainerLength(getUnitNominalLength(ufv));

        // correct position with orientation
        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(),
                ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(), DoorDirectionEnum.NORTH.getKey());
        // Same orientation step as the vessel fixture: slot kept, NORTH orientation applied,
        // current door direction set to match. Here the ECS reference is set after the
        // saveOrUpdate call.
        ufv.correctPosition(ufvPositionWithPosOrientation, true);
        ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        HibernateApi.getInstance().saveOrUpdate(ufv);
        ufv.updateEcsUnitReference(ECS_REF_ID);
        _ufvGkey = ufv.getUfvGkey();

        WorkInstruction carryWi = ControlTestUtils.planUnitYardMove(uyv, getDestination());
        _carryWiGkey = carryWi.getWiGkey();
        _carryWaGkey = null;

        // Set PowDispatchMode to A4
        PointOfWork pow = carryWi.getWiWorkQueue().getWqPowViaWorkShift();
        Assert.assertNotNull(pow);
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    }

    @Override
    public WorkAssignment dispatchCarryWi() throws BizViolation {
        Assert.assertNull(getCarryWaGkey());
        Assert.assertNotNull(getCarryWi());
        resetCarryChe();
        // The no-argument form checks the preconditions and resets the carry che. The dated
        // overload skips both, so a test can choose the dispatch time.
        return dispatchCarryWi(new Date());
    }

    public WorkAssignment dispatchCarryWi(@NotNull Date inDispatchTime) {
        WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(getCarryCheName(), inDispatchTime, (Long)getCarryWiGkey(), getUnitId(), null, null);
        // The stored gkey makes a later no-argument dispatch fail its null assertion.
        setCarryWaGkey(wa.getWorkassignmentGkey());
        return wa;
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

    public static DtlsYardMoveTestData getTestData() {
        DtlsYardMoveTestData testData = new DtlsYardMoveTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        setUnitId(UNIT_ID);
        setFetchCheName(FETCH_CHE_NAME);
        setCarryCheName(CARRY_CHE_NAME);
        setPutCheName(PUT_CHE_NAME);
        setCarryCheKind(CheKindEnum.SC);
        setOriginBlockName(ORIGIN_BLOCK_NAME);
        setOrigin(ORIGIN);
        setLiftEciPos(ORIGIN_ECI_POS);
        setOriginParts(new PositionParts(ORIGIN_FIXED_STACK_POS_PARTS));
        // The destination is given as a plain string, in ECS format, and as parts. The grounding
        // ECI position is the destination ECI position.
        setDestination(DESTINATION);
        setDestinationPositionEcsFormat(DESTINATION_ECI_POS);
        setGroundingEciPos(DESTINATION_ECI_POS);
        setDestinationParts(new PositionParts(DEST_FIXED_STACK_POS_PARTS));
    }

    public static final String UNIT_ID = "TEST40FT001";
    public static final String FETCH_CHE_NAME = "ASTR001";
    public static final String CARRY_CHE_NAME = "ASTR001";
    /**
     * All three che names are "ASTR001".
     */
    public static final String PUT_CHE_NAME = "ASTR001";
    
    public static final String ORIGIN = "A002006.1";
    public static final String ORIGIN_BLOCK_NAME = "A";
    public static final String[] ORIGIN_FIXED_STACK_POS_PARTS = {"A", "002", "006", "1"};
    public static final String ORIGIN_ECI_POS = "YARD.A.002.006.1";

    /**
     * Same block "A" as the origin, so the move stays within one automated block.
     */
    public static final String DESTINATION = "A003008.1";
    public static final String[] DEST_FIXED_STACK_POS_PARTS = {"A", "003", "008", "1"};
    public static final String DESTINATION_ECI_POS = "YARD.A.003.008.1";
    public static final String ECS_REF_ID = "EXISTING_TEST40FT001_REF";

    private String _originBlock;
    private String _liftEciPos;
    private String _groundingEciPos;
}
