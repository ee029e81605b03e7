/*
 * Holds the test data for one truck transaction within a test truck visit and drives it from
 * creation to verification. createTransaction builds an inbound unit and a through transaction. It
 * records only gkeys, and the getters re-hydrate entities from those keys on each call.
 * submitTransaction fills a gate XML template and sends it through the Argo web service. The check
 * and isOnTruck methods then assert the expected outcome. The parent visit must be attached with
 * setTvData, and createTransaction must run before any getter that hydrates by gkey; subclasses
 * override createTransaction and checkUnitFacilityVisit.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ArgoControlTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.business.util.TransactionTypeUtil;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

public class TestTruckTransaction {
    /**
     * Stores identity and truck placement only. In this class _exchangeAreaId stays null and
     * _exchangeAutomated stays false, so whenManualUpdateWiToManualWq would treat the transaction
     * as manually handled.
     */
    public TestTruckTransaction(@NotNull String inUnitId, @NotNull TranSubTypeEnum inTranType, @NotNull String inEqpType, @NotNull DoorDirectionEnum inDoorDir, int inPositionOnTruck) {
        _unitId = inUnitId;
        _tranType = inTranType;
        _eqpType = inEqpType;
        _doorDir = inDoorDir;
        _positionOnTruck = inPositionOnTruck;
    }

    @Override
    public String toString() {
        // Exchange area and sequence number print as null and 0 until they are set.
        return String.format("TranTestData: unitId=%s, tranType=%s, exchArea=%s, seqNo=%s", _unitId, _tranType, _exchangeAreaId, _seqNo);
    }

    /**
     * Must be called before submitTransaction, whenManualUpdateWiToManualWq or a subclass
     * createTransaction, because each of them reads data from the parent visit.
     */
    void setTvData(@NotNull TestTruckVisit inTvData) {
        _tvData = inTvData;
    }

    /**
     * Set this before createTransaction, which copies _seqNo into TRAN_SEQ_NBR; otherwise the
     * transaction gets 0.
     */
    void setSeqNo(int inSeqNo) {
        _seqNo = inSeqNo;
    }

    @NotNull
    public TruckTransaction createTransaction(@NotNull TruckVisitDetails inTv) throws BizViolation {
        // Keeps only the gkeys and nominal length, so later checks hydrate fresh copies instead of
        // holding this instance.
        UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(_unitId, _eqpType, UfvTransitStateEnum.S20_INBOUND);
        _ufvGkey = ufv.getUfvGkey();
        _ctrLen = ControlTestUtils.getUnitNominalLength(ufv);

        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        _uyvGkey = uyv.getUyvGkey();

        // This is a static call on TruckTransaction rather than on the new transaction, so it is
        // not scoped to this test object.
        TruckTransaction.setUnitTranCreatedInterval(0);

        TruckTransaction tran = null;
        // Any exception from building or creating the transaction ends the test through
        // Assert.fail with the exception text, so BizViolation rarely escapes from here. _tranGkey
        // is set only when creation succeeds.
        try {
            FieldChanges fcs = new FieldChanges();
            fcs.setFieldChange(RoadField.TRAN_CTR_NBR, _unitId);
            fcs.setFieldChange(RoadField.TRAN_CTR_TYPE_ID, _eqpType);
            fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
            fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, _positionOnTruck);
            fcs.setFieldChange(RoadField.TRAN_CTR_DOOR_DIRECTION, _doorDir);
            fcs.setFieldChange(RoadField.TRAN_CTR_CENTER_TO_CHASSIS_BACK_MM, 500);  // for now just some dummy value
            fcs.setFieldChange(RoadField.TRAN_LINE_ID, "DLVLINE");
            fcs.setFieldChange(RoadField.TRAN_SEQ_NBR, _seqNo);

            tran = RoadTestUtils.createThroughTruckTransaction(inTv, fcs);
            _tranGkey = tran.getTranGkey();
        } catch (Exception inException) {
            Assert.fail("Error Creating Through Transaction [" + inException.toString() + " ]");
        }

        Assert.assertNotNull(tran);
        return tran;
    }

    /**
     * Applies only when the exchange is not automated. It then requires a manual work queue id on
     * the parent visit and an existing queue with that id, and fails the test otherwise. On
     * success the given work instruction is moved onto that queue.
     */
    protected void whenManualUpdateWiToManualWq(@NotNull WorkInstruction inWi) {
        if (!_exchangeAutomated) {
            // Change the Work Instruction to use the manual work queue
            Assert.assertNotNull("Manual handled transaction to test, but no manual work queue set!", _tvData.getManualWorkQueueId());
            WorkQueue wq = WorkQueue.findWorkQueue(_tvData.getManualWorkQueueId());
            Assert.assertNotNull("Manual WorkQueue" + _tvData.getManualWorkQueueId() + " must be defined", wq);
            inWi.updateWiWorkQueue(wq);
        }
    }

    public void submitTransaction(@NotNull String inStageId) throws BizViolation {
        // String.replace substitutes every occurrence of each literal %name% token. For example, a
        // position on truck of 2 becomes truck-position='2', and the transaction type contributes
        // its key.
        String msg = SUBMIT_TRANSACTION_MESSAGE;
        msg = msg.replace("%gateId%", "TEST_GATE");
        msg = msg.replace("%stageId%", inStageId);
        msg = msg.replace("%licenseNbr%", _tvData.getLicenseNbr());
        msg = msg.replace("%tranType%", getTranType().getKey());
        msg = msg.replace("%ctrId%", getUnitId());
        msg = msg.replace("%ctrType%", getEqpType());
        msg = msg.replace("%pot%", String.valueOf(getPositionOnTruck()));

        // The response is not inspected here, so any effect must be verified afterwards through
        // the check methods.
        ArgoControlTestUtils.genericInvokeArgoWebService(msg);
    }

    /**
     * Check if we are still on truck.  Different transaction types and status will make it true or false.
     * i.e. at the beginning of test prior to completion any receival should be on truck,
     * but after completion only receivals that have been handled should be on truck.
     *
     * @param inReadyForOperation true if unit is ready for operation (i.e. checked in but still on truck),
     *                            or false if unit is in yard (i.e. complete)
     * @return true if tran is still on truck, false if not
     */
    public boolean isOnTruck(boolean inReadyForOperation) {
        // Through transactions always count as on truck. A receival counts only when readiness and
        // handling agree: ready and unhandled gives true, complete and handled gives true, and
        // mixed states give false. A delivery is on truck only after completion. Any other type
        // gives false.
        if (isThrough()) {
            return true;
        } else if (isReceival()) {
            // For example, isOnTruck(true) on a receival whose transaction was already handled
            // falls through to the final branch and returns false.
            if (inReadyForOperation && !getTransaction().wasHandled()) {
                // initial receival must be on truck
                return true;
            } else if (!inReadyForOperation && getTransaction().wasHandled()) {
                // complete and handled receival must be on truck
                return true;
            } else {
                return false;
            }
        } else if (isDelivery()) {
            // delivery must not be on truck after initial
            return !inReadyForOperation;
        } else {
            return false;
        }
    }

    /**
     * True only for a delivery whose exchange area is serviced automatically.
     */
    public boolean isToTruck() {
        return isDelivery() && isExchangeAutomated();
    }

    public boolean isExchangeAutomated() {
        return _exchangeAutomated;
    }

    public void checkWorkAssignment() {
        // Needs setWaGkey to have been called first. The Java assert is evaluated only when JVM
        // assertions are enabled, whereas the JUnit status check always runs.
        WorkAssignment wa = WorkAssignment.hydrate(getWaGkey());
        assert wa != null : "WA not found for gkey = " + getWaGkey();
        Assert.assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
    }

    public WorkInstruction checkWorkInstruction() {
        // Relies on _wiGkey, which only the subclass createTransaction methods set.
        WorkInstruction wi = getWi();
        Assert.assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        DoorDirectionEnum wiDoorDir = wi.getWiDoorDirection();
        Assert.assertNotNull("null wiDoorDir", wiDoorDir);
        return wi;
    }

    // by default we do no ufv checks
    public void checkUnitFacilityVisit() {
    }

    public void setNeedsValidation(boolean inNeedsValidation) {
        _needsValidation = inNeedsValidation;
    }

    public void setValidated(boolean inValidated) {
        _validated = inValidated;
    }

    /**
     * Returns true whenever validation is not needed. Otherwise it mirrors _validated; for
     * example, needs=true and validated=false gives false.
     */
    public boolean isValidatedWhenNeeded() {
        return _needsValidation ? _validated : true;
    }

    @NotNull
    public TruckTransaction getTransaction() {
        // Fails unless createTransaction has succeeded. Each call hydrates the transaction again,
        // so it reflects the current persisted state.
        assert _tranGkey != null : "Can't retrieve TruckTransaction because _tranGkey is not set yet";
        TruckTransaction tran = TruckTransaction.hydrate(_tranGkey);
        assert tran != null : "Can't find TruckTransaction for gkey " + _tranGkey;
        return tran;
    }

    public Serializable getUfvGkey() {
        return _ufvGkey;
    }

    public UnitFacilityVisit getUfv() {
        // _ufvGkey is set by createTransaction, so calling this earlier trips the assertion.
        assert _ufvGkey != null : "Requesting for Ufv, but _ufvGkey still null";
        return UnitFacilityVisit.hydrate(_ufvGkey);
    }

    public Serializable getWiGkey() {
        return _wiGkey;
    }

    @NotNull
    public WorkInstruction getWi() {
        assert _wiGkey != null :"Can't retrieve WI because wiGkey is not set yet";
        WorkInstruction wi = WorkInstruction.hydrate(_wiGkey);
        assert wi != null : "Can't find WI for gkey " + _wiGkey;
        return wi;
    }

    @NotNull
    public Che getChe() {
        assert _cheName != null :"Can't retrieve CHE because cheName is not set yet";
        // Looks the CHE up by short name on every call. _cheName comes from the subclass
        // constructors and may be null there.
        Che che = Che.findCheByShortNameProxy(_cheName);
        assert che != null : "Can't find CHE " + _cheName;
        return che;
    }

    public Serializable getUyvGkey() {
        return _uyvGkey;
    }

    public String getUnitId() {
        return _unitId;
    }

    public String getCheName() {
        return _cheName;
    }

    public String getYardPos() {
        return _yardPos;
    }

    public PositionParts getYardPosParts() {
        return _yardPosParts;
    }

    public String getEqpType() {
        return _eqpType;
    }

    public int getPositionOnTruck() {
        return _positionOnTruck;
    }

    public DoorDirectionEnum getDoorDir() {
        return _doorDir;
    }

    public String getExchangeAreaId() {
        return _exchangeAreaId;
    }

    public String getExchangeLaneId() {
        return _exchangeLaneId;
    }

    public int getSeqNo() {
        return _seqNo;
    }

    public TranSubTypeEnum getTranType() {
        return _tranType;
    }

    public boolean isDelivery() {
        return TransactionTypeUtil.isDelivery(_tranType);
    }

    public boolean isReceival() {
        return TransactionTypeUtil.isReceival(_tranType);
    }

    public boolean isThrough() {
        return TransactionTypeUtil.isThrough(_tranType);
    }

    public int getCtrLengthFt() {
        return _ctrLen;
    }

    public void setWaGkey(Serializable inWaGkey) {
        _waGkey = inWaGkey;
    }

    public Serializable getWaGkey() {
        return _waGkey;
    }

    /**
     * Keeps _yardPos in step with the parts. This setter is the only place in the class that
     * assigns _yardPos.
     */
    public void setYardPosParts(@NotNull PositionParts inParts) {
        _yardPosParts = inParts;
        _yardPos = inParts.format();    // recompute based on parts.
    }

    // Transaction test data

    protected TestTruckVisit _tvData;           // parent
    protected String _unitId;
    protected TranSubTypeEnum _tranType;
    protected String _eqpType;
    /**
     * Nominal unit length taken from ControlTestUtils during createTransaction.
     */
    protected int _ctrLen;
    protected String _yardPos;
    protected PositionParts _yardPosParts;
    protected DoorDirectionEnum _doorDir;       // chasis direction on truck
    protected int _positionOnTruck;            // position on truck from front
    protected String _exchangeAreaId;
    protected String _exchangeLaneId;
    protected boolean _exchangeAutomated;    // True iff the _exchangeAreaId is serviced by autonomous CHEs
    protected int _seqNo;

    // Data acquired during test
    protected String _cheName;
    /**
     * Entity keys captured during the test; the getters hydrate entities from them on demand.
     */
    protected Serializable _tranGkey;
    protected Serializable _ufvGkey;
    protected Serializable _uyvGkey;
    protected Serializable _wiGkey;
    protected Serializable _waGkey;
    /**
     * Read together by isValidatedWhenNeeded; both default to false.
     */
    protected boolean _needsValidation;
    protected boolean _validated;

    /**
     * The %gateId%, %stageId%, %licenseNbr%, %tranType%, %ctrId%, %ctrType% and %pot% tokens are
     * filled in by submitTransaction before sending.
     */
    private static final String SUBMIT_TRANSACTION_MESSAGE = "" +
            "<gate>\n" +
            "   <submit-transaction no-content='true'>\n" +
            "       <gate-id>%gateId%</gate-id>\n" +
            "       <stage-id>%stageId%</stage-id>\n" +
            "       <truck license-nbr=\"%licenseNbr%\"/>\n" +
            "       <truck-transaction tran-type='%tranType%'>\n" +
            "           <container eqid='%ctrId%' type='%ctrType%' truck-position='%pot%'/>\n" +
            "        </truck-transaction>\n" +
            "   </submit-transaction>\n" +
            "</gate>";

    private static final Logger LOGGER = Logger.getLogger(TestTruckTransaction.class);
}
