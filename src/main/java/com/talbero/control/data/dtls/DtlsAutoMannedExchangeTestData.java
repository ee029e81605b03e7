/*
 * Builds fixtures for a single-container straddle move that passes through an exchange block
 * between an automated block and a manual block, in the direction fixed at construction. A static
 * factory sets the direction flag and calls populateWitDefaultValues, which picks origin and
 * destination from the flag. resetImpl then creates the three blocks, both straddle CHEs and the
 * unit with its planned carry work instruction. Tests then drive the move: they dispatch the carry
 * on the automated straddle, split it at the exchange into a manned leg, and dispatch, lift and
 * ground that leg, or move and correct the unit directly. Entities are held only as gkeys and
 * hydrated again on each access.
 */
package com.talbero.control.data.dtls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.event.Event;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Test data for exchange tests between an automated and a manual block. Two types of moves are supported:
 * <ol>
 *     <li>Move from an automated block to a manual block via an exchange, where the Strad before the
 *     exchange is controlled by DTLS and we give the carry move to the non-controlled Strad after the exchange.</li>
 *     <li>Move from a manual block to an automated block via an exchange, where the Strad before the exchange
 *     is not controlled by us, and we take over control after the exchange.</li>
 * </ol>
 *
 * Setup:
 * <ul>
 *     <li>Automated block: <code>A</code></li>
 *     <li>Manual block:    <code>M</code></li>
 *     <li>Exchange block:  <code>X</code></li>
 *     <li>Automated Strad: <code>ASTR001</code></li>
 *     <li>Manned Strad:    <code>MSTR001</code></li>
 *     <li>Unit that is the subject of the test: <code>TEST40FT001</code></li>
 * </ul>
 */
@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue", "UnusedReturnValue", "UnusedDeclaration"})
public class DtlsAutoMannedExchangeTestData extends BaseSingleCntrMoveTestData {

    public static final String UNIT_ID = "TEST40FT001";
    public static final String UNIT_EQP_TYPE = "4200";

    // Private, so instances come only from the two factories. The flag chooses origin and
    // destination in populateWitDefaultValues, whether the unit gets ECS_REF_ID in initUnits, and
    // the last argument of the transfer plan in splitWiAtExchange.
    private DtlsAutoMannedExchangeTestData(boolean inAutoToMannedMove) {
        _autoToMannedMove = inAutoToMannedMove;
    }

    // Empty override: both straddle CHEs are purged and recreated inside initYardAndChes on every
    // reset instead.
    @Override
    public void resetCheStates() throws BizViolation {
    }

    @Override
    protected void resetImpl() throws BizViolation {
        // Blocks and CHEs come first because initUnits creates the unit in, and plans it to,
        // positions inside those blocks.
        initYardAndChes();
        initUnits();
    }

    @Override
    public void initYardAndChes() throws BizViolation {
        super.initYardAndChes();
        // Automated block A faces east and is flagged automated; each block is saved through
        // Hibernate after it is configured.
        final StackBlock astrBlock = ControlTestUtils.initStradBlock(ASTR_POS_PARTS.getPart(0));
        Assert.assertNotNull(astrBlock);
        astrBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
        DtlsControlTestUtils.setBlockAutomated(astrBlock, true);
        HibernateApi.getInstance().saveOrUpdate(astrBlock);

        // Exchange block X faces south and is flagged as the automated/manned exchange that the
        // split work instruction is routed through.
        final StackBlock exchBlock = ControlTestUtils.initStradBlock(EXCH_POS_PARTS.getPart(0));
        Assert.assertNotNull(exchBlock);
        exchBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        DtlsControlTestUtils.setBlockAutoMannedExchange(exchBlock);
        HibernateApi.getInstance().saveOrUpdate(exchBlock);

        // Manual block M faces west and is explicitly flagged not automated.
        final StackBlock mstrBlock = ControlTestUtils.initStradBlock(MSTR_POS_PARTS.getPart(0));
        Assert.assertNotNull(mstrBlock);
        mstrBlock.updateStkblkDirection(CompassDirectionEnum.WEST);
        DtlsControlTestUtils.setBlockAutomated(mstrBlock, false);
        HibernateApi.getInstance().saveOrUpdate(mstrBlock);

        // The three base-class CHE gkeys must still be unset, so this runs once on a fresh
        // instance; a second call on the same object fails here.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);

        // Both straddles are purged before recreation so that leftovers from an earlier test
        // cannot keep old dispatch modes or work.
        ControlTestUtils.purgeChes(AUTOSTRAD_CHE_NAME, MANNED_CHE_NAME);
        final Che astr = ControlTestUtils.initAstrChe(AUTOSTRAD_CHE_NAME);
        // Automated straddle: A4 dispatch mode and the automated flag; its gkey is also stored as
        // the carry CHE.
        astr.getChePointOfWork().setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        astr.setCheIsAutomated(true);

        _autostradCheGkey = astr.getCheGkey();
        setCarryCheGkey(astr.getCheGkey());

        // The manned straddle uses the same creation helper but is switched to MANUAL dispatch and
        // cleared of the automated flag.
        final Che mstr = ControlTestUtils.initAstrChe(MANNED_CHE_NAME);
        mstr.getChePointOfWork().setPointofworkDispatchModeEnum(PowDispatchModeEnum.MANUAL);
        mstr.setCheIsAutomated(false);
        _mannedCheGkey = mstr.getCheGkey();
    }

