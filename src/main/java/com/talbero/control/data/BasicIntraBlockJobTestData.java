/*
 * Builds the fixture for one container moved inside a single ASC stack block by one machine.
 * resetImpl first sets up the block, its transfer zones and the carry CHE, then places the unit at
 * the origin and plans its yard move, recording gkeys in inherited fields that tests read back
 * later. Fetch, carry and put CHE gkeys all end up naming the same machine. Both initYardAndChes
 * and the four-argument initUnits assert those gkeys are still null, so each expects a fresh
 * instance or one whose gkeys were cleared.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import junit.framework.Assert;

public class BasicIntraBlockJobTestData extends BaseSingleCntrMoveTestData {


    /**
     * Block name that initYardAndChes passes, together with the two transfer zone names, to
     * initAscBlockAndChe.
     */
    private String _ascBlock;
    private String _wsBlockTz;
    private String _lsBlockTz;


    @Override
    protected void resetImpl() throws BizViolation {
        initYardAndChes();
        initUnits();
    }

    @Override
    public void initYardAndChes() throws BizViolation {
        // A second call without clearing these fields fails the test here instead of silently
        // replacing the CHE gkeys.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);

        // ----------- Destory the existing ASC CHEs
        ControlTestUtils.purgeChes(getCarryCheName(), getCarryCheName(), getCarryCheName());

        _carryCheGkey = ControlTestUtils.initAscBlockAndChe(getAscBlock(), getWsBlockTz(), getLsBlockTz(), getCarryCheName()).getCheGkey();
        // A single ASC does the whole intra-block job, so fetch and put reuse the carry CHE's
        // gkey.
        _fetchCheGkey = _carryCheGkey;
        _putCheGkey = _carryCheGkey;

        // The block is looked up again after the CHE setup so its direction can be set to south
        // and persisted.
        StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock(getAscBlock(), YardTestUtils.getDefaultAscBlockFieldChanges());
        Assert.assertNotNull(ascBlock);
        ascBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        HibernateApi.getInstance().saveOrUpdate(ascBlock);


    }

    @Override
    public void resetCheStates() throws BizViolation {
        // Only the carry CHE is reinitialised because fetch and put refer to the same machine.
        ControlTestUtils.initAscChe(getCarryCheName());
    }

    @Override
    public void initUnits() throws BizViolation {

        // The flush pushes the purge to the database before a unit with the same id is created
        // again.
        ControlTestUtils.purgeUnit(getUnitId());
        HibernateApi.getInstance().flush();

        // -----------  Place the unit in the yard
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), "4200", getOrigin());

        _uyvGkey = uyv.getUyvGkey();


        UnitFacilityVisit ufv = uyv.getUyvUfv();

        // ----------  Remember container length
        setContainerLength(getUnitNominalLength(ufv));

        // ----------  Set default orientation for origin
        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        // Copies the last known position's type, id, gkey and slot unchanged and only swaps in a
        // north orientation, which correctPosition then applies.
        LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(),
                ufvPosition.getPosLocId(),
                ufvPosition.getPosLocGkey(),
                ufvPosition.getPosSlot(),
                DoorDirectionEnum.NORTH.getKey());
        ufv.correctPosition(ufvPositionWithPosOrientation, true);


        // ----------  Set default container orientation
        ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);

        HibernateApi.getInstance().saveOrUpdate(ufv);

        _ufvGkey = ufv.getUfvGkey();

        // create carry wi
        WorkInstruction carryWi = ControlTestUtils.planUnitYardMove(uyv, getDestination());
        // The flush persists the planned move before its work instruction is changed and saved.
        HibernateApi.getInstance().flush();

        // The work instruction also gets north, so unit, position and instruction agree on door
        // direction.
        carryWi.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        HibernateApi.getInstance().saveOrUpdate(carryWi);
        HibernateApi.getInstance().flush();
        _carryWiGkey = carryWi.getWiGkey();
        // This job creates no work assignment, so none is recorded.
        _carryWaGkey = null;
    }

    /**
     * Uses caller-supplied CHE gkeys instead of creating CHEs, and does not call initYardAndChes.
     */
    @Override
    public void initUnits(Serializable inFetchCheGkey, Serializable inCarryCheGkey, Serializable inPutCheGkey) throws BizViolation
    {
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);
        _fetchCheGkey = inFetchCheGkey;
        _carryCheGkey = inCarryCheGkey;
        _putCheGkey = inPutCheGkey;
        initUnits();
    }

    public String getAscBlock() { return _ascBlock; }

    public void setAscBlock(String inAscBlock) { _ascBlock = inAscBlock; }

    public String getWsBlockTz() { return _wsBlockTz;}

    public void setWsBlockTz(String inWsBlockTz) { _wsBlockTz = inWsBlockTz; }

    public String getLsBlockTz() {return _lsBlockTz;}

    public void setLsBlockTz(String inAscBlockTz) {_lsBlockTz = inAscBlockTz;}


    /**
     * Factory that returns an instance already filled with the defaults below.
     */
    public static BasicIntraBlockJobTestData getTestData() {
        BasicIntraBlockJobTestData testData = new BasicIntraBlockJobTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        super.populateWitDefaultValues();

        setUnitId(getDefaultUnitId());
        // Defaults for one ASC named ASC01; origin and destination are each given in two formats,
        // and the block name is the one initYardAndChes passes to block and CHE setup.
        setCarryCheName("ASC01");
        setOrigin("010081.1");
        setDestination("010181.1");
        setOriginPositionEcsFormat("YARD.01ASC.1.008.1");
        setDestinationPositionEcsFormat("YARD.01ASC.1.018.1");
        setAscBlock("01ASC");
        setWsBlockTz("01WS");
    }

    /** The block's TZ, the waterside TZ that {@link #initYardAndChes()} sets up. */
    public String getAscBlockTz() { return getWsBlockTz(); }

    /** Sets the block's TZ, held as the waterside TZ. */
    public void setAscBlockTz(String inAscBlockTz) { setWsBlockTz(inAscBlockTz); }
}
