/*
 * Sets up a receival (receive-export) transaction for a unit arriving by truck. createTransaction
 * makes an inbound unit and creates the transaction with its exchange area and intended yard slot.
 * It then takes the yard visit's next work instruction, moving it to the manual queue when the
 * area is not automated. The instruction's destination slot must match _yardPos. After completion,
 * checkUnitFacilityVisit expects the unit's last yard slot to equal that same position.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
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

public class TestTruckTransactionReceival extends TestTruckTransaction {

    /**
     * Takes the same three-entry exchange settings as the delivery variant: area id, lane id, and
     * a flag that is true only for "true" ignoring case. setYardPosParts supplies the destination
     * _yardPos.
     */
    public TestTruckTransactionReceival(@NotNull String inUnitId, @NotNull TranSubTypeEnum inTranType, @NotNull String inEqpType, @NotNull DoorDirectionEnum inDoorDir, int inPositionOnTruck, @NotNull PositionParts inYardPosParts, @NotNull String[] inExchangeAreaSettings, @Nullable String inCheName) {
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
        LOGGER.debug("Creating unit transaction for " + _unitId + " dest =  " + _yardPos);

        UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(_unitId, _eqpType, UfvTransitStateEnum.S20_INBOUND);
        _ufvGkey = ufv.getUfvGkey();
        _ctrLen = ControlTestUtils.getUnitNominalLength(ufv);

        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        _uyvGkey = uyv.getUyvGkey();

        // Same static call on TruckTransaction as in the base class, made before this transaction
        // is created.
        TruckTransaction.setUnitTranCreatedInterval(0);

        TruckTransaction tran = null;
        // Only exceptions reach the catch; JUnit assertion failures in the block propagate as they
        // are.
        try {
            FieldChanges fcs = new FieldChanges();
            fcs.setFieldChange(RoadField.TRAN_CTR_NBR, _unitId);
            fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
            // For example, yard position A01 and area XA1 produce
            // CREATEWI#;QAPOS#A01;QAXAREA#XA1;.
            fcs.setFieldChange(RoadField.TRAN_NOTES, "" + String.format("CREATEWI#;QAPOS#%s;QAXAREA#%s;", _yardPos, _exchangeAreaId));
            // The container type comes from the unit's primary equipment type field rather than
            // from _eqpType.
            fcs.setFieldChange(RoadField.TRAN_CTR_TYPE_ID, ufv.getFieldValue(UnitField.UFV_PRIMARY_EQTYPE_ID));
            // Unlike the delivery variant, this sets the exchange area explicitly as a transaction
            // field as well as in the notes.
            fcs.setFieldChange(RoadField.TRAN_EXCHANGE_AREA_ID, _exchangeAreaId);
            fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, _positionOnTruck);
            fcs.setFieldChange(RoadField.TRAN_CTR_CENTER_TO_CHASSIS_BACK_MM, 500);  // for now just some dummy value
            fcs.setFieldChange(RoadField.TRAN_CTR_DOOR_DIRECTION, _doorDir);
            fcs.setFieldChange(RoadField.TRAN_SEQ_NBR, _seqNo);

            tran = RoadTestUtils.createReceiveExportTruckTransaction(inTv, fcs);
            _tranGkey = tran.getTranGkey();

            // The work instruction is read from the yard visit after the transaction exists, and
            // the test fails if there is none.
            WorkInstruction nextWi = uyv.getNextWorkInstruction();
            Assert.assertNotNull(nextWi);
            whenManualUpdateWiToManualWq(nextWi);
            _wiGkey = nextWi.getWiGkey();

            Assert.assertNotNull(_wiGkey);
            LocPosition wiToPosition = nextWi.getWiToPosition();
            Assert.assertNotNull(wiToPosition);

            ufv.getUfvUnit();
            // The instruction's destination slot must equal the requested yard position exactly.
            Assert.assertEquals(_yardPos, wiToPosition.getPosSlot());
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
        // After completion, the unit's last yard slot must be the same position that the work
        // instruction targeted.
        Assert.assertEquals("ufv.lastYardPosition", getYardPos(), lastYardPosition.getPosSlot());
        DoorDirectionEnum ufvDoorDirection = ufv.getUfvDoorDirection();
        Assert.assertNotNull("null ufv.doorDirection", ufvDoorDirection);
    }

    private static final Logger LOGGER = Logger.getLogger(TestTruckTransactionReceival.class);

}
