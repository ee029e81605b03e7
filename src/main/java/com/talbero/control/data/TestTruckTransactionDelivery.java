/*
 * Sets up a delivery transaction for a unit that is already in the yard. createTransaction places
 * the unit at the given yard position and orients it north. It then persists the unit and creates
 * a deliver-import transaction tied to the configured exchange area. Next it takes the yard
 * visit's next work instruction, moving it to the manual queue when the area is not automated, and
 * records its gkey. checkUnitFacilityVisit later expects the unit's last yard slot to be the first
 * slot of the exchange lane.
 */
package com.talbero.control.data;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class TestTruckTransactionDelivery extends TestTruckTransaction {

    /**
     * inExchangeAreaSettings must hold at least three entries: area id, lane id and an automation
     * flag. Boolean.valueOf yields true only for "true" ignoring case, and false for anything
     * else. setYardPosParts fills _yardPos, which createTransaction needs.
     */
    public TestTruckTransactionDelivery(@NotNull String inUnitId, @NotNull TranSubTypeEnum inTranType, @NotNull String inEqpType, @NotNull DoorDirectionEnum inDoorDir, int inPositionOnTruck, @NotNull PositionParts inYardPosParts, @NotNull String[] inExchangeAreaSettings, @Nullable String inCheName) {
        super(inUnitId, inTranType, inEqpType, inDoorDir, inPositionOnTruck);
        setYardPosParts(inYardPosParts);
        _exchangeAreaId = inExchangeAreaSettings[0];
        _exchangeLaneId = inExchangeAreaSettings[1];
        _exchangeAutomated = Boolean.valueOf(inExchangeAreaSettings[2]);
        _cheName = inCheName;
    }

    @Override
    @NotNull
    public TruckTransaction createTransaction(@NotNull TruckVisitDetails inTv) throws BizViolation {
        // Put a unit in the yard before creating a delivery transaction
        // Create a unit in the yard, arriving at the yard position
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(_unitId, _eqpType, _yardPos);
        _uyvGkey = uyv.getUyvGkey();
        UnitFacilityVisit ufv = uyv.getUyvUfv();
        _ufvGkey = ufv.getUfvGkey();
        _ctrLen = ControlTestUtils.getUnitNominalLength(ufv);
        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        // Rebuilds the last known position with the same type, id, gkey and slot but a north
        // orientation. It then corrects the unit to that position and sets its door direction to
        // match.
        LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(), ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(), DoorDirectionEnum.NORTH.getKey());
        ufv.correctPosition(ufvPositionWithPosOrientation, true);
        ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        // Update the ECS unit reference when the truck visit defines one
        if(_tvData.getDeliveryEcsReference() != null){
            ufv.updateEcsUnitReference(_tvData.getDeliveryEcsReference());
        }

        // Persists the position, door direction and reference changes before the transaction is
        // created.
        HibernateApi.getInstance().saveOrUpdate(ufv);

        TruckTransaction tran = null;

        // JUnit assertion failures inside this block are Errors rather than Exceptions, so they
        // pass the catch unchanged; only genuine exceptions become the "Error Creating
        // Transaction" failure.
        try {
            FieldChanges fcs = new FieldChanges();
            fcs.setFieldChange(RoadField.TRAN_CTR_NBR_ASSIGNED, _unitId);
            fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
            fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, _positionOnTruck);
            fcs.setFieldChange(RoadField.TRAN_CTR_DOOR_DIRECTION, _doorDir);
            fcs.setFieldChange(RoadField.TRAN_CTR_CENTER_TO_CHASSIS_BACK_MM, 500);  // for now just some dummy value
            // For example, exchange area XA1 produces the notes text CREATEWI#;QAXAREA#XA1;.
            fcs.setFieldChange(RoadField.TRAN_NOTES, "" + String.format("CREATEWI#;QAXAREA#%s;", _exchangeAreaId));
            fcs.setFieldChange(RoadField.TRAN_SEQ_NBR, _seqNo);

            tran = RoadTestUtils.createDeliverImportTruckTransaction(inTv, null, fcs);
            _tranGkey = tran.getTranGkey();

            // Creating the transaction is expected to give the yard visit a next work instruction;
            // the test fails if it does not.
            Assert.assertNotNull(uyv.getNextWorkInstruction());

            WorkInstruction nextWi = uyv.getNextWorkInstruction(); // NOSONAR assert checks for null
            assert nextWi != null;
            // The queue is switched before the gkey is recorded, so later getWi calls see the
            // instruction on its final queue.
            whenManualUpdateWiToManualWq(nextWi);
            _wiGkey = nextWi.getWiGkey();

            Assert.assertNotNull(_wiGkey);
            Assert.assertEquals(tran.getTranExchangeAreaId(), _exchangeAreaId);
        } catch (Exception inException) {
            Assert.fail("Error Creating Transaction [" + inException.toString() + " ]");
        }

        Assert.assertNotNull(tran);
        return tran;
    }

    @Override
    public void checkUnitFacilityVisit() {
        // One-level of indirection to hide ufv until ufvGkey gets set mid-test
        UnitFacilityVisit ufv = getUfv();
        LocPosition lastYardPosition = ufv.getLastYardPosition();
        assert lastYardPosition != null : "last yard position missing";
        // The expected slot is area, then lane, then ".1"; for example, area XA1 and lane L2 give
        // XA1L2.1.
        Assert.assertEquals("ufv.lastYardPosition", getExchangeAreaId() + getExchangeLaneId() + ".1", lastYardPosition.getPosSlot());
        DoorDirectionEnum ufvDoorDirection = ufv.getUfvDoorDirection();
        Assert.assertNotNull("null ufv.doorDirection", ufvDoorDirection);
    }

    private static final Logger LOGGER = Logger.getLogger(TestTruckTransactionDelivery.class);

}