    @Override
    public void initUnits() throws BizViolation {
        // Create a test unit.
        ControlTestUtils.purgeUnit(getUnitId());
        // Flushing after the purge writes the delete before a unit with the same id is created
        // again.
        HibernateApi.getInstance().flush();
        final UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), UNIT_EQP_TYPE, getOrigin());
        _uyvGkey = uyv.getUyvGkey();
        final UnitFacilityVisit ufv = uyv.getUyvUfv();
        setContainerLength(getUnitNominalLength(ufv));
        // Set particular door direction.
        final LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        // Rebuilds the last known position unchanged except for the orientation, which becomes
        // CURR_DOOR_DIR's key (south). correctPosition and updateCurrentDoorDir then make the
        // position and the door direction agree.
        final LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(
                ufvPosition.getPosLocType(),
                ufvPosition.getPosLocId(),
                ufvPosition.getPosLocGkey(),
                ufvPosition.getPosSlot(),
                CURR_DOOR_DIR.getKey());
        ufv.correctPosition(ufvPositionWithPosOrientation, true);
        ufv.updateCurrentDoorDir(CURR_DOOR_DIR);
        HibernateApi.getInstance().saveOrUpdate(ufv);

        // Only an auto-to-manned unit gets ECS_REF_ID, i.e. "EXISTING_TEST40FT001_REF"; a
        // manned-to-auto unit has none until later.
        if (_autoToMannedMove) {
            // A unit starting in the automated block already carries an ECS reference.
            ufv.updateEcsUnitReference(ECS_REF_ID);
        }
        _ufvGkey = ufv.getUfvGkey();
        // This GUID, generated from the UFV, is the N4-side reference returned by getN4EcsUnitRef,
        // kept apart from ECS_REF_ID.
        _ecsN4UnitRef = DtlsTransformerUtils.generateGuidForUfv(ufv);

        final WorkInstruction carryWi = ControlTestUtils.planUnitYardMove(uyv, getDestination());
        _carryWiGkey = carryWi.getWiGkey();
        final PointOfWork pow = carryWi.getWiWorkQueue().getWqPowViaWorkShift();
        // The planned carry's point of work, reached through its queue's work shift, is set to A4
        // dispatch.
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        // No carry assignment exists yet; dispatchCarryWi sets it and asserts it was null
        // beforehand.
        _carryWaGkey = null;
    }

    // --------------------------------------------------------------
    // Move initiation methods.
    // --------------------------------------------------------------

    public WorkInstruction splitWiAtExchange() throws BizViolation {
        // May run only once per reset: it asserts no manned leg exists yet. The transfer plan
        // targets MANNED_WQ at the exchange position with EXCH_DOOR_DIR (west) and the unit's
        // basic length. The new work instruction is flagged for N4 to complete and stored by gkey
        // as the manned carry.
        Assert.assertNull(getMannedCarryWi());
        final WorkInstruction unsplitWi = getCarryWi();
        final WorkQueue mannedWq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), MANNED_WQ);
        final WorkInstruction mannedWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(unsplitWi, mannedWq,
                LocPosition.createYardPosition(ContextHelper.getThreadYard(), EXCH_POS_PARTS.format(), EXCH_DOOR_DIR.getKey(), unsplitWi.getWiUfv().getBasicLength(), true),
                !_autoToMannedMove);
        mannedWi.updateWiIsN4ToCompleteMove(true);
        setMannedCarryWi(mannedWi);
        return mannedWi;
    }

    @Override
    public WorkAssignment dispatchCarryWi() throws BizViolation {
        // We are dispatching the work instruction on the automated Strad.
        Assert.assertNull(getCarryWaGkey());
        // Requires a planned carry and no earlier assignment; the carry CHE is reset before
        // dispatching at the current time.
        Assert.assertNotNull(getCarryWi());
        resetCarryChe();
        return dispatchCarryWi(new Date());
    }

    /**
     * Will create (and return) a work assignment when work instruction is dispatched to a specific automated Strad
     * on behalf of ECS N4.
     */
    public WorkAssignment dispatchCarryWi(@NotNull final Date inDispatchTime) {
        // The carry WI gkey is cast to Long, so a gkey of another Serializable type throws
        // ClassCastException. The stored assignment gkey makes a second dispatch fail the null
        // assertion.
        WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(getCarryCheName(), inDispatchTime,
                (Long) getCarryWiGkey(), getUnitId(),
                null, null);
        setCarryWaGkey(wa.getWorkassignmentGkey());
        return wa;
    }

    public WorkAssignment dispatchMannedCarryWi() throws BizViolation {
        // Needs splitWiAtExchange first. The assignment is created with UNKNOWN status and purpose
        // for the manned straddle and attached only to the manned work instruction, not stored as
        // the carry assignment.
        final WorkInstruction wi = getMannedCarryWi();
        Assert.assertNotNull(wi);
        final WorkAssignment wa = WorkAssignment.create(getMannedStrad(), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.UNKNOWN);
        wi.updateWiCheWorkAssignment(wa);
        return wa;
    }

    // --------------------------------------------------------------
    // Move conclusion methods.
    // --------------------------------------------------------------

    public void liftMannedCarryWi() {
        // Only sets the stage to CARRY_UNDERWAY directly on the work instruction; nothing is
        // recorded through the control manager.
        final WorkInstruction wi = getMannedCarryWi();
        Assert.assertNotNull(wi);
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
    }

    public void groundAndCompleteMannedCarryWi() throws BizViolation {
        final WorkInstruction wi = getMannedCarryWi();
        Assert.assertNotNull(wi);
        // Records PUT_COMPLETE without a position, unlike the overload below, which passes the
        // place it was actually grounded.
        getControlManager().recordWiYardMove(wi, WiMoveStageEnum.PUT_COMPLETE, null);
    }

    public void groundAndCompleteMannedCarryWi(
            final PositionParts inGroundedAtDiffPosParts, final DoorDirectionEnum inDoorDir)
            throws BizViolation {
        final WorkInstruction wi = getMannedCarryWi();
        Assert.assertNotNull(wi);
        // Builds the actual grounding position from the given parts and door direction with the
        // unit's basic length, then records PUT_COMPLETE there.
        final LocPosition newPos = LocPosition.createYardPosition(
                ContextHelper.getThreadYard(),
                inGroundedAtDiffPosParts.format(),
                inDoorDir.getKey(),
                getUfv().getBasicLength(), true);
        getControlManager().recordWiYardMove(wi, WiMoveStageEnum.PUT_COMPLETE, newPos);
    }

    public void moveUfvManually(final PositionParts inPositionParts, final DoorDirectionEnum inDoorDir) throws BizViolation {
        final LocPosition newPos = LocPosition.createYardPosition(
                ContextHelper.getThreadYard(),
                inPositionParts.format(),
                inDoorDir.getKey(),
                getUfv().getBasicLength(), true);
        // Moves the unit with no work instruction, as a manual move reported straight to the
        // control manager.
        getControlManager().recordUfvYardMove(newPos, getUfv());
    }

    public Event checkToolUfv(final PositionParts inPositionParts, final DoorDirectionEnum inDoorDir) throws BizViolation {
        final LocPosition newPos = LocPosition.createYardPosition(
                ContextHelper.getThreadYard(),
                inPositionParts.format(),
                inDoorDir.getKey(),
                getUfv().getBasicLength(), true);
        // The correction runs with the thread data source switched to XPS and restored afterwards.
        // The method returns the most recent UNIT_POSITION_CORRECTION event on the unit so the
        // test can inspect it.
        final DataSourceEnum origDataSource = ContextHelper.getThreadDataSource();
        ContextHelper.setThreadDataSource(DataSourceEnum.XPS);
        getUfv().correctPosition(newPos, true);
        ContextHelper.setThreadDataSource(origDataSource);
        return getServicesFinder().findLatestEventAppliedToEntity(getUfv().getUfvUnit(), EventEnum.UNIT_POSITION_CORRECTION);
    }

    public String getN4EcsUnitRef() {
        return _ecsN4UnitRef;
    }

    public String getAutostradCheName() {
        return AUTOSTRAD_CHE_NAME;
    }

    public String getMannedCheName() {
        return MANNED_CHE_NAME;
    }

    public Serializable getAutostradCheGkey() {
        return _autostradCheGkey;
    }

    public Serializable getMannedCheGkey() {
        return _mannedCheGkey;
    }

    public Che getMannedStrad() {
        return Che.hydrate(_mannedCheGkey);
    }

    public WorkInstruction getMannedCarryWi() {
        return WorkInstruction.hydrate(_mannedWiGkey);
    }

    public void setMannedCarryWi(WorkInstruction inWi) {
        this._mannedWiGkey = inWi.getWiGkey();
    }

    @Override
    public void setOriginParts(@NotNull final PositionParts inParts) {
        super.setOriginParts(inParts);
        // The ECS pattern has four placeholders, matching the four parts used by every position
        // constant here.
        setOriginPositionEcsFormat(inParts.format("YARD.%s.%s.%s.%s"));
    }

    @Override
    public void setDestinationParts(@NotNull final PositionParts inParts) {
        super.setDestinationParts(inParts);
        setDestinationPositionEcsFormat(inParts.format("YARD.%s.%s.%s.%s"));
    }

    /**
     * Pick up from the manned block, put in the automated block via the exchange.
     */
    public static DtlsAutoMannedExchangeTestData getMannedToAutoTestData() {
        final DtlsAutoMannedExchangeTestData testData = new DtlsAutoMannedExchangeTestData(false);
        testData.populateWitDefaultValues();
        return testData;
    }

    /**
     * Pick up from the automated block, put in the manned block via the exchange.
     */
    public static DtlsAutoMannedExchangeTestData getAutoToMannedTestData() {
        final DtlsAutoMannedExchangeTestData testData = new DtlsAutoMannedExchangeTestData(true);
        testData.populateWitDefaultValues();
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        // All three CHE roles name the automated straddle in both directions; only origin and
        // destination swap with the flag.
        setUnitId(UNIT_ID);
        setFetchCheName(AUTOSTRAD_CHE_NAME);
        setPutCheName(AUTOSTRAD_CHE_NAME);
        setCarryCheName(AUTOSTRAD_CHE_NAME);
        if (_autoToMannedMove) {
            setOriginParts(ASTR_POS_PARTS);
            setDestinationParts(MSTR_POS_PARTS);
        } else {
            setOriginParts(MSTR_POS_PARTS);
            setDestinationParts(ASTR_POS_PARTS);
        }
    }

    // --------------------------------------------------------------
    // Static data fields.
    // --------------------------------------------------------------

    public static final DoorDirectionEnum CURR_DOOR_DIR    = DoorDirectionEnum.SOUTH;
    public static final DoorDirectionEnum EXCH_DOOR_DIR    = DoorDirectionEnum.WEST;
    public static final DoorDirectionEnum ALT_EXCH_DOOR_DIR = DoorDirectionEnum.EAST;
    public static final DoorDirectionEnum PLANNED_DOOR_DIR = DoorDirectionEnum.NORTH;

    public static final String AUTOSTRAD_CHE_NAME          = "ASTR001";
    public static final String MANNED_CHE_NAME             = "MSTR001";
    public static final PositionParts ASTR_POS_PARTS = new PositionParts(new String[]{"A", "002", "006", "1"});
    public static final PositionParts EXCH_POS_PARTS = new PositionParts(new String[]{"X", "001", "004", "1"});
    public static final PositionParts ALT_EXCH_POS_PARTS = new PositionParts(new String[]{"X", "001", "002", "1"});
    public static final PositionParts MSTR_POS_PARTS = new PositionParts(new String[]{"M", "003", "008", "1"});

    // Applied only to auto-to-manned units in initUnits.
    public static final String ECS_REF_ID                  = "EXISTING_" + UNIT_ID + "_REF";
    // Name of the work queue that splitWiAtExchange finds or creates for the manned leg.
    public static final String MANNED_WQ                   = "MANNED_WQ";

    // --------------------------------------------------------------
    // Instance data fields.
    // --------------------------------------------------------------

    private boolean _autoToMannedMove;

    // GUID generated from the UFV in initUnits.
    private String _ecsN4UnitRef;
    private Serializable _autostradCheGkey;
    private Serializable _mannedCheGkey;
    // Unset until splitWiAtExchange stores the manned leg.
    private Serializable _mannedWiGkey;
}
