/*
 * Builds fixtures for a rail discharge in which a rail grab crane fetches the unit and an
 * automated straddle carries it from rail transfer zone RTZ1 into automated block A. resetImpl
 * sets up the yard and CHEs, then units, and the base class plans the carry work instruction. A
 * test then calls splitWiAtRailTz so that a transfer work instruction becomes the carry. It
 * grounds the unit at the transfer zone with completeRgcDischarge, and dispatchCarryWi creates the
 * assignment as if ECS had dispatched it.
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
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class DtlsRailDschTestData extends BasicRailDschJobTestData {

    public static final String UNIT_ID = "TEST0000001";
    public static final String FETCH_CHE_NAME = "RGC1";
    public static final String CARRY_CHE_NAME = "ASTR001";
    public static final String PUT_CHE_NAME = "ASTR001";
    public static final String DESTINATION = "A002005.1";
    public static final String DEST_BLOCK_NAME = "A";
    public static final String RAIL_TZ_BLOCK_NAME = "RTZ1";

    protected void resetImpl() throws BizViolation {
        // Yard and CHEs first, so that the blocks, queue and shifts referenced while units are
        // planned already exist.
        initYardAndChes();
        initUnits();
    }

    public void initYardAndChes() throws BizViolation {
        YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
        // Base-class CHE gkeys must still be unset, so this runs once per fresh instance.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);

        ControlTestUtils.purgeChes(getCarryCheName(), getCarryCheName(), getCarryCheName());
        // Creates the track plan and the transfer zone block RTZ1, which is then looked up and
        // flagged automated.
        ControlRailTestUtils.initializeTrackPlanAndTransferZone("TPL1", RAIL_TZ_BLOCK_NAME);

        // Auto staging
        StackBlock railTzBlock = StackBlock.findStackBlock(YardBinModel.getContextYardBinModel(), RAIL_TZ_BLOCK_NAME);
        DtlsControlTestUtils.setBlockAutomated(railTzBlock, true);

        // Added rail grab crane
        final Che rgcChe = ControlRailTestUtils.initRgcChe(FETCH_CHE_NAME);
        _fetchCheGkey = rgcChe.getCheGkey();
        // The crane gets a working zone in RTZ1; the range bounds evaluate to 1 and 4 for the
        // first two pairs and 1 and 1 for the last.
        ControlTestUtils.findOrCreateCheZone(rgcChe, new BlockRange(railTzBlock, 1, 1+3, 1, 1+3, 1, 1));

        // Added Rail Transfer Shift
        final Che astr = ControlTestUtils.initAstrChe(getCarryCheName());
        _carryCheGkey = astr.getCheGkey();
        // The same automated straddle serves as both carry and put CHE.
        _putCheGkey = _carryCheGkey;
        final PointOfWork astrPow = astr.getChePointOfWork();
        astrPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        // An eight-hour shift starting now, owned by the straddle's A4 point of work. The active
        // rail transfer queue, with order 1.0, is linked to it, and splitWiAtRailTz later places
        // work there.
        final WorkShift railTransferShift = InventoryTestUtils.findOrCreateWorkShift(
                "RailTransfer", astrPow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
        final WorkQueue railTransferWq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), RAIL_TRANSFER_WQ);
        railTransferWq.setActive(true);
        railTransferWq.updateWqOrder(1.0);
        railTransferWq.updateWqFirstRelatedShift(railTransferShift);

        // Automated destination block for the SC.
        final StackBlock astrBlock = ControlTestUtils.initStradBlock(getDestBlockName());
        Assert.assertNotNull(astrBlock);
        astrBlock.updateStkblkDirection(STACK_COMPASS_DIR);
        DtlsControlTestUtils.setBlockAutomated(astrBlock, true);
        HibernateApi.getInstance().saveOrUpdate(astrBlock);
        // Confirms that the shared yard utility now classifies the destination block as an
        // automated straddle block.
        Assert.assertTrue(getArgoYardUtils().isBlockAutoStradBlock(astrBlock));
    }

    public void resetCheStates() throws BizViolation {
        // Recreates the carry straddle CHE under its configured name.
        ControlTestUtils.initAstrChe(getCarryCheName());
    }

    public void initUnits() throws BizViolation {
        super.initUnits();

        // After the base planning, the carry's queue shift is handed to a rail point of work in
        // RAILPREDECK mode, marked as a rail point of work.
        final PointOfWork railPow = ControlTestUtils.findOrCreatePow("RAIL", null, null);
        railPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.RAILPREDECK);
        getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().updateWorkshiftOwnerPow(railPow);
        railPow.setPointofworkIsRailPow(true);
    }

    public WorkInstruction splitWiAtRailTz() throws BizViolation {
        // Before the split, the carry work instruction is the crane's. The transfer plan copies
        // its move kind and replaces it as carry, and the crane's is flagged for N4 to complete. A
        // second call would split the transfer instruction again.
        final WorkInstruction rgcWi = getCarryWi();
        final WorkQueue railTransferWq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), RAIL_TRANSFER_WQ);
        final WorkInstruction transferWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(
                rgcWi, railTransferWq, getTzPosition(), false);
        transferWi.updateWiMoveKind(rgcWi.getWiMoveKind());
        setCarryWiGkey(transferWi.getWiGkey());
        rgcWi.updateWiIsN4ToCompleteMove(true);
        return transferWi;
    }

    private LocPosition getTzPosition() throws BizViolation {
        // Same slot as ORIGIN, given with an empty door direction key.
        return LocPosition.createYardPosition(
                ContextHelper.getThreadYard(), "R001003.1", "", getUfv().getBasicLength(), true);
    }

    public void completeRgcDischarge() throws BizViolation {
        // Ground the unit at the rail transfer zone.
        getUfv().move(getTzPosition(), null);
        getUfv().updateEcsUnitReference(ECS_REF_ID);
    }

    public WorkAssignment dispatchCarryWi() throws BizViolation {
        Assert.assertNull(getCarryWaGkey());
        Assert.assertNotNull(getCarryWi());
        resetCarryChe();
        // The carry WI gkey is cast to Long; the stored assignment gkey makes a repeat dispatch
        // fail the null assertion.
        final WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(
                getCarryCheName(), new Date(), (Long) getCarryWiGkey(), getUnitId(),
                null, null);
        setCarryWaGkey(wa.getWorkassignmentGkey());
        return wa;
    }

    public String getDestBlockName() {
        return _destBlock;
    }

    public void setDestBlockName(final String inOriginBlockName) {
        _destBlock = inOriginBlockName;
    }

    public String getLiftEciPos() {
        return _liftEciPos;
    }

    public void setLiftEciPos(final String inLiftEciPos) {
        _liftEciPos = inLiftEciPos;
    }

    public String getGroundingEciPos() {
        return _groundingEciPos;
    }

    public void setGroundingEciPos(final String inGroundingEciPos) {
        _groundingEciPos = inGroundingEciPos;
    }

    public static DtlsRailDschTestData getTestData() {
        final DtlsRailDschTestData testData = new DtlsRailDschTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    public void populateWitDefaultValues() {
        setUnitId(UNIT_ID);
        setFetchCheName(FETCH_CHE_NAME);
        setCarryCheName(CARRY_CHE_NAME);
        setPutCheName(PUT_CHE_NAME);
        // The carry CHE kind is SC, matching the automated straddle named as carry and put CHE.
        setCarryCheKind(CheKindEnum.SC);
        setDestBlockName(DEST_BLOCK_NAME);
        setOrigin(ORIGIN);
        setOriginParts(new PositionParts(ORIGIN_FIXED_STACK_POS_PARTS)); // Rail transfer zone
        setDestination(DESTINATION);
        setDestinationPositionEcsFormat(DEST_ECI_POS);
        // The ECS destination and the grounding position are the same string, DEST_ECI_POS.
        setGroundingEciPos(DEST_ECI_POS);
        setDestinationParts(new PositionParts(DEST_FIXED_STACK_POS_PARTS)); // SC block
        setTrainCvId("AGVTRIN01");
        setRailcarCvId("RAILIN01");
        setRailcarSequence(1L);
        setRailcarPos("A-1");
    }

    // Fields
    /**Destination position in stack format.*/
    public static final String[] DEST_FIXED_STACK_POS_PARTS = {"A", "002", "005", "1"};
    /**
     * Equals the four destination parts joined by dots with a YARD prefix.
     */
    public static final String DEST_ECI_POS = "YARD.A.002.005.1";

    /**Origin position of the unit.*/
    public static final String ORIGIN = "R001003.1";
    /**Origin position in stack format.*/
    public static final String[] ORIGIN_FIXED_STACK_POS_PARTS = { "RTZ1", "001", "003", "1"};
    public static final String ORIGIN_ECI_POS = "YARD.RTZ1.001.003.1";

    public static final String RAIL_TRANSFER_WQ = "RAIL_TRANSFER";
    public static final String ECS_REF_ID = UNIT_ID + "_REF";
    public static final CompassDirectionEnum STACK_COMPASS_DIR = CompassDirectionEnum.SOUTH;

    private String _destBlock;
    private String _liftEciPos;
    private String _groundingEciPos;
}
